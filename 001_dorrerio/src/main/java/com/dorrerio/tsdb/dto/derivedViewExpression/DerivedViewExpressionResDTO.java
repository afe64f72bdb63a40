/*
 * Reply carrying a derived metric's spec, its formula text and a map from variable name to
 * variable expression.
 */
package com.dorrerio.tsdb.dto.derivedViewExpression;

import com.dorrerio.tsdb.dto.common.BaseResponse;
import com.dorrerio.tsdb.dto.data.DerivedResponseCtx;

import java.util.Map;

/**
 * Expression of a derived metric: its spec, formula and variables (name to expression).
 */
public class DerivedViewExpressionResDTO extends BaseResponse {
  private DerivedResponseCtx derivedSpec;
  private String formula;
  /**
   * The map is whatever setVariables receives, so its iteration order depends on the caller's
   * implementation; it is null until set.
   */
  private Map<String, String> variables;

  public DerivedResponseCtx getDerivedSpec() { return derivedSpec; }
  public void setDerivedSpec(DerivedResponseCtx derivedSpec) { this.derivedSpec = derivedSpec; }
  public String getFormula() { return formula; }
  public void setFormula(String formula) { this.formula = formula; }
  public Map<String, String> getVariables() { return variables; }
  public void setVariables(Map<String, String> variables) { this.variables = variables; }
}
