package com.dorrerio.tsdb.dto.metadata;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.util.TSDBConstant;

import java.util.List;

/**
 * Metadata of metrics: opType 6 the given ids, 7 every metric of their subjects, 8 metrics whose name matches the pattern.
 */
public class MetaDataRequestDTO extends BaseRequest {
  private List<String> glbMetricIds;
  private String pattern;

  public MetaDataRequestDTO() {
    setOpType(TSDBConstant.MSGTYPE_METDATA_OPENMERGED);
  }

  public List<String> getGlbMetricIds() { return glbMetricIds; }
  public void setGlbMetricIds(List<String> glbMetricIds) { this.glbMetricIds = glbMetricIds; }
  public String getPattern() { return pattern; }
  public void setPattern(String pattern) { this.pattern = pattern; }
}
