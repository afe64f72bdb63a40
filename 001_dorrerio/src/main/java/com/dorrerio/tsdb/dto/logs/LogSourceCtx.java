package com.dorrerio.tsdb.dto.logs;

import com.dorrerio.tsdb.dto.common.Duration;

/**
 * Log source of a graph, sent as JSON inside its op spec.
 */
public class LogSourceCtx {
  private Duration duration;

  public Duration getDuration() { return duration; }
  public void setDuration(Duration duration) { this.duration = duration; }
}
