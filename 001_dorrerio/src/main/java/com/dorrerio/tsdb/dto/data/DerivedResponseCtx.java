/*
 * Describes a derived metric in replies with a group id, a short metric id, a byte type, group and
 * metric names, and a path string. ResponseData and DerivedViewExpressionResDTO both carry it.
 */
package com.dorrerio.tsdb.dto.data;

/**
 * Derived spec of a derived reply.
 */
public class DerivedResponseCtx {
  /**
   * The int mgId and short metric_id match the types of mgId and metricId in
   * DerivedViewExpressionReqDTO.
   */
  private int mgId;
  private short metric_id;
  private byte type;
  private String metricGName;
  private String metricName;
  private String derivedMtricPath;

  public int getMgId() { return mgId; }
  public void setMgId(int mgId) { this.mgId = mgId; }
  public short getMetric_id() { return metric_id; }
  public void setMetric_id(short metric_id) { this.metric_id = metric_id; }
  public byte getType() { return type; }
  public void setType(byte type) { this.type = type; }
  public String getMetricGName() { return metricGName; }
  public void setMetricGName(String metricGName) { this.metricGName = metricGName; }
  public String getMetricName() { return metricName; }
  public void setMetricName(String metricName) { this.metricName = metricName; }
  public String getDerivedMtricPath() { return derivedMtricPath; }
  public void setDerivedMtricPath(String derivedMtricPath) { this.derivedMtricPath = derivedMtricPath; }
}
