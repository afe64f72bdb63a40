/*
 * Has no fields of its own; only the constructor sets the tag keys opType.
 */
package com.dorrerio.tsdb.dto.tags;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Tag keys request.
 */
public class TagKeysReqDTO extends BaseRequest {

  public TagKeysReqDTO() {
    setOpType(TSDBConstant.MSGTYPE_TAG_KEYS);
  }

}
