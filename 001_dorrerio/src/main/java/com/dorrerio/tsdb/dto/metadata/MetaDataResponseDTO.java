package com.dorrerio.tsdb.dto.metadata;

import com.dorrerio.tsdb.dto.common.BaseResponse;
import com.dorrerio.tsdb.dto.data.ResponseMetricData;

import java.util.List;

/**
 * Metadata reply: per metric its id, subject, measure, tags and native frequency.
 */
public class MetaDataResponseDTO extends BaseResponse {
  private List<ResponseMetricData> metrics;

  public List<ResponseMetricData> getMetrics() { return metrics; }
  public void setMetrics(List<ResponseMetricData> metrics) { this.metrics = metrics; }
}
