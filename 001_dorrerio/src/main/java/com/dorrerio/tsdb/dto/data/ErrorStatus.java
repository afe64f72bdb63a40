/*
 * One error entry of a data reply, listed in DataResponseDTO.errorStatus, with a code, a message,
 * a short node id and a graph index.
 */
package com.dorrerio.tsdb.dto.data;

/**
 * Per-graph error of a data reply.
 */
public class ErrorStatus {
  private int errCode;
  private String errMsg;
  private short nodeId;
  /**
   * Held as an int here, whereas ResponseMetricData keeps gctxIndex as a byte limited to 127.
   */
  private int gctxIndex;

  public int getErrCode() { return errCode; }
  public void setErrCode(int errCode) { this.errCode = errCode; }
  public String getErrMsg() { return errMsg; }
  public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
  public short getNodeId() { return nodeId; }
  public void setNodeId(short nodeId) { this.nodeId = nodeId; }
  public int getGctxIndex() { return gctxIndex; }
  public void setGctxIndex(int gctxIndex) { this.gctxIndex = gctxIndex; }
}
