/*
 * Builds the derived expression request buffer through the shared encoder, writing the group id,
 * the metric id and then the client and app ids, in that order.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.derivedViewExpression.DerivedViewExpressionReqDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBConstant;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Encodes a derived expression request: i32 group id, i16 metric id, then client and app ids.
 */
public class DerivedViewExpRequestHandler {
  private final DerivedViewExpressionReqDTO reqDTO;

  public DerivedViewExpRequestHandler(DerivedViewExpressionReqDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  /**
   * Encodes the argument, not the reqDTO field set by the constructor; the two can differ.
   */
  public ByteBuffer createByteBuffer(DerivedViewExpressionReqDTO reqDTO) throws TSDBException {
    return TSDBUtils.encode(reqDTO, TSDBConstant.VERSION, bb -> {
      bb.putInt(reqDTO.getMgId());
      // The metric id is written as two bytes, unlike the four-byte group id before it.
      bb.putShort(reqDTO.getMetricId());
      TSDBUtils.writeClientAndAppId(bb, reqDTO);
    });
  }
}
