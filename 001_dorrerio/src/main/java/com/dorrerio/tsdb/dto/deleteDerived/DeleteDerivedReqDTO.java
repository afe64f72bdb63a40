/*
 * Request to delete a derived group by its name; the constructor presets opType to
 * MSGTYPE_DERIVED_DELETE.
 */
package com.dorrerio.tsdb.dto.deleteDerived;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Delete of a derived group by name.
 */
public class DeleteDerivedReqDTO extends BaseRequest {
  /**
   * A name, not an id; null until set.
   */
  private String mgName;

  public DeleteDerivedReqDTO() {
    setOpType(TSDBConstant.MSGTYPE_DERIVED_DELETE);
  }

  public String getMgName() { return mgName; }
  public void setMgName(String mgName) { this.mgName = mgName; }
}
