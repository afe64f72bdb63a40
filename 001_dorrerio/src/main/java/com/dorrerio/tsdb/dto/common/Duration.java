package com.dorrerio.tsdb.dto.common;

/**
 * Time range of a request: st and et in epoch milliseconds, viewBy (bucket size) in seconds, preset name.
 */
public class Duration {
  private long st;
  private long et;
  private int viewBy;
  private String preset;

  public long getSt() { return st; }
  public void setSt(long st) { this.st = st; }
  public long getEt() { return et; }
  public void setEt(long et) { this.et = et; }
  public int getViewBy() { return viewBy; }
  public void setViewBy(int viewBy) { this.viewBy = viewBy; }
  public String getPreset() { return preset; }
  public void setPreset(String preset) { this.preset = preset; }
}
