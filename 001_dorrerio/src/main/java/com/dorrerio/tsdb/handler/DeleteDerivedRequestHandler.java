package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.deleteDerived.DeleteDerivedReqDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBConstant;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Encodes a delete of a derived group by name (opcode 21, header version 1, which tells it from
 * the delete by id of the data request): client and app ids, then the NUL-terminated group name.
 */
public class DeleteDerivedRequestHandler {
  private final DeleteDerivedReqDTO reqDTO;

  public DeleteDerivedRequestHandler(DeleteDerivedReqDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer createByteBuffer(DeleteDerivedReqDTO reqDTO) throws TSDBException {
    return TSDBUtils.encode(reqDTO, TSDBConstant.VERSION, bb -> {
      TSDBUtils.writeClientAndAppId(bb, reqDTO);
      TSDBUtils.encodeNullTerminatedString(bb, reqDTO.getMgName());
    });
  }
}
