/*
 * Describes one node of a tree: display icons, identity, match and expansion flags, a limit and
 * per-node tag lists. Nodes nest through the children list, so a whole subtree is one object
 * graph.
 */
package com.dorrerio.tsdb.dto.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One tree node with its children.
 */
public class TreeNodeStructure {
  private byte typeId;
  private String icon;
  private String collapsedIcon;
  private String expandedIcon;
  private String id;
  private long gdfId;
  private String name;
  private boolean matched;
  private boolean expanded;
  /**
   * Starts as an empty ArrayList, so a new node never returns null from getChildren and children
   * can be added directly; setChildren can still replace it with null.
   */
  private List<TreeNodeStructure> children = new ArrayList<>();
  private int currLimit;
  /**
   * Unlike children, this list of tag lists starts null and stays null until set; each inner list
   * holds TagAttr entries.
   */
  private List<List<TagAttr>> tagsList;

  public byte getTypeId() { return typeId; }
  public void setTypeId(byte typeId) { this.typeId = typeId; }
  public String getIcon() { return icon; }
  public void setIcon(String icon) { this.icon = icon; }
  public String getCollapsedIcon() { return collapsedIcon; }
  public void setCollapsedIcon(String collapsedIcon) { this.collapsedIcon = collapsedIcon; }
  public String getExpandedIcon() { return expandedIcon; }
  public void setExpandedIcon(String expandedIcon) { this.expandedIcon = expandedIcon; }
  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public long getGdfId() { return gdfId; }
  public void setGdfId(long gdfId) { this.gdfId = gdfId; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public boolean isMatched() { return matched; }
  public void setMatched(boolean matched) { this.matched = matched; }
  public boolean isExpanded() { return expanded; }
  public void setExpanded(boolean expanded) { this.expanded = expanded; }
  public List<TreeNodeStructure> getChildren() { return children; }
  public void setChildren(List<TreeNodeStructure> children) { this.children = children; }
  public int getCurrLimit() { return currLimit; }
  public void setCurrLimit(int currLimit) { this.currLimit = currLimit; }
  public List<List<TagAttr>> getTagsList() { return tagsList; }
  public void setTagsList(List<List<TagAttr>> tagsList) { this.tagsList = tagsList; }
}
