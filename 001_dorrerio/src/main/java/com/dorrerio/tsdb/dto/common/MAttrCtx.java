/*
 * A plain key/value holder with no checks; either field may be null.
 */
package com.dorrerio.tsdb.dto.common;

/**
 * One metric attribute (key, value).
 */
public class MAttrCtx {
  private String key;
  private String value;

  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
}
