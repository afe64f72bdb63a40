/*
 * Asks for the metric groups under one subject; the constructor presets opType to MSGTYPE_GROUP.
 */
package com.dorrerio.tsdb.dto.group;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Metric groups held for series under a subject.
 */
public class GroupRequestDTO extends BaseRequest {
  /**
   * Null until set; it is the only field added to BaseRequest.
   */
  private SubjectContext subject;

  public GroupRequestDTO() {
    setOpType(TSDBConstant.MSGTYPE_GROUP);
  }

  public SubjectContext getSubject() { return subject; }
  public void setSubject(SubjectContext subject) { this.subject = subject; }
}
