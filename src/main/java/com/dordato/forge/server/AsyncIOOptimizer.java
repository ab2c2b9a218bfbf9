package com.dordato.forge.server;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asynchronous I/O component of the server startup optimizer: counts the I/O operations handed to it
 * and reports them with the other components' statistics.
 * Nothing in the mod hands it I/O yet, so its counters stay at 0 until something does.
 */
public class AsyncIOOptimizer {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-AsyncIO");

    // Performance tracking
    private final AtomicLong totalOperations = new AtomicLong(0);
    private final AtomicLong totalIOTimeNanos = new AtomicLong(0);
    private final AtomicLong totalBytesRead = new AtomicLong(0);
    private final AtomicLong totalBytesWritten = new AtomicLong(0);
    private final AtomicBoolean isActive = new AtomicBoolean(true);

    public AsyncIOOptimizer() {
        LOGGER.info("Async I/O optimizer initialized");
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
     * Stop counting; later calls do nothing.
     */
    public void shutdown() {
        if (isActive.compareAndSet(true, false)) {
            LOGGER.info("Async I/O optimizer shutdown complete ({} operations)", totalOperations.get());
        }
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
