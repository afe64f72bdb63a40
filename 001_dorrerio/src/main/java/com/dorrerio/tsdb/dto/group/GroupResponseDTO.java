package com.dorrerio.tsdb.dto.group;

import com.dorrerio.tsdb.dto.common.BaseResponse;
import com.dorrerio.tsdb.dto.common.MeasureCtx;

import java.util.List;

/**
 * Measures (group type, group, metric) held under the subject.
 */
public class GroupResponseDTO extends BaseResponse {
  private List<MeasureCtx> measures;

  public List<MeasureCtx> getMeasures() { return measures; }
  public void setMeasures(List<MeasureCtx> measures) { this.measures = measures; }
}
