package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.metadata.GroupMetaDataRequest;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBConstant;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Encodes a group metadata request (header version 3, which tells it from the derived deletes
 * that share its opcode): i32 group id, then client and app ids.
 */
public class GroupMetaDataReqHandler {
  private final GroupMetaDataRequest reqDTO;

  public GroupMetaDataReqHandler(GroupMetaDataRequest reqDTO) {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer createByteBufferForGroupMetaData(GroupMetaDataRequest reqDTO) throws TSDBException {
    return TSDBUtils.encode(reqDTO, TSDBConstant.VERSION_3, bb -> {
      bb.putInt(reqDTO.getMgId());
      TSDBUtils.writeClientAndAppId(bb, reqDTO);
    });
  }
}
