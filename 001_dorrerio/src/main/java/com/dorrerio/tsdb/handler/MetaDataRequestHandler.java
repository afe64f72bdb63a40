package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.metadata.MetaDataRequestDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBConstant;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Encodes a metadata request: client and app ids, then for opType 8 the NUL-terminated name
 * pattern, else u8 count and the 24-byte metric ids.
 */
public class MetaDataRequestHandler {
  private final MetaDataRequestDTO reqDTO;

  public MetaDataRequestHandler(MetaDataRequestDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer createByteBuffer(MetaDataRequestDTO reqDTO) throws TSDBException {
    return TSDBUtils.encode(reqDTO, TSDBConstant.VERSION, bb -> {
      TSDBUtils.writeClientAndAppId(bb, reqDTO);
      if (reqDTO.getOpType() == TSDBConstant.MSGTYPE_METDATA_PATTERNMATCH)
        TSDBUtils.encodeNullTerminatedString(bb, reqDTO.getPattern());
      else
        TSDBUtils.writeMetricIds(bb, reqDTO.getGlbMetricIds());
    });
  }
}
