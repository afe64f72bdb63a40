package com.dorrerio.tsdb.dto.SLO;

/**
 * A window left out of an SLO: start (epoch s) and duration (s).
 */
public class SLOCorrection {
  private double st;
  private int duration;

  public double getSt() { return st; }
  public void setSt(double st) { this.st = st; }
  public int getDuration() { return duration; }
  public void setDuration(int duration) { this.duration = duration; }
}
