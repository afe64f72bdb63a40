package com.dorrerio.tsdb.dto.data;

/**
 * Name and description of a derived group.
 */
public class DerivedDetails {
  private String gName;
  private String desc;

  public String getgName() { return gName; }
  public void setgName(String gName) { this.gName = gName; }
  public String getDesc() { return desc; }
  public void setDesc(String desc) { this.desc = desc; }
}
