/*
 * Runs named optimization strategies against registered memory regions on background thread pools
 * and reports each outcome through a future. A caller submits a strategy name, a region name and a
 * priority; the task goes into one of three priority queues, and each queue is drained by its own
 * fixed pool of looping workers. A worker runs the strategy, updates shared atomic counters and
 * per-strategy metrics, and then completes the task's future. A coordinator thread periodically
 * moves tasks between queues and submits low-priority tasks for strategies whose record passes a
 * threshold, while a scheduler logs metrics and retunes the mode. Submissions are accepted only
 * after initialize and stop being accepted after shutdown.
 */
package com.dordato.forge.render.memory;

import com.dordato.forge.DordatoMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.StampedLock;

/**
 * Advanced Concurrent Memory Optimizer for DordatoMod
 * 
 * This system provides:
 * - Multi-threaded memory optimization
 * - Priority-based task scheduling
 * - Adaptive optimization strategies
 * - Real-time performance monitoring
 * - Automatic load balancing
 */
public class ConcurrentMemoryOptimizer {
    
    // Task queues with different priorities
    private final BlockingQueue<OptimizationTask> highPriorityQueue = new PriorityBlockingQueue<>();
    /**
     * The three queues are PriorityBlockingQueues ordered by OptimizationTask.compareTo. Within a
     * queue, higher priority comes first and ties go to the older task. The queues are unbounded,
     * so offer never rejects a task.
     */
    private final BlockingQueue<OptimizationTask> normalPriorityQueue = new PriorityBlockingQueue<>();
    private final BlockingQueue<OptimizationTask> lowPriorityQueue = new PriorityBlockingQueue<>();
    
    // Worker thread pools
    private final ExecutorService highPriorityWorkers;
    /**
     * Each worker pool is a fixed pool in which every thread runs one endless processQueue loop
     * for its queue, so the pool size equals the number of consumers of that queue.
     */
    private final ExecutorService normalPriorityWorkers;
    private final ExecutorService lowPriorityWorkers;
    /**
     * This single thread runs the coordinateOptimizations loop for the optimizer's whole life.
     */
    private final ExecutorService coordinatorExecutor;
    
    // Optimization strategies
    private final Map<String, OptimizationStrategy> strategies = new ConcurrentHashMap<>();
    /**
     * Per-strategy run counts and summed run times in nanoseconds, keyed by strategy name.
     * registerStrategy creates both entries together with the metrics entry, and
     * processOptimizationTask relies on them existing for every name in strategies.
     */
    private final Map<String, AtomicLong> strategyExecutionCounts = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> strategyExecutionTimes = new ConcurrentHashMap<>();
    
    // Memory regions and their optimization states
    private final Map<String, MemoryRegion> memoryRegions = new ConcurrentHashMap<>();
    /**
     * Keeps the region set fixed during iteration: register and unregister take the write lock,
     * and the loops in optimizeAllRegions and schedulePreemptiveOptimization hold the read lock.
     * StampedLock is not reentrant, so code running under the read lock, such as a region's
     * needsOptimization, must not register or unregister a region on the same thread, or it blocks
     * forever.
     */
    private final StampedLock regionsLock = new StampedLock();
    
    // Performance metrics
    private final AtomicInteger activeOptimizations = new AtomicInteger(0);
    /**
     * Counts strategy runs that returned normally; a run whose strategy throws is completed as
     * failed without touching this counter.
     */
    private final AtomicLong totalOptimizations = new AtomicLong(0);
    private final AtomicLong totalMemoryOptimized = new AtomicLong(0);
    /**
     * Sum of timeSaved from successful results; every result built in this class uses the
     * three-argument constructor and so contributes 0.
     */
    private final AtomicLong totalTimeSaved = new AtomicLong(0);
    /**
     * Success and yield history per strategy, read by checkPredictiveOptimizations to trigger
     * extra work and by calculateOverallSuccessRate to choose the mode.
     */
    private final Map<String, PerformanceMetrics> performanceMetrics = new ConcurrentHashMap<>();
    
    // Configuration and state
    private final AtomicReference<OptimizationMode> currentMode = new AtomicReference<>(OptimizationMode.BALANCED);
    /**
     * Cap on tasks running at once across all three pools, checked in processOptimizationTask.
     */
    private final int maxConcurrentOptimizations;
    /**
     * Sleep between coordinator cycles and period of the monitoring task, in milliseconds.
     */
    private final int coordinationIntervalMs;
    private final boolean enableAdaptiveOptimization;
    private final boolean enablePredictiveOptimization;
    
    // Lifecycle management
    private volatile boolean initialized = false;
    /**
     * Checked by the worker, coordinator and scheduled loops; once it is set, each loop stops at
     * its next check.
     */
    private volatile boolean shutdown = false;
    /**
     * Lets only one performComprehensiveOptimization run at a time; overlapping calls return a
     * failed result instead of waiting.
     */
    private final AtomicBoolean optimizationInProgress = new AtomicBoolean(false);
    
    // Scheduled tasks
    private final ScheduledExecutorService scheduledExecutor;
    
    // Priority enumeration
    public enum OptimizationPriority {
        /**
         * The numbers only order tasks: compareTo sorts a larger value first, so HIGH precedes
         * NORMAL, which precedes LOW.
         */
        LOW(1),
        NORMAL(2), 
        HIGH(3);
        
        private final int value;
        OptimizationPriority(int value) { this.value = value; }
        public int getValue() { return value; }
    }
    
    // Optimization mode enumeration
    public enum OptimizationMode {
        /**
         * The mode is set by adaptOptimizationStrategy from the overall success rate; within this
         * class it is only logged and reported in CMOStats.
         */
        CONSERVATIVE,  // Minimal optimization, low resource usage
        BALANCED,      // Balanced performance vs resource usage
        AGGRESSIVE     // Maximum optimization, higher resource usage
    }
    
    // Optimization task with priority
    private static class OptimizationTask implements Comparable<OptimizationTask> {
        /**
         * The task carries the resolved strategy so a worker needs no lookup to run it, while the
         * name keys the metric maps.
         */
        private final String strategyName;
        private final OptimizationStrategy strategy;
        private final MemoryRegion region;
        private final OptimizationPriority priority;
        /**
         * nanoTime is used only to order tasks of equal priority; a requeued task keeps this
         * value, so it stays ahead of tasks created after it.
         */
        private final long creationTime;
        /**
         * Handed back to the submitter and completed by the worker that runs the task; it stays
         * incomplete while the task waits in a queue.
         */
        private final CompletableFuture<OptimizationResult> result = new CompletableFuture<>();
        
        public OptimizationTask(String strategyName, OptimizationStrategy strategy, 
                              MemoryRegion region, OptimizationPriority priority) {
            this.strategyName = strategyName;
            this.strategy = strategy;
            this.region = region;
            this.priority = priority;
            this.creationTime = System.nanoTime();
        }
        
        @Override
        public int compareTo(OptimizationTask other) {
            // Higher priority first, then older tasks first
            int priorityCompare = Integer.compare(other.priority.getValue(), this.priority.getValue());
            // Example: for this HIGH (3) against another LOW (1), Integer.compare(1, 3) gives -1,
            // so the HIGH task sorts first.
            if (priorityCompare != 0) return priorityCompare;
            // At equal priority the smaller creation time, meaning the older task, comes first.
            return Long.compare(this.creationTime, other.creationTime);
        }
        
        public String getStrategyName() { return strategyName; }
        public OptimizationStrategy getStrategy() { return strategy; }
        public MemoryRegion getRegion() { return region; }
        public OptimizationPriority getPriority() { return priority; }
        public CompletableFuture<OptimizationResult> getResult() { return result; }
        
        /**
         * Delegates to CompletableFuture.complete, so a second call has no effect on a future that
         * is already completed.
         */
        public void complete(OptimizationResult optimizationResult) {
            result.complete(optimizationResult);
        }
    }
    
    // Memory region interface
    public interface MemoryRegion {
        /**
         * Regions are looked up by the key given to registerMemoryRegion, not by this name.
         */
        String getName();
        /**
         * Size in bytes; the built-in strategies report fixed fractions of it, and
         * registerMemoryRegion logs it in whole megabytes.
         */
        long getSize();
        /**
         * Consulted by schedulePreemptiveOptimization to decide which regions get predictive
         * low-priority tasks.
         */
        boolean needsOptimization();
        void markOptimized();
    }
    
    // Optimization strategy interface
    public interface OptimizationStrategy {
        /**
         * Runs on a worker thread. A thrown exception is turned into a failed result, and the
         * returned success flag decides whether the run's memory counts toward the totals.
         */
        OptimizationResult optimize(MemoryRegion region);
    }
    
    // Performance metrics for strategies
    private static class PerformanceMetrics {
        /**
         * The counters are atomics because every worker records into the same instance while the
         * coordinator and scheduler read it. They are read one at a time, so a reader may see a
         * count and a sum taken at slightly different moments.
         */
        private final AtomicLong totalExecutions = new AtomicLong(0);
        private final AtomicLong successCount = new AtomicLong(0);
        private final AtomicLong totalExecutionTime = new AtomicLong(0);
        private final AtomicLong totalMemoryOptimized = new AtomicLong(0);
        
        /**
         * A failed run adds to the execution count and time but not to successes or memory, which
         * lowers the success rate used for triggering and for choosing the mode.
         */
        public void recordExecution(long executionTime, boolean success, long memoryOptimized) {
            totalExecutions.incrementAndGet();
            totalExecutionTime.addAndGet(executionTime);
            if (success) {
                successCount.incrementAndGet();
                totalMemoryOptimized.addAndGet(memoryOptimized);
            }
        }
        
        public boolean shouldTriggerOptimization() {
            long executions = totalExecutions.get();
            // Requiring at least 10 runs also keeps the division below away from a zero execution
            // count.
            if (executions < 10) return false; // Need minimum data
            
            // Example: 10 runs, 9 successes and 18 MB saved give a rate of 0.9 and an average of 2
            // MB, both above the thresholds, so predictive tasks are triggered.
            double successRate = (double) successCount.get() / executions;
            // When no run has succeeded this is 0.0 / 0, which is NaN, but successRate is then 0,
            // so the && below returns false before the average is compared.
            double avgMemoryOptimized = (double) totalMemoryOptimized.get() / successCount.get();
            
            // Trigger if we have good success rate and substantial memory optimization
            return successRate > 0.8 && avgMemoryOptimized > 1024 * 1024; // 1MB
        }
        
        public long getTotalExecutions() { return totalExecutions.get(); }
        public long getSuccessCount() { return successCount.get(); }
    }
    
    /**
     * Builds every pool and registers the built-in strategies but starts no work; initialize must
     * run before submissions are accepted.
     */
    public ConcurrentMemoryOptimizer() {
        // Calculate optimal thread counts based on system resources
        int cores = Runtime.getRuntime().availableProcessors();
        // Example: 16 cores give max(2, 8) = 8 concurrent tasks, and 3 cores give max(2, 1) = 2.
        this.maxConcurrentOptimizations = Math.max(2, cores / 2);
        this.coordinationIntervalMs = 500; // 2Hz coordination
        this.enableAdaptiveOptimization = true;
        this.enablePredictiveOptimization = true;
        
        // Create thread pools with appropriate sizes
        this.highPriorityWorkers = Executors.newFixedThreadPool(
            Math.max(1, cores / 8),
            r -> {
                Thread t = new Thread(r, "CMO-HighPriority");
                // Daemon threads, here and in the other factories, do not keep the JVM alive, so
                // their endless loops do not stop the process from exiting.
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY + 1);
                return t;
            }
        );
        
        // With 16 cores this pool gets max(2, 4) = 4 threads and the high and low pools get max(1,
        // 2) = 2 each; with 4 cores the counts are 2, 1 and 1.
        this.normalPriorityWorkers = Executors.newFixedThreadPool(
            Math.max(2, cores / 4),
            r -> {
                Thread t = new Thread(r, "CMO-Normal");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        );
        
        this.lowPriorityWorkers = Executors.newFixedThreadPool(
            Math.max(1, cores / 8),
            r -> {
                Thread t = new Thread(r, "CMO-LowPriority");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        );
        
        this.coordinatorExecutor = Executors.newSingleThreadExecutor(
            r -> {
                Thread t = new Thread(r, "CMO-Coordinator");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        );
        
        // Two threads, so the monitoring and adaptation tasks can run without delaying each other.
        this.scheduledExecutor = Executors.newScheduledThreadPool(2, 
            r -> {
                Thread t = new Thread(r, "CMO-Scheduler");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
        
        initializeStrategies();
    }
    
    /**
     * Initialize the optimizer and start worker threads
     */
    public void initialize() {
        // The flag is set only after everything below succeeds, so a failed attempt leaves it
        // false.
        if (initialized) {
            DordatoMod.LOGGER.warn("Concurrent Memory Optimizer already initialized!");
            return;
        }
        
        DordatoMod.LOGGER.info("Initializing Concurrent Memory Optimizer...");
        
        try {
            // Start worker threads
            startWorkerThreads();
            
            // Start coordinator
            coordinatorExecutor.submit(this::coordinateOptimizations);
            
            // Schedule periodic tasks
            scheduledExecutor.scheduleAtFixedRate(this::monitorPerformance, 
                                                coordinationIntervalMs, coordinationIntervalMs, 
                                                TimeUnit.MILLISECONDS);
            
            // Adaptation first runs after 5 seconds and then every 5 seconds, which is ten
            // coordination intervals.
            if (enableAdaptiveOptimization) {
                scheduledExecutor.scheduleAtFixedRate(this::adaptOptimizationStrategy, 
                                                    5000, 5000, TimeUnit.MILLISECONDS); // Every 5 seconds
            }
            
            // Setting the flag last is what opens submitOptimization and scheduleOptimization to
            // callers.
            initialized = true;
            DordatoMod.LOGGER.info("Concurrent Memory Optimizer initialized successfully");
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to initialize Concurrent Memory Optimizer", e);
            // Shutting down marks the instance as shut down and stops its pools, so after a failed
            // start the instance rejects all submissions and a new one is needed.
            shutdown();
            throw new RuntimeException("CMO initialization failed", e);
        }
    }
    
    /**
     * Initialize optimization strategies
     */
    private void initializeStrategies() {
        // Memory defragmentation strategy
        registerStrategy("defragmentation", new DefragmentationStrategy());
        
        // Memory compression strategy
        registerStrategy("compression", new CompressionStrategy());
        
        // Object pooling strategy
        registerStrategy("pooling", new PoolingStrategy());
        
        // Memory caching strategy
        registerStrategy("caching", new CachingStrategy());
        
        // Prefetching strategy
        registerStrategy("prefetching", new PrefetchingStrategy());
        
        // Lazy loading strategy
        registerStrategy("lazy_loading", new LazyLoadingStrategy());
        
        // Batch processing strategy
        registerStrategy("batch_processing", new BatchProcessingStrategy());
        
        // Memory mapping strategy
        registerStrategy("memory_mapping", new MemoryMappingStrategy());
    }
    
    /**
     * Register an optimization strategy
     */
    public void registerStrategy(String name, OptimizationStrategy strategy) {
        // Registering an existing name replaces the strategy and resets its counters and metrics,
        // because all four maps are overwritten with fresh entries.
        strategies.put(name, strategy);
        strategyExecutionCounts.put(name, new AtomicLong(0));
        strategyExecutionTimes.put(name, new AtomicLong(0));
        performanceMetrics.put(name, new PerformanceMetrics());
        
        DordatoMod.LOGGER.debug("Registered optimization strategy: {}", name);
    }
    
    /**
     * Submit optimization task to the concurrent optimizer
     */
    public CompletableFuture<OptimizationResult> submitOptimization(String strategyName, 
                                                                  String regionName, 
                                                                  OptimizationPriority priority) {
        // Every rejection returns an already completed failed future instead of throwing, so
        // callers always get a future to wait on.
        if (!initialized || shutdown) {
            return CompletableFuture.completedFuture(
                new OptimizationResult(false, 0L, "CMO not available"));
        }
        
        OptimizationStrategy strategy = strategies.get(strategyName);
        if (strategy == null) {
            return CompletableFuture.completedFuture(
                new OptimizationResult(false, 0L, "Strategy not found: " + strategyName));
        }
        
        // A region unregistered after its task is queued still gets optimized, because the task
        // holds the region object itself.
        MemoryRegion region = memoryRegions.get(regionName);
        if (region == null) {
            return CompletableFuture.completedFuture(
                new OptimizationResult(false, 0L, "Region not found: " + regionName));
        }
        
        // The creation time is taken now, which orders this task among tasks of equal priority.
        OptimizationTask task = new OptimizationTask(strategyName, strategy, region, priority);
        
        // Add to appropriate queue based on priority
        switch (priority) {
            // Each priority has its own queue and pool, so a backlog in one queue affects the
            // others only through the shared concurrency cap.
            case HIGH -> highPriorityQueue.offer(task);
            case NORMAL -> normalPriorityQueue.offer(task);
            case LOW -> lowPriorityQueue.offer(task);
        }
        
        // Completes only when a worker runs the task, with either the strategy's result or a
        // failed result if the strategy threw.
        return task.getResult();
    }
    
    /**
     * Register a memory region for optimization
     */
    public void registerMemoryRegion(String name, MemoryRegion region) {
        // The write lock waits for any iteration under the read lock to finish before the map
        // changes.
        long stamp = regionsLock.writeLock();
        try {
            memoryRegions.put(name, region);
            // Example: a 10,485,760-byte region is logged as 10MB, and a region smaller than
            // 1,048,576 bytes is logged as 0MB.
            DordatoMod.LOGGER.debug("Registered memory region: {} ({}MB)", name, region.getSize() / (1024 * 1024));
        } finally {
            regionsLock.unlockWrite(stamp);
        }
    }
    
    /**
     * Unregister a memory region
     */
    public void unregisterMemoryRegion(String name) {
        long stamp = regionsLock.writeLock();
        try {
            // Tasks already queued for this region keep their reference and still run.
            MemoryRegion removed = memoryRegions.remove(name);
            if (removed != null) {
                DordatoMod.LOGGER.debug("Unregistered memory region: {}", name);
            }
        } finally {
            regionsLock.unlockWrite(stamp);
        }
    }
    
    /**
     * Optimize all registered regions with one strategy
     */
    public CompletableFuture<List<OptimizationResult>> optimizeAllRegions(
            String strategyName, OptimizationPriority priority) {
        
        List<CompletableFuture<OptimizationResult>> futures = new ArrayList<>();
        
        // The read lock keeps the region set fixed while one task per region is submitted;
        // submitOptimization takes no lock, so holding the lock here cannot self-block.
        long stamp = regionsLock.readLock();
        try {
            for (String regionName : memoryRegions.keySet()) {
                CompletableFuture<OptimizationResult> future = 
                    submitOptimization(strategyName, regionName, priority);
                futures.add(future);
            }
        } finally {
            regionsLock.unlockRead(stamp);
        }
        
        // allOf completes once every per-region future is done, after which join returns at once
        // and the list keeps the region iteration order. With no regions the list is empty and
        // completes immediately; if the optimizer is not running, each entry is an immediate
        // failed result.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll));
    }
    
    /**
     * Perform comprehensive memory optimization
     */
    public CompletableFuture<ComprehensiveOptimizationResult> performComprehensiveOptimization() {
        // supplyAsync without an executor runs on the common ForkJoinPool, so the join calls below
        // occupy a common-pool thread until the workers finish every task this run queues.
        return CompletableFuture.supplyAsync(() -> {
            // compareAndSet checks and claims the flag in one step, so two concurrent calls cannot
            // both proceed.
            if (!optimizationInProgress.compareAndSet(false, true)) {
                return new ComprehensiveOptimizationResult(false, 0, 0L, 
                    "Comprehensive optimization already in progress");
            }
            
            try {
                long startTime = System.nanoTime();
                List<CompletableFuture<List<OptimizationResult>>> strategyFutures = new ArrayList<>();
                
                // Optimize with each strategy type
                for (String strategyName : strategies.keySet()) {
                    // Every strategy is queued at NORMAL priority before any join, so the normal
                    // workers can run them in parallel. A run creates one task per strategy-region
                    // pair; for example, 8 strategies and 3 regions give 24 tasks.
                    CompletableFuture<List<OptimizationResult>> future = 
                        optimizeAllRegions(strategyName, OptimizationPriority.NORMAL);
                    strategyFutures.add(future);
                }
                
                // Wait for all strategies to complete
                List<List<OptimizationResult>> allResults = strategyFutures.stream()
                    .map(CompletableFuture::join)
                    .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
                
                // Aggregate results
                long totalMemoryOptimized = 0;
                int successfulOptimizations = 0;
                
                // Failed results count neither as completed optimizations nor toward the memory
                // total.
                for (List<OptimizationResult> strategyResults : allResults) {
                    for (OptimizationResult result : strategyResults) {
                        if (result.success) {
                            successfulOptimizations++;
                            totalMemoryOptimized += result.memoryOptimized;
                        }
                    }
                }
                
                long duration = System.nanoTime() - startTime;
                
                // success is true whenever the run got past the in-progress guard, even if every
                // task failed; optimizationsCompleted carries the actual count.
                return new ComprehensiveOptimizationResult(
                    true, successfulOptimizations, totalMemoryOptimized,
                    "Comprehensive optimization completed in " + (duration / 1_000_000) + "ms"
                );
                
            } finally {
                // Runs even if a join throws, so a run that fails does not leave later calls
                // refused.
                optimizationInProgress.set(false);
            }
        });
    }
    
    /**
     * Start worker threads to process optimization tasks
     */
    private void startWorkerThreads() {
        // High priority workers
        for (int i = 0; i < ((ThreadPoolExecutor) highPriorityWorkers).getCorePoolSize(); i++) {
            // Each submitted loop occupies one pool thread for life, one per core thread. The cast
            // relies on Executors.newFixedThreadPool returning a ThreadPoolExecutor.
            highPriorityWorkers.submit(() -> processQueue(highPriorityQueue, "HighPriority"));
        }
        
        // Normal priority workers
        for (int i = 0; i < ((ThreadPoolExecutor) normalPriorityWorkers).getCorePoolSize(); i++) {
            normalPriorityWorkers.submit(() -> processQueue(normalPriorityQueue, "Normal"));
        }
        
        // Low priority workers
        for (int i = 0; i < ((ThreadPoolExecutor) lowPriorityWorkers).getCorePoolSize(); i++) {
            lowPriorityWorkers.submit(() -> processQueue(lowPriorityQueue, "LowPriority"));
        }
    }
    
    /**
     * Process optimization tasks from a queue
     */
    private void processQueue(BlockingQueue<OptimizationTask> queue, String workerType) {
        // Renames the pool thread, replacing the name set by the thread factory.
        Thread.currentThread().setName("CMO-Worker-" + workerType);
        
        while (!shutdown && !Thread.currentThread().isInterrupted()) {
            try {
                // Wait for a task with timeout
                OptimizationTask task = queue.poll(1, TimeUnit.SECONDS);
                // The one-second poll timeout lets an idle worker recheck shutdown and the
                // interrupt flag at least once a second.
                if (task == null) continue;
                
                processOptimizationTask(task);
                
            } catch (InterruptedException e) {
                // Restores the interrupt status that poll cleared and exits; this is how
                // shutdownNow ends the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other failure is logged and the loop continues, so one bad task does not end
                // a worker thread.
                DordatoMod.LOGGER.error("Error in {} worker", workerType, e);
            }
        }
    }
    
    /**
     * Process a single optimization task
     */
    private void processOptimizationTask(OptimizationTask task) {
        // Check if we can execute more optimizations
        if (activeOptimizations.get() >= maxConcurrentOptimizations) {
            // Requeue the task
            getQueueForPriority(task.getPriority()).offer(task);
            // The cap counts tasks running across all pools. With a cap of 2 and two tasks already
            // running, a third goes back into its priority queue; it keeps its creation time, so
            // it keeps its place among tasks of equal priority.
            return;
        }
        
        // The count is incremented before the run and decremented in the finally block, so it
        // stays correct when the strategy throws.
        activeOptimizations.incrementAndGet();
        
        try {
            // Duration covers only the strategy call, in nanoseconds, not the time the task spent
            // queued.
            long startTime = System.nanoTime();
            
            // Execute optimization
            OptimizationResult result = task.getStrategy().optimize(task.getRegion());
            
            long duration = System.nanoTime() - startTime;
            
            // Update metrics
            totalOptimizations.incrementAndGet();
            // Only successful results add to the memory and time totals, while every normal return
            // is counted in totalOptimizations.
            if (result.success) {
                totalMemoryOptimized.addAndGet(result.memoryOptimized);
                totalTimeSaved.addAndGet(result.timeSaved);
            }
            
            // Update strategy metrics
            String strategyName = task.getStrategyName();
            // These lookups assume the name came through registerStrategy, which creates both
            // counters along with the strategy.
            strategyExecutionCounts.get(strategyName).incrementAndGet();
            strategyExecutionTimes.get(strategyName).addAndGet(duration);
            
            // Update performance metrics
            PerformanceMetrics metrics = performanceMetrics.get(strategyName);
            if (metrics != null) {
                metrics.recordExecution(duration, result.success, result.memoryOptimized);
            }
            
            // The future is completed last, after all counters and metrics include this run.
            task.complete(result);
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Optimization task failed: {}", task.getStrategyName(), e);
            // A strategy that throws ends up here before any counter is touched, so its run is
            // recorded nowhere, and the future gets a failed result carrying the exception
            // message.
            task.complete(new OptimizationResult(false, 0L, "Optimization failed: " + e.getMessage()));
        } finally {
            activeOptimizations.decrementAndGet();
        }
    }
    
    /**
     * Get queue for priority level
     */
    private BlockingQueue<OptimizationTask> getQueueForPriority(OptimizationPriority priority) {
        // Maps a priority to the queue submitOptimization used for it, so a requeued task returns
        // to its original queue.
        return switch (priority) {
            case HIGH -> highPriorityQueue;
            case NORMAL -> normalPriorityQueue;
            case LOW -> lowPriorityQueue;
        };
    }
    
    /**
     * Coordinate optimizations and manage priorities
     */
    private void coordinateOptimizations() {
        Thread.currentThread().setName("CMO-Coordinator");
        
        while (!shutdown && !Thread.currentThread().isInterrupted()) {
            try {
                // Balance workload across priority queues
                balanceWorkload();
                
                // Check for predictive optimization opportunities
                if (enablePredictiveOptimization) {
                    // Runs every coordination cycle, so a strategy that keeps passing the
                    // threshold gets new low-priority tasks, once per cycle, for every region
                    // still reporting that it needs optimization.
                    checkPredictiveOptimizations();
                }
                
                // Sleep before next coordination cycle
                Thread.sleep(coordinationIntervalMs);
                
            } catch (InterruptedException e) {
                // An interrupt, such as one from shutdownNow, restores the flag and ends the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Other errors are logged and the next cycle still runs.
                DordatoMod.LOGGER.error("Error in optimization coordinator", e);
            }
        }
    }
    
    /**
     * Balance workload across priority queues
     */
    private void balanceWorkload() {
        // If high priority queue is too large, move a task that is not high priority to the normal queue
        if (highPriorityQueue.size() > 10 && normalPriorityQueue.size() < 5) {
            // At most one task moves per call, and only when the high queue holds more than 10
            // tasks while the normal queue holds fewer than 5. poll takes the head, which is the
            // oldest task of the highest priority.
            OptimizationTask task = highPriorityQueue.poll();
            // A task that is not HIGH moves to the normal queue; a HIGH task is offered back with
            // its original creation time, so its position does not change.
            if (task != null && task.getPriority() != OptimizationPriority.HIGH) {
                normalPriorityQueue.offer(task);
            } else if (task != null) {
                highPriorityQueue.offer(task);
            }
        }
        
        // If normal priority queue is too large and low priority queue is nearly empty
        if (normalPriorityQueue.size() > 20 && lowPriorityQueue.size() < 5) {
            // Same pattern for the normal queue: when it holds more than 20 tasks and the low
            // queue fewer than 5, its head moves to the low queue only if it is a LOW task, and
            // otherwise goes back.
            OptimizationTask task = normalPriorityQueue.poll();
            if (task != null && task.getPriority() == OptimizationPriority.LOW) {
                lowPriorityQueue.offer(task);
            } else if (task != null) {
                normalPriorityQueue.offer(task);
            }
        }
    }
    
    /**
     * Check for predictive optimization opportunities
     */
    private void checkPredictiveOptimizations() {
        // Each strategy whose metrics pass shouldTriggerOptimization causes a full sweep of the
        // regions.
        for (Map.Entry<String, PerformanceMetrics> entry : performanceMetrics.entrySet()) {
            String strategyName = entry.getKey();
            PerformanceMetrics metrics = entry.getValue();
            
            if (metrics.shouldTriggerOptimization()) {
                schedulePreemptiveOptimization(strategyName);
            }
        }
    }
    
    /**
     * Schedule preemptive optimization based on performance trends
     */
    private void schedulePreemptiveOptimization(String strategyName) {
        // The read lock is held for the whole sweep, so registering or unregistering a region
        // waits until the sweep ends.
        long stamp = regionsLock.readLock();
        try {
            for (Map.Entry<String, MemoryRegion> entry : memoryRegions.entrySet()) {
                String regionName = entry.getKey();
                MemoryRegion region = entry.getValue();
                
                if (region.needsOptimization()) {
                    // The returned future is discarded, so the results of predictive tasks show up
                    // only in the counters and metrics; after shutdown the call returns an already
                    // failed future that is ignored.
                    submitOptimization(strategyName, regionName, OptimizationPriority.LOW);
                }
            }
        } finally {
            regionsLock.unlockRead(stamp);
        }
    }
    
    /**
     * Monitor performance and log metrics
     */
    private void monitorPerformance() {
        // The flag is set before the scheduler is stopped, so a run that starts during shutdown
        // returns here.
        if (shutdown) return;
        
        // The catch keeps exceptions from escaping, because a fixed-rate task that throws is never
        // run again by the scheduler.
        try {
            OptimizationMode currentModeValue = currentMode.get();
            
            // Memory is logged in whole megabytes by integer division; for example, 1,572,864
            // bytes log as 1MB.
            DordatoMod.LOGGER.debug("CMO Performance: Active={}, Total={}, Memory={}MB, Mode={}", 
                activeOptimizations.get(),
                totalOptimizations.get(),
                totalMemoryOptimized.get() / (1024 * 1024),
                currentModeValue);
            
            // Log queue sizes
            DordatoMod.LOGGER.debug("CMO Queues: High={}, Normal={}, Low={}",
                highPriorityQueue.size(),
                normalPriorityQueue.size(),
                lowPriorityQueue.size());
                
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error monitoring CMO performance", e);
        }
    }
    
    /**
     * Adapt optimization strategy based on performance
     */
    private void adaptOptimizationStrategy() {
        // Returns at once once shutdown has started.
        if (shutdown) return;
        
        try {
            // Analyze performance
            long totalExecutions = totalOptimizations.get();
            // The threshold uses the global count of normal returns, while the rate below comes
            // from the per-strategy metrics.
            if (totalExecutions < 100) return; // Need more data
            
            // Calculate success rate
            double successRate = calculateOverallSuccessRate();
            
            // Adapt mode based on success rate
            OptimizationMode newMode;
            // The thresholds are strict: a rate of exactly 0.9 gives BALANCED and exactly 0.7
            // gives CONSERVATIVE. For example, 95 successes in 100 runs give 0.95 and AGGRESSIVE.
            if (successRate > 0.9) {
                newMode = OptimizationMode.AGGRESSIVE;
            } else if (successRate > 0.7) {
                newMode = OptimizationMode.BALANCED;
            } else {
                newMode = OptimizationMode.CONSERVATIVE;
            }
            
            // getAndSet swaps the mode atomically and returns the previous one, so a change is
            // logged only when the mode actually differs.
            OptimizationMode oldMode = currentMode.getAndSet(newMode);
            
            if (newMode != oldMode) {
                DordatoMod.LOGGER.info("CMO optimization mode changed: {} -> {}", oldMode, newMode);
            }
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error adapting optimization strategy", e);
        }
    }
    
    /**
     * Calculate overall success rate across all strategies
     */
    private double calculateOverallSuccessRate() {
        long totalSuccesses = 0;
        long totalExecutions = 0;
        
        // Raw counts are summed rather than per-strategy rates averaged, so strategies that ran
        // more weigh more: 90 of 100 and 0 of 10 give 90/110, about 0.82, not 0.45.
        for (PerformanceMetrics metrics : performanceMetrics.values()) {
            totalSuccesses += metrics.getSuccessCount();
            totalExecutions += metrics.getTotalExecutions();
        }
        
        // With no recorded runs the rate is 0.0 rather than a division by zero.
        return totalExecutions > 0 ? (double) totalSuccesses / totalExecutions : 0.0;
    }
    
    /**
     * Shutdown the concurrent memory optimizer
     */
    public void shutdown() {
        // Later calls return at once without touching the executors.
        if (shutdown) return;
        
        DordatoMod.LOGGER.info("Shutting down Concurrent Memory Optimizer...");
        
        // The flag is set before the executors stop, so the loops end on their own: a worker
        // within its one-second poll and the coordinator after its current sleep.
        shutdown = true;
        
        // Shutdown all executors
        scheduledExecutor.shutdown();
        coordinatorExecutor.shutdown();
        highPriorityWorkers.shutdown();
        normalPriorityWorkers.shutdown();
        lowPriorityWorkers.shutdown();
        
        try {
            // Wait for graceful shutdown
            if (!scheduledExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduledExecutor.shutdownNow();
            }
            if (!coordinatorExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                coordinatorExecutor.shutdownNow();
            }
            if (!highPriorityWorkers.awaitTermination(5, TimeUnit.SECONDS)) {
                highPriorityWorkers.shutdownNow();
            }
            if (!normalPriorityWorkers.awaitTermination(5, TimeUnit.SECONDS)) {
                normalPriorityWorkers.shutdownNow();
            }
            if (!lowPriorityWorkers.awaitTermination(5, TimeUnit.SECONDS)) {
                lowPriorityWorkers.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If the calling thread is interrupted while waiting, every executor is forced down at
            // once and the interrupt status is restored for the caller.
            scheduledExecutor.shutdownNow();
            coordinatorExecutor.shutdownNow();
            highPriorityWorkers.shutdownNow();
            normalPriorityWorkers.shutdownNow();
            lowPriorityWorkers.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        DordatoMod.LOGGER.info("Concurrent Memory Optimizer shut down");
    }
    
    /**
     * Schedule optimization for a specific strategy
     */
    public CompletableFuture<OptimizationResult> scheduleOptimization(String strategyName) {
        // Unlike submitOptimization, this needs no registered region, but it rejects work the same
        // way when the optimizer is not running.
        if (!initialized || shutdown) {
            CompletableFuture<OptimizationResult> future = new CompletableFuture<>();
            future.complete(new OptimizationResult(false, 0L, "CMO not available"));
            return future;
        }
        
        OptimizationStrategy strategy = strategies.get(strategyName);
        if (strategy == null) {
            CompletableFuture<OptimizationResult> future = new CompletableFuture<>();
            future.complete(new OptimizationResult(false, 0L, "Unknown strategy: " + strategyName));
            return future;
        }
        
        // Create a default memory region for the task
        MemoryRegion defaultRegion = new DefaultMemoryRegion("default", 1024 * 1024);
        
        OptimizationTask task = new OptimizationTask(strategyName, strategy, defaultRegion, 
                                                  OptimizationPriority.NORMAL);
        // Always queued at NORMAL priority, without the region lookup that submitOptimization
        // does.
        normalPriorityQueue.offer(task);
        
        DordatoMod.LOGGER.debug("Scheduled {} optimization", strategyName);
        return task.getResult();
    }
    
    /**
     * Get CMO statistics
     */
    public CMOStats getStats() {
        // Each value is read separately, so while workers run, the fields can come from slightly
        // different moments.
        return new CMOStats(
            totalOptimizations.get(),
            totalMemoryOptimized.get(),
            totalTimeSaved.get(),
            activeOptimizations.get(),
            currentMode.get(),
            getQueueSizes(),
            getStrategyStats()
        );
    }
    
    /**
     * Get queue sizes
     */
    private Map<String, Integer> getQueueSizes() {
        // A fresh map on each call with the keys high, normal and low, so later changes to the
        // queues do not alter it.
        Map<String, Integer> sizes = new ConcurrentHashMap<>();
        sizes.put("high", highPriorityQueue.size());
        sizes.put("normal", normalPriorityQueue.size());
        sizes.put("low", lowPriorityQueue.size());
        return sizes;
    }
    
    /**
     * Get strategy statistics
     */
    private Map<String, Long> getStrategyStats() {
        // Only execution counts are exported; the summed times in strategyExecutionTimes are left
        // out.
        Map<String, Long> stats = new ConcurrentHashMap<>();
        for (Map.Entry<String, AtomicLong> entry : strategyExecutionCounts.entrySet()) {
            stats.put(entry.getKey(), entry.getValue().get());
        }
        return stats;
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    public boolean isShutdown() {
        return shutdown;
    }
    
    // Default memory region implementation
    private static class DefaultMemoryRegion implements MemoryRegion {
        private final String name;
        private final long size;
        /**
         * volatile, so a flag set by markOptimized on one thread is seen by needsOptimization on
         * another.
         */
        private volatile boolean optimized = false;
        
        public DefaultMemoryRegion(String name, long size) {
            this.name = name;
            this.size = size;
        }
        
        @Override
        public String getName() { return name; }
        
        @Override
        public long getSize() { return size; }
        
        @Override
        public boolean needsOptimization() { return !optimized; }
        
        @Override
        public void markOptimized() { this.optimized = true; }
    }
    
    // Optimization strategies
    private static class DefragmentationStrategy implements OptimizationStrategy {
        /**
         * Like every built-in strategy in this class, this computes a fixed fraction of getSize
         * and always reports success, without changing the region or calling markOptimized.
         */
        @Override
        public OptimizationResult optimize(MemoryRegion region) {
            // Simulate defragmentation
            long optimized = region.getSize() / 10; // 10% improvement
            return new OptimizationResult(true, optimized, "Defragmentation completed");
        }
    }
    
    private static class CompressionStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(MemoryRegion region) {
            // Simulate compression
            long optimized = region.getSize() / 5; // 20% improvement
            return new OptimizationResult(true, optimized, "Compression completed");
        }
    }
    
    private static class PoolingStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(MemoryRegion region) {
            // Simulate pooling
            long optimized = region.getSize() / 8; // 12.5% improvement
            return new OptimizationResult(true, optimized, "Pooling optimization completed");
        }
    }
    
    private static class CachingStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(MemoryRegion region) {
            // Simulate caching
            long optimized = region.getSize() / 6; // 16.7% improvement
            return new OptimizationResult(true, optimized, "Caching optimization completed");
        }
    }
    
    private static class PrefetchingStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(MemoryRegion region) {
            // Simulate prefetching
            long optimized = region.getSize() / 15; // 6.7% improvement
            return new OptimizationResult(true, optimized, "Prefetching optimization completed");
        }
    }
    
    private static class LazyLoadingStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(MemoryRegion region) {
            // Simulate lazy loading
            long optimized = region.getSize() / 4; // 25% improvement
            // Integer division rounds down: a 10-byte region reports 2 bytes, and a region under 4
            // bytes reports 0 while still counting as a success.
            return new OptimizationResult(true, optimized, "Lazy loading optimization completed");
        }
    }
    
    private static class BatchProcessingStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(MemoryRegion region) {
            // Simulate batch processing
            long optimized = region.getSize() / 12; // 8.3% improvement
            return new OptimizationResult(true, optimized, "Batch processing optimization completed");
        }
    }
    
    private static class MemoryMappingStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(MemoryRegion region) {
            // Simulate memory mapping
            long optimized = region.getSize() / 7; // 14.3% improvement
            return new OptimizationResult(true, optimized, "Memory mapping optimization completed");
        }
    }
    
    // Data classes
    public static class OptimizationResult {
        /**
         * success decides whether memoryOptimized and timeSaved count toward the optimizer's
         * totals and metrics.
         */
        public final boolean success;
        public final long memoryOptimized;
        public final long timeSaved;
        public final String message;
        
        /**
         * Leaves timeSaved at 0.
         */
        public OptimizationResult(boolean success, long memoryOptimized, String message) {
            this(success, memoryOptimized, 0L, message);
        }
        
        public OptimizationResult(boolean success, long memoryOptimized, long timeSaved, String message) {
            this.success = success;
            this.memoryOptimized = memoryOptimized;
            this.timeSaved = timeSaved;
            this.message = message;
        }
        
        @Override
        public String toString() {
            // Shows memory in whole KB and timeSaved divided by 1,000,000, treating it as
            // nanoseconds; for example, 1,536 bytes show as 1KB.
            return String.format("OptimizationResult{success=%s, memory=%dKB, time=%dms, message='%s'}", 
                success, memoryOptimized / 1024, timeSaved / 1_000_000, message);
        }
    }
    
    public static class ComprehensiveOptimizationResult {
        public final boolean success;
        public final int optimizationsCompleted;
        public final long totalMemoryOptimized;
        public final String message;
        
        public ComprehensiveOptimizationResult(boolean success, int optimizationsCompleted, 
                                            long totalMemoryOptimized, String message) {
            this.success = success;
            this.optimizationsCompleted = optimizationsCompleted;
            this.totalMemoryOptimized = totalMemoryOptimized;
            this.message = message;
        }
        
        @Override
        public String toString() {
            // Shows memory in whole MB, so totals under 1,048,576 bytes show as 0MB.
            return String.format("ComprehensiveOptimizationResult{success=%s, optimizations=%d, memory=%dMB, message='%s'}", 
                success, optimizationsCompleted, totalMemoryOptimized / (1024 * 1024), message);
        }
    }
    
    public static class CMOStats {
        public final long totalOptimizations;
        public final long totalMemoryOptimized;
        public final long totalTimeSaved;
        public final int activeOptimizations;
        public final OptimizationMode currentMode;
        public final Map<String, Integer> queueSizes;
        public final Map<String, Long> strategyStats;
        /**
         * activeWorkers and tasksProcessed are derived in the constructor rather than passed in;
         * tasksProcessed is a copy of totalOptimizations.
         */
        public final int activeWorkers;
        public final long tasksProcessed;
        
        public CMOStats(long totalOptimizations, long totalMemoryOptimized, long totalTimeSaved,
                       int activeOptimizations, OptimizationMode currentMode, 
                       Map<String, Integer> queueSizes, Map<String, Long> strategyStats) {
            this.totalOptimizations = totalOptimizations;
            this.totalMemoryOptimized = totalMemoryOptimized;
            this.totalTimeSaved = totalTimeSaved;
            this.activeOptimizations = activeOptimizations;
            this.currentMode = currentMode;
            this.queueSizes = queueSizes;
            this.strategyStats = strategyStats;
            this.activeWorkers = calculateActiveWorkers(queueSizes);
            this.tasksProcessed = totalOptimizations;
        }
        
        /**
         * Returns 0 when every queue is empty, and otherwise the number of map entries capped by
         * the core count. With the three entries from getQueueSizes and 8 cores, any queued task
         * gives 3; busy threads are not counted.
         */
        private static int calculateActiveWorkers(Map<String, Integer> queueSizes) {
            // Simple calculation based on queue sizes
            return queueSizes.values().stream().mapToInt(Integer::intValue).sum() > 0 ? 
                Math.min(queueSizes.size(), Runtime.getRuntime().availableProcessors()) : 0;
        }
        
        @Override
        public String toString() {
            return String.format("CMOStats{optimizations=%d, memory=%dMB, active=%d, mode=%s}", 
                totalOptimizations, totalMemoryOptimized / (1024 * 1024), 
                activeOptimizations, currentMode);
        }
    }
}
