/*
 * A plain holder. The six-argument constructor sets every field. The no-argument one leaves the
 * strings null and mode 0, for filling through setters.
 */
package com.dorrerio.tsdb.dto.common;

/**
 * One subject level: key, value and match mode; replies also carry the full subject meta/name and app name.
 */
public class SubjectTags {
  private String key;
  private String value;
  private short mode;
  private String sMeta;
  private String sName;
  private String appName;

  public SubjectTags() {}

  /**
   * The positional order is key, value, mode, sMeta, sName, appName. Five of the six arguments are
   * Strings, so a swapped argument still compiles.
   */
  public SubjectTags(String key, String value, short mode, String sMeta, String sName, String appName) {
    this.key = key;
    this.value = value;
    this.mode = mode;
    this.sMeta = sMeta;
    this.sName = sName;
    this.appName = appName;
  }

  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
  public short getMode() { return mode; }
  public void setMode(short mode) { this.mode = mode; }
  /**
   * The accessors use a lowercase s after get or set (getsMeta, setsName), so they mirror the
   * field names sMeta and sName exactly.
   */
  public String getsMeta() { return sMeta; }
  public void setsMeta(String sMeta) { this.sMeta = sMeta; }
  public String getsName() { return sName; }
  public void setsName(String sName) { this.sName = sName; }
  public String getAppName() { return appName; }
  public void setAppName(String appName) { this.appName = appName; }
}
