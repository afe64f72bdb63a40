package com.dorrerio.tsdb.dto.common;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Status, response times (key: TSDB node id, or -2/-3/-4 for the client's encode, round trip and decode, in microseconds) and transaction name of every TSDB reply.
 */
public class BaseResponse {
  private Status status;
  private Map<Integer, Long> rsTime;
  private String txName;

  public Status getStatus() { return status; }
  public void setStatus(Status status) { this.status = status; }
  public Map<Integer, Long> getRsTime() { return rsTime; }
  public void setRsTime(Map<Integer, Long> rsTime) { this.rsTime = rsTime; }
  public String getTxName() { return txName; }
  public void setTxName(String txName) { this.txName = txName; }

  @Override
  public String toString() { return new Gson().toJson(this); }
}
