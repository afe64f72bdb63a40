/*
 * Stand-in for the time-series database server of the tsdb client (com.dorrerio.tsdb): evaluates
 * the formula of a derived metric.
 */
package com.dorrerio.stubs.tsdb;

import java.util.Map;

/** Arithmetic over variables: + - * / and parentheses; an unknown name or a bad formula is NaN. */
final class Formula {
  private final String s;
  private final Map<String, Double> env;
  private int pos;

  private Formula(String s, Map<String, Double> env) {
    this.s = s.replace(" ", "");
    this.env = env;
  }

  static double eval(String formula, Map<String, Double> env) {
    try {
      Formula f = new Formula(formula, env);
      double v = f.sum();
      return f.pos == f.s.length() ? v : Double.NaN;
    } catch (RuntimeException e) {
      return Double.NaN;
    }
  }

  private double sum() {
    double v = product();
    while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-'))
      v = s.charAt(pos++) == '+' ? v + product() : v - product();
    return v;
  }

  private double product() {
    double v = factor();
    while (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/'))
      v = s.charAt(pos++) == '*' ? v * factor() : v / factor();
    return v;
  }

  private double factor() {
    char c = s.charAt(pos);
    if (c == '-') {
      pos++;
      return -factor();
    }
    if (c == '(') {
      pos++;
      double v = sum();
      pos++;
      return v;
    }
    int start = pos;
    while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '.' || s.charAt(pos) == '_'))
      pos++;
    String token = s.substring(start, pos);
    if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.')
      return Double.parseDouble(token);
    Double v = env.get(token);
    return v == null ? Double.NaN : v;
  }
}
