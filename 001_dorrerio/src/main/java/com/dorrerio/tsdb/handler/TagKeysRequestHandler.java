package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.tags.TagKeysReqDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;
import com.google.gson.Gson;

import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encodes a tag keys request: header (version 1), client and app id lengths, 2 reserved bytes,
 * then the NUL-terminated client and app ids.
 */
public class TagKeysRequestHandler {
  private static final Logger log = LogManager.getLogger(TagKeysRequestHandler.class);
  private final TagKeysReqDTO reqDTO;

  public TagKeysRequestHandler(TagKeysReqDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer createByteBuffer() throws TSDBException {
    try {
      ByteBuffer bb = TSDBUtils.newRequestBuffer(reqDTO, (byte) 1);
      TSDBUtils.writeClientAppIdLength(bb, reqDTO.getClientId(), reqDTO.getAppId());
      bb.position(bb.position() + 2);
      TSDBUtils.writeVarDataForClientAndAppId(bb, reqDTO.getClientId(), reqDTO.getAppId());
      return TSDBUtils.finishRequest(bb);
    } catch (Exception e) {
      log.error(" tag keys request dto {} ", new Gson().toJson(reqDTO));
      throw new TSDBException(500, 114, "Request parsing error/validation error",
          "Exception has occured during Create Byte Buffer Method " + e.getMessage(), e);
    }
  }
}
