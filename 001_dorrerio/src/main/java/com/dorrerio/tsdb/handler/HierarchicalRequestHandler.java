package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.commons.pool.socket.TSDBSocketConfiguration;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalRequestDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBConstant;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Encodes a hierarchy request: u8 levels, 1 reserved byte, i32 metric group id (0: any), client and
 * app ids, then the subject levels the hierarchy starts below.
 */
public class HierarchicalRequestHandler {
  private final HierarchicalRequestDTO reqDTO;

  public HierarchicalRequestHandler(HierarchicalRequestDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer createByteBuffer() throws TSDBException {
    boolean twoBytes = TSDBSocketConfiguration.SUBJECT_FIELD_2_BYTES;
    return TSDBUtils.encode(reqDTO, twoBytes ? TSDBConstant.VERSION_3 : TSDBConstant.VERSION, bb -> {
      bb.put(reqDTO.getLevels());
      bb.put((byte) 0);
      bb.putInt(reqDTO.getMgId());
      TSDBUtils.writeClientAndAppId(bb, reqDTO);
      TSDBUtils.writeSubject(bb, reqDTO.getSubject(), twoBytes);
    });
  }
}
