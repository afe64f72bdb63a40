package com.dorrerio.tsdb.exception;

/**
 * Unchecked failure of the TCP client: an HTTP code, a TSDB error code, a short and a detailed
 * message.
 */
public class TCPClientException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private final int httpCode;
  private final int code;
  private final String detailedMessage;

  public TCPClientException(int httpCode, int code, String msg, String detailedMessage, Throwable cause) {
    super(msg, cause);
    this.httpCode = httpCode;
    this.code = code;
    this.detailedMessage = detailedMessage;
  }

  public int getHttpCode() { return httpCode; }
  public int getCode() { return code; }
  public String getDetailedMessage() { return detailedMessage; }
}
