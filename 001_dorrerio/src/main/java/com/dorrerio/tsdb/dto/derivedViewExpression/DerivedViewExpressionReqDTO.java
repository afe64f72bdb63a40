/*
 * Asks for the expression of one derived metric, addressed by an int group id and a short metric
 * id; the constructor presets opType to MSGTYPE_DERIVED_VIEW_EXP.
 */
package com.dorrerio.tsdb.dto.derivedViewExpression;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Expression of a derived metric, by group and metric id.
 */
public class DerivedViewExpressionReqDTO extends BaseRequest {
  private int mgId;
  /**
   * A short, so metric ids above 32767 cannot be sent.
   */
  private short metricId;

  public DerivedViewExpressionReqDTO() {
    setOpType(TSDBConstant.MSGTYPE_DERIVED_VIEW_EXP);
  }

  public int getMgId() { return mgId; }
  public void setMgId(int mgId) { this.mgId = mgId; }
  public short getMetricId() { return metricId; }
  public void setMetricId(short metricId) { this.metricId = metricId; }
}
