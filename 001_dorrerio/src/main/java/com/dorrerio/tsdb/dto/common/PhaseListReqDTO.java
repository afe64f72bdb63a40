package com.dorrerio.tsdb.dto.common;

import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Phase list request.
 */
public class PhaseListReqDTO extends BaseRequest {

  public PhaseListReqDTO() {
    setOpType(TSDBConstant.MSGTYPE_PHASE_LIST);
  }

}
