package com.dorrerio.tsdb.dto.data;

/**
 * Sample filter target: the metric id it applies to.
 */
public class MetricDataFilter {
  private String glbMetricId;

  public String getGlbMetricId() { return glbMetricId; }
  public void setGlbMetricId(String glbMetricId) { this.glbMetricId = glbMetricId; }
}
