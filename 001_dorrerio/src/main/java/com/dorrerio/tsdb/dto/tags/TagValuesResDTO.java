/*
 * Holds the tag values returned for a tag values request as a list of strings; the list is null
 * until set.
 */
package com.dorrerio.tsdb.dto.tags;

import com.dorrerio.tsdb.dto.common.BaseResponse;

import java.util.List;

/**
 * Tag values reply.
 */
public class TagValuesResDTO extends BaseResponse {
  private List<String> valuesList;

  public List<String> getValuesList() { return valuesList; }
  public void setValuesList(List<String> valuesList) { this.valuesList = valuesList; }
}
