package com.dorrerio.tsdb.dto.common;

/**
 * A named time period (epoch ms); its id is the N of a "PHASE_..._N" preset.
 */
public class Phase {
  private int id;
  private String name;
  private long st;
  private long et;

  public int getId() { return id; }
  public void setId(int id) { this.id = id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public long getSt() { return st; }
  public void setSt(long st) { this.st = st; }
  public long getEt() { return et; }
  public void setEt(long et) { this.et = et; }
}
