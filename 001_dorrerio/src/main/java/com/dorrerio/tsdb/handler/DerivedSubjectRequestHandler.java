package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.derivedsubject.DerivedSubjectReqDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBConstant;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Encodes a derived subject request: i32 group id, i32 derived metric id, then client and app ids.
 * The reply is a hierarchy (see HierarchicalResponseHandler).
 */
public class DerivedSubjectRequestHandler {
  private final DerivedSubjectReqDTO reqDTO;

  public DerivedSubjectRequestHandler(DerivedSubjectReqDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer createByteBuffer(DerivedSubjectReqDTO reqDTO) throws TSDBException {
    return TSDBUtils.encode(reqDTO, TSDBConstant.VERSION, bb -> {
      bb.putInt(reqDTO.getMgId());
      bb.putInt(reqDTO.getDerivedMetricId());
      TSDBUtils.writeClientAndAppId(bb, reqDTO);
    });
  }
}
