package com.dorrerio.tsdb.dto.deleteDerived;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Delete of a derived group by name; a metric id of -1 deletes the whole group.
 */
public class DeleteDerivedReqDTO extends BaseRequest {
  private String mgName;
  private short derivedMetricId = -1;

  public DeleteDerivedReqDTO() {
    setOpType(TSDBConstant.MSGTYPE_DERIVED_DELETE);
  }

  public String getMgName() { return mgName; }
  public void setMgName(String mgName) { this.mgName = mgName; }
  public short getDerivedMetricId() { return derivedMetricId; }
  public void setDerivedMetricId(short derivedMetricId) { this.derivedMetricId = derivedMetricId; }
}
