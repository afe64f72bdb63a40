/*
 * Adds the phase list to BaseResponse's status, timings and transaction name. The list is null
 * until set.
 */
package com.dorrerio.tsdb.dto.common;

import java.util.List;

/**
 * Phase list reply.
 */
public class GlobalTimeperiodItem extends BaseResponse {
  private List<Phase> phases;

  public List<Phase> getPhases() { return phases; }
  public void setPhases(List<Phase> phases) { this.phases = phases; }
}
