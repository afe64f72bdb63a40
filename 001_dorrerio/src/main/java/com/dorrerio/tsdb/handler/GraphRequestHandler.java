package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.commons.pool.socket.TSDBSocketConfiguration;
import com.dorrerio.tsdb.dto.graph.GraphRequestDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBConstant;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Encodes a graph request (header version GRAPH_VERSION): i32 metric group id, client and app ids,
 * then the subject levels.
 */
public class GraphRequestHandler {
  private final GraphRequestDTO reqDTO;

  public GraphRequestHandler(GraphRequestDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer createByteBuffer() throws TSDBException {
    return TSDBUtils.encode(reqDTO, TSDBConstant.GRAPH_VERSION, bb -> {
      bb.putInt(reqDTO.getMgId());
      TSDBUtils.writeClientAndAppId(bb, reqDTO);
      TSDBUtils.writeSubject(bb, reqDTO.getSubject(), TSDBSocketConfiguration.SUBJECT_FIELD_2_BYTES);
    });
  }
}
