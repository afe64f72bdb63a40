/*
 * A mutable holder of range statistics. Every measure is a double; only the two counters are
 * shorts.
 */
package com.dorrerio.tsdb.bufferresponse.dto.data;

/**
 * Summary of a metric over the whole range.
 */
public class SummaryData {
  private double min;
  private double max;
  private double avg;
  /**
   * Unlike the two short counters below, count is a double, so it has a far larger range than a
   * short.
   */
  private double count;
  private double stdDev;
  private double lastSample;
  private double diff;
  private double sum;
  /**
   * A short holds only -32768 to 32767. A larger int narrowed into it wraps; for example, 40000
   * becomes -25536.
   */
  private short aggregatedMetricCount;
  private short timeSeriesCount;

  /**
   * Leaves every field at 0, to be filled through the setters.
   */
  public SummaryData() {}

  /**
   * Sets every field except timeSeriesCount, which stays 0 until setTimeSeriesCount is called.
   * Mind the positional order, lastSample then diff then sum: all three are doubles, so a swap
   * still compiles.
   */
  public SummaryData(double min, double max, double avg, double count, double stdDev, double lastSample,
      double diff, double sum, short aggregatedMetricCount) {
    this.min = min;
    this.max = max;
    this.avg = avg;
    this.count = count;
    this.stdDev = stdDev;
    this.lastSample = lastSample;
    this.diff = diff;
    this.sum = sum;
    this.aggregatedMetricCount = aggregatedMetricCount;
  }

  public double getMin() { return min; }
  public void setMin(double min) { this.min = min; }
  public double getMax() { return max; }
  public void setMax(double max) { this.max = max; }
  public double getAvg() { return avg; }
  public void setAvg(double avg) { this.avg = avg; }
  public double getCount() { return count; }
  public void setCount(double count) { this.count = count; }
  public double getStdDev() { return stdDev; }
  public void setStdDev(double stdDev) { this.stdDev = stdDev; }
  public double getLastSample() { return lastSample; }
  public void setLastSample(double lastSample) { this.lastSample = lastSample; }
  public double getDiff() { return diff; }
  public void setDiff(double diff) { this.diff = diff; }
  public double getSum() { return sum; }
  public void setSum(double sum) { this.sum = sum; }
  public short getAggregatedMetricCount() { return aggregatedMetricCount; }
  public void setAggregatedMetricCount(short aggregatedMetricCount) { this.aggregatedMetricCount = aggregatedMetricCount; }
  public short getTimeSeriesCount() { return timeSeriesCount; }
  public void setTimeSeriesCount(short timeSeriesCount) { this.timeSeriesCount = timeSeriesCount; }
}
