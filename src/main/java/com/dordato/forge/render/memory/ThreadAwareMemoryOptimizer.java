/*
 * Tracks memory that callers report per thread and per category, checks JVM heap use on a
 * schedule, and runs per-thread optimization tasks when a thread's reported net total passes a
 * limit set by the current pressure level. Callers report through registerAllocation and
 * registerDeallocation, which write into the calling thread's context; that context is also
 * published in a shared map so scheduled tasks can reach every thread. A single monitor thread
 * updates the shared pressure level every second, prunes idle contexts every 30 seconds and
 * reviews category patterns every minute. initialize must run before reports are counted, and
 * shutdown stops both executors.
 */
package com.dordato.forge.render.memory;

import com.dordato.forge.DordatoMod;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread-Aware Memory Optimizer (TAMO) - Per-thread memory management
 * 
 * Features:
 * - Per-thread memory tracking
 * - Cleanup of inactive thread contexts
 * - Memory pressure detection
 * - Allocation pattern analysis
 */
public class ThreadAwareMemoryOptimizer {

    // Thread-local memory contexts
    private final ThreadLocal<ThreadMemoryContext> threadContexts = ThreadLocal.withInitial(
        () -> new ThreadMemoryContext(Thread.currentThread().getId())
    );

    // Global memory management
    private final Map<Long, ThreadMemoryContext> allThreadContexts = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Counts only optimizations whose measured saving was positive; totalMemorySaved sums those
     * savings in bytes.
     */
    private final AtomicLong totalOptimizations = new AtomicLong(0);
    private final AtomicLong totalMemorySaved = new AtomicLong(0);
    private final AtomicInteger activeThreads = new AtomicInteger(0);
    /**
     * The monitor thread writes this and reporting threads read it when deciding whether to
     * optimize, so an atomic reference keeps the level visible across threads; it stays LOW until
     * the first check runs.
     */
    private final AtomicReference<MemoryPressureLevel> currentPressureLevel = 
        new AtomicReference<>(MemoryPressureLevel.LOW);
    
    // Thread pool for optimization tasks
    private final ExecutorService optimizationExecutor;
    /**
     * One thread runs all three periodic jobs, so they never overlap with one another.
     */
    private final ScheduledExecutorService monitoringExecutor;
    
    // Memory pressure thresholds (in bytes)
    private final long lowPressureThreshold;
    /**
     * Fractions of Runtime.maxMemory taken once at construction; for a 4096 MB heap they come to
     * about 2867, 3482 and 3891 MB for medium, high and critical.
     */
    private final long mediumPressureThreshold;
    private final long highPressureThreshold;
    private final long criticalPressureThreshold;
    
    // Optimization strategies
    private final Map<MemoryPressureLevel, OptimizationStrategy> strategies = new java.util.concurrent.ConcurrentHashMap<>();
    
    // Allocation tracking
    private final Map<String, AllocationPattern> allocationPatterns = new java.util.concurrent.ConcurrentHashMap<>();
    
    private final int maxOptimizationThreads;
    private final int monitoringIntervalMs;
    private final boolean enablePredictiveOptimization;
    
    /**
     * volatile so a flag set by initialize or shutdown on one thread is seen by reporting threads
     * and scheduled jobs without locking.
     */
    private volatile boolean initialized = false;
    private volatile boolean shutdown = false;
    
    private final MemoryMXBean memoryBean;
    
    /**
     * monitorMemoryPressure chooses a level by comparing used heap against the thresholds, highest
     * first.
     */
    public enum MemoryPressureLevel {
        LOW,      // < 70% of max heap used
        MEDIUM,   // 70-85% of max heap used
        HIGH,     // 85-95% of max heap used
        CRITICAL  // >= 95% of max heap used
    }
    
    public ThreadAwareMemoryOptimizer() {
        // One optimizer thread per eight cores, at least one: 4 cores give 1, 16 give 2, 32 give
        // 4.
        this.maxOptimizationThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 8);
        this.monitoringIntervalMs = 1000; // 1 second
        this.enablePredictiveOptimization = true;
        
        // Calculate memory thresholds based on max heap
        long maxHeap = Runtime.getRuntime().maxMemory();
        this.lowPressureThreshold = (long) (maxHeap * 0.5);
        this.mediumPressureThreshold = (long) (maxHeap * 0.7);
        this.highPressureThreshold = (long) (maxHeap * 0.85);
        this.criticalPressureThreshold = (long) (maxHeap * 0.95);
        
        this.memoryBean = ManagementFactory.getMemoryMXBean();
        
        // Create thread pools
        this.optimizationExecutor = Executors.newFixedThreadPool(maxOptimizationThreads, r -> {
            // All pool threads share this name; daemon status lets the JVM exit without waiting
            // for them.
            Thread t = new Thread(r, "TAMO-Optimizer");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
        
        // Lowest priority so the periodic checks give way to other work.
        this.monitoringExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "TAMO-Monitor");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
        
        // Strategies must exist before any optimization looks them up; one is stored per pressure
        // level.
        initializeStrategies();
    }
    
    /**
     * Initialize the memory optimizer
     */
    public void initialize() {
        // A second call only warns, so the periodic jobs are never scheduled twice.
        if (initialized) {
            DordatoMod.LOGGER.warn("Thread-Aware Memory Optimizer already initialized!");
            return;
        }
        
        DordatoMod.LOGGER.info("Initializing Thread-Aware Memory Optimizer...");
        
        // Pressure checking starts at once, while dead-thread cleanup and pattern analysis wait
        // one full period before their first run.
        try {
            // Start monitoring
            monitoringExecutor.scheduleAtFixedRate(
                this::monitorMemoryPressure,
                0,
                monitoringIntervalMs,
                TimeUnit.MILLISECONDS
            );
            
            // Start cleanup scheduler
            monitoringExecutor.scheduleAtFixedRate(
                this::cleanupDeadThreads,
                30000, // 30 seconds
                30000,
                TimeUnit.MILLISECONDS
            );
            
            // Start allocation pattern analyzer
            if (enablePredictiveOptimization) {
                monitoringExecutor.scheduleAtFixedRate(
                    this::analyzeAllocationPatterns,
                    60000, // 1 minute
                    60000,
                    TimeUnit.MILLISECONDS
                );
            }
            
            // Set only after every job is scheduled, so reports are ignored until monitoring is in
            // place.
            initialized = true;
            DordatoMod.LOGGER.info("Thread-Aware Memory Optimizer initialized successfully");
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to initialize Thread-Aware Memory Optimizer", e);
            // On failure the executors are stopped and the shutdown flag is set, which turns later
            // report calls into no-ops; the caller then receives the wrapped exception.
            shutdown();
            throw new RuntimeException("TAMO initialization failed", e);
        }
    }
    
    /**
     * Initialize optimization strategies
     */
    private void initializeStrategies() {
        strategies.put(MemoryPressureLevel.LOW, new LowPressureStrategy());
        strategies.put(MemoryPressureLevel.MEDIUM, new MediumPressureStrategy());
        strategies.put(MemoryPressureLevel.HIGH, new HighPressureStrategy());
        strategies.put(MemoryPressureLevel.CRITICAL, new CriticalPressureStrategy());
    }
    
    /**
     * Register memory allocation for current thread
     */
    public void registerAllocation(String category, long size) {
        // Reports that arrive before initialize or after shutdown are dropped and count toward
        // nothing.
        if (!initialized || shutdown) return;
        
        // Records into the caller's own context, so a thread's totals reflect only its own
        // reports.
        ThreadMemoryContext context = getThreadContext();
        context.recordAllocation(category, size);
        
        // Update allocation patterns
        updateAllocationPattern(category, size);
        
        // Check if optimization is needed
        if (shouldOptimize(context)) {
            // Submits a task on every qualifying report, so a thread that stays above its limit
            // queues one task per allocation call.
            scheduleOptimization(context);
        }
    }
    
    /**
     * Register memory deallocation for current thread
     */
    public void registerDeallocation(String category, long size) {
        // Deallocations do not feed the allocation patterns or trigger optimization; they only
        // lower the thread's net total.
        if (!initialized || shutdown) return;
        
        ThreadMemoryContext context = getThreadContext();
        context.recordDeallocation(category, size);
    }
    
    /**
     * Optimize memory for current thread
     */
    public CompletableFuture<OptimizationResult> optimizeCurrentThread() {
        // Goes through getThreadContext, so this call also registers the caller's context in the
        // shared map.
        return optimizeThread(getThreadContext());
    }
    
    /**
     * Optimize memory for specific thread context
     */
    public CompletableFuture<OptimizationResult> optimizeThread(ThreadMemoryContext context) {
        // An exception from the strategy becomes a failed result with zero saving, so the returned
        // future completes normally rather than exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return performOptimization(context);
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Failed to optimize thread {}", context.getThreadId(), e);
                return new OptimizationResult(false, 0, e.getMessage());
            }
        }, optimizationExecutor);
    }
    
    /**
     * Optimize all active threads
     */
    public CompletableFuture<java.util.List<OptimizationResult>> optimizeAllThreads() {
        java.util.List<CompletableFuture<OptimizationResult>> futures = new java.util.ArrayList<>();
        
        // Only contexts with a report in the last minute are included; idle ones are skipped even
        // while still in the map.
        for (ThreadMemoryContext context : allThreadContexts.values()) {
            if (context.isActive()) {
                futures.add(optimizeThread(context));
            }
        }
        
        // allOf waits for every task, so each join below returns at once; with no active contexts
        // the future completes straight away with an empty list.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .collect(java.util.ArrayList::new, java.util.ArrayList::add, java.util.ArrayList::addAll));
    }
    
    /**
     * Get or create thread context
     */
    private ThreadMemoryContext getThreadContext() {
        // The thread-local creates a context on a thread's first call; putting it into the shared
        // map on every call re-registers a context that cleanup removed, as soon as that thread
        // reports again.
        ThreadMemoryContext context = threadContexts.get();
        allThreadContexts.put(context.getThreadId(), context);
        return context;
    }
    
    /**
     * Check if optimization is needed for thread context
     */
    private boolean shouldOptimize(ThreadMemoryContext context) {
        // Limits tighten as pressure rises: a thread with a 25 MB net total triggers nothing at
        // LOW (limit 50 MB) but does at MEDIUM (limit 20 MB).
        MemoryPressureLevel pressure = currentPressureLevel.get();
        
        // Thread-specific thresholds shrink as pressure rises
        long threadMemory = context.getNetMemory();
        switch (pressure) {
            case LOW:
                return threadMemory > 50 * 1024 * 1024; // 50MB
            case MEDIUM:
                return threadMemory > 20 * 1024 * 1024; // 20MB
            case HIGH:
                return threadMemory > 10 * 1024 * 1024; // 10MB
            case CRITICAL:
                return threadMemory > 1024 * 1024; // 1MB
            default:
                return false;
        }
    }
    
    /**
     * Schedule optimization for thread context
     */
    private void scheduleOptimization(ThreadMemoryContext context) {
        // Fire and forget: the result is discarded and failures are only logged.
        optimizationExecutor.submit(() -> {
            try {
                performOptimization(context);
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Scheduled optimization failed for thread {}", context.getThreadId(), e);
            }
        });
    }
    
    /**
     * Perform actual optimization
     */
    private OptimizationResult performOptimization(ThreadMemoryContext context) {
        // The level is read once, so a pressure change during the run does not switch strategy
        // partway through.
        MemoryPressureLevel pressure = currentPressureLevel.get();
        OptimizationStrategy strategy = strategies.get(pressure);
        
        if (strategy == null) {
            return new OptimizationResult(false, 0, "No strategy available");
        }
        
        // The saving is measured as the drop in the context's cumulative allocated total across
        // the strategy call, not from heap readings.
        long beforeMemory = context.getAllocatedMemory();
        
        // Execute optimization strategy
        boolean success = strategy.optimize(context);
        
        long afterMemory = context.getAllocatedMemory();
        long memorySaved = beforeMemory - afterMemory;
        
        // A zero or negative difference leaves both global counters untouched but is still
        // reported in the result.
        if (memorySaved > 0) {
            totalOptimizations.incrementAndGet();
            totalMemorySaved.addAndGet(memorySaved);
        }
        
        return new OptimizationResult(success, memorySaved, success ? "Optimization completed" : "Optimization failed");
    }
    
    /**
     * Update allocation pattern for category
     */
    private void updateAllocationPattern(String category, long size) {
        // computeIfAbsent creates a single pattern per category even when several threads report
        // the same new category at once.
        AllocationPattern pattern = allocationPatterns.computeIfAbsent(category, k -> new AllocationPattern(k));
        pattern.recordAllocation(size);
    }
    
    /**
     * Monitor memory pressure
     */
    private void monitorMemoryPressure() {
        // Checked first so a tick that runs after shutdown began does nothing.
        if (shutdown) return;
        
        try {
            // Used heap, not committed heap, is compared against thresholds derived from max heap.
            MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
            long usedMemory = heapUsage.getUsed();
            
            MemoryPressureLevel newLevel;
            // With a 4096 MB max heap, 3500 MB used passes the high threshold (about 3482 MB) but
            // not the critical one (about 3891 MB), giving HIGH.
            if (usedMemory >= criticalPressureThreshold) {
                newLevel = MemoryPressureLevel.CRITICAL;
            } else if (usedMemory >= highPressureThreshold) {
                newLevel = MemoryPressureLevel.HIGH;
            } else if (usedMemory >= mediumPressureThreshold) {
                newLevel = MemoryPressureLevel.MEDIUM;
            } else {
                newLevel = MemoryPressureLevel.LOW;
            }
            
            // getAndSet swaps in the new level and returns the previous one in one step, so each
            // change is logged once.
            MemoryPressureLevel oldLevel = currentPressureLevel.getAndSet(newLevel);
            if (newLevel != oldLevel) {
                DordatoMod.LOGGER.info("Memory pressure level changed: {} -> {}", oldLevel, newLevel);
                
                // Trigger immediate optimization on level increase
                if (newLevel.ordinal() > oldLevel.ordinal()) {
                    // Only upward moves act here; a rise to MEDIUM is only logged, a rise to HIGH
                    // or CRITICAL optimizes all active threads, and falling levels never do.
                    triggerPressureOptimization(newLevel);
                }
            }
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error monitoring memory pressure", e);
        }
    }
    
    /**
     * Trigger optimization on memory pressure increase
     */
    private void triggerPressureOptimization(MemoryPressureLevel level) {
        if (level == MemoryPressureLevel.HIGH || level == MemoryPressureLevel.CRITICAL) {
            optimizeAllThreads().thenAccept(results -> {
                // Savings are summed in bytes and logged in whole megabytes by integer division,
                // so anything under 1 MB shows as 0.
                long totalSaved = results.stream().mapToLong(r -> r.memorySaved).sum();
                DordatoMod.LOGGER.info("Pressure optimization completed: {} threads, {}MB saved", 
                    results.size(), totalSaved / 1024 / 1024);
            });
        }
    }
    
    /**
     * Cleanup dead thread contexts
     */
    private void cleanupDeadThreads() {
        if (shutdown) return;
        
        // Ids are collected first and removed in a second pass rather than inside the iteration
        // over the map.
        java.util.Set<Long> deadThreads = new java.util.concurrent.ConcurrentSkipListSet<>();
        
        for (Map.Entry<Long, ThreadMemoryContext> entry : allThreadContexts.entrySet()) {
            ThreadMemoryContext context = entry.getValue();
            // isActive already fails after one minute idle, so in effect a context is removed only
            // after five minutes without a report; a thread idle for four minutes keeps its
            // context.
            if (!context.isActive() && context.getTimeSinceLastActivity() > 300000) { // 5 minutes
                deadThreads.add(entry.getKey());
            }
        }
        
        for (Long threadId : deadThreads) {
            // A removed thread keeps its thread-local context, which getThreadContext puts back
            // with its old totals on the thread's next report.
            allThreadContexts.remove(threadId);
        }
        
        if (!deadThreads.isEmpty()) {
            DordatoMod.LOGGER.debug("Cleaned up {} dead thread contexts", deadThreads.size());
        }
    }
    
    /**
     * Analyze allocation patterns for predictive optimization
     */
    private void analyzeAllocationPatterns() {
        if (shutdown) return;
        
        try {
            // analyze recomputes each category's flag from its running average and count; the
            // result is only logged, and nothing here starts an optimization.
            for (AllocationPattern pattern : allocationPatterns.values()) {
                pattern.analyze();
                
                // Suggest optimizations based on patterns
                if (pattern.shouldOptimize()) {
                    DordatoMod.LOGGER.debug("Allocation pattern {} suggests optimization: {}", 
                        pattern.getCategory(), pattern.getSuggestion());
                }
            }
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error analyzing allocation patterns", e);
        }
    }
    
    /**
     * Shutdown the memory optimizer
     */
    public void shutdown() {
        if (shutdown) return;
        
        DordatoMod.LOGGER.info("Shutting down Thread-Aware Memory Optimizer...");
        // Set before the executors stop so queued monitor ticks and new reports return early; a
        // second call returns at the check above.
        shutdown = true;
        
        // Shutdown executors
        monitoringExecutor.shutdown();
        // Orderly shutdown first lets running tasks finish; each pool then gets up to five seconds
        // before it is forced down.
        optimizationExecutor.shutdown();
        
        try {
            if (!monitoringExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                monitoringExecutor.shutdownNow();
            }
            
            if (!optimizationExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                optimizationExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If interrupted while waiting, both pools are forced down and the interrupt flag is
            // restored for the caller.
            monitoringExecutor.shutdownNow();
            optimizationExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        DordatoMod.LOGGER.info("Thread-Aware Memory Optimizer shut down");
    }
    
    /**
     * Manual memory optimization trigger
     */
    public void optimizeMemory() {
        // Unlike optimizeAllThreads, this refuses to run before initialize or after shutdown.
        if (!initialized || shutdown) {
            DordatoMod.LOGGER.warn("Cannot optimize memory - TAMO not available");
            return;
        }
        
        DordatoMod.LOGGER.info("Starting manual memory optimization...");
        
        // Returns without waiting; the summary is logged once every thread's task has finished.
        optimizeAllThreads().thenAccept(results -> {
            long totalSaved = results.stream().mapToLong(r -> r.memorySaved).sum();
            DordatoMod.LOGGER.info("Manual optimization completed: {} threads, {}MB saved", 
                results.size(), totalSaved / 1024 / 1024);
        });
    }
    
    /**
     * Get TAMO statistics
     */
    public TAMOStats getStats() {
        // Each value is read separately, so the fields are not captured as one atomic snapshot.
        return new TAMOStats(
            totalOptimizations.get(),
            totalMemorySaved.get(),
            allThreadContexts.size(),
            currentPressureLevel.get(),
            getActiveThreadCount(),
            getAllocationPatternStats()
        );
    }
    
    private int getActiveThreadCount() {
        // Counts contexts with a report in the last minute, a subset of the map size given as the
        // total thread count.
        return (int) allThreadContexts.values().stream().filter(ThreadMemoryContext::isActive).count();
    }
    
    private Map<String, Long> getAllocationPatternStats() {
        // A fresh map of each category's cumulative allocated bytes, so callers cannot change the
        // optimizer's patterns through it.
        Map<String, Long> stats = new java.util.concurrent.ConcurrentHashMap<>();
        for (AllocationPattern pattern : allocationPatterns.values()) {
            stats.put(pattern.getCategory(), pattern.getTotalAllocations());
        }
        return stats;
    }
    
    // Getters for monitoring
    public boolean isInitialized() { return initialized; }
    public boolean isShutdown() { return shutdown; }
    
    /**
     * Thread-specific memory context
     */
    public static class ThreadMemoryContext {
        /**
         * Id of the thread whose thread-local created this context.
         */
        private final long threadId;
        /**
         * The allocated and deallocated totals only grow; the net figure is their difference and
         * falls below zero if a thread reports more freed than allocated.
         */
        private final AtomicLong allocatedMemory = new AtomicLong(0);
        private final AtomicLong deallocatedMemory = new AtomicLong(0);
        /**
         * Starts at creation time, so a new context counts as active for its first minute.
         */
        private final AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
        private final Map<String, AtomicLong> categoryAllocations = new java.util.concurrent.ConcurrentHashMap<>();
        private final AtomicInteger optimizationCount = new AtomicInteger(0);
        
        public ThreadMemoryContext(long threadId) {
            this.threadId = threadId;
        }
        
        public void recordAllocation(String category, long size) {
            allocatedMemory.addAndGet(size);
            // One counter per category; deallocations reduce it again, so it holds the category's
            // net bytes for this thread.
            categoryAllocations.computeIfAbsent(category, k -> new AtomicLong(0)).addAndGet(size);
            lastActivity.set(System.currentTimeMillis());
        }
        
        public void recordDeallocation(String category, long size) {
            deallocatedMemory.addAndGet(size);
            // A category never allocated on this thread has no counter, so only the overall
            // deallocated total changes.
            AtomicLong categoryTotal = categoryAllocations.get(category);
            if (categoryTotal != null) {
                categoryTotal.addAndGet(-size);
            }
            lastActivity.set(System.currentTimeMillis());
        }
        
        public long getThreadId() { return threadId; }
        public long getAllocatedMemory() { return allocatedMemory.get(); }
        public long getDeallocatedMemory() { return deallocatedMemory.get(); }
        public long getNetMemory() { return allocatedMemory.get() - deallocatedMemory.get(); }
        public long getTimeSinceLastActivity() { return System.currentTimeMillis() - lastActivity.get(); }
        public int getOptimizationCount() { return optimizationCount.get(); }
        
    public boolean isActive() {
        // Active means a report within the last 60000 ms; cleanup and optimizeAllThreads both
        // depend on this.
        return getTimeSinceLastActivity() < 60000; // 1 minute
    }
        
        /**
         * Each strategy calls this once per run.
         */
        public void incrementOptimizations() { optimizationCount.incrementAndGet(); }
        
        public Map<String, Long> getCategoryAllocations() {
            // Copies the current values into a new map; later reports do not change the returned
            // snapshot.
            Map<String, Long> result = new java.util.concurrent.ConcurrentHashMap<>();
            for (Map.Entry<String, AtomicLong> entry : categoryAllocations.entrySet()) {
                result.put(entry.getKey(), entry.getValue().get());
            }
            return result;
        }
    }
    
    /**
     * Optimization strategy interface
     */
    private interface OptimizationStrategy {
        /**
         * Returns whether the run succeeded; performOptimization measures the saving itself around
         * the call.
         */
        boolean optimize(ThreadMemoryContext context);
    }
    
    /**
     * Low pressure strategy
     */
    private class LowPressureStrategy implements OptimizationStrategy {
        @Override
        public boolean optimize(ThreadMemoryContext context) {
            // Each of the four strategies counts the run on the context and reports success.
            context.incrementOptimizations();
            return true; // Always succeed in low pressure
        }
    }
    
    /**
     * Medium pressure strategy
     */
    private class MediumPressureStrategy implements OptimizationStrategy {
        @Override
        public boolean optimize(ThreadMemoryContext context) {
            context.incrementOptimizations();
            return true;
        }
    }
    
    /**
     * High pressure strategy
     */
    private class HighPressureStrategy implements OptimizationStrategy {
        @Override
        public boolean optimize(ThreadMemoryContext context) {
            context.incrementOptimizations();
            return true;
        }
    }
    
    /**
     * Critical pressure strategy
     */
    private class CriticalPressureStrategy implements OptimizationStrategy {
        @Override
        public boolean optimize(ThreadMemoryContext context) {
            context.incrementOptimizations();
            return true;
        }
    }
    
    /**
     * Allocation pattern analyzer
     */
    private static class AllocationPattern {
        private final String category;
        /**
         * Cumulative bytes and number of reports across all threads for this category.
         */
        private final AtomicLong totalAllocations = new AtomicLong(0);
        private final AtomicLong allocationCount = new AtomicLong(0);
        private final AtomicLong averageSize = new AtomicLong(0);
        /**
         * volatile because analyze writes these on the monitor thread while other threads may read
         * them.
         */
        private volatile boolean shouldOptimize = false;
        private volatile String suggestion = "";
        
        public AllocationPattern(String category) {
            this.category = category;
        }
        
        public void recordAllocation(long size) {
            totalAllocations.addAndGet(size);
            long count = allocationCount.incrementAndGet();
            // Integer division over the running totals: reports of 100, 200 and 400 bytes give 700
            // / 3 = 233.
            averageSize.set(totalAllocations.get() / count);
        }
        
        public void analyze() {
            long avgSize = averageSize.get();
            long count = allocationCount.get();
            
            // Simple pattern analysis
            if (count > 1000 && avgSize < 1024) { // Many small allocations
                // More than 1000 reports averaging under 1024 bytes, for example 5000 reports of
                // 512 bytes, marks the category for pooling.
                shouldOptimize = true;
                suggestion = "Many small allocations - consider pooling";
            } else if (avgSize > 1024 * 1024) { // Large allocations
                // Reached only when the first rule fails; an average above 1 MB marks the category
                // for streaming whatever the count.
                shouldOptimize = true;
                suggestion = "Large allocations - consider streaming";
            } else {
                // Any other case clears an earlier suggestion, so the flag follows the latest
                // averages.
                shouldOptimize = false;
                suggestion = "";
            }
        }
        
        public String getCategory() { return category; }
        public long getTotalAllocations() { return totalAllocations.get(); }
        public boolean shouldOptimize() { return shouldOptimize; }
        public String getSuggestion() { return suggestion; }
    }
    
    /**
     * Optimization result
     */
    public static class OptimizationResult {
        public final boolean success;
        /**
         * Bytes, as the difference measured by performOptimization; it may be zero or negative.
         */
        public final long memorySaved;
        public final String message;
        
        public OptimizationResult(boolean success, long memorySaved, String message) {
            this.success = success;
            this.memorySaved = memorySaved;
            this.message = message;
        }
        
        @Override
        public String toString() {
            // Shown in whole kilobytes by integer division, so 1500 bytes prints as 1KB.
            return String.format("OptimizationResult{success=%s, saved=%dKB, message='%s'}",
                success, memorySaved / 1024, message);
        }
    }
    
    /**
     * TAMO statistics
     */
    public static class TAMOStats {
        public final long totalOptimizations;
        public final long totalMemorySaved;
        /**
         * Every context in the shared map, including idle ones that cleanup has not yet removed.
         */
        public final int totalThreads;
        public final MemoryPressureLevel currentPressure;
        public final int activeThreads;
        public final Map<String, Long> allocationPatterns;
        /**
         * A fixed figure per level rather than a measured heap fraction: HIGH gives 0.75 whatever
         * the actual usage.
         */
        public final double memoryPressure;
        public final long optimizationsPerformed;
        
        public TAMOStats(long totalOptimizations, long totalMemorySaved, int totalThreads,
                        MemoryPressureLevel currentPressure, int activeThreads, Map<String, Long> allocationPatterns) {
            this.totalOptimizations = totalOptimizations;
            this.totalMemorySaved = totalMemorySaved;
            this.totalThreads = totalThreads;
            this.currentPressure = currentPressure;
            this.activeThreads = activeThreads;
            this.allocationPatterns = allocationPatterns;
            this.memoryPressure = calculateMemoryPressure(currentPressure);
            // Same value as totalOptimizations, kept under a second name.
            this.optimizationsPerformed = totalOptimizations;
        }
        
        private static double calculateMemoryPressure(MemoryPressureLevel level) {
            switch (level) {
                case LOW: return 0.25;
                case MEDIUM: return 0.5;
                case HIGH: return 0.75;
                case CRITICAL: return 0.95;
                default: return 0.0;
            }
        }
        
        @Override
        public String toString() {
            // Saved bytes are shown in whole megabytes, and threads as active over total.
            return String.format("TAMOStats{optimizations=%d, saved=%dMB, threads=%d/%d, pressure=%s}",
                totalOptimizations, totalMemorySaved / 1024 / 1024,
                activeThreads, totalThreads, currentPressure);
        }
    }
}
