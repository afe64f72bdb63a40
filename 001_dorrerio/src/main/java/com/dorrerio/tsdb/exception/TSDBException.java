package com.dorrerio.tsdb.exception;

/**
 * Checked failure of a TSDB call: an HTTP code, a TSDB error code, a short and a detailed message.
 */
public class TSDBException extends Exception {
  private static final long serialVersionUID = 1L;
  private final int httpCode;
  private final int code;
  private final String detailedMessage;

  public TSDBException(int httpCode, int code, String msg, String detailedMessage) {
    this(httpCode, code, msg, detailedMessage, null);
  }

  public TSDBException(int httpCode, int code, String msg, String detailedMessage, Throwable cause) {
    super(msg, cause);
    this.httpCode = httpCode;
    this.code = code;
    this.detailedMessage = detailedMessage;
  }

  public int getHttpCode() { return httpCode; }
  public int getCode() { return code; }
  public String getDetailedMessage() { return detailedMessage; }
}
