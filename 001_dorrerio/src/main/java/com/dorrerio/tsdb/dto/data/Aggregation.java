/*
 * Mutable bean describing how one derived metric is aggregated. Each field starts at zero or null,
 * and no setter checks its input, so any int or string, including null, is stored as given.
 */
package com.dorrerio.tsdb.dto.data;

/**
 * Aggregation of a derived metric: type, by, level and tags.
 */
public class Aggregation {
  private int type;
  private int by;
  private String level;
  private String tags;

  public int getType() { return type; }
  public void setType(int type) { this.type = type; }
  public int getBy() { return by; }
  public void setBy(int by) { this.by = by; }
  public String getLevel() { return level; }
  public void setLevel(String level) { this.level = level; }
  public String getTags() { return tags; }
  public void setTags(String tags) { this.tags = tags; }
}
