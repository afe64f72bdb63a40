/*
 * A plain holder with no logic. respTime starts as an empty HashMap, so it is null only if
 * setRespTime is passed null.
 */
package com.dorrerio.tsdb.bufferresponse.dto.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply's response-time section: TSDB's own time (microseconds), node count and the per-node times.
 */
public class ResponseTimeHeader {
  private long tsdbRespTime;
  private int tsdbNodes;
  /**
   * Keyed by an Integer node id. As a HashMap, it does not keep the order of insertion.
   */
  private Map<Integer, Long> respTime = new HashMap<>();

  public long getTsdbRespTime() { return tsdbRespTime; }
  public void setTsdbRespTime(long tsdbRespTime) { this.tsdbRespTime = tsdbRespTime; }
  public int getTsdbNodes() { return tsdbNodes; }
  public void setTsdbNodes(int tsdbNodes) { this.tsdbNodes = tsdbNodes; }
  public Map<Integer, Long> getRespTime() { return respTime; }
  public void setRespTime(Map<Integer, Long> respTime) { this.respTime = respTime; }
}
