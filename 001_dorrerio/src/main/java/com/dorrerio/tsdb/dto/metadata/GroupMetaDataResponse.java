package com.dorrerio.tsdb.dto.metadata;

import com.dorrerio.tsdb.dto.common.BaseResponse;
import com.dorrerio.tsdb.dto.common.MeasureCtx;

import java.util.List;

/**
 * Metadata of a metric group: its metrics and how many series it holds.
 */
public class GroupMetaDataResponse extends BaseResponse {
  private List<MeasureCtx> metrics;
  private int seriesCount;

  public List<MeasureCtx> getMetrics() { return metrics; }
  public void setMetrics(List<MeasureCtx> metrics) { this.metrics = metrics; }
  public int getSeriesCount() { return seriesCount; }
  public void setSeriesCount(int seriesCount) { this.seriesCount = seriesCount; }
}
