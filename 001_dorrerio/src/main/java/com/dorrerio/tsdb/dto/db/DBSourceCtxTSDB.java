package com.dorrerio.tsdb.dto.db;

import com.dorrerio.tsdb.dto.common.Duration;

/**
 * Database source of a graph, sent as JSON inside its op spec.
 */
public class DBSourceCtxTSDB {
  private Duration duration;
  private int tr;

  public Duration getDuration() { return duration; }
  public void setDuration(Duration duration) { this.duration = duration; }
  public int getTr() { return tr; }
  public void setTr(int tr) { this.tr = tr; }
}
