package com.dorrerio.tsdb.commons.pool.socket;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.exception.TCPClientException;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs each encoded request as a {@link DataRequestTask} on a shared pool of
 * {@code tsdb.executor.maxthreads} threads and waits for its reply. The wait is one attempt's
 * timeout plus the task's recovery budget; a socket failure comes back as the task's
 * {@link TCPClientException}.
 */
public class TSDBTCPCleint {

  private static final ExecutorService executor =
      Executors.newFixedThreadPool(TSDBSocketConfiguration.getExecutorMaxThreads(), r -> {
        Thread t = new Thread(r, "tsdb-client");
        t.setDaemon(true);
        return t;
      });

  public ByteBuffer executeQueryAsync(ByteBuffer bb, BaseRequest req) {
    return execute(new DataRequestTask(bb, req));
  }

  public ByteBuffer executeQueryAsync(ByteBuffer bb, int maxRetry, long recoveryTimeout, BaseRequest req) {
    return execute(new DataRequestTask(bb, maxRetry, recoveryTimeout, req));
  }

  private ByteBuffer execute(DataRequestTask task) {
    Future<ByteBuffer> reply = executor.submit(task);
    long waitMs = TSDBSocketConfiguration.getTimeoutInMs() + Math.max(0, task.recovery_timeout_msec)
        + TSDBSocketConfiguration.getConnMaxthreadSleepMs();
    try {
      return reply.get(waitMs, TimeUnit.MILLISECONDS);
    } catch (ExecutionException e) {
      if (e.getCause() instanceof TCPClientException)
        throw (TCPClientException) e.getCause();
      throw new TCPClientException(500, 113, "TSDB response parse error", String.valueOf(e.getCause()), e.getCause());
    } catch (TimeoutException e) {
      reply.cancel(true);
      throw new TCPClientException(500, 112, "TSDB request timed out", "No reply within " + waitMs + " ms", e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new TCPClientException(500, 119, "TSDB Tomcat general error", "Interrupted while waiting for TSDB", e);
    }
  }
}
