/*
 * Carries a tree request: levels for expanding and searching, a search limit, mode and pattern, a
 * node id, and the subject, measure and tag contexts that scope the request.
 */
package com.dorrerio.tsdb.dto.tree;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Tree request: opType 1 root, 2 expand a node, 3 search.
 */
public class TreeRequestDTO extends BaseRequest {
  private byte expandLevel;
  private byte searchLevel;
  /**
   * Stored as a short, so limits above 32767 cannot be held.
   */
  private short searchLimit;
  private byte searchMode;
  private String searchPattern;
  private String id;
  private SubjectContext subject;
  private MeasureCtx measure;
  private GTagsContext gTags;

  /**
   * The constructor sets the root (init) opType; expand and search requests must call setOpType
   * with their own type after construction.
   */
  public TreeRequestDTO() {
    setOpType(TSDBConstant.MSGTYPE_TREE_INIT);
  }

  public byte getExpandLevel() { return expandLevel; }
  public void setExpandLevel(byte expandLevel) { this.expandLevel = expandLevel; }
  public byte getSearchLevel() { return searchLevel; }
  public void setSearchLevel(byte searchLevel) { this.searchLevel = searchLevel; }
  public short getSearchLimit() { return searchLimit; }
  public void setSearchLimit(short searchLimit) { this.searchLimit = searchLimit; }
  public byte getSearchMode() { return searchMode; }
  public void setSearchMode(byte searchMode) { this.searchMode = searchMode; }
  public String getSearchPattern() { return searchPattern; }
  public void setSearchPattern(String searchPattern) { this.searchPattern = searchPattern; }
  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public SubjectContext getSubject() { return subject; }
  public void setSubject(SubjectContext subject) { this.subject = subject; }
  public MeasureCtx getMeasure() { return measure; }
  public void setMeasure(MeasureCtx measure) { this.measure = measure; }
  public GTagsContext getgTags() { return gTags; }
  /**
   * The accessors are spelled getgTags and setgTags, after the field name; tooling that derives
   * property names from accessors sees that spelling.
   */
  public void setgTags(GTagsContext gTags) { this.gTags = gTags; }
}
