/*
 * Mutable bean of numeric settings for correlated data, reached from DataContext; all four fields
 * default to zero until set.
 */
package com.dorrerio.tsdb.dto.data;

/**
 * Correlated data settings.
 */
public class CorrelatedContext {
  /**
   * No check keeps minValue below maxValue or totalBucket positive, so an inverted range or a zero
   * bucket count is stored as given.
   */
  private double minValue;
  private double maxValue;
  private int totalBucket;
  private int baseLineGraphIndex;

  public double getMinValue() { return minValue; }
  public void setMinValue(double minValue) { this.minValue = minValue; }
  public double getMaxValue() { return maxValue; }
  public void setMaxValue(double maxValue) { this.maxValue = maxValue; }
  public int getTotalBucket() { return totalBucket; }
  public void setTotalBucket(int totalBucket) { this.totalBucket = totalBucket; }
  public int getBaseLineGraphIndex() { return baseLineGraphIndex; }
  public void setBaseLineGraphIndex(int baseLineGraphIndex) { this.baseLineGraphIndex = baseLineGraphIndex; }
}
