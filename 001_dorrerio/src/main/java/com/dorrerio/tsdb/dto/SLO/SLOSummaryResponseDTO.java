/*
 * Adds the per-SLO results to BaseResponse's fields. summaries is null until it is set.
 */
package com.dorrerio.tsdb.dto.SLO;

import com.dorrerio.tsdb.dto.common.BaseResponse;

import java.util.List;

/**
 * SLO summary reply.
 */
public class SLOSummaryResponseDTO extends BaseResponse {
  private List<SLOSummary> summaries;

  public List<SLOSummary> getSummaries() { return summaries; }
  public void setSummaries(List<SLOSummary> summaries) { this.summaries = summaries; }
}
