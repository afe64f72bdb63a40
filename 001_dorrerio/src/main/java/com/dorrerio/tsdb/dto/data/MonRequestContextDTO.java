/*
 * Request for the latest sample of each listed metric id; the constructor presets opType to
 * MSGTYPE_MON_COUNTER, so a new instance is already tagged.
 */
package com.dorrerio.tsdb.dto.data;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.util.TSDBConstant;

import java.util.List;

/**
 * Monitor counter request: the metrics whose latest sample is wanted.
 */
public class MonRequestContextDTO extends BaseRequest {
  private List<String> glbMetricIds;

  public MonRequestContextDTO() {
    setOpType(TSDBConstant.MSGTYPE_MON_COUNTER);
  }

  public List<String> getGlbMetricIds() { return glbMetricIds; }
  public void setGlbMetricIds(List<String> glbMetricIds) { this.glbMetricIds = glbMetricIds; }
}
