package com.dorrerio.tsdb.exception;

/**
 * Failure on a pooled TSDB socket. Code 110: no connection; 111: connection broken (retried);
 * 113: reply could not be read.
 */
public class SocketClientException extends TCPClientException {
  private static final long serialVersionUID = 1L;

  public SocketClientException(int httpCode, int code, String msg, String detailedMessage) {
    super(httpCode, code, msg, detailedMessage, null);
  }

  public SocketClientException(int httpCode, int code, String msg, String detailedMessage, Throwable cause) {
    super(httpCode, code, msg, detailedMessage, cause);
  }
}
