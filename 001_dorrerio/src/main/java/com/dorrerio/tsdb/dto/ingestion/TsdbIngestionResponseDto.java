package com.dorrerio.tsdb.dto.ingestion;

import com.dorrerio.tsdb.dto.common.BaseResponse;

import java.util.List;

/**
 * Ingestion reply: samples stored and the ids of the series, in request order.
 */
public class TsdbIngestionResponseDto extends BaseResponse {
  private int sampleCount;
  private List<String> glbMetricIds;

  public int getSampleCount() { return sampleCount; }
  public void setSampleCount(int sampleCount) { this.sampleCount = sampleCount; }
  public List<String> getGlbMetricIds() { return glbMetricIds; }
  public void setGlbMetricIds(List<String> glbMetricIds) { this.glbMetricIds = glbMetricIds; }
}
