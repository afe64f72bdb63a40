/*
 * One derived metric inside DerivedCtx.metricExpression: the variables it reads, its name and
 * description, a formula string and an aggregation. The formula is stored as text, and nothing
 * here parses it or checks it against the variables' names.
 */
package com.dorrerio.tsdb.dto.data;

import java.util.List;

/**
 * One derived metric: its variables, name, description, formula and aggregation.
 */
public class MetricExpression {
  /**
   * Null until set; each Variable holds its own GraphContext array.
   */
  private List<Variable> variable;
  private String derivedMName;
  private String derivedMDesc;
  private String formula;
  private Aggregation aggregation;

  public List<Variable> getVariable() { return variable; }
  public void setVariable(List<Variable> variable) { this.variable = variable; }
  public String getDerivedMName() { return derivedMName; }
  public void setDerivedMName(String derivedMName) { this.derivedMName = derivedMName; }
  public String getDerivedMDesc() { return derivedMDesc; }
  public void setDerivedMDesc(String derivedMDesc) { this.derivedMDesc = derivedMDesc; }
  public String getFormula() { return formula; }
  public void setFormula(String formula) { this.formula = formula; }
  public Aggregation getAggregation() { return aggregation; }
  public void setAggregation(Aggregation aggregation) { this.aggregation = aggregation; }
}
