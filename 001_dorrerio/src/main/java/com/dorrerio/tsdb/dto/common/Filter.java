package com.dorrerio.tsdb.dto.common;

import java.util.List;

/**
 * Metric or sample filter: data types it applies to (0 avg .. 7 percentile), operator and operands.
 */
public class Filter {
  private List<Byte> typ;
  private String opt;
  private Double val1;
  private Double val2;

  public List<Byte> getTyp() { return typ; }
  public void setTyp(List<Byte> typ) { this.typ = typ; }
  public String getOpt() { return opt; }
  public void setOpt(String opt) { this.opt = opt; }
  public Double getVal1() { return val1; }
  public void setVal1(Double val1) { this.val1 = val1; }
  public Double getVal2() { return val2; }
  public void setVal2(Double val2) { this.val2 = val2; }
}
