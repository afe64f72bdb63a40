/*
 * Decodes the reply to a delete of a derived group by name into a plain BaseResponse whose status
 * text reports the count and the group name.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.common.BaseResponse;
import com.dorrerio.tsdb.dto.common.Status;
import com.dorrerio.tsdb.dto.deleteDerived.DeleteDerivedReqDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Decodes the reply to a delete by name: i16 number of derived metrics deleted.
 */
public class DeleteDerivedResponseHandler {

  public BaseResponse createResponseDTO(DeleteDerivedReqDTO reqDTO, ByteBuffer repBuffer) throws TSDBException {
    BaseResponse res = new BaseResponse();
    // The status is built inside the decode callback from a signed i16. For example, a body value
    // of 3 for group name cpu gives the text "3 derived metrics deleted from cpu".
    return TSDBUtils.decode(repBuffer, res, reqDTO.getOpType(), "Delete Derived",
        bb -> res.setStatus(new Status(200, 0, "OK", bb.getShort() + " derived metrics deleted from " + reqDTO.getMgName())));
  }
}
