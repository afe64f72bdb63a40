/*
 * Names one metric group by its int id for a group metadata request; the constructor tags it with
 * the group metadata opType.
 */
package com.dorrerio.tsdb.dto.metadata;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Metadata of one metric group.
 */
public class GroupMetaDataRequest extends BaseRequest {
  private int mgId;

  public GroupMetaDataRequest() {
    setOpType(TSDBConstant.MSGTYPE_GROUP_METDATA);
  }

  public int getMgId() { return mgId; }
  public void setMgId(int mgId) { this.mgId = mgId; }
}
