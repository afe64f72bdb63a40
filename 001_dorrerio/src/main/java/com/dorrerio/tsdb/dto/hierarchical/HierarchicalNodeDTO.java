/*
 * One node of a recursive tree, holding metadata and vector strings, a vector list, and child
 * nodes in subjects. HierarchicalResponseDTO holds the top-level nodes.
 */
package com.dorrerio.tsdb.dto.hierarchical;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a hierarchy with its sub-nodes.
 */
public class HierarchicalNodeDTO {
  private String metadata;
  private String vector;
  private List<String> vectorList;
  /**
   * Starts as an empty ArrayList, so leaf nodes report no children rather than null unless
   * setSubjects(null) is called. Nothing prevents a node from being added under itself.
   */
  private List<HierarchicalNodeDTO> subjects = new ArrayList<>();

  public String getMetadata() { return metadata; }
  public void setMetadata(String metadata) { this.metadata = metadata; }
  public String getVector() { return vector; }
  public void setVector(String vector) { this.vector = vector; }
  public List<String> getVectorList() { return vectorList; }
  public void setVectorList(List<String> vectorList) { this.vectorList = vectorList; }
  public List<HierarchicalNodeDTO> getSubjects() { return subjects; }
  public void setSubjects(List<HierarchicalNodeDTO> subjects) { this.subjects = subjects; }
}
