package com.dorrerio.tsdb.dto.data;

import com.dorrerio.tsdb.dto.common.BaseResponse;

import java.util.List;

/**
 * Monitor counter reply: per metric its identity, and the time and value of its latest sample.
 */
public class MonResponseContextDTO extends BaseResponse {
  private List<ResponseMetricData> counters;

  public List<ResponseMetricData> getCounters() { return counters; }
  public void setCounters(List<ResponseMetricData> counters) { this.counters = counters; }
}
