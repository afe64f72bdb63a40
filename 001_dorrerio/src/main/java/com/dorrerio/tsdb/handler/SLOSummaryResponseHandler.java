package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.SLO.SLOSummary;
import com.dorrerio.tsdb.dto.SLO.SLOSummaryRequestDTO;
import com.dorrerio.tsdb.dto.SLO.SLOSummaryResponseDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the reply to an SLO summary request: i16 SLO count, then per SLO a u8-length id, f64
 * compliance (%), f64 target (%), f64 remaining error budget (%), i32 good and i32 total samples.
 */
public class SLOSummaryResponseHandler {

  public SLOSummaryResponseDTO createResponseDTO(SLOSummaryRequestDTO reqDTO, ByteBuffer repBuffer) throws TSDBException {
    SLOSummaryResponseDTO res = new SLOSummaryResponseDTO();
    return TSDBUtils.decode(repBuffer, res, reqDTO.getOpType(), "SLO Summary", bb -> {
      List<SLOSummary> summaries = new ArrayList<>();
      short count = bb.getShort();
      for (int i = 0; i < count; i++) {
        SLOSummary summary = new SLOSummary();
        summary.setId(TSDBUtils.readString(bb));
        summary.setCompliance(bb.getDouble());
        summary.setTarget(bb.getDouble());
        summary.setErrorBudgetRemaining(bb.getDouble());
        summary.setGoodCount(bb.getInt());
        summary.setTotalCount(bb.getInt());
        summaries.add(summary);
      }
      res.setSummaries(summaries);
    });
  }
}
