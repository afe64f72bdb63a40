/*
 * Holds the tag keys returned for a tag keys request as a list of strings, null until set.
 */
package com.dorrerio.tsdb.dto.tags;

import com.dorrerio.tsdb.dto.common.BaseResponse;

import java.util.List;

/**
 * Tag keys reply.
 */
public class TagKeysResDTO extends BaseResponse {
  private List<String> keysList;

  public List<String> getKeysList() { return keysList; }
  public void setKeysList(List<String> keysList) { this.keysList = keysList; }
}
