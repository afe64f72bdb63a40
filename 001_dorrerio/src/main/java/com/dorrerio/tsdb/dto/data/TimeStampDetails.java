/*
 * Time frame of one frequency in a reply, held by ResponseGraphData.
 */
package com.dorrerio.tsdb.dto.data;

/**
 * Start (epoch ms), sample count, frequency (s) and metric count of one frequency.
 */
public class TimeStampDetails {
  private long st;
  private int count;
  /**
   * Per the units above, st is in milliseconds and frequency in seconds, so combining them needs a
   * factor of 1000; for example, 60 s is 60000 ms.
   */
  private int frequency;
  private int mtCount;
  /**
   * partial defaults to false.
   */
  private boolean partial;

  public long getSt() { return st; }
  public void setSt(long st) { this.st = st; }
  public int getCount() { return count; }
  public void setCount(int count) { this.count = count; }
  public int getFrequency() { return frequency; }
  public void setFrequency(int frequency) { this.frequency = frequency; }
  public int getMtCount() { return mtCount; }
  public void setMtCount(int mtCount) { this.mtCount = mtCount; }
  public boolean isPartial() { return partial; }
  public void setPartial(boolean partial) { this.partial = partial; }
}
