/*
 * A plain holder with no checks. compliance, target and errorBudgetRemaining are doubles with no
 * enforced range, and the class does not require goodCount to stay at or below totalCount.
 */
package com.dorrerio.tsdb.dto.SLO;

/**
 * Result for one SLO.
 */
public class SLOSummary {
  private String id;
  private double compliance;
  private double target;
  private double errorBudgetRemaining;
  /**
   * Both counts are ints, so neither can exceed 2147483647.
   */
  private int goodCount;
  private int totalCount;

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public double getCompliance() { return compliance; }
  public void setCompliance(double compliance) { this.compliance = compliance; }
  public double getTarget() { return target; }
  public void setTarget(double target) { this.target = target; }
  public double getErrorBudgetRemaining() { return errorBudgetRemaining; }
  public void setErrorBudgetRemaining(double errorBudgetRemaining) { this.errorBudgetRemaining = errorBudgetRemaining; }
  public int getGoodCount() { return goodCount; }
  public void setGoodCount(int goodCount) { this.goodCount = goodCount; }
  public int getTotalCount() { return totalCount; }
  public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
}
