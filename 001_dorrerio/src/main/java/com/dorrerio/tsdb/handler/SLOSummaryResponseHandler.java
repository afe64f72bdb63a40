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
    try {
      if (!TSDBUtils.parseReplyHead(repBuffer, res, reqDTO.getOpType(), "SLO Summary"))
        return res;
      List<SLOSummary> summaries = new ArrayList<>();
      short count = repBuffer.getShort();
      for (int i = 0; i < count; i++) {
        SLOSummary summary = new SLOSummary();
        summary.setId(TSDBUtils.readString(repBuffer));
        summary.setCompliance(repBuffer.getDouble());
        summary.setTarget(repBuffer.getDouble());
        summary.setErrorBudgetRemaining(repBuffer.getDouble());
        summary.setGoodCount(repBuffer.getInt());
        summary.setTotalCount(repBuffer.getInt());
        summaries.add(summary);
      }
      res.setSummaries(summaries);
      return res;
    } catch (Exception e) {
      throw new TSDBException(500, 113, "TSDB response parse error",
          "Exception has occured in SLO summary response parsing " + e.getMessage(), e);
    }
  }
}
