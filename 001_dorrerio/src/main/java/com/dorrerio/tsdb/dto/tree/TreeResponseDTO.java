/*
 * Carries the tree reply: status flags, a test pause flag and test status, and two node lists,
 * tree and treeFullData, built from TreeNodeStructure nodes that hold their own children.
 */
package com.dorrerio.tsdb.dto.tree;

import com.dorrerio.tsdb.dto.common.BaseResponse;

import java.util.List;

/**
 * Tree reply.
 */
public class TreeResponseDTO extends BaseResponse {
  private byte flagStatus;
  private byte flag;
  private boolean pauseTest;
  private int testStatus;
  /**
   * Both node lists are null until set, so readers must check for null.
   */
  private List<TreeNodeStructure> tree;
  private List<TreeNodeStructure> treeFullData;

  public byte getFlagStatus() { return flagStatus; }
  public void setFlagStatus(byte flagStatus) { this.flagStatus = flagStatus; }
  public byte getFlag() { return flag; }
  public void setFlag(byte flag) { this.flag = flag; }
  public boolean isPauseTest() { return pauseTest; }
  public void setPauseTest(boolean pauseTest) { this.pauseTest = pauseTest; }
  public int getTestStatus() { return testStatus; }
  public void setTestStatus(int testStatus) { this.testStatus = testStatus; }
  public List<TreeNodeStructure> getTree() { return tree; }
  public void setTree(List<TreeNodeStructure> tree) { this.tree = tree; }
  public List<TreeNodeStructure> getTreeFullData() { return treeFullData; }
  public void setTreeFullData(List<TreeNodeStructure> treeFullData) { this.treeFullData = treeFullData; }
}
