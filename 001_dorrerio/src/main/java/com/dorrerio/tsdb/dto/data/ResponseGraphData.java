/*
 * Groups the metrics of one frequency under a shared TimeStampDetails; ResponseData lists one of
 * these per frequency.
 */
package com.dorrerio.tsdb.dto.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Metrics of one frequency.
 */
public class ResponseGraphData {
  private TimeStampDetails tsDetail;
  /**
   * Starts as an empty ArrayList, so getData is non-null unless setData(null) is called.
   */
  private List<ResponseMetricData> data = new ArrayList<>();

  public TimeStampDetails getTsDetail() { return tsDetail; }
  public void setTsDetail(TimeStampDetails tsDetail) { this.tsDetail = tsDetail; }
  public List<ResponseMetricData> getData() { return data; }
  public void setData(List<ResponseMetricData> data) { this.data = data; }
}
