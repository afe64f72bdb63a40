package com.dorrerio.tsdb.dto.common;

import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Phase list request: the phases that overlap the duration.
 */
public class PhaseListReqDTO extends BaseRequest {

  public PhaseListReqDTO() {
    setOpType(TSDBConstant.MSGTYPE_PHASE_LIST);
  }

}
