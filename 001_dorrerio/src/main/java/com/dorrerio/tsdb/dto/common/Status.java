/*
 * Offers three constructors. The empty one leaves everything 0 or null. The two-argument one sets
 * only httpCode and msg, leaving code 0 and detailedMsg null. The four-argument one sets every
 * field.
 */
package com.dorrerio.tsdb.dto.common;

/**
 * Outcome of a TSDB call: HTTP code, TSDB error code and messages.
 */
public class Status {
  private int httpCode;
  private int code;
  private String msg;
  private String detailedMsg;

  public Status() {}

  public Status(int httpCode, String msg) {
    this.httpCode = httpCode;
    this.msg = msg;
  }

  /**
   * The argument order is httpCode, code, msg, detailedMsg; the two ints and the two strings can
   * each be swapped without a compile error.
   */
  public Status(int httpCode, int code, String msg, String detailedMsg) {
    this.httpCode = httpCode;
    this.code = code;
    this.msg = msg;
    this.detailedMsg = detailedMsg;
  }

  public int getHttpCode() { return httpCode; }
  public void setHttpCode(int httpCode) { this.httpCode = httpCode; }
  public int getCode() { return code; }
  public void setCode(int code) { this.code = code; }
  public String getMsg() { return msg; }
  public void setMsg(String msg) { this.msg = msg; }
  public String getDetailedMsg() { return detailedMsg; }
  public void setDetailedMsg(String detailedMsg) { this.detailedMsg = detailedMsg; }
}
