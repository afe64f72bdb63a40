/*
 * Wraps a commons-pool2 GenericObjectPool whose factory opens one SocketClient per slot with the
 * configured timeout, closes it on destroy and validates it with isOpen. A caller borrows with
 * getSocket, then either calls returnSocket after a good exchange or invalidateObject after a
 * failure, which keeps broken sockets out of reuse. serves lets a caller pick the helper for a
 * given host and port.
 */
package com.dorrerio.tsdb.commons.pool.socket;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pool of {@link SocketClient}s to one TSDB server (host and port), at most
 * {@code tsdb.server.maxcon} at once.
 */
public class SocketHelper {

  private static final Logger log = LogManager.getLogger(SocketHelper.class);
  private final String host;
  private final int port;
  private final GenericObjectPool<SocketClient> pool;

  public SocketHelper(String host, int port) {
    this.host = host;
    this.port = port;
    pool = new GenericObjectPool<>(new BasePooledObjectFactory<SocketClient>() {
      @Override
      public SocketClient create() throws Exception {
        return new SocketClient(host, port, TSDBSocketConfiguration.getTimeoutInMs());
      }

      @Override
      public PooledObject<SocketClient> wrap(SocketClient client) {
        return new DefaultPooledObject<>(client);
      }

      @Override
      public void destroyObject(PooledObject<SocketClient> p) {
        p.getObject().close();
      }

      @Override
      public boolean validateObject(PooledObject<SocketClient> p) {
        // Validation checks only whether the socket was closed on this side. Because testOnBorrow
        // is set, a closed socket is destroyed at borrow time and a new one is opened.
        return p.getObject().isOpen();
      }
    });
    // Limits are read from system properties once, here, so later property changes do not resize
    // this pool. MaxIdle equals MaxTotal, so returned sockets are kept open, not closed.
    pool.setMaxTotal(TSDBSocketConfiguration.getMaxConnections());
    pool.setMaxIdle(TSDBSocketConfiguration.getMaxConnections());
    // A borrow waits at most one socket timeout for a free slot before it fails.
    pool.setMaxWaitMillis(TSDBSocketConfiguration.getTimeoutInMs());
    pool.setTestOnBorrow(true);
  }

  public boolean serves(String host, int port) {
    return this.host.equals(host) && this.port == port;
  }

  /** A socket from the pool, or null when no connection can be had. */
  public SocketClient getSocket() {
    try {
      return pool.borrowObject();
    } catch (Exception e) {
      log.error("No TSDB connection to {}:{}: {}", host, port, e.toString());
      return null;
    }
  }

  public void returnSocket(SocketClient client) {
    // Ignores null, so a caller may hand back whatever getSocket returned.
    if (client != null)
      pool.returnObject(client);
  }

  /** Closes a broken socket and drops it from the pool. */
  public void invalidateObject(SocketClient client) {
    try {
      if (client != null)
        pool.invalidateObject(client);
    } catch (Exception e) {
      log.error("Could not drop a TSDB socket", e);
    }
  }

  public void logStatus() {
    if (log.isDebugEnabled())
      log.debug("TSDB sockets to {}:{}: active {}, idle {}", host, port, pool.getNumActive(), pool.getNumIdle());
  }

  /**
   * After this, borrows fail, and getSocket reports that as null.
   */
  public void close() {
    pool.close();
  }
}
