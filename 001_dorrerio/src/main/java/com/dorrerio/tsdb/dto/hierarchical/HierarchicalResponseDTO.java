package com.dorrerio.tsdb.dto.hierarchical;

import com.dorrerio.tsdb.dto.common.BaseResponse;
import com.dorrerio.tsdb.dto.common.Status;

import java.util.List;

/**
 * Hierarchy reply.
 */
public class HierarchicalResponseDTO extends BaseResponse {
  private List<HierarchicalNodeDTO> hierarchy;

  /** The status exists from construction, so callers may fill it in place. */
  public HierarchicalResponseDTO() {
    setStatus(new Status());
  }

  public List<HierarchicalNodeDTO> getHierarchy() { return hierarchy; }
  public void setHierarchy(List<HierarchicalNodeDTO> hierarchy) { this.hierarchy = hierarchy; }
}
