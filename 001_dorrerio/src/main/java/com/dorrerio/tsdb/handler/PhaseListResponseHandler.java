/*
 * Turns a phase list reply into a GlobalTimeperiodItem. The request DTO kept at construction
 * supplies only the opcode the reply must carry. TSDBUtils.decode checks the header and runs the
 * body reader only for a matching, non-error reply; otherwise it returns the item with just its
 * Status set.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.common.GlobalTimeperiodItem;
import com.dorrerio.tsdb.dto.common.Phase;
import com.dorrerio.tsdb.dto.common.PhaseListReqDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a phase list reply: i16 count, then per phase i16 id, u8-length name, i32 st and i32 et
 * (epoch s).
 */
public class PhaseListResponseHandler {
  private final PhaseListReqDTO reqDTO;

  public PhaseListResponseHandler(PhaseListReqDTO reqDTO) {
    this.reqDTO = reqDTO;
  }

  public GlobalTimeperiodItem createResponseDTO(ByteBuffer repBuffer) throws TSDBException {
    GlobalTimeperiodItem res = new GlobalTimeperiodItem();
    return TSDBUtils.decode(repBuffer, res, reqDTO.getOpType(), "Phase List", bb -> {
      List<Phase> phases = new ArrayList<>();
      // The i16 count is read once as the loop start, so zero or a negative count yields an empty
      // list.
      for (int i = bb.getShort(); i > 0; i--) {
        Phase phase = new Phase();
        phase.setId(bb.getShort());
        phase.setName(TSDBUtils.readString(bb));
        // The long literal keeps the seconds-to-milliseconds step from overflowing int: 3,000,000
        // s becomes 3,000,000,000 ms.
        phase.setSt(bb.getInt() * 1000L);
        phase.setEt(bb.getInt() * 1000L);
        phases.add(phase);
      }
      res.setPhases(phases);
    });
  }
}
