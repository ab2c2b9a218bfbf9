package com.dordato.forge.server;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asynchronous I/O component of the server startup optimizer.
 * Owns a small daemon thread pool for I/O work and counts the operations run on it.
 * Nothing in the mod submits I/O to it yet, so its counters stay at 0 until something does.
 */
public class AsyncIOOptimizer {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-AsyncIO");

    // Configuration
    private static final int IO_THREADS = 2;
    private static final long IDLE_THREAD_TIMEOUT_SECONDS = 60;

    // Thread pool for I/O; its threads start with the first task and stop when idle
    private final ThreadPoolExecutor ioPool;

    // Performance tracking
    private final AtomicLong totalOperations = new AtomicLong(0);
    private final AtomicLong totalIOTimeNanos = new AtomicLong(0);
    private final AtomicLong totalBytesRead = new AtomicLong(0);
    private final AtomicLong totalBytesWritten = new AtomicLong(0);
    private final AtomicBoolean isActive = new AtomicBoolean(true);

    public AsyncIOOptimizer() {
        this.ioPool = new ThreadPoolExecutor(IO_THREADS, IO_THREADS,
                IDLE_THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                createThreadFactory("AsyncIO"));
        this.ioPool.allowCoreThreadTimeOut(true);

        LOGGER.info("Async I/O optimizer initialized with {} I/O threads", IO_THREADS);
    }

    private ThreadFactory createThreadFactory(String namePrefix) {
        return new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * Get I/O statistics.
     */
    public IOStats getStats() {
        return new IOStats(
            totalOperations.get(),
            totalIOTimeNanos.get(),
            totalBytesRead.get(),
            totalBytesWritten.get()
        );
    }

    /**
     * Stop the I/O pool, letting queued operations finish for up to 5 seconds.
     */
    public void shutdown() {
        if (!isActive.compareAndSet(true, false)) {
            return;
        }

        LOGGER.info("Shutting down async I/O optimizer...");

        try {
            ioPool.shutdown();
            if (!ioPool.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.warn("AsyncIO pool did not terminate gracefully, forcing shutdown");
                ioPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            ioPool.shutdownNow();
            Thread.currentThread().interrupt();
        }

        LOGGER.info("Async I/O optimizer shutdown complete ({} operations)", totalOperations.get());
    }

    /**
     * I/O statistics
     */
    public static class IOStats {
        public final long totalOperations;
        public final long totalIOTimeNanos;
        public final long totalBytesRead;
        public final long totalBytesWritten;

        public IOStats(long totalOperations, long totalIOTimeNanos, long totalBytesRead, long totalBytesWritten) {
            this.totalOperations = totalOperations;
            this.totalIOTimeNanos = totalIOTimeNanos;
            this.totalBytesRead = totalBytesRead;
            this.totalBytesWritten = totalBytesWritten;
        }

        public long getTotalOperations() {
            return totalOperations;
        }

        /**
         * Average time of one I/O operation in milliseconds, 0 before any operation
         */
        public double getAverageIOTime() {
            return totalOperations > 0 ? totalIOTimeNanos / 1_000_000.0 / totalOperations : 0.0;
        }
    }
}
