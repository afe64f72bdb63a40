/*
 * Turns a graph reply buffer into a GraphResponseDTO. The shared decoder receives the opType
 * narrowed to short and a callback that reads the metric records into graphs.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.graph.GraphResponseDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Decodes a graph reply: i16 count, then the metric records.
 */
public class GraphResponseHandler {

  public GraphResponseDTO createResponseDTO(ByteBuffer repBuffer, int opType) throws TSDBException {
    GraphResponseDTO res = new GraphResponseDTO();
    return TSDBUtils.decode(repBuffer, res, (short) opType, "Graph", bb -> res.setGraphs(TSDBUtils.readMetricRecords(bb)));
  }
}
