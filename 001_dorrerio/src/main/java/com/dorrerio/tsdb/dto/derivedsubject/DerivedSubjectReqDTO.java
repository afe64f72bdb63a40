/*
 * Asks for the subjects behind a derived metric, keyed by derived metric id and group id; opType
 * is preset to MSGTYPE_DERIVED_SUB.
 */
package com.dorrerio.tsdb.dto.derivedsubject;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Subjects of the series a derived metric is computed from.
 */
public class DerivedSubjectReqDTO extends BaseRequest {
  /**
   * An int here, while DerivedCtx and DerivedViewExpressionReqDTO hold the metric id as a short.
   */
  private int derivedMetricId;
  private int mgId;

  public DerivedSubjectReqDTO() {
    setOpType(TSDBConstant.MSGTYPE_DERIVED_SUB);
  }

  public int getDerivedMetricId() { return derivedMetricId; }
  public void setDerivedMetricId(int derivedMetricId) { this.derivedMetricId = derivedMetricId; }
  public int getMgId() { return mgId; }
  public void setMgId(int mgId) { this.mgId = mgId; }
}
