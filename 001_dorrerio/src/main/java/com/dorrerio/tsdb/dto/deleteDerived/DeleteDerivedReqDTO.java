package com.dorrerio.tsdb.dto.deleteDerived;

import com.dorrerio.tsdb.dto.common.BaseRequest;

/**
 * Delete of a derived group.
 */
public class DeleteDerivedReqDTO extends BaseRequest {
  private String mgName;

  public String getMgName() { return mgName; }
  public void setMgName(String mgName) { this.mgName = mgName; }
}
