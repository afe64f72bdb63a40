package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.tags.TagKeysReqDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Encodes a tag keys request: header (version 1), client and app id lengths, 2 reserved bytes,
 * then the NUL-terminated client and app ids.
 */
public class TagKeysRequestHandler {
  private final TagKeysReqDTO reqDTO;

  public TagKeysRequestHandler(TagKeysReqDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer createByteBuffer() throws TSDBException {
    return TSDBUtils.encode(reqDTO, (byte) 1, bb -> TSDBUtils.writeClientAndAppId(bb, reqDTO));
  }
}
