/*
 * Holds the derived group of a derived request: the list of metric expressions, the group's name
 * and description, its ids and a rollup level string. DataContext refers to it through derivedCtx.
 */
package com.dorrerio.tsdb.dto.data;

import java.util.List;

/**
 * Derived group of a derived request: its expressions and ids.
 */
public class DerivedCtx {
  private List<MetricExpression> metricExpression;
  private DerivedDetails details;
  /**
   * gdf_mg_id and derivedMgId are two separate ints with no link enforced here; the underscored
   * name carries into the getter and setter names.
   */
  private int gdf_mg_id;
  private int derivedMgId;
  /**
   * A short here, while DerivedSubjectReqDTO carries its derivedMetricId as an int.
   */
  private short derivedMetricId;
  private String rollupLevel;

  public List<MetricExpression> getMetricExpression() { return metricExpression; }
  public void setMetricExpression(List<MetricExpression> metricExpression) { this.metricExpression = metricExpression; }
  public DerivedDetails getDetails() { return details; }
  public void setDetails(DerivedDetails details) { this.details = details; }
  public int getGdf_mg_id() { return gdf_mg_id; }
  public void setGdf_mg_id(int gdf_mg_id) { this.gdf_mg_id = gdf_mg_id; }
  public int getDerivedMgId() { return derivedMgId; }
  public void setDerivedMgId(int derivedMgId) { this.derivedMgId = derivedMgId; }
  public short getDerivedMetricId() { return derivedMetricId; }
  public void setDerivedMetricId(short derivedMetricId) { this.derivedMetricId = derivedMetricId; }
  public String getRollupLevel() { return rollupLevel; }
  public void setRollupLevel(String rollupLevel) { this.rollupLevel = rollupLevel; }
}
