package com.dorrerio.tsdb.commons.pool.socket;

import com.dorrerio.tsdb.util.TSDBConstant;

/**
 * Settings of the TSDB client, read from Java system properties under the keys of
 * {@link TSDBConstant}. The server is at {@code tsdb.server.host}:{@code tsdb.server.port}, by default
 * this machine.
 */
public class TSDBSocketConfiguration {

  public static final String DEFAULT_HOST = "localhost";
  public static final int DEFAULT_PORT = 7940;

  /** Subject values are written with 2-byte lengths (request versions 3 and 4). */
  public static boolean SUBJECT_FIELD_2_BYTES =
      Boolean.parseBoolean(get(TSDBConstant.TSDB_SUBJECT_FIELD_2_BYTES, "false"));

  private TSDBSocketConfiguration() {}

  static String get(String key, String defaultValue) {
    return System.getProperty(key, defaultValue);
  }

  private static int getInt(String key, int defaultValue) {
    return Integer.parseInt(get(key, Integer.toString(defaultValue)).trim());
  }

  public static String getHost() {
    return get(TSDBConstant.TSDB_SERVER_HOST, DEFAULT_HOST);
  }

  public static int getPort() {
    return getInt(TSDBConstant.TSDB_SERVER_PORT, DEFAULT_PORT);
  }

  /** Pool size: the most sockets open to the server at once. */
  public static int getMaxConnections() {
    return getInt(TSDBConstant.TSDB_SERVER_MAXCON, 10);
  }

  public static int getExecutorMaxThreads() {
    return getInt(TSDBConstant.TSDB_EXECUTOR_MAXTHREADS, 10);
  }

  /** Connect and read timeout of one attempt, in milliseconds. */
  public static int getTimeoutInMs() {
    return getInt(TSDBConstant.TSDB_SERVER_TIMEOUT_IN_MS, TSDBConstant.TIMEOUT);
  }

  public static int getMaxConnRetry() {
    return getInt(TSDBConstant.TSDB_SERVER_CON_MAX_RETRY, 5);
  }

  public static long getConnMaxthreadSleepMs() {
    return getInt(TSDBConstant.TSDB_SERVER_CON_SLEEP_MS, 2000);
  }

  public static int getDumpReqOnError() {
    return getInt(TSDBConstant.TSDB_SERVER_REQUEST_DUMP_ON_ERROR, 0);
  }

  public static int getBufferSize() {
    return getInt(TSDBConstant.TSDB_SERVER_BUFFER_SIZE, TSDBConstant.BUFFER_SIZE);
  }

  public static int getBufferSizeDivider() {
    return getInt(TSDBConstant.BUFFER_SIZE_DIVIDER, TSDBConstant.BUFFER_SIZE_DIVIDER_DEFAULT_VALUE);
  }
}
