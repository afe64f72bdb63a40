/*
 * Each instance gets its op type from the constructor, so the header written from BaseRequest
 * carries the SLO summary message type. The SLO-specific fields add the window, the modes and the
 * SLO list.
 */
package com.dorrerio.tsdb.dto.SLO;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.util.TSDBConstant;

import java.util.List;

/**
 * SLO summary request: time window, aggregation modes and the SLOs.
 */
public class SLOSummaryRequestDTO extends BaseRequest {
  private byte time_window;
  /**
   * A list of mode bytes, null until set. This class does not check the byte values.
   */
  private List<Byte> agg_mode;
  private boolean custom_duration;
  private List<SLOConfigurationDTO> slos;

  public SLOSummaryRequestDTO() {
    // This is only a default: a later setOpType call overwrites it.
    setOpType(TSDBConstant.MSGTYPE_SLO_SUMMARY);
  }

  public byte getTime_window() { return time_window; }
  public void setTime_window(byte time_window) { this.time_window = time_window; }
  public List<Byte> getAgg_mode() { return agg_mode; }
  public void setAgg_mode(List<Byte> agg_mode) { this.agg_mode = agg_mode; }
  public boolean isCustom_duration() { return custom_duration; }
  public void setCustom_duration(boolean custom_duration) { this.custom_duration = custom_duration; }
  public List<SLOConfigurationDTO> getSlos() { return slos; }
  public void setSlos(List<SLOConfigurationDTO> slos) { this.slos = slos; }
}
