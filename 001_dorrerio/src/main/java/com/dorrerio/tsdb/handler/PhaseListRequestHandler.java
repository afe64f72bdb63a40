package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.common.PhaseListReqDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBConstant;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;

/**
 * Encodes a phase list request: i32 st and i32 et (epoch s), u8 preset, 3 reserved bytes, then
 * client and app ids.
 */
public class PhaseListRequestHandler {
  private final PhaseListReqDTO reqDTO;

  public PhaseListRequestHandler(PhaseListReqDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  public ByteBuffer createByteBuffer(PhaseListReqDTO reqDTO) throws TSDBException {
    return TSDBUtils.encode(reqDTO, TSDBConstant.VERSION, bb -> {
      bb.putInt((int) (reqDTO.getDuration().getSt() / 1000));
      bb.putInt((int) (reqDTO.getDuration().getEt() / 1000));
      bb.put(TSDBUtils.findPreset(reqDTO.getDuration()));
      bb.position(bb.position() + 3);
      TSDBUtils.writeClientAndAppId(bb, reqDTO);
    });
  }
}
