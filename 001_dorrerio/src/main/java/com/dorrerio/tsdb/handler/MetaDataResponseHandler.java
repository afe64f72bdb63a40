/*
 * Decodes a metadata reply into a MetaDataResponseDTO by passing the shared decoder a callback
 * that reads the metric records.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.metadata.MetaDataRequestDTO;
import com.dorrerio.tsdb.dto.metadata.MetaDataResponseDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Decodes a metadata reply: i16 count, then the metric records.
 */
public class MetaDataResponseHandler {
  private final MetaDataRequestDTO reqDTO;

  public MetaDataResponseHandler(MetaDataRequestDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  /**
   * The opType given here is the one decode receives, so the caller must pass the type the request
   * was sent with.
   */
  public MetaDataResponseDTO createResponseDTO(ByteBuffer repBuffer, short opType) throws TSDBException {
    MetaDataResponseDTO res = new MetaDataResponseDTO();
    return TSDBUtils.decode(repBuffer, res, opType, "MetaData", bb -> res.setMetrics(TSDBUtils.readMetricRecords(bb)));
  }
}
