package com.dorrerio.tsdb.dto.common;

/**
 * Time ranges (epoch ms) that samples must fall in.
 */
public class BucketConfig {
  private long[] st;
  private long[] et;

  public long[] getSt() { return st; }
  public void setSt(long[] st) { this.st = st; }
  public long[] getEt() { return et; }
  public void setEt(long[] et) { this.et = et; }
}
