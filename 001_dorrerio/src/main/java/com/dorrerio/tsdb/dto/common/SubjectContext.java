package com.dorrerio.tsdb.dto.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Subject of a series as ordered levels.
 */
public class SubjectContext {
  private List<SubjectTags> tags = new ArrayList<>();

  public List<SubjectTags> getTags() { return tags; }
  public void setTags(List<SubjectTags> tags) { this.tags = tags; }
}
