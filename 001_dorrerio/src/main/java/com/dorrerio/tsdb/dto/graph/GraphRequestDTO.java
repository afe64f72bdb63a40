/*
 * Asks for the graphs of one metric group under a subject, with opType preset to MSGTYPE_GRAPH by
 * the constructor.
 */
package com.dorrerio.tsdb.dto.graph;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Graphs (series) of a metric group under a subject.
 */
public class GraphRequestDTO extends BaseRequest {
  /**
   * mgId defaults to 0 and subject to null when not set.
   */
  private int mgId;
  private SubjectContext subject;

  public GraphRequestDTO() {
    setOpType(TSDBConstant.MSGTYPE_GRAPH);
  }

  public int getMgId() { return mgId; }
  public void setMgId(int mgId) { this.mgId = mgId; }
  public SubjectContext getSubject() { return subject; }
  public void setSubject(SubjectContext subject) { this.subject = subject; }
}
