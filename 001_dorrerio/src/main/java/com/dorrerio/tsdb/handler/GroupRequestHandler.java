/*
 * Builds a metric group request buffer, choosing both the header version and the subject field
 * width from one configuration flag.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.commons.pool.socket.TSDBSocketConfiguration;
import com.dorrerio.tsdb.dto.group.GroupRequestDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBConstant;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Encodes a metric group request: client and app ids, then the subject levels.
 */
public class GroupRequestHandler {
  private final GroupRequestDTO reqDTO;

  public GroupRequestHandler(GroupRequestDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer createByteBuffer() throws TSDBException {
    // The flag is read once so the header version and the subject field width always agree: true
    // gives VERSION_3 with two-byte subject fields, and false gives VERSION with the other
    // encoding.
    boolean twoBytes = TSDBSocketConfiguration.SUBJECT_FIELD_2_BYTES;
    return TSDBUtils.encode(reqDTO, twoBytes ? TSDBConstant.VERSION_3 : TSDBConstant.VERSION, bb -> {
      TSDBUtils.writeClientAndAppId(bb, reqDTO);
      TSDBUtils.writeSubject(bb, reqDTO.getSubject(), twoBytes);
    });
  }
}
