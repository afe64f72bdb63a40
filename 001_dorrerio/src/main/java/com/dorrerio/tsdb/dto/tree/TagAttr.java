/*
 * Holds one tag of a tree node: its key and value, a byte match mode and a flag telling whether
 * the tag matched. Each field has a plain getter and setter pair.
 */
package com.dorrerio.tsdb.dto.tree;

/**
 * One tag of a tag node.
 */
public class TagAttr {
  private String key;
  private String value;
  private byte mode;
  private boolean matched;

  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
  public byte getMode() { return mode; }
  public void setMode(byte mode) { this.mode = mode; }
  public boolean isMatched() { return matched; }
  public void setMatched(boolean matched) { this.matched = matched; }
}
