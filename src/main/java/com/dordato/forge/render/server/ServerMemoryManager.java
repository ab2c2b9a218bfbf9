/*
 * Watches JVM heap and non-heap use through the platform memory and garbage-collector MXBeans, and
 * reacts when heap use crosses fractions read from ServerOptimizationConfig. When that config
 * enables memory optimization, the constructor schedules two repeating tasks on one monitor
 * thread: a usage check that picks emergency cleanup or milder optimization, and a refresh of the
 * collection counters. Callers report named allocations and frees into two concurrent maps, which
 * the cleanup paths zero or empty. getMemoryStats copies the current readings and counters into an
 * immutable ServerMemoryStats, and shutdown stops the monitor thread.
 */
package com.dordato.forge.render.server;

import com.dordato.server.ServerOptimizationConfig;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server Memory Management System
 * 
 * Server-specific memory management for Dordato optimization:
 * - Speicher-Überwachung und -Optimierung
 * - Garbage Collection Optimization
 * - Memory Usage Monitoring
 */
public class ServerMemoryManager {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-ServerMemory");
    
    private final MemoryMXBean memoryBean;
    private final List<GarbageCollectorMXBean> gcBeans;
    /**
     * Single-thread scheduler, so the usage check and the GC refresh never overlap each other;
     * public methods can still run on other threads at the same time.
     */
    private final ScheduledExecutorService memoryMonitor;
    
    // Memory statistics
    private final AtomicLong totalMemoryAllocated = new AtomicLong(0);
    /**
     * Sums every byte count passed to freeMemory, even for a purpose that was never registered.
     */
    private final AtomicLong totalMemoryFreed = new AtomicLong(0);
    /**
     * Highest heap bytes-used seen by checkMemoryUsage; stays 0 when monitoring is not started.
     */
    private final AtomicLong peakMemoryUsage = new AtomicLong(0);
    /**
     * gcCount and gcTime hold totals across all collectors, overwritten on each refresh; gcTime is
     * in milliseconds.
     */
    private final AtomicLong gcCount = new AtomicLong(0);
    private final AtomicLong gcTime = new AtomicLong(0);
    
    // Configuration
    private final AtomicBoolean aggressiveGC = new AtomicBoolean(false);
    /**
     * Gates only triggerMemoryOptimization; emergency cleanup runs whatever its value, and it
     * starts true even when the config turns monitoring off.
     */
    private final AtomicBoolean memoryOptimizationEnabled = new AtomicBoolean(true);
    
    // Memory pools
    private final Map<String, Long> memoryAllocations = new ConcurrentHashMap<>();
    /**
     * memoryAllocations keeps the last size reported per purpose, while memoryPools keeps a
     * running sum per purpose.
     */
    private final Map<String, Long> memoryPools = new ConcurrentHashMap<>();
    
    // Memory thresholds (configurable)
    private final double memoryWarningThreshold;
    /**
     * Both thresholds are fractions compared with heap used divided by heap max, not percentages.
     */
    private final double memoryCriticalThreshold;
    private final long memoryCheckInterval;
    
    // GC thresholds
    private static final long MIN_GC_INTERVAL = 30000; // 30 seconds
    /**
     * lastGCTime starts at 0, so the first optimization may request a collection at once;
     * lastMemoryCheck throttles the usage log.
     */
    private long lastGCTime = 0;
    private long lastMemoryCheck = 0;
    
    public ServerMemoryManager() {
        this.memoryBean = ManagementFactory.getMemoryMXBean();
        this.gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        this.memoryMonitor = Executors.newSingleThreadScheduledExecutor(
            r -> new Thread(r, "ServerMemory-Monitor")
        );
        
        // Load configuration
        this.memoryWarningThreshold = ServerOptimizationConfig.getMemoryWarningThreshold();
        this.memoryCriticalThreshold = ServerOptimizationConfig.getMemoryCriticalThreshold();
        // The config gives seconds, so a value of 30 becomes a 30000 ms check period.
        this.memoryCheckInterval = ServerOptimizationConfig.getMemoryCheckInterval() * 1000L; // Convert to ms
        
        // When disabled, no task is scheduled, so peak usage and GC stats stay 0 in every
        // snapshot.
        if (ServerOptimizationConfig.isMemoryOptimizationEnabled()) {
            startMemoryMonitoring();
            LOGGER.info("Server memory manager initialized with monitoring enabled");
        } else {
            LOGGER.info("Server memory manager initialized with monitoring disabled");
        }
    }
    
    /**
     * Starts memory monitoring
     */
    private void startMemoryMonitoring() {
        // Memory usage monitoring
        memoryMonitor.scheduleAtFixedRate(
            this::checkMemoryUsage,
            memoryCheckInterval, memoryCheckInterval, TimeUnit.MILLISECONDS
        );
        
        // GC statistics monitoring
        memoryMonitor.scheduleAtFixedRate(
            this::updateGCStats,
            10000, 10000, TimeUnit.MILLISECONDS // Every 10 seconds
        );
        
        // Each task waits one full period before its first run, so the GC counters read 0 for the
        // first 10 seconds.
        LOGGER.info("Server memory monitoring started");
    }
    
    /**
     * Checks memory usage and performs optimization if needed
     */
    private void checkMemoryUsage() {
        // Exceptions are caught because a fixed-rate task that throws gets no further runs, which
        // would end monitoring silently.
        try {
            MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
            MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
            
            long heapUsed = heapUsage.getUsed();
            long heapMax = heapUsage.getMax();
            long nonHeapUsed = nonHeapUsage.getUsed();
            
            // Update peak usage
            peakMemoryUsage.updateAndGet(current -> Math.max(current, heapUsed));
            
            // Check thresholds
            double heapUsagePercent = (double) heapUsed / (double) heapMax;
            
            // Log memory usage periodically (but not too often)
            long currentTime = System.currentTimeMillis();
            // Fires when more than 60000 ms have passed since the last log; lastMemoryCheck starts
            // at 0, so the first check always logs.
            if (currentTime - lastMemoryCheck > 60000) { // Every minute
                LOGGER.debug("Server memory usage - Heap: {}% ({} MB / {} MB), Non-Heap: {} MB", 
                    String.format("%.1f", heapUsagePercent * 100), 
                    heapUsed / 1024 / 1024, 
                    heapMax / 1024 / 1024,
                    nonHeapUsed / 1024 / 1024
                );
                lastMemoryCheck = currentTime;
            }
            
            // Critical memory usage
            if (heapUsagePercent > memoryCriticalThreshold) {
                // Only one branch runs per check: with thresholds 0.8 and 0.9, a heap of 950 of
                // 1000 MB (0.95) takes emergency cleanup, while 850 MB (0.85) takes the warning
                // path.
                LOGGER.warn("Critical memory usage detected: {}%", String.format("%.1f", heapUsagePercent * 100));
                triggerEmergencyCleanup();
            }
            // Warning memory usage
            else if (heapUsagePercent > memoryWarningThreshold) {
                LOGGER.debug("High memory usage detected: {}%", String.format("%.1f", heapUsagePercent * 100));
                triggerMemoryOptimization();
            }
            
        } catch (Exception e) {
            LOGGER.debug("Error checking memory usage", e);
        }
    }
    
    /**
     * Updates garbage collection statistics
     */
    private void updateGCStats() {
        // Caught for the same reason as the usage check, so one failing read does not stop later
        // refreshes.
        try {
            long totalGCCount = 0;
            long totalGCTime = 0;
            
            for (GarbageCollectorMXBean gcBean : gcBeans) {
                totalGCCount += gcBean.getCollectionCount();
                totalGCTime += gcBean.getCollectionTime();
            }
            
            // set rather than add, because the MXBean counts and times are cumulative since the
            // JVM started.
            gcCount.set(totalGCCount);
            gcTime.set(totalGCTime);
            
        } catch (Exception e) {
            LOGGER.debug("Error updating GC stats", e);
        }
    }
    
    /**
     * Triggers memory optimization
     */
    public void triggerMemoryOptimization() {
        // Returns without clearing pools or requesting a collection when optimization is switched
        // off.
        if (!memoryOptimizationEnabled.get()) {
            return;
        }
        
        try {
            // Reset memory pools
            clearMemoryPools();
            
            // Suggest garbage collection
            long currentTime = System.currentTimeMillis();
            // Collections are requested at most once per 30000 ms; after an emergency cleanup
            // stamps lastGCTime, a warning check 10 s later still zeroes pools but skips
            // System.gc.
            if (currentTime - lastGCTime > MIN_GC_INTERVAL) {
                System.gc();
                lastGCTime = currentTime;
                LOGGER.debug("Triggered garbage collection for memory optimization");
            }
            
        } catch (Exception e) {
            LOGGER.debug("Error during memory optimization", e);
        }
    }
    
    /**
     * Emergency memory cleanup
     */
    private void triggerEmergencyCleanup() {
        // Ignores both the enable flag and the 30-second spacing, so a heap that stays above the
        // critical fraction requests collections on every check.
        try {
            LOGGER.warn("Triggering emergency memory cleanup");
            
            // Clear all memory pools
            clearAllMemoryPools();
            
            // Aggressive garbage collection
            System.gc();
            // Finalization runs between the two collection requests so objects finalized after the
            // first can be reclaimed by the second.
            System.runFinalization();
            System.gc();
            
            // Update GC time to prevent immediate re-triggering
            lastGCTime = System.currentTimeMillis();
            
        } catch (Exception e) {
            LOGGER.error("Error during emergency memory cleanup", e);
        }
    }
    
    /**
     * Clears memory pools
     */
    private void clearMemoryPools() {
        try {
            int poolsCleared = 0;
            // Only positive entries are zeroed and keys are kept, so the pool count in the stats
            // does not drop; writing during the walk is allowed by ConcurrentHashMap's weakly
            // consistent iterator.
            for (Map.Entry<String, Long> entry : memoryPools.entrySet()) {
                if (entry.getValue() > 0) {
                    // Simulate clearing pool
                    memoryPools.put(entry.getKey(), 0L);
                    poolsCleared++;
                }
            }
            
            if (poolsCleared > 0) {
                LOGGER.debug("Cleared {} memory pools", poolsCleared);
            }
            
        } catch (Exception e) {
            LOGGER.debug("Error clearing memory pools", e);
        }
    }
    
    /**
     * Clears all memory pools
     */
    private void clearAllMemoryPools() {
        // Removes keys from both maps, unlike clearMemoryPools, so the reported pool count returns
        // to 0.
        memoryPools.clear();
        memoryAllocations.clear();
        LOGGER.debug("Cleared all memory pools and allocations");
    }
    
    /**
     * Registers memory allocation
     */
    public void allocateMemory(String purpose, long bytes) {
        // A repeated purpose replaces its entry here but adds in memoryPools: allocating 100 then
        // 50 bytes for one purpose leaves 50 here, 150 in the pool and 150 in the total.
        memoryAllocations.put(purpose, bytes);
        totalMemoryAllocated.addAndGet(bytes);
        
        // Update memory pool
        memoryPools.merge(purpose, bytes, Long::sum);
    }
    
    /**
     * Frees memory allocation
     */
    public void freeMemory(String purpose, long bytes) {
        // The entry is removed whatever bytes is, and the pool never goes below 0: freeing 200
        // bytes from a 150-byte pool leaves 0 while the freed total still grows by 200.
        memoryAllocations.remove(purpose);
        totalMemoryFreed.addAndGet(bytes);
        
        // Update memory pool
        memoryPools.computeIfPresent(purpose, (key, value) -> Math.max(0L, value - bytes));
    }
    
    /**
     * Gets current memory usage
     */
    public MemoryUsage getHeapMemoryUsage() {
        // Each call asks the MXBean for a fresh reading rather than a cached one.
        return memoryBean.getHeapMemoryUsage();
    }
    
    /**
     * Gets non-heap memory usage
     */
    public MemoryUsage getNonHeapMemoryUsage() {
        return memoryBean.getNonHeapMemoryUsage();
    }
    
    /**
     * Gets comprehensive memory statistics
     */
    public ServerMemoryStats getMemoryStats() {
        // Heap and non-heap are read separately and the counters afterwards, so the fields are not
        // one atomic snapshot.
        MemoryUsage heapUsage = getHeapMemoryUsage();
        MemoryUsage nonHeapUsage = getNonHeapMemoryUsage();
        
        return new ServerMemoryStats(
            heapUsage.getUsed(),
            heapUsage.getMax(),
            nonHeapUsage.getUsed(),
            nonHeapUsage.getMax(),
            totalMemoryAllocated.get(),
            totalMemoryFreed.get(),
            peakMemoryUsage.get(),
            gcCount.get(),
            gcTime.get(),
            memoryPools.size(),
            memoryOptimizationEnabled.get()
        );
    }
    
    /**
     * Enables or disables memory optimization
     */
    public void setMemoryOptimizationEnabled(boolean enabled) {
        // Switching this does not start or stop the scheduled tasks; it only gates
        // triggerMemoryOptimization.
        memoryOptimizationEnabled.set(enabled);
        LOGGER.info("Server memory optimization {}", enabled ? "enabled" : "disabled");
    }
    
    /**
     * Enables or disables aggressive garbage collection
     */
    public void setAggressiveGC(boolean enabled) {
        aggressiveGC.set(enabled);
        LOGGER.info("Aggressive garbage collection {}", enabled ? "enabled" : "disabled");
    }
    
    /**
     * Shuts down the memory manager
     */
    public void shutdown() {
        try {
            // shutdown lets a running task finish and blocks new runs; if it has not ended within
            // 5 seconds, shutdownNow interrupts it.
            memoryMonitor.shutdown();
            if (!memoryMonitor.awaitTermination(5, TimeUnit.SECONDS)) {
                memoryMonitor.shutdownNow();
            }
            
            LOGGER.info("Server memory manager shutdown complete");
            
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees that the wait was interrupted.
            memoryMonitor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Server memory statistics container
     */
    public static class ServerMemoryStats {
        /**
         * Public final fields, set once in the constructor, so a snapshot never changes after
         * getMemoryStats returns it.
         */
        public final long heapUsed;
        public final long heapMax;
        public final long nonHeapUsed;
        public final long nonHeapMax;
        public final long totalAllocated;
        public final long totalFreed;
        public final long peakUsage;
        public final long gcCount;
        public final long gcTime;
        /**
         * Number of keys in memoryPools, which includes pools zeroed by clearMemoryPools.
         */
        public final int activeMemoryPools;
        public final boolean optimizationEnabled;
        
        public ServerMemoryStats(long heapUsed, long heapMax, long nonHeapUsed, long nonHeapMax,
                                long totalAllocated, long totalFreed, long peakUsage,
                                long gcCount, long gcTime, int activeMemoryPools,
                                boolean optimizationEnabled) {
            this.heapUsed = heapUsed;
            this.heapMax = heapMax;
            this.nonHeapUsed = nonHeapUsed;
            this.nonHeapMax = nonHeapMax;
            this.totalAllocated = totalAllocated;
            this.totalFreed = totalFreed;
            this.peakUsage = peakUsage;
            this.gcCount = gcCount;
            this.gcTime = gcTime;
            this.activeMemoryPools = activeMemoryPools;
            this.optimizationEnabled = optimizationEnabled;
        }
        
        public double getHeapUsagePercent() {
            // Returns a fraction from 0 to 1, not a percent; the guard yields 0.0 when the max is
            // undefined (-1) or zero, and 512 of 1024 MB gives 0.5.
            return heapMax > 0 ? (double) heapUsed / (double) heapMax : 0.0;
        }
        
        public double getNonHeapUsagePercent() {
            // Same calculation and guard as the heap figure, applied to the non-heap values.
            return nonHeapMax > 0 ? (double) nonHeapUsed / (double) nonHeapMax : 0.0;
        }
    }
}
