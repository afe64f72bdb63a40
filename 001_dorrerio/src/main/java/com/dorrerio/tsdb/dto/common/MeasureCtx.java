/*
 * Each of the three levels is carried both by name and by int id. Unset ids stay 0 and unset names
 * stay null, and the class never checks that a name matches its id.
 */
package com.dorrerio.tsdb.dto.common;

/**
 * Measure of a series: metric group type, metric group and metric, each with its id.
 */
public class MeasureCtx {
  private String mgType;
  private int mgTypeId;
  private String mg;
  private int mgId;
  private String metric;
  private int metricId;

  public String getMgType() { return mgType; }
  public void setMgType(String mgType) { this.mgType = mgType; }
  public int getMgTypeId() { return mgTypeId; }
  public void setMgTypeId(int mgTypeId) { this.mgTypeId = mgTypeId; }
  public String getMg() { return mg; }
  public void setMg(String mg) { this.mg = mg; }
  public int getMgId() { return mgId; }
  public void setMgId(int mgId) { this.mgId = mgId; }
  public String getMetric() { return metric; }
  public void setMetric(String metric) { this.metric = metric; }
  public int getMetricId() { return metricId; }
  public void setMetricId(int metricId) { this.metricId = metricId; }
}
