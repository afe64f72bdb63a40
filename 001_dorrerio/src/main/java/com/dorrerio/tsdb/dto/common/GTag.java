/*
 * A plain holder of one tag. mode is a short whose values this class neither checks nor
 * interprets.
 */
package com.dorrerio.tsdb.dto.common;

/**
 * One global tag: key, value and match mode.
 */
public class GTag {
  private String key;
  private String value;
  private short mode;

  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
  public short getMode() { return mode; }
  public void setMode(short mode) { this.mode = mode; }
}
