/*
 * Runs three periodic jobs on a two-thread scheduler once initialize hands over the memory
 * subsystems. A 2 s job starts light cleanup above 70% heap use. A 0.5 s job starts heavy cleanup
 * and a GC request above 85% use or when flagged. A 1 s monitor sets that flag above 80% use. The
 * cleanup itself runs on a small low-priority worker pool. A single optimizationActive flag keeps
 * only one cleanup running at a time across both paths. Shutdown stops both executors, and each
 * job also returns early once the shutdown flag is set.
 */
package com.dordato.forge.render.memory;

import com.dordato.forge.DordatoMod;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Continuous Memory Optimizer
 *
 * Monitors memory usage, periodically triggers cleanup in the memory
 * subsystems and provides loading-screen-level optimization during gameplay.
 */
public class ContinuousMemoryOptimizer {

    // Thread management for optimization
    private final ScheduledExecutorService optimizationScheduler;
    /**
     * Runs the cleanup bodies so the scheduler threads return right away; its daemon threads don't
     * keep the JVM alive.
     */
    private final ExecutorService backgroundOptimizer;

    // Core memory management components
    private ParallelMemoryManager parallelMemoryManager;
    /**
     * These subsystem references are set once by initialize and may each be null; every use checks
     * for null before calling.
     */
    private ThreadAwareMemoryOptimizer threadAwareMemoryOptimizer;
    private ConcurrentMemoryOptimizer concurrentMemoryOptimizer;
    private AsynchronousMemoryOptimizer asynchronousMemoryOptimizer;
    private MultiThreadedGarbageHandler garbageHandler;

    // Optimization configuration
    private final long optimizationIntervalMs;
    /**
     * Period of the high-usage check; shorter than the regular period so critical pressure is
     * acted on within about half a second.
     */
    private final long aggressiveOptimizationIntervalMs;
    private final double memoryThresholdPercent;
    /**
     * Heap-use percentages compared against used / maxMemory * 100.
     */
    private final double aggressiveThresholdPercent;

    // State tracking
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set once by shutdown; every periodic job checks it first and returns, since tasks may still
     * fire while the executors drain.
     */
    private final AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Shared gate for both cleanup paths: claimed by compareAndSet on the scheduler thread and
     * released in the worker task's finally block, so at most one cleanup body runs at a time.
     */
    private final AtomicBoolean optimizationActive = new AtomicBoolean(false);
    /**
     * Wall-clock milliseconds of the last finished regular cycle; 0 until one has run.
     */
    private final AtomicLong lastOptimizationTime = new AtomicLong(0);
    private final AtomicLong totalOptimizations = new AtomicLong(0);
    /**
     * Bytes, summed from the before/after heap readings of regular cycles only.
     */
    private final AtomicLong totalMemoryFreed = new AtomicLong(0);

    // Performance monitoring
    private final AtomicInteger currentFPS = new AtomicInteger(0);
    /**
     * Wall-clock milliseconds of the last monitor check; starting at 0 lets the first check always
     * pass the elapsed-time test.
     */
    private final AtomicLong lastFPSCheck = new AtomicLong(0);
    /**
     * Set by monitorPerformance, read by the aggressive check, and cleared only after an
     * aggressive cleanup body runs.
     */
    private final AtomicBoolean lowPerformanceDetected = new AtomicBoolean(false);

    public ContinuousMemoryOptimizer() {
        this.optimizationIntervalMs = 2000; // 2 seconds for regular optimization
        this.aggressiveOptimizationIntervalMs = 500; // 0.5 seconds for aggressive optimization
        this.memoryThresholdPercent = 70.0; // Start optimization at 70% memory usage
        this.aggressiveThresholdPercent = 85.0; // Aggressive optimization at 85% memory usage

        // Two threads carry the three fixed-rate jobs, so a slow job delays the others less.
        this.optimizationScheduler = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "ContinuousMemoryOptimizer-Scheduler");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });

        // A quarter of the cores, at least one: 8 cores give 2 workers, 2 cores give 1.
        this.backgroundOptimizer = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() / 4), r -> {
            Thread t = new Thread(r, "ContinuousMemoryOptimizer-Worker");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    /**
     * Initialize continuous memory optimization with all subsystems
     */
    public void initialize(ParallelMemoryManager parallelMemoryManager,
                          ThreadAwareMemoryOptimizer threadAwareMemoryOptimizer,
                          ConcurrentMemoryOptimizer concurrentMemoryOptimizer,
                          AsynchronousMemoryOptimizer asynchronousMemoryOptimizer,
                          MultiThreadedGarbageHandler garbageHandler) {

        // A repeat call keeps the first set of subsystems and schedules nothing more.
        if (initialized.get()) {
            DordatoMod.LOGGER.warn("ContinuousMemoryOptimizer already initialized");
            return;
        }

        this.parallelMemoryManager = parallelMemoryManager;
        this.threadAwareMemoryOptimizer = threadAwareMemoryOptimizer;
        this.concurrentMemoryOptimizer = concurrentMemoryOptimizer;
        this.asynchronousMemoryOptimizer = asynchronousMemoryOptimizer;
        this.garbageHandler = garbageHandler;

        // Start continuous optimization
        startContinuousOptimization();

        // Start performance monitoring
        startPerformanceMonitoring();

        // Set only after all three jobs are scheduled, so isInitialized true means monitoring is
        // already running.
        initialized.set(true);
        DordatoMod.LOGGER.info("ContinuousMemoryOptimizer initialized - providing loading-screen-level optimization during gameplay");
    }

    /**
     * Start continuous memory optimization
     */
    public void startContinuousOptimization() {
        // Regular optimization schedule
        optimizationScheduler.scheduleAtFixedRate(
            this::performRegularOptimization,
            optimizationIntervalMs, optimizationIntervalMs, TimeUnit.MILLISECONDS
        );

        // Aggressive optimization check
        optimizationScheduler.scheduleAtFixedRate(
            this::checkForAggressiveOptimization,
            aggressiveOptimizationIntervalMs, aggressiveOptimizationIntervalMs, TimeUnit.MILLISECONDS
        );

        DordatoMod.LOGGER.info("Continuous memory optimization started - regular: {}ms, aggressive: {}ms",
                              optimizationIntervalMs, aggressiveOptimizationIntervalMs);
    }

    /**
     * Start performance monitoring to detect lag/weak device issues
     */
    private void startPerformanceMonitoring() {
        // First run after one second, then every second, feeding lowPerformanceDetected.
        optimizationScheduler.scheduleAtFixedRate(
            this::monitorPerformance,
            1000, 1000, TimeUnit.MILLISECONDS // Check every second
        );
    }

    /**
     * Perform regular optimization cycle
     */
    private void performRegularOptimization() {
        // Returns at once when not running on the client distribution, so the jobs keep firing but
        // do no work there.
        if (shutdown.get() || !FMLEnvironment.dist.isClient()) {
            return;
        }

        // Only run one optimization at a time
        if (!optimizationActive.compareAndSet(false, true)) {
            return;
        }

        try {
            // Hands the work to the worker pool so the scheduler thread is free for the other
            // jobs; the gate is released in this task's finally block.
            CompletableFuture.runAsync(() -> {
                try {
                    long startTime = System.currentTimeMillis();
                    long memoryFreed = 0;

                    // Check current memory usage
                    Runtime runtime = Runtime.getRuntime();
                    long totalMemory = runtime.totalMemory();
                    long freeMemory = runtime.freeMemory();
                    long usedMemory = totalMemory - freeMemory;
                    // Uses maxMemory, not the current heap size: 3 GiB used of a 4 GiB max gives
                    // 75%, above 70, so cleanup runs.
                    double memoryUsagePercent = (double) usedMemory / runtime.maxMemory() * 100;

                    // Only optimize if memory usage exceeds threshold
                    if (memoryUsagePercent > memoryThresholdPercent) {
                        DordatoMod.LOGGER.debug("Regular optimization triggered - memory usage: {}%",
                                              String.format("%.1f", memoryUsagePercent));

                        // Trigger different types of optimization based on priority
                        if (parallelMemoryManager != null) {
                            parallelMemoryManager.triggerImmediateCleanup();
                        }

                        if (threadAwareMemoryOptimizer != null) {
                            // Perform memory optimization cycle
                            threadAwareMemoryOptimizer.optimizeMemory();
                        }

                        if (asynchronousMemoryOptimizer != null) {
                            // Trigger async background optimization
                            asynchronousMemoryOptimizer.scheduleBackgroundOptimization("continuous_optimization",
                                this, "Regular continuous optimization");
                        }

                        // Calculate memory freed
                        long newUsedMemory = runtime.totalMemory() - runtime.freeMemory();
                        // Clamped at zero because allocation by other threads can raise use
                        // between the two readings; the asynchronous optimizer's scheduled work
                        // may finish later and isn't counted here.
                        memoryFreed = Math.max(0, usedMemory - newUsedMemory);
                        totalMemoryFreed.addAndGet(memoryFreed);

                        long duration = System.currentTimeMillis() - startTime;
                        DordatoMod.LOGGER.debug("Regular optimization completed in {}ms, freed {}MB",
                                              duration, memoryFreed / (1024 * 1024));
                    }

                    // Counted even when usage was under the threshold, so this counts cycles run,
                    // not cleanups done.
                    totalOptimizations.incrementAndGet();
                    lastOptimizationTime.set(System.currentTimeMillis());

                } catch (Exception e) {
                    DordatoMod.LOGGER.error("Error during regular memory optimization", e);
                } finally {
                    optimizationActive.set(false);
                }
            }, backgroundOptimizer);

        } catch (Exception e) {
            // Reached if runAsync rejects the task, e.g. after the worker pool has shut down; the
            // task never runs, so the gate must be released here.
            DordatoMod.LOGGER.error("Failed to schedule regular optimization", e);
            optimizationActive.set(false);
        }
    }

    /**
     * Check for conditions that require aggressive optimization
     */
    private void checkForAggressiveOptimization() {
        if (shutdown.get() || !FMLEnvironment.dist.isClient()) {
            return;
        }

        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        double memoryUsagePercent = (double) usedMemory / runtime.maxMemory() * 100;

        // Trigger aggressive optimization if memory usage is critically high
        // or low performance is detected
        if (memoryUsagePercent > aggressiveThresholdPercent || lowPerformanceDetected.get()) {
            performAggressiveOptimization(memoryUsagePercent);
        }
    }

    /**
     * Perform aggressive optimization for critical situations
     */
    private void performAggressiveOptimization(double memoryUsagePercent) {
        // If a cleanup is already running this call is dropped; the next 500 ms check tries again
        // while conditions persist.
        if (!optimizationActive.compareAndSet(false, true)) {
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                long startTime = System.currentTimeMillis();

                DordatoMod.LOGGER.warn("Aggressive optimization triggered - memory: {}%, low performance: {}",
                                      String.format("%.1f", memoryUsagePercent), lowPerformanceDetected.get());

                // Aggressive cleanup across all systems
                if (parallelMemoryManager != null) {
                    parallelMemoryManager.triggerImmediateCleanup();
                }

                if (concurrentMemoryOptimizer != null) {
                    concurrentMemoryOptimizer.performComprehensiveOptimization();
                }

                if (garbageHandler != null) {
                    garbageHandler.triggerEmergencyCleanup();
                }

                // Force garbage collection
                System.gc();
                System.runFinalization();

                // Reset performance detection
                lowPerformanceDetected.set(false);

                long duration = System.currentTimeMillis() - startTime;
                DordatoMod.LOGGER.info("Aggressive optimization completed in {}ms", duration);

            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error during aggressive memory optimization", e);
            } finally {
                optimizationActive.set(false);
            }
        }, backgroundOptimizer);
    }

    /**
     * Monitor performance to detect lag on weak devices
     */
    private void monitorPerformance() {
        if (shutdown.get() || !FMLEnvironment.dist.isClient()) {
            return;
        }

        try {
            // Runs only when Minecraft.m_91087_() and its f_91073_ field are both non-null;
            // otherwise the flag is left unchanged.
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null && mc.f_91073_ != null) {
                // This would need access to actual FPS - placeholder implementation

                long currentTime = System.currentTimeMillis();
                // Requires strictly more than 1000 ms since the last check; the first call always
                // passes because lastFPSCheck starts at 0.
                if (currentTime - lastFPSCheck.get() > 1000) {
                    // Use memory pressure as a proxy for performance
                    Runtime runtime = Runtime.getRuntime();
                    double memoryUsagePercent = (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory() * 100;

                    // Detect performance issues
                    if (memoryUsagePercent > 80) {
                        lowPerformanceDetected.set(true);
                    }

                    lastFPSCheck.set(currentTime);
                }
            }
        } catch (Exception e) {
            // Logged at debug level, and the job keeps its schedule.
            DordatoMod.LOGGER.debug("Error during performance monitoring", e);
        }
    }

    /**
     * Trigger immediate optimization for critical events
     */
    public void triggerImmediateOptimization(String reason) {
        if (shutdown.get()) {
            return;
        }

        DordatoMod.LOGGER.info("Immediate optimization triggered: {}", reason);
        // The 100.0 value only shows in the log line; the call still honours the gate, so it does
        // nothing if a cleanup is already running.
        performAggressiveOptimization(100.0); // Force aggressive optimization
    }

    /**
     * Get optimization statistics
     */
    public OptimizationStats getStats() {
        Runtime runtime = Runtime.getRuntime();
        // Measured fresh on each call against maxMemory, unlike the stored counters.
        double currentMemoryUsage = (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory() * 100;

        return new OptimizationStats(
            totalOptimizations.get(),
            totalMemoryFreed.get(),
            lastOptimizationTime.get(),
            currentMemoryUsage,
            optimizationActive.get()
        );
    }

    /**
     * Shutdown continuous optimization
     */
    public void shutdown() {
        // compareAndSet lets only the first call do the work; later calls return without waiting.
        if (shutdown.compareAndSet(false, true)) {
            DordatoMod.LOGGER.info("Shutting down ContinuousMemoryOptimizer");

            // Shutdown schedulers
            optimizationScheduler.shutdown();
            backgroundOptimizer.shutdown();

            try {
                // Each executor gets up to 5 s, so shutdown can block up to about 10 s before
                // interrupting the remaining tasks.
                if (!optimizationScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    optimizationScheduler.shutdownNow();
                }
                if (!backgroundOptimizer.awaitTermination(5, TimeUnit.SECONDS)) {
                    backgroundOptimizer.shutdownNow();
                }
            } catch (InterruptedException e) {
                // If the waiting thread is interrupted, both executors are stopped at once and the
                // interrupt flag is restored for the caller.
                optimizationScheduler.shutdownNow();
                backgroundOptimizer.shutdownNow();
                Thread.currentThread().interrupt();
            }

            DordatoMod.LOGGER.info("ContinuousMemoryOptimizer shutdown complete");
        }
    }

    /**
     * Check if optimizer is initialized
     */
    public boolean isInitialized() {
        return initialized.get();
    }

    /**
     * Check if optimizer is shutdown
     */
    public boolean isShutdown() {
        return shutdown.get();
    }

    /**
     * Optimization statistics holder
     */
    public static class OptimizationStats {
        /**
         * Immutable snapshot from getStats; totalMemoryFreed is in bytes, and toString shows it in
         * whole MB, e.g. 5,500,000 bytes as 5MB.
         */
        public final long totalOptimizations;
        public final long totalMemoryFreed;
        public final long lastOptimizationTime;
        public final double currentMemoryUsage;
        public final boolean optimizationActive;

        public OptimizationStats(long totalOptimizations, long totalMemoryFreed, long lastOptimizationTime,
                               double currentMemoryUsage, boolean optimizationActive) {
            this.totalOptimizations = totalOptimizations;
            this.totalMemoryFreed = totalMemoryFreed;
            this.lastOptimizationTime = lastOptimizationTime;
            this.currentMemoryUsage = currentMemoryUsage;
            this.optimizationActive = optimizationActive;
        }

        @Override
        public String toString() {
            return String.format("OptimizationStats{optimizations=%d, memoryFreed=%dMB, memoryUsage=%.1f%%, active=%s}",
                               totalOptimizations, totalMemoryFreed / (1024 * 1024), currentMemoryUsage, optimizationActive);
        }
    }
}
