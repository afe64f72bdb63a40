/*
 * Subclasses set opType in their constructors, and callers fill the other fields before the
 * request is sent. toString serialises the object's runtime class with Gson, so subclass fields
 * appear too; this makes it usable for logging a whole request.
 */
package com.dorrerio.tsdb.dto.common;

import com.google.gson.Gson;

/**
 * Fields every TSDB request carries; the message header is written from them (opcode, request id, aggregation).
 */
public class BaseRequest {
  /**
   * A short, the same width as MessageHeader's opcode.
   */
  private short opType;
  private int tr;
  private String clientId;
  private String appId;
  private String requestId;
  private Duration duration;
  /**
   * aggr and aggrVal are separate fields, and nothing here keeps them consistent: aggrVal can be
   * set while aggr is false.
   */
  private boolean aggr;
  private byte aggrVal;
  private boolean notMergedData;

  public short getOpType() { return opType; }
  public void setOpType(short opType) { this.opType = opType; }
  public int getTr() { return tr; }
  public void setTr(int tr) { this.tr = tr; }
  public String getClientId() { return clientId; }
  public void setClientId(String clientId) { this.clientId = clientId; }
  public String getAppId() { return appId; }
  public void setAppId(String appId) { this.appId = appId; }
  public String getRequestId() { return requestId; }
  public void setRequestId(String requestId) { this.requestId = requestId; }
  public Duration getDuration() { return duration; }
  public void setDuration(Duration duration) { this.duration = duration; }
  public boolean isAggr() { return aggr; }
  public void setAggr(boolean aggr) { this.aggr = aggr; }
  public byte getAggrVal() { return aggrVal; }
  public void setAggrVal(byte aggrVal) { this.aggrVal = aggrVal; }
  public boolean isNotMergedData() { return notMergedData; }
  public void setNotMergedData(boolean notMergedData) { this.notMergedData = notMergedData; }

  @Override
  public String toString() { return new Gson().toJson(this); }
}
