/*
 * Reply listing graphs as ResponseMetricData entries.
 */
package com.dorrerio.tsdb.dto.graph;

import com.dorrerio.tsdb.dto.common.BaseResponse;
import com.dorrerio.tsdb.dto.data.ResponseMetricData;

import java.util.List;

/**
 * Graph reply.
 */
public class GraphResponseDTO extends BaseResponse {
  /**
   * Has no initializer, so getGraphs returns null until setGraphs is called, unlike
   * ResponseGraphData.data.
   */
  private List<ResponseMetricData> graphs;

  public List<ResponseMetricData> getGraphs() { return graphs; }
  public void setGraphs(List<ResponseMetricData> graphs) { this.graphs = graphs; }
}
