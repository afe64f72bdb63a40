package com.dorrerio.tsdb;

import com.dorrerio.stubs.tsdb.TsdbServer;

import java.nio.file.Path;

/** Starts the replacement TSDB server once per test run, on a free port, and points the client at it. */
public final class TsdbTestServer {
  private static TsdbServer server;

  private TsdbTestServer() {}

  public static synchronized TsdbServer start() throws Exception {
    if (server == null) {
      server = new TsdbServer(0);
      server.loadSeed(Path.of("../stubs/tsdb-server/seed.json"));
      System.setProperty("tsdb.server.con.sleep_ms", "20");
      System.setProperty("tsdb.server.con.maxconn.retry", "3");
    }
    System.setProperty("tsdb.server.port", Integer.toString(server.getPort()));
    return server;
  }
}
