/*
 * Lazily created process-wide singleton that owns four executors: a fixed compute pool, an elastic
 * I/O pool, a fork/join pool and a two-thread scheduler. Work is routed to them through typed
 * submit methods. Callers must call initialize() first, since every submit method throws
 * IllegalStateException until it has succeeded, and shutdown() returns the object to that state.
 * Pool sizes are derived once from the core count. Only tasks sent through submitComputeTask feed
 * the shared atomic counters that getPerformanceStats() reads, and the scheduler logs those stats
 * every 30 seconds.
 */
package com.dordato.forge.server.cpu;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnhancedCPUOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnhancedCPUOptimizer.class);

    /**
     * Assigned only inside the synchronized getInstance(), so at most one instance is built.
     */
    private static EnhancedCPUOptimizer instance;

    /**
     * Set only after the pools exist and monitoring is scheduled, so an exception while creating
     * them leaves it false and initialize() reports false.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * The four pool fields stay null until createThreadPools() runs, which is why shutdown() and
     * shutdownPool() check for null.
     */
    private ExecutorService computePool;
    private ExecutorService ioPool;
    private ForkJoinPool parallelPool;
    private ScheduledExecutorService scheduledPool;

    private final AtomicLong tasksProcessed = new AtomicLong(0);
    /**
     * Summed in nanoseconds in a finally block, so it also includes time spent by tasks that
     * threw, while tasksProcessed counts only tasks that returned.
     */
    private final AtomicLong totalProcessingTime = new AtomicLong(0);
    /**
     * Counts compute tasks currently inside their callable, not threads of the other pools.
     */
    private final AtomicInteger activeThreads = new AtomicInteger(0);

    private final int availableCores;
    private final long maxMemory;
    private final int computeThreads;
    private final int ioThreads;

    private EnhancedCPUOptimizer() {
        this.availableCores = Runtime.getRuntime().availableProcessors();
        this.maxMemory = Runtime.getRuntime().maxMemory();

        // One core is left free, with a floor of two: 8 cores give 7 compute threads, and 1 core
        // gives 2.
        this.computeThreads = Math.max(2, availableCores - 1);
        // Two per core, capped at 8: 2 cores give 4, and 8 cores give 8.
        this.ioThreads = Math.min(8, availableCores * 2);

        LOGGER.info("CPU Optimizer initialized - Cores: {}, Max Memory: {}MB",
                availableCores, maxMemory / (1024 * 1024));
    }

    /**
     * A repeated call returns the existing instance.
     */
    public static synchronized EnhancedCPUOptimizer getInstance() {
        if (instance == null) {
            instance = new EnhancedCPUOptimizer();
        }
        return instance;
    }

    /**
     * Idempotent: once initialized, it returns true without building new pools.
     */
    public boolean initialize() {
        if (initialized.get()) {
            return true;
        }

        try {
            LOGGER.info("Initializing Enhanced CPU Optimizer...");

            createThreadPools();
            startPerformanceMonitoring();

            initialized.set(true);
            LOGGER.info("Enhanced CPU Optimizer initialized successfully");
            return true;

        } catch (Exception e) {
            LOGGER.error("Failed to initialize Enhanced CPU Optimizer", e);
            return false;
        }
    }

    private void createThreadPools() {
        // Core and maximum size are equal, so the pool is fixed and the keep-alive never retires
        // threads. When the 1000-slot queue is full, CallerRunsPolicy runs the task on the
        // submitting thread, which slows down submitters instead of rejecting work.
        computePool = new ThreadPoolExecutor(
                computeThreads,
                computeThreads,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1000),
                new ThreadFactory() {
                    private final AtomicInteger counter = new AtomicInteger(0);
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "Dordato-Compute-" + counter.incrementAndGet());
                        t.setDaemon(true);
                        // Compute threads run one step above normal priority.
                        t.setPriority(Thread.NORM_PRIORITY + 1);
                        return t;
                    }
                },
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        // Starts ioThreads/2 core threads and adds more only once the 500-slot queue is full. With
        // 8 that means 4 threads, then 500 queued, then up to 4 extra that die after 30 idle
        // seconds. Beyond that, AbortPolicy makes submitIOTask throw RejectedExecutionException.
        ioPool = new ThreadPoolExecutor(
                ioThreads / 2,
                ioThreads,
                30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(500),
                new ThreadFactory() {
                    private final AtomicInteger counter = new AtomicInteger(0);
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "Dordato-IO-" + counter.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                },
                new ThreadPoolExecutor.AbortPolicy()
        );

        // The final true selects async (FIFO) mode for tasks that are forked but never joined. The
        // null handler leaves uncaught worker exceptions to the default handling.
        parallelPool = new ForkJoinPool(
                computeThreads,
                ForkJoinPool.defaultForkJoinWorkerThreadFactory,
                null,
                true
        );

        // Both threads carry the same name. The 30-second monitor and every scheduleOptimization
        // task share these two threads.
        scheduledPool = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "Dordato-Scheduled");
            t.setDaemon(true);
            return t;
        });

        LOGGER.debug("Thread pools created - Compute: {}, IO: {}, Parallel: {}",
                computeThreads, ioThreads, computeThreads);
    }

    private void startPerformanceMonitoring() {
        // A periodic task that throws is never run again, so the catch keeps monitoring alive.
        scheduledPool.scheduleAtFixedRate(() -> {
            try {
                logPerformanceStats();
            } catch (Exception e) {
                LOGGER.debug("Performance monitoring error", e);
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Wraps the callable to update the counters. An exception from the task reaches the caller
     * through Future.get() and does not increment tasksProcessed.
     */
    public <T> Future<T> submitComputeTask(Callable<T> task) {
        if (!initialized.get()) {
            throw new IllegalStateException("CPU Optimizer not initialized");
        }

        return computePool.submit(() -> {
            long startTime = System.nanoTime();
            activeThreads.incrementAndGet();

            try {
                T result = task.call();
                tasksProcessed.incrementAndGet();
                return result;
            } finally {
                activeThreads.decrementAndGet();
                totalProcessingTime.addAndGet(System.nanoTime() - startTime);
            }
        });
    }

    /**
     * I/O tasks are passed through unwrapped, so they never appear in the stats.
     */
    public <T> Future<T> submitIOTask(Callable<T> task) {
        if (!initialized.get()) {
            throw new IllegalStateException("CPU Optimizer not initialized");
        }

        return ioPool.submit(task);
    }

    /**
     * ForkJoinPool.submit returns the same task, so callers can join() the object they passed in.
     */
    public <T> ForkJoinTask<T> submitParallelTask(ForkJoinTask<T> task) {
        if (!initialized.get()) {
            throw new IllegalStateException("CPU Optimizer not initialized");
        }

        return parallelPool.submit(task);
    }

    /**
     * Each failure is logged and turned into null, so the returned future completes normally even
     * when tasks fail, and results are discarded. An empty list yields an already-completed
     * future. These tasks bypass the counters, and a full compute queue runs them on the caller's
     * thread.
     */
    public <T> CompletableFuture<Void> processInParallel(List<Callable<T>> tasks) {
        if (!initialized.get()) {
            throw new IllegalStateException("CPU Optimizer not initialized");
        }

        CompletableFuture<?>[] futures = tasks.stream()
                .map(task -> CompletableFuture.supplyAsync(() -> {
                    try {
                        return task.call();
                    } catch (Exception e) {
                        LOGGER.error("Parallel task failed", e);
                        return null;
                    }
                }, computePool))
                .toArray(CompletableFuture[]::new);

        return CompletableFuture.allOf(futures);
    }

    /**
     * The initial delay is zero, so the task runs at once. If any run throws, later runs are
     * suppressed.
     */
    public ScheduledFuture<?> scheduleOptimization(Runnable task, long period, TimeUnit unit) {
        if (!initialized.get()) {
            throw new IllegalStateException("CPU Optimizer not initialized");
        }

        return scheduledPool.scheduleAtFixedRate(task, 0, period, unit);
    }

    /**
     * Each counter is read separately, so the snapshot is not atomic against tasks finishing
     * concurrently.
     */
    public PerformanceStats getPerformanceStats() {
        return new PerformanceStats(
                tasksProcessed.get(),
                activeThreads.get(),
                totalProcessingTime.get() / 1_000_000, // Convert to milliseconds
                getAverageProcessingTime(),
                getThreadPoolUtilization()
        );
    }

    private double getAverageProcessingTime() {
        long tasks = tasksProcessed.get();
        if (tasks == 0) return 0.0;
        // Example: 4 tasks totalling 10,000,000 ns give 10,000,000 / 4 / 1,000,000 = 2.5 ms.
        return (double) totalProcessingTime.get() / tasks / 1_000_000; // Convert to milliseconds
    }

    private double getThreadPoolUtilization() {
        if (computePool instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) computePool;
            // Returns a fraction of maximum size: 3 active of 7 gives about 0.4286, which
            // logPerformanceStats shows as 42.9%.
            return (double) tpe.getActiveCount() / tpe.getMaximumPoolSize();
        }
        return 0.0;
    }

    private void logPerformanceStats() {
        PerformanceStats stats = getPerformanceStats();
        LOGGER.debug("CPU Optimizer Stats - Tasks: {}, Active: {}, Avg Time: {}ms, Utilization: {}%",
                stats.tasksProcessed, stats.activeThreads, String.format("%.2f", stats.averageProcessingTimeMs),
                String.format("%.1f", stats.threadPoolUtilization * 100));
    }

    /**
     * Pools are stopped one after another, each allowed 5 seconds, so a stuck shutdown can take
     * about 20 seconds. An interrupt during the fork/join wait lands in the outer catch and leaves
     * initialized true. After a clean run, initialize() builds fresh pools.
     */
    public void shutdown() {
        if (!initialized.get()) {
            return;
        }

        LOGGER.info("Shutting down Enhanced CPU Optimizer...");

        try {
            shutdownPool(computePool, "Compute");
            shutdownPool(ioPool, "IO");
            shutdownPool(scheduledPool, "Scheduled");
            if (parallelPool != null) {
                parallelPool.shutdown();
                if (!parallelPool.awaitTermination(5, TimeUnit.SECONDS)) {
                    parallelPool.shutdownNow();
                }
            }

            initialized.set(false);
            LOGGER.info("Enhanced CPU Optimizer shutdown complete");

        } catch (Exception e) {
            LOGGER.error("Error during CPU Optimizer shutdown", e);
        }
    }

    /**
     * Waits up to 5 seconds, then forces termination. On interrupt it restores the thread's
     * interrupt flag before forcing.
     */
    private void shutdownPool(ExecutorService pool, String name) {
        if (pool != null) {
            pool.shutdown();
            try {
                if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOGGER.warn("{} pool did not terminate gracefully, forcing shutdown", name);
                    pool.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                pool.shutdownNow();
            }
        }
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public int getAvailableCores() {
        return availableCores;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    /**
     * Immutable snapshot. threadPoolUtilization is a 0–1 fraction of the compute pool, and the
     * time fields are in milliseconds.
     */
    public static class PerformanceStats {
        public final long tasksProcessed;
        public final int activeThreads;
        public final long totalProcessingTimeMs;
        public final double averageProcessingTimeMs;
        public final double threadPoolUtilization;

        public PerformanceStats(long tasksProcessed, int activeThreads, long totalProcessingTimeMs,
                                double averageProcessingTimeMs, double threadPoolUtilization) {
            this.tasksProcessed = tasksProcessed;
            this.activeThreads = activeThreads;
            this.totalProcessingTimeMs = totalProcessingTimeMs;
            this.averageProcessingTimeMs = averageProcessingTimeMs;
            this.threadPoolUtilization = threadPoolUtilization;
        }
    }
}
