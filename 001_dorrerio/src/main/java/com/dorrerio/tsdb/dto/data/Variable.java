package com.dorrerio.tsdb.dto.data;

/**
 * One variable of a derived formula: the graphs it covers, how they are aggregated, and its name.
 */
public class Variable {
  private GraphContext[] gCtx;
  private String varExp;
  private int aggFn;
  private int[] operators;
  private String name;

  public GraphContext[] getgCtx() { return gCtx; }
  public void setgCtx(GraphContext[] gCtx) { this.gCtx = gCtx; }
  public String getVarExp() { return varExp; }
  public void setVarExp(String varExp) { this.varExp = varExp; }
  public int getAggFn() { return aggFn; }
  public void setAggFn(int aggFn) { this.aggFn = aggFn; }
  public int[] getOperators() { return operators; }
  public void setOperators(int[] operators) { this.operators = operators; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
}
