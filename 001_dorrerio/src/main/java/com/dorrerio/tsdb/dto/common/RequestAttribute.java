/*
 * A plain holder of the request's duration, op type and tr. cctx is typed Object, so it holds
 * whatever the caller or deserialiser stored, and readers must cast it.
 */
package com.dorrerio.tsdb.dto.common;

/**
 * Request identity echoed on a data reply.
 */
public class RequestAttribute {
  private Duration duration;
  private short opType;
  private Object cctx;
  private int tr;

  public Duration getDuration() { return duration; }
  public void setDuration(Duration duration) { this.duration = duration; }
  public short getOpType() { return opType; }
  public void setOpType(short opType) { this.opType = opType; }
  public Object getCctx() { return cctx; }
  public void setCctx(Object cctx) { this.cctx = cctx; }
  public int getTr() { return tr; }
  public void setTr(int tr) { this.tr = tr; }
}
