/*
 * Asks for the hierarchy below a subject for one metric group, with a depth, an account name, and
 * namespace and attribute filters; the constructor presets opType to MSGTYPE_HIERARCHICAL.
 */
package com.dorrerio.tsdb.dto.hierarchical;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.util.TSDBConstant;

import java.util.List;

/**
 * Hierarchy request: levels below a subject for a metric group.
 */
public class HierarchicalRequestDTO extends BaseRequest {
  /**
   * A byte, so levels reach at most 127; it defaults to 0 when unset.
   */
  private byte levels;
  private int mgId;
  private SubjectContext subject;
  /**
   * accountName mirrors the field on DataContext, and namespace and mAttr mirror the fields of the
   * same names on GraphContext.
   */
  private String accountName;
  private List<String> namespace;
  private List<MAttrCtx> mAttr;

  public HierarchicalRequestDTO() {
    setOpType(TSDBConstant.MSGTYPE_HIERARCHICAL);
  }

  public byte getLevels() { return levels; }
  public void setLevels(byte levels) { this.levels = levels; }
  public int getMgId() { return mgId; }
  public void setMgId(int mgId) { this.mgId = mgId; }
  public SubjectContext getSubject() { return subject; }
  public void setSubject(SubjectContext subject) { this.subject = subject; }
  public String getAccountName() { return accountName; }
  public void setAccountName(String accountName) { this.accountName = accountName; }
  public List<String> getNamespace() { return namespace; }
  public void setNamespace(List<String> namespace) { this.namespace = namespace; }
  public List<MAttrCtx> getmAttr() { return mAttr; }
  public void setmAttr(List<MAttrCtx> mAttr) { this.mAttr = mAttr; }
}
