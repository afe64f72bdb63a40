package com.dorrerio.tsdb.dto.derivedsubject;

import com.dorrerio.tsdb.dto.common.BaseRequest;

/**
 * Subjects of a derived metric.
 */
public class DerivedSubjectReqDTO extends BaseRequest {
  private int derivedMetricId;
  private int mgId;

  public int getDerivedMetricId() { return derivedMetricId; }
  public void setDerivedMetricId(int derivedMetricId) { this.derivedMetricId = derivedMetricId; }
  public int getMgId() { return mgId; }
  public void setMgId(int mgId) { this.mgId = mgId; }
}
