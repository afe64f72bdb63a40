package com.dorrerio.tsdb.dto.tags;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Tag values request: the key (null for all keys) and match mode.
 */
public class TagValuesReqDTO extends BaseRequest {
  private String tagKey;
  private byte mode;

  public TagValuesReqDTO() {
    setOpType(TSDBConstant.MSGTYPE_TAG_VALUES);
  }

  public String getTagKey() { return tagKey; }
  public void setTagKey(String tagKey) { this.tagKey = tagKey; }
  public byte getMode() { return mode; }
  public void setMode(byte mode) { this.mode = mode; }
}
