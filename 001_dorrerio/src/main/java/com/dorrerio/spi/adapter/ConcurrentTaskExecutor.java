/*
 * Runs batches of Callables in parallel, giving each up to three 30-second attempts on a fixed
 * pool of 50 threads. Every outcome comes back as a Result, in the same order as the input list.
 * runAndCombine builds on runTasks by dropping failures and handing the successful values to a
 * Combiner. getInstance returns a shared instance, but the public constructor lets callers build
 * separate pools, which stay alive until shutdown is called.
 */
package com.dorrerio.spi.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConcurrentTaskExecutor
{
    private static final int THREAD_POOL_SIZE = 50;
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;
    private static final int DEFAULT_RETRIES = 3;

    /**
     * Static initialisation creates this instance before the logger field below is set, so the
     * constructor must not log.
     */
    private static final ConcurrentTaskExecutor INSTANCE = new ConcurrentTaskExecutor();

    private static final Logger logger = LogManager.getLogger(ConcurrentTaskExecutor.class);

    private final ExecutorService executor;
    private final ExecutorService retryExecutor;

    public static ConcurrentTaskExecutor getInstance() {
        return INSTANCE;
    }

    public ConcurrentTaskExecutor() 
    {
        this.executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        this.retryExecutor = Executors.newCachedThreadPool();
    }

    public <T> List<Result<T>> runTasks(List<Callable<T>> tasks) {
        List<Future<Result<T>>> futures = new ArrayList<>();

        for (Callable<T> task : tasks) {
            // Each task holds one wrapper thread on a separate pool, plus one pool thread for the
            // attempt it waits on.
            futures.add(retryExecutor.submit(() -> runWithRetries(task, DEFAULT_TIMEOUT_SECONDS, DEFAULT_RETRIES)));
        }

        List<Result<T>> results = new ArrayList<>();

        for (Future<Result<T>> future : futures) {
            try {
                results.add(future.get());
            } catch (Exception e) {
                logger.error("Failed to retrieve task result", e);
                results.add(new Result<>(null, e));
            }
        }

        return results;
    }

    private <T> Result<T> runWithRetries(Callable<T> task, int timeoutSeconds, int retries) {
        // Each attempt resubmits the same Callable, so a task that fails after side effects runs
        // them again. In the worst case a task waits about 3 × 30 = 90 seconds before failing.
        for (int attempt = 1; attempt <= retries; attempt++) {
            Future<T> future = executor.submit(task);
            try {
                T result = future.get(timeoutSeconds, TimeUnit.SECONDS);
                return new Result<>(result, null);
            } catch (TimeoutException e) {
                // Interrupts the timed-out attempt so it stops holding a pool thread, if the task
                // responds to interruption.
                future.cancel(true);
                logger.debug("Task timed out on attempt {}", attempt);
            } catch (Exception e) {
                logger.debug("Task failed on attempt {}: {}", attempt, e.getMessage());
            }
        }
        // The original failures are only logged at debug level; callers see only this generic
        // error.
        return new Result<>(null, new RuntimeException("All retries failed"));
    }

    /**
     * Stops accepting new tasks without waiting for running ones to finish.
     */
    public void shutdown() {
        executor.shutdown();
        retryExecutor.shutdown();
        logger.info("Thread pool executor shutdown initiated.");
    }

    @FunctionalInterface
    public interface Combiner<T, R>
    {
        R combine(List<T> results);
    }

    public static class Result<T> 
    {
        private final T result;
        private final Exception error;

        public Result(T result, Exception error) 
        {
            this.result = result;
            this.error = error;
        }

        public boolean isSuccess() 
        {
            return error == null;
        }

        public T getResult() 
        {
            return result;
        }

        public Exception getError() 
        {
            return error;
        }
    }
    
    /**
     * Results keep input order. A task that succeeded with null still adds a null to the list, and
     * the combiner receives an empty list if every task failed.
     */
    public <T, R> R runAndCombine(List<Callable<T>> tasks, Combiner<T, R> combiner)
    {
        List<Result<T>> results = runTasks(tasks);

        List<T> successList = new ArrayList<>();

        for(Result<T> result : results)
        {
            if(result.isSuccess())
            {
                successList.add(result.getResult());
            }
            else
            {
                logger.debug("Skipping failed task: {}", result.getError().getMessage());
            }
        }

        return combiner.combine(successList);
    }
}
