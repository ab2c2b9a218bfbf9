/*
 * Runs strategy tasks in the background from three priority queues, each fed by callers and by the
 * optimizer's own timers and drained by its own worker loops. A monitor samples heap use every
 * second and turns it into a pressure percentage. That figure decides which periodic tasks get
 * queued, whether background tasks are skipped, and which mode adaptive learning picks. Each
 * successful run updates a per-strategy effectiveness moving average, which gates later tasks and
 * drives mode changes. A separate timer groups recorded memory events by context into allocation
 * profiles and interval patterns. initialize must be called before anything is accepted, and
 * shutdown runs whatever is still queued on the calling thread before stopping the pools.
 */
package com.dordato.forge.render.memory;

import com.dordato.forge.DordatoMod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Asynchronous Memory Optimizer for Dordato Forge.
 * Provides background memory optimization with adaptive learning and predictive allocation.
 */
public class AsynchronousMemoryOptimizer {

    // Core optimization queues
    private final BlockingQueue<OptimizationTask> backgroundOptimizationQueue;
    /**
     * Like the background queue above it, these are unbounded PriorityBlockingQueues, so offers
     * never block and tasks leave in the order set by OptimizationTask.compareTo.
     */
    private final BlockingQueue<OptimizationTask> predictiveOptimizationQueue;
    private final BlockingQueue<OptimizationTask> adaptiveOptimizationQueue;

    // Thread pools for different optimization types
    private final ExecutorService backgroundOptimizers;
    /**
     * Each pool thread, here and in the background pool above, is filled by one endless
     * processQueue loop started in startWorkerThreads, so the pool size is the number of threads
     * polling that queue.
     */
    private final ExecutorService predictiveOptimizers;
    private final ExecutorService adaptiveOptimizers;
    /**
     * Holds only the coordinateOptimization loop, which keeps its single thread until shutdown or
     * an interrupt.
     */
    private final ExecutorService coordinatorExecutor;

    // Optimization strategies and policies
    private final Map<String, OptimizationStrategy> optimizationStrategies;
    /**
     * Keyed by the names used in initializePolicies; registering an existing name replaces the
     * earlier policy.
     */
    private final Map<String, OptimizationPolicy> optimizationPolicies;
    
    // Learning and adaptation
    private final Map<String, MemoryPattern> memoryPatterns;
    /**
     * Both this map and memoryPatterns are keyed by event context, get entries on first sight in
     * analyzeMemoryPatterns, and have no removal path in this class.
     */
    private final Map<String, AllocationProfile> allocationProfiles;
    /**
     * Insertion-ordered event log capped at 10000 entries by recordMemoryEvent; pattern analysis
     * reads only the events from the last five minutes.
     */
    private final Queue<MemoryEvent> memoryEventHistory;
    
    // Statistics and metrics
    private final AtomicLong totalOptimizations = new AtomicLong(0);
    /**
     * These counters are written from worker, common-pool and scheduler threads, hence atomics;
     * totalOptimizations above counts queued tasks, including resubmissions, while this one counts
     * only runs whose result reported success.
     */
    private final AtomicLong successfulOptimizations = new AtomicLong(0);
    /**
     * Nanoseconds measured around each strategy call, including calls that returned a failure
     * result but not calls that threw or were skipped.
     */
    private final AtomicLong totalOptimizationTime = new AtomicLong(0);
    /**
     * Bytes, summed from memoryOptimized of successful results only; getStats divides it by 1024 *
     * 1024 for the MB figure.
     */
    private final AtomicLong totalMemoryOptimized = new AtomicLong(0);
    /**
     * Incremented at the start of each performAdaptiveLearning run that passes its guard, even if
     * that cycle later throws.
     */
    private final AtomicLong learningCycles = new AtomicLong(0);
    
    // Configuration
    private final AtomicReference<OptimizationMode> currentMode;
    /**
     * At least 2: with 16 processors it is 16 / 4 = 4, and with 4 processors 4 / 4 = 1 is raised
     * to 2.
     */
    private final int maxConcurrentOptimizations;
    /**
     * Milliseconds; used both as the fixed-rate period of the background pass and as the
     * coordinator's sleep between cycles.
     */
    private final int optimizationIntervalMs;
    private final int patternAnalysisIntervalMs;
    private final int adaptiveLearningIntervalMs;
    /**
     * These three flags are set to true in the constructor; they gate which worker loops start,
     * which timers are registered and the early returns of the periodic methods.
     */
    private final boolean enablePredictiveOptimization;
    private final boolean enableAdaptiveLearning;
    private final boolean enablePatternAnalysis;
    
    // State management
    private volatile boolean initialized = false;
    /**
     * Set only by shutdown and never cleared; every worker loop, the coordinator and each
     * scheduled method checks it.
     */
    private volatile boolean shutdown = false;
    /**
     * Three threads shared by the fixed-rate jobs started in initialize plus the extra job kept in
     * modeBehaviorTask.
     */
    private final ScheduledExecutorService scheduledExecutor;
    /**
     * The extra background timer for AGGRESSIVE or CONSERVATIVE mode; read and written only inside
     * the synchronized adaptOptimizationBehavior.
     */
    private ScheduledFuture<?> modeBehaviorTask;
    
    // Optimization effectiveness tracking
    private final Map<String, Double> strategyEffectiveness;
    /**
     * Wall-clock milliseconds of the last completed memory sample.
     */
    private final AtomicLong lastMemoryCheck = new AtomicLong(0);
    /**
     * Percent of the maximum heap in use, rewritten each second by monitorMemoryUsage; it starts
     * at 0, so before the first sample background tasks are skipped and adaptOptimizationMode sees
     * low pressure.
     */
    private final AtomicLong memoryPressureLevel = new AtomicLong(0);

    // Performance metrics
    private final Queue<MemorySnapshot> memoryHistory = new ConcurrentLinkedQueue<>();
    /**
     * When true, workers sleep instead of polling and performBackgroundOptimization returns early,
     * but scheduleOptimization still accepts tasks, so queues can grow while paused.
     */
    private final AtomicBoolean pauseOptimization = new AtomicBoolean(false);

    /**
     * Builds queues, maps and pools and registers ten strategies and five policies, but no queue
     * is polled until initialize calls startWorkerThreads; the executors create their threads only
     * when work is submitted.
     */
    public AsynchronousMemoryOptimizer() {
        this.backgroundOptimizationQueue = new PriorityBlockingQueue<>();
        this.predictiveOptimizationQueue = new PriorityBlockingQueue<>();
        this.adaptiveOptimizationQueue = new PriorityBlockingQueue<>();
        this.optimizationStrategies = new ConcurrentHashMap<>();
        this.optimizationPolicies = new ConcurrentHashMap<>();
        this.memoryPatterns = new ConcurrentHashMap<>();
        this.allocationProfiles = new ConcurrentHashMap<>();
        this.memoryEventHistory = new ConcurrentLinkedQueue<>();
        this.strategyEffectiveness = new ConcurrentHashMap<>();
        this.currentMode = new AtomicReference<>(OptimizationMode.BALANCED);

        // Configuration with defaults
        this.maxConcurrentOptimizations = Math.max(2, Runtime.getRuntime().availableProcessors() / 4);
        this.optimizationIntervalMs = 5000; // 5 seconds
        this.patternAnalysisIntervalMs = 30000; // 30 seconds
        this.adaptiveLearningIntervalMs = 60000; // 1 minute
        this.enablePredictiveOptimization = true;
        this.enableAdaptiveLearning = true;
        this.enablePatternAnalysis = true;

        // Initialize thread pools
        int processors = Runtime.getRuntime().availableProcessors();
        // Pool sizes for 16 processors: background 16 / 8 = 2, predictive 16 / 6 = 2, adaptive 2;
        // below 8 processors the Math.max floor makes each of them 1. Daemon threads do not keep
        // the JVM running.
        this.backgroundOptimizers = Executors.newFixedThreadPool(Math.max(1, processors / 8), r -> {
            // processQueue later renames the thread to AMO-Worker-Background once its loop starts.
            Thread t = new Thread(r, "AMO-Background");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });

        this.predictiveOptimizers = Executors.newFixedThreadPool(Math.max(1, processors / 6), r -> {
            Thread t = new Thread(r, "AMO-Predictive");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY + 1);
            return t;
        });

        this.adaptiveOptimizers = Executors.newFixedThreadPool(Math.max(1, processors / 8), r -> {
            Thread t = new Thread(r, "AMO-Adaptive");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY + 3);
            return t;
        });

        this.coordinatorExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AMO-Coordinator");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY + 3);
            return t;
        });
        this.scheduledExecutor = Executors.newScheduledThreadPool(3, r -> {
            Thread t = new Thread(r, "AMO-Scheduler");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });

        // Initialize optimization strategies and policies
        initializeStrategies();
        // Every strategy registered here starts at effectiveness 1.0.
        initializePolicies();
    }

    /**
     * Initialize the asynchronous memory optimizer.
     */
    public void initialize() {
        // A second call only logs; initialized becomes true only after every job below is
        // submitted.
        if (initialized) {
            DordatoMod.LOGGER.warn("Asynchronous Memory Optimizer already initialized!");
            return;
        }

        DordatoMod.LOGGER.info("Initializing Asynchronous Memory Optimizer...");
        
        try {
            // Start worker threads
            startWorkerThreads();
            
            // The coordinator is one long task rather than a timer job; it paces itself with
            // Thread.sleep.
            coordinatorExecutor.submit(this::coordinateOptimization);

            // Schedule periodic background optimization
            scheduledExecutor.scheduleAtFixedRate(this::performBackgroundOptimization, optimizationIntervalMs,
                    optimizationIntervalMs, TimeUnit.MILLISECONDS);

            // Schedule pattern analysis
            if (enablePatternAnalysis) {
                // Each fixed-rate job first runs one period after this call, so analysis first
                // fires 30 seconds in, the background pass after 5 seconds and the monitor after 1
                // second.
                scheduledExecutor.scheduleAtFixedRate(this::analyzeMemoryPatterns, patternAnalysisIntervalMs,
                        patternAnalysisIntervalMs, TimeUnit.MILLISECONDS);
            }

            // Schedule adaptive learning
            if (enableAdaptiveLearning) {
                // Learning runs every 60 seconds; each run may change currentMode, which adds or
                // removes the extra background timer.
                scheduledExecutor.scheduleAtFixedRate(this::performAdaptiveLearning, adaptiveLearningIntervalMs,
                        adaptiveLearningIntervalMs, TimeUnit.MILLISECONDS);
            }

            // Schedule memory monitoring
            scheduledExecutor.scheduleAtFixedRate(this::monitorMemoryUsage, 1000L,
                    1000L, TimeUnit.MILLISECONDS);

            // Set last; scheduleOptimization and recordMemoryEvent reject calls until this point.
            initialized = true;
            DordatoMod.LOGGER.info("Asynchronous Memory Optimizer initialized successfully");
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to initialize Asynchronous Memory Optimizer", e);
            // shutdown drains anything queued and stops the pools before the failure is rethrown
            // wrapped in a RuntimeException.
            shutdown();
            throw new RuntimeException("AMO initialization failed", e);
        }
    }

    /**
     * Initialize optimization strategies.
     */
    private void initializeStrategies() {
        // Memory compaction strategy
        registerStrategy("memory_compaction", new MemoryCompactionStrategy());
        
        // Allocation pooling strategy
        registerStrategy("allocation_pooling", new AllocationPoolingStrategy());
        
        // Cache optimization strategy
        registerStrategy("cache_optimization", new CacheOptimizationStrategy());
        
        // Buffer reuse strategy
        registerStrategy("buffer_reuse", new BufferReuseStrategy());
        
        // Memory prefetch strategy
        registerStrategy("memory_prefetch", new MemoryPrefetchStrategy());
        
        // Lazy allocation strategy
        registerStrategy("lazy_allocation", new LazyAllocationStrategy());
        
        // Memory defragmentation strategy
        registerStrategy("memory_defragmentation", new MemoryDefragmentationStrategy());
        
        // Adaptive sizing strategy
        registerStrategy("adaptive_sizing", new AdaptiveSizingStrategy());
        
        // Predictive allocation strategy
        registerStrategy("predictive_allocation", new PredictiveAllocationStrategy());
        
        // Memory compression strategy
        registerStrategy("memory_compression", new MemoryCompressionStrategy());
    }

    /**
     * Initialize optimization policies.
     */
    private void initializePolicies() {
        // Low memory policy - aggressive optimization
        registerPolicy("low_memory", new LowMemoryPolicy());
        
        // High performance policy - minimal optimization
        registerPolicy("high_performance", new HighPerformancePolicy());
        
        // Balanced policy - moderate optimization
        registerPolicy("balanced", new BalancedPolicy());
        
        // Power saving policy - energy-efficient optimization
        registerPolicy("power_saving", new PowerSavingPolicy());
        
        // Aggressive policy - maximum optimization
        registerPolicy("aggressive", new AggressivePolicy());
    }

    /**
     * Register an optimization strategy.
     */
    public void registerStrategy(String name, OptimizationStrategy strategy) {
        // Re-registering a name replaces the strategy and resets its effectiveness to 1.0; tasks
        // already queued keep the strategy object they captured.
        optimizationStrategies.put(name, strategy);
        strategyEffectiveness.put(name, 1.0); // Start at full effectiveness
        DordatoMod.LOGGER.debug("Registered optimization strategy: {}", name);
    }

    /**
     * Register an optimization policy.
     */
    public void registerPolicy(String name, OptimizationPolicy policy) {
        optimizationPolicies.put(name, policy);
        DordatoMod.LOGGER.debug("Registered optimization policy: {}", name);
    }

    /**
     * Schedule a background optimization task.
     */
    public CompletableFuture<OptimizationResult> scheduleBackgroundOptimization(String strategyName,
                                                                               Object target,
                                                                               String description) {
        // The three public helpers differ only in the type passed, which picks both the queue and
        // the task's priority.
        return scheduleOptimization(strategyName, target, description, OptimizationType.BACKGROUND);
    }

    /**
     * Schedule a predictive optimization task.
     */
    public CompletableFuture<OptimizationResult> schedulePredictiveOptimization(String strategyName,
                                                                                Object target,
                                                                                String description) {
        return scheduleOptimization(strategyName, target, description, OptimizationType.PREDICTIVE);
    }

    /**
     * Schedule an adaptive optimization task.
     */
    public CompletableFuture<OptimizationResult> scheduleAdaptiveOptimization(String strategyName,
                                                                               Object target,
                                                                               String description) {
        return scheduleOptimization(strategyName, target, description, OptimizationType.ADAPTIVE);
    }

    /**
     * Schedule an optimization task.
     */
    public CompletableFuture<OptimizationResult> scheduleOptimization(String strategyName,
                                                                      Object target,
                                                                      String description,
                                                                      OptimizationType type) {
        // Before initialize or after shutdown this returns an already completed failure instead of
        // queuing, and totalOptimizations is not incremented.
        if (!initialized || shutdown) {
            return CompletableFuture.completedFuture(
                    new OptimizationResult(false, 0, 0, "AMO not available"));
        }

        // A null strategyName makes ConcurrentHashMap.get throw NullPointerException; an unknown
        // name gives a completed failure.
        OptimizationStrategy strategy = optimizationStrategies.get(strategyName);
        if (strategy == null) {
            return CompletableFuture.completedFuture(
                    new OptimizationResult(false, 0, 0, "Strategy not found: " + strategyName));
        }

        // The task keeps the strategy object found now and owns a fresh future that is completed
        // later by a worker, the shutdown drain or a resubmitted copy.
        OptimizationTask task = new OptimizationTask(strategyName, strategy, target, description, type);
        
        // Submit to appropriate queue
        BlockingQueue<OptimizationTask> queue = getQueueForType(type);
        // Type ordinal, then creation time, decides where the task sits in the queue.
        queue.offer(task);
        
        // Counted at queue time, so the total includes tasks later skipped, failed or resubmitted,
        // and each resubmission counts again.
        totalOptimizations.incrementAndGet();
        // The future completes only once the task has been run, skipped or failed; nothing here
        // waits for it.
        return task.getResult();
    }

    /**
     * Record a memory event for pattern analysis.
     */
    public void recordMemoryEvent(String eventType, long memoryAmount, String context) {
        // Events are dropped silently before initialize and after shutdown.
        if (!enablePatternAnalysis || !initialized || shutdown) {
            return;
        }

        // A null eventType or context is stored as is; the analysis streams call contains and
        // group by context, so such an event makes each analysis cycle that sees it throw and be
        // logged.
        MemoryEvent event = new MemoryEvent(eventType, memoryAmount, context, System.currentTimeMillis());
        memoryEventHistory.offer(event);
        
        // Keep history manageable
        while (memoryEventHistory.size() > 10000) {
            // Oldest events are removed first; with concurrent callers the size can exceed 10000
            // until one of the loops trims it.
            memoryEventHistory.poll();
        }
    }

    /**
     * Set the optimization mode.
     */
    public void setOptimizationMode(OptimizationMode mode) {
        // getAndSet swaps atomically, so among racing callers only one that sees a different old
        // value adapts the timers; setting the current mode again does nothing.
        OptimizationMode oldMode = currentMode.getAndSet(mode);
        if (mode != oldMode) {
            DordatoMod.LOGGER.info("Optimization mode changed: {} -> {}", oldMode, mode);
            adaptOptimizationBehavior(mode);
        }
    }

    /**
     * Pause optimization operations.
     */
    public void pauseOptimization() {
        // A worker already blocked in its 5-second poll still runs a task that arrives during that
        // wait; pausing takes effect on its next loop.
        pauseOptimization.set(true);
        DordatoMod.LOGGER.info("Memory optimization paused");
    }

    /**
     * Resume optimization operations.
     */
    public void resumeOptimization() {
        pauseOptimization.set(false);
        DordatoMod.LOGGER.info("Memory optimization resumed");
    }

    /**
     * Start worker threads.
     */
    private void startWorkerThreads() {
        // Background optimization workers
        for (int i = 0; i < ((ThreadPoolExecutor) backgroundOptimizers).getCorePoolSize(); i++) {
            // Each submitted loop returns only at shutdown or interrupt, so it keeps one pool
            // thread; submitting getCorePoolSize loops uses every thread of the fixed pool. The
            // cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor.
            backgroundOptimizers.submit(() -> processQueue(backgroundOptimizationQueue, "Background"));
        }

        // Predictive optimization workers
        if (enablePredictiveOptimization) {
            // Predictive and adaptive loops start only when their flags are on; with a flag off,
            // tasks on that queue wait until the shutdown drain.
            for (int i = 0; i < ((ThreadPoolExecutor) predictiveOptimizers).getCorePoolSize(); i++) {
                predictiveOptimizers.submit(() -> processQueue(predictiveOptimizationQueue, "Predictive"));
            }
        }

        // Adaptive optimization workers
        if (enableAdaptiveLearning) {
            for (int i = 0; i < ((ThreadPoolExecutor) adaptiveOptimizers).getCorePoolSize(); i++) {
                adaptiveOptimizers.submit(() -> processQueue(adaptiveOptimizationQueue, "Adaptive"));
            }
        }
    }

    /**
     * Process optimization tasks from a queue.
     */
    private void processQueue(BlockingQueue<OptimizationTask> queue, String workerType) {
        // Renames the pool thread for logs; the loop returns only after shutdown is set or the
        // thread is interrupted.
        Thread.currentThread().setName("AMO-Worker-" + workerType);
        
        while (!shutdown && !Thread.currentThread().isInterrupted()) {
            try {
                // Check if optimization is paused
                if (pauseOptimization.get()) {
                    // While paused each pass sleeps one second, so shutdown is noticed within
                    // about a second.
                    Thread.sleep(1000);
                    continue;
                }

                // Get next task with timeout
                OptimizationTask task = queue.poll(5, TimeUnit.SECONDS);
                // poll waits at most five seconds, which bounds how long an idle worker can miss
                // the shutdown flag.
                if (task != null) {
                    // This hands the task to the common pool and returns without waiting, so the
                    // worker polls again at once and the number of strategies running together is
                    // not limited by the worker count.
                    processOptimizationTask(task);
                }
                
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving, since shutdownNow ends these loops
                // by interrupting them.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other exception is logged and the loop continues, so one bad task does not
                // end the worker.
                DordatoMod.LOGGER.error("Error in {} optimization worker", workerType, e);
            }
        }
    }

    /**
     * Process an optimization task.
     */
    private CompletableFuture<OptimizationResult> processOptimizationTask(OptimizationTask task) {
        // supplyAsync with no executor runs on ForkJoinPool.commonPool, not on the AMO pools.
        // Every path completes the task's own future, which is what scheduleOptimization callers
        // hold; the future returned here is not used by processQueue.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Timing starts before shouldOptimize, so the measured time includes that check.
                long startTime = System.nanoTime();
                
                // Check if optimization should be performed
                if (!shouldOptimize(task)) {
                    // A skipped task reports failure with zeros and touches neither the success
                    // counters nor the time total.
                    OptimizationResult skippedResult = new OptimizationResult(false, 0, 0, "Optimization skipped");
                    task.complete(skippedResult);
                    return skippedResult;
                }

                // Apply optimization strategy
                OptimizationResult result = task.getStrategy().optimize(task.getTarget());

                // Measured in nanoseconds here; the optimizationTime inside the strategy's own
                // result is a separate value that this method does not read.
                long endTime = System.nanoTime();
                long optimizationTime = endTime - startTime;

                // Update statistics
                if (result.success) {
                    // Only successful results feed the memory total and the effectiveness average.
                    successfulOptimizations.incrementAndGet();
                    totalMemoryOptimized.addAndGet(result.memoryOptimized);

                    // Update strategy effectiveness
                    updateStrategyEffectiveness(task.getStrategyName(), result, optimizationTime);
                }

                // Added for both successful results and results that reported failure.
                totalOptimizationTime.addAndGet(optimizationTime);

                task.complete(result);
                return result;

            } catch (Exception e) {
                // A throwing strategy still completes the future, with a failure result carrying
                // the exception message.
                DordatoMod.LOGGER.error("Optimization task failed: {}", task.getDescription(), e);
                OptimizationResult errorResult = new OptimizationResult(false, 0, 0,
                        "Optimization failed: " + e.getMessage());
                task.complete(errorResult);
                return errorResult;
            }
        });
    }

    /**
     * Check if optimization should be performed.
     */
    private boolean shouldOptimize(OptimizationTask task) {
        // Check memory pressure
        if (memoryPressureLevel.get() < 30 && task.getType() == OptimizationType.BACKGROUND) {
            // Pressure is the last one-second sample: at 25 a BACKGROUND task is skipped while the
            // same strategy queued as PREDICTIVE or ADAPTIVE runs.
            return false; // Skip background optimization if memory pressure is low
        }

        // Check strategy effectiveness
        Double effectiveness = strategyEffectiveness.get(task.getStrategyName());
        // Below 0.3 the strategy is skipped for every task type; a name missing from the map
        // passes this check.
        if (effectiveness != null && effectiveness < 0.3) {
            return false; // Skip ineffective strategies
        }

        // Check optimization mode
        OptimizationMode mode = currentMode.get();
        // CONSERVATIVE blocks only ADAPTIVE tasks; every other mode lets through anything that
        // reached this point.
        if (mode == OptimizationMode.CONSERVATIVE && task.getType() == OptimizationType.ADAPTIVE) {
            return false; // Skip adaptive optimization in conservative mode
        }

        return true;
    }

    /**
     * Update strategy effectiveness based on results.
     */
    private void updateStrategyEffectiveness(String strategyName, OptimizationResult result, long optimizationTime) {
        // The 1.0 default matches what registerStrategy stores for a new name.
        double currentEffectiveness = strategyEffectiveness.getOrDefault(strategyName, 1.0);
        
        // Calculate effectiveness score based on success, memory optimized, and time
        double resultScore = result.success ? 1.0 : 0.0;
        // Bytes over 1 MiB, capped at 1: 512 KiB gives 0.5, and 1 MiB or more gives 1.0.
        double memoryScore = Math.min(1.0, result.memoryOptimized / (1024.0 * 1024.0)); // Normalize to MB
        // Falls by 0.1 per 100 ms with a floor of 0.1 from 900 ms on; 250 ms gives 0.75.
        double timeScore = Math.max(0.1, 1.0 - (optimizationTime / 1e9)); // Normalize nanoseconds
        
        // Worked example: success, 512 KiB, 250 ms gives 0.5 + 0.15 + 0.15 = 0.8. As this runs
        // only after success, resultScore is 1.0 here and, for a non-negative amount, newScore is
        // at least 0.5 + 0 + 0.02 = 0.52.
        double newScore = (resultScore * 0.5 + memoryScore * 0.3 + timeScore * 0.2);
        
        // Update with exponential moving average
        double newEffectiveness = currentEffectiveness * 0.8 + newScore * 0.2;
        // Moving average keeping 0.8 of the old value: from 1.0 with newScore 0.8 the stored value
        // becomes 0.8 + 0.16 = 0.96.
        strategyEffectiveness.put(strategyName, newEffectiveness);
    }

    /**
     * Get the appropriate queue for an optimization type.
     */
    private BlockingQueue<OptimizationTask> getQueueForType(OptimizationType type) {
        // A null type makes the switch throw NullPointerException; BACKGROUND shares its branch
        // with default.
        switch (type) {
            case PREDICTIVE:
                return predictiveOptimizationQueue;
            case ADAPTIVE:
                return adaptiveOptimizationQueue;
            case BACKGROUND:
            default:
                return backgroundOptimizationQueue;
        }
    }

    /**
     * Coordinate optimization across all queues.
     */
    private void coordinateOptimization() {
        // One cycle per optimizationIntervalMs: rebalance, then pressure-driven resubmission, then
        // sleep.
        Thread.currentThread().setName("AMO-Coordinator");
        
        while (!shutdown && !Thread.currentThread().isInterrupted()) {
            try {
                // Balance load across queues
                balanceOptimizationWorkload();
                
                // Adjust optimization priorities
                adjustOptimizationPriorities();
                
                // Sleep before next coordination cycle
                Thread.sleep(optimizationIntervalMs);
                
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Other errors are logged and the next cycle still runs.
                DordatoMod.LOGGER.error("Error in optimization coordinator", e);
            }
        }
    }

    /**
     * Perform background optimization.
     */
    private void performBackgroundOptimization() {
        // Called by the fixed 5-second timer and, in AGGRESSIVE or CONSERVATIVE mode, also by the
        // modeBehaviorTask timer, so those modes add passes on top of the base rate.
        if (shutdown || pauseOptimization.get()) {
            return;
        }

        try {
            // Analyze current memory state
            OptimizationMode mode = currentMode.get();
            // Thresholds checked in order: above 70 queues compaction and cache work, above 50
            // buffer reuse, below 30 in PROACTIVE mode prefetch; 30 to 50 inclusive queues
            // nothing, and exactly 70 takes the buffer-reuse branch.
            long pressure = memoryPressureLevel.get();

            // Schedule appropriate optimizations based on conditions
            if (pressure > 70) {
                // High memory pressure - schedule aggressive optimizations
                scheduleBackgroundOptimization("memory_compaction", null, "High pressure compaction");
                // Targets are null, which the shown strategies do not read; the returned futures
                // are not kept.
                scheduleBackgroundOptimization("cache_optimization", null, "High pressure cache cleanup");
            } else if (pressure > 50) {
                // Medium memory pressure - schedule moderate optimizations
                scheduleBackgroundOptimization("buffer_reuse", null, "Medium pressure buffer optimization");
            } else if (pressure < 30 && mode == OptimizationMode.PROACTIVE) {
                // Low memory pressure - schedule proactive optimizations
                scheduleBackgroundOptimization("memory_prefetch", null, "Proactive prefetch optimization");
            }

        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error in background optimization", e);
        }
    }

    /**
     * Analyze memory patterns.
     */
    private void analyzeMemoryPatterns() {
        // The five-minute window is recomputed on each 30-second cycle, so one event can be
        // counted by up to ten consecutive cycles, and profiles keep adding those repeats.
        if (shutdown || !enablePatternAnalysis) {
            return;
        }

        try {
            // Analyze recent memory events
            List<MemoryEvent> recentEvents = memoryEventHistory.stream()
                    .filter(event -> System.currentTimeMillis() - event.timestamp < 300000) // Last 5 minutes
                    .collect(Collectors.toList());

            // At least ten events of any type are needed, even though only allocation events are
            // used below.
            if (recentEvents.size() < 10) {
                return; // Not enough data for analysis
            }

            // Analyze allocation patterns
            Map<String, Long> allocationsByType = recentEvents.stream()
                    .filter(event -> event.eventType.contains("allocation"))
                    .collect(Collectors.groupingBy(event -> event.context, 
                            Collectors.summingLong(event -> event.memoryAmount)));

            // Update allocation profiles
            allocationsByType.forEach((context, totalMemory) -> {
                // The count passed is the size of the whole recent window, not this context's
                // event count: 40 recent events with context A's allocations totalling 300 bytes
                // add 300 to A's total and 40 to its count.
                AllocationProfile profile = allocationProfiles.computeIfAbsent(context, 
                        k -> new AllocationProfile(context));
                profile.updateProfile(totalMemory, recentEvents.size());
            });

            // Detect memory patterns
            detectMemoryPatterns(recentEvents);

            // The profile count includes contexts found in earlier cycles.
            DordatoMod.LOGGER.debug("Analyzed {} memory events, found {} allocation profiles",
                    recentEvents.size(), allocationProfiles.size());

        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error analyzing memory patterns", e);
        }
    }

    /**
     * Detect memory patterns in events.
     */
    private void detectMemoryPatterns(List<MemoryEvent> events) {
        // Group events by context
        Map<String, List<Long>> allocationTimes = events.stream()
                .filter(event -> event.eventType.contains("allocation"))
                .collect(Collectors.groupingBy(
                        event -> event.context,
                        Collectors.mapping(event -> event.timestamp, Collectors.toList())
                ));

        // Analyze timing patterns
        allocationTimes.forEach((context, times) -> {
            // Timestamps keep recording order, and three are needed for two intervals: times 1000,
            // 1400 and 2000 give intervals 400 and 600, average 500, strength 2.
            if (times.size() >= 3) {
                // Calculate intervals between allocations
                List<Long> intervals = new ArrayList<>();
                for (int i = 1; i < times.size(); i++) {
                    intervals.add(times.get(i) - times.get(i - 1));
                }

                // Find consistent patterns
                double avgInterval = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
                // An average of 0, all events in the same millisecond, creates no pattern.
                if (avgInterval > 0) {
                    MemoryPattern pattern = memoryPatterns.computeIfAbsent(context, 
                            k -> new MemoryPattern(context));
                    pattern.updatePattern(avgInterval, intervals.size());
                }
            }
        });
    }

    /**
     * Perform adaptive learning.
     */
    private void performAdaptiveLearning() {
        if (shutdown || !enableAdaptiveLearning) {
            return;
        }

        try {
            // Counted before the work, so this tracks started cycles. The sort below copies
            // entries into a LinkedHashMap in descending effectiveness, so its first key is the
            // best strategy.
            learningCycles.incrementAndGet();

            // Analyze strategy effectiveness
            Map<String, Double> sortedEffectiveness = strategyEffectiveness.entrySet().stream()
                    .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                            (e1, e2) -> e1, LinkedHashMap::new));

            // Adapt optimization strategies based on effectiveness
            adaptOptimizationStrategies(sortedEffectiveness);

            // Update optimization mode based on performance
            adaptOptimizationMode();

            // iterator().next() needs a non-empty map; with no strategies registered it throws,
            // and the catch logs the cycle as failed.
            DordatoMod.LOGGER.debug("Completed adaptive learning cycle {}, top strategy: {}",
                    learningCycles.get(), sortedEffectiveness.keySet().iterator().next());

        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error in adaptive learning", e);
        }
    }

    /**
     * Adapt optimization strategies based on effectiveness.
     */
    private void adaptOptimizationStrategies(Map<String, Double> effectiveness) {
        // Promote effective strategies
        effectiveness.entrySet().stream()
                .filter(entry -> entry.getValue() > 0.8)
                .forEach(entry -> {
                    // Increase priority of effective strategies
                    if (Math.random() < 0.3) { // 30% chance to boost
                        // Each strategy above 0.8 has a 30% chance per cycle of a background task;
                        // it goes through scheduleOptimization, so shouldOptimize still applies.
                        scheduleBackgroundOptimization(entry.getKey(), null,
                                "Adaptive promotion: " + entry.getKey());
                    }
                });

        // Report ineffective strategies
        effectiveness.entrySet().stream()
                .filter(entry -> entry.getValue() < 0.3)
                .forEach(entry -> {
                    // Logging only; low scorers are skipped in shouldOptimize.
                    DordatoMod.LOGGER.debug("Strategy {} marked as ineffective ({})",
                            entry.getKey(), entry.getValue());
                });
    }

    /**
     * Adapt optimization mode based on performance.
     */
    private void adaptOptimizationMode() {
        // Averages the effectiveness of all strategies, 0.5 if none are registered.
        long pressure = memoryPressureLevel.get();
        double avgEffectiveness = strategyEffectiveness.values().stream()
                .mapToDouble(Double::doubleValue)
                .average()
                .orElse(0.5);

        OptimizationMode newMode;
        // The first matching branch wins, so high pressure alone forces AGGRESSIVE: pressure 85
        // with average 0.95 still gives AGGRESSIVE, pressure 20 with 0.9 gives PROACTIVE, and
        // pressure 45 with 0.7 gives BALANCED.
        if (pressure > 80 || avgEffectiveness < 0.4) {
            newMode = OptimizationMode.AGGRESSIVE;
        } else if (pressure > 60 || avgEffectiveness < 0.6) {
            newMode = OptimizationMode.ACTIVE;
        } else if (pressure < 30 && avgEffectiveness > 0.8) {
            newMode = OptimizationMode.PROACTIVE;
        } else if (avgEffectiveness < 0.5) {
            newMode = OptimizationMode.CONSERVATIVE;
        } else {
            newMode = OptimizationMode.BALANCED;
        }

        // A repeat of the current mode is ignored, so timers change only when the chosen mode
        // differs.
        setOptimizationMode(newMode);
    }

    /**
     * Adapt optimization behavior based on mode.
     */
    private synchronized void adaptOptimizationBehavior(OptimizationMode mode) {
        // synchronized keeps two mode changes from both replacing modeBehaviorTask; cancel(false)
        // lets a pass already running finish.
        if (modeBehaviorTask != null) {
            modeBehaviorTask.cancel(false);
            modeBehaviorTask = null;
        }
        switch (mode) {
            // Only AGGRESSIVE (every 2 s) and CONSERVATIVE (every 10 s) add a timer; the base
            // 5-second schedule keeps running in every mode. After shutdown the executor rejects a
            // new schedule with RejectedExecutionException.
            case AGGRESSIVE:
                // Increase optimization frequency
                modeBehaviorTask = scheduledExecutor.scheduleAtFixedRate(this::performBackgroundOptimization,
                        2000, 2000, TimeUnit.MILLISECONDS);
                break;
            case CONSERVATIVE:
                // Reduce optimization frequency
                modeBehaviorTask = scheduledExecutor.scheduleAtFixedRate(this::performBackgroundOptimization,
                        10000, 10000, TimeUnit.MILLISECONDS);
                break;
            default:
                break;
        }
    }

    /**
     * Balance optimization workload across queues.
     */
    private void balanceOptimizationWorkload() {
        // Each size is read on its own, so the pair can change right after.
        int backgroundSize = backgroundOptimizationQueue.size();
        int predictiveSize = predictiveOptimizationQueue.size();

        // If background queue is overloaded, move some tasks to predictive
        if (backgroundSize > 50 && predictiveSize < 10) {
            // At most one task moves per coordinator cycle, the head of the queue and so its
            // oldest task. It keeps type BACKGROUND, so in the predictive queue it sorts behind
            // PREDICTIVE tasks and shouldOptimize still treats it as background.
            OptimizationTask task = backgroundOptimizationQueue.poll();
            if (task != null && task.getType() == OptimizationType.BACKGROUND) {
                predictiveOptimizationQueue.offer(task);
            }
        }
    }

    /**
     * Adjust optimization priorities based on current conditions.
     */
    private void adjustOptimizationPriorities() {
        long pressure = memoryPressureLevel.get();
        
        // Adjust queue priorities based on memory pressure
        if (pressure > 80) {
            // Emergency mode - prioritize immediate optimizations
            while (backgroundOptimizationQueue.size() > 20) {
                // Above 80 pressure the background queue is drained down to 20, oldest first: 35
                // queued tasks leave 15 resubmitted as ADAPTIVE.
                OptimizationTask task = backgroundOptimizationQueue.poll();
                // Each resubmission makes a new task and future and counts again in
                // totalOptimizations; thenAccept completes the original future with the new
                // result, and after shutdown that result is the immediate "not available" failure.
                if (task != null) {
                    // Resubmit as adaptive optimization; the original future follows the new task
                    scheduleOptimization(task.getStrategyName(), task.getTarget(), 
                            task.getDescription(), OptimizationType.ADAPTIVE).thenAccept(task::complete);
                }
            }
        }
    }

    /**
     * Monitor memory usage.
     */
    private void monitorMemoryUsage() {
        if (shutdown) return;

        try {
            // totalMemory and freeMemory come from separate calls, so the used figure is a close
            // estimate rather than one exact reading.
            long totalMemory = Runtime.getRuntime().totalMemory();
            long freeMemory = Runtime.getRuntime().freeMemory();
            long usedMemory = totalMemory - freeMemory;
            // maxMemory is Long.MAX_VALUE when the heap has no limit, and then the pressure below
            // is 0.
            long maxMemory = Runtime.getRuntime().maxMemory();

            // Calculate memory pressure
            long pressure = (usedMemory * 100) / maxMemory;
            // Integer percent of the maximum heap, not the current one: 3 GiB used of a 4 GiB
            // maximum gives 300 / 4 = 75 whatever the current heap size.
            memoryPressureLevel.set(pressure);

            // Record memory snapshot
            MemorySnapshot snapshot = new MemorySnapshot(totalMemory, freeMemory, usedMemory, maxMemory, System.currentTimeMillis());
            // One sample per second, capped at 1000, so roughly the last 1000 seconds are kept.
            memoryHistory.offer(snapshot);

            // Keep history manageable
            while (memoryHistory.size() > 1000) {
                memoryHistory.poll();
            }

            lastMemoryCheck.set(System.currentTimeMillis());

        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error monitoring memory usage", e);
        }
    }

    /**
     * Shutdown the asynchronous memory optimizer.
     */
    public void shutdown() {
        // A second call returns at once.
        if (shutdown) return;
        
        DordatoMod.LOGGER.info("Shutting down Asynchronous Memory Optimizer...");
        // Set before draining so workers, timers and the coordinator stop taking new work and
        // scheduleOptimization rejects new tasks.
        shutdown = true;
        
        // Process remaining optimization tasks
        try {
            // Runs on the caller's thread, so shutdown takes as long as all queued strategy calls
            // together.
            processRemainingTasks();
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error processing remaining optimization tasks", e);
        }
        
        // Shutdown executors
        scheduledExecutor.shutdown();
        // shutdown lets running jobs finish; each pool then gets up to 5 seconds, so the wait can
        // reach 25 seconds before shutdownNow interrupts the loops.
        coordinatorExecutor.shutdown();
        backgroundOptimizers.shutdown();
        predictiveOptimizers.shutdown();
        adaptiveOptimizers.shutdown();

        try {
            if (!scheduledExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduledExecutor.shutdownNow();
            }
            if (!coordinatorExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                coordinatorExecutor.shutdownNow();
            }
            if (!backgroundOptimizers.awaitTermination(5, TimeUnit.SECONDS)) {
                backgroundOptimizers.shutdownNow();
            }
            if (!predictiveOptimizers.awaitTermination(5, TimeUnit.SECONDS)) {
                predictiveOptimizers.shutdownNow();
            }
            if (!adaptiveOptimizers.awaitTermination(5, TimeUnit.SECONDS)) {
                adaptiveOptimizers.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If the caller is interrupted while waiting, every pool is forced down and the
            // interrupt flag is restored.
            scheduledExecutor.shutdownNow();
            coordinatorExecutor.shutdownNow();
            backgroundOptimizers.shutdownNow();
            predictiveOptimizers.shutdownNow();
            adaptiveOptimizers.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        DordatoMod.LOGGER.info("Asynchronous Memory Optimizer shut down");
    }

    /**
     * Process remaining optimization tasks during shutdown.
     */
    private void processRemainingTasks() {
        // poll removes atomically, so a task drained here cannot also be taken by a worker still
        // running.
        List<OptimizationTask> remainingTasks = new ArrayList<>();
        
        // Drain all queues
        OptimizationTask task;
        // Drained background first, then predictive, then adaptive, each in compareTo order.
        while ((task = backgroundOptimizationQueue.poll()) != null) {
            remainingTasks.add(task);
        }
        while ((task = predictiveOptimizationQueue.poll()) != null) {
            remainingTasks.add(task);
        }
        while ((task = adaptiveOptimizationQueue.poll()) != null) {
            remainingTasks.add(task);
        }
        
        // Process remaining tasks immediately
        for (OptimizationTask remainingTask : remainingTasks) {
            // Strategies run directly here, bypassing shouldOptimize and leaving success, time and
            // effectiveness figures unchanged.
            try {
                OptimizationResult result = remainingTask.getStrategy().optimize(remainingTask.getTarget());
                remainingTask.complete(result);
            } catch (Exception e) {
                // A throwing strategy still completes its future, so the holder of that future is
                // not left waiting.
                remainingTask.complete(new OptimizationResult(false, 0, 0, "Shutdown optimization failed"));
            }
        }
        
        DordatoMod.LOGGER.info("Processed {} remaining optimization tasks", remainingTasks.size());
    }

    /**
     * Get optimizer statistics.
     */
    public AMOStats getStats() {
        // strategyEffectiveness is passed by reference, so the stats keep changing as strategies
        // run; the other values are read one by one, not as one snapshot, and the MB figure uses
        // integer division, so 12.5 MiB reports 12.
        return new AMOStats(
                totalOptimizations.get(),
                successfulOptimizations.get(),
                totalOptimizationTime.get(),
                totalMemoryOptimized.get(),
                currentMode.get(),
                memoryPressureLevel.get(),
                getQueueSizes(),
                strategyEffectiveness,
                learningCycles.get(),
                memoryPatterns.size(),
                allocationProfiles.size(),
                calculateBackgroundTasks(),
                totalMemoryOptimized.get() / (1024 * 1024) // Convert to MB
        );
    }

    /**
     * Calculate total background optimization tasks.
     */
    private int calculateBackgroundTasks() {
        // Counts tasks waiting in all three queues; tasks already handed to the common pool are
        // not included.
        return backgroundOptimizationQueue.size() + predictiveOptimizationQueue.size() + adaptiveOptimizationQueue.size();
    }

    /**
     * Get queue sizes for statistics.
     */
    private Map<String, Integer> getQueueSizes() {
        // A new map is built on each call.
        Map<String, Integer> sizes = new ConcurrentHashMap<>();
        sizes.put("background", backgroundOptimizationQueue.size());
        sizes.put("predictive", predictiveOptimizationQueue.size());
        sizes.put("adaptive", adaptiveOptimizationQueue.size());
        return sizes;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    // Enums
    public enum OptimizationType {
        /**
         * compareTo uses the ordinal, so this declaration order is the priority order, ADAPTIVE
         * first and BACKGROUND last; reordering changes which tasks run first.
         */
        BACKGROUND, PREDICTIVE, ADAPTIVE
    }

    /**
     * Only CONSERVATIVE, AGGRESSIVE and PROACTIVE change behaviour in this class; BALANCED and
     * ACTIVE act the same here.
     */
    public enum OptimizationMode {
        CONSERVATIVE, BALANCED, ACTIVE, AGGRESSIVE, PROACTIVE
    }

    // Inner classes for optimization infrastructure

    /**
     * Optimization task.
     */
    private static class OptimizationTask implements Comparable<OptimizationTask> {
        /**
         * Every field is final, so a task moved between queues keeps its type, strategy and
         * future.
         */
        private final String strategyName;
        private final OptimizationStrategy strategy;
        private final Object target;
        private final String description;
        private final OptimizationType type;
        private final long creationTime;
        private final CompletableFuture<OptimizationResult> result;

        public OptimizationTask(String strategyName, OptimizationStrategy strategy, Object target,
                               String description, OptimizationType type) {
            this.strategyName = strategyName;
            this.strategy = strategy;
            this.target = target;
            this.description = description;
            this.type = type;
            // nanoTime is used only for ordering tasks within this JVM.
            this.creationTime = System.nanoTime();
            this.result = new CompletableFuture<>();
        }

        @Override
        public int compareTo(OptimizationTask other) {
            // Priority: type (higher ordinal = higher priority), then creation time (older first)
            int typeCompare = Integer.compare(other.type.ordinal(), this.type.ordinal());
            // Reversed arguments put higher ordinals first: an ADAPTIVE task precedes a BACKGROUND
            // one whatever its age, and tasks of one type leave oldest first.
            if (typeCompare != 0) return typeCompare;
            return Long.compare(this.creationTime, other.creationTime);
        }

        // Getters
        public String getStrategyName() { return strategyName; }
        public OptimizationStrategy getStrategy() { return strategy; }
        public Object getTarget() { return target; }
        public String getDescription() { return description; }
        public OptimizationType getType() { return type; }
        public CompletableFuture<OptimizationResult> getResult() { return result; }

        /**
         * CompletableFuture keeps only the first value, so a later second completion of the same
         * task has no effect.
         */
        public void complete(OptimizationResult optimizationResult) {
            result.complete(optimizationResult);
        }
    }

    /**
     * Memory event for pattern analysis.
     */
    private static class MemoryEvent {
        public final String eventType;
        public final long memoryAmount;
        public final String context;
        /**
         * Wall-clock milliseconds, compared against the current time in the five-minute filter.
         */
        public final long timestamp;

        public MemoryEvent(String eventType, long memoryAmount, String context, long timestamp) {
            this.eventType = eventType;
            this.memoryAmount = memoryAmount;
            this.context = context;
            this.timestamp = timestamp;
        }
    }

    /**
     * Memory snapshot for history tracking.
     */
    private static class MemorySnapshot {
        /**
         * Bytes as read from Runtime at sample time; usedMemory is total minus free.
         */
        public final long totalMemory;
        public final long freeMemory;
        public final long usedMemory;
        public final long maxMemory;
        public final long timestamp;

        public MemorySnapshot(long totalMemory, long freeMemory, long usedMemory, long maxMemory, long timestamp) {
            this.totalMemory = totalMemory;
            this.freeMemory = freeMemory;
            this.usedMemory = usedMemory;
            this.maxMemory = maxMemory;
            this.timestamp = timestamp;
        }
    }

    /**
     * Memory pattern for prediction.
     */
    private static class MemoryPattern {
        private final String context;
        /**
         * Starts at 0, so the first update halves the interval: 500 stores 250, and a second 500
         * gives 375.
         */
        private double averageInterval;
        private int patternStrength;

        public MemoryPattern(String context) {
            this.context = context;
        }

        public void updatePattern(double interval, int strength) {
            // Each call moves halfway toward the new interval, so the latest cycle carries half
            // the weight.
            this.averageInterval = (this.averageInterval + interval) / 2.0;
            // Only grows: it keeps the largest interval count seen for this context.
            this.patternStrength = Math.max(this.patternStrength, strength);
        }
    }

    /**
     * Allocation profile for learning.
     */
    private static class AllocationProfile {
        private final String context;
        private long totalAllocations;
        private long allocationCount;
        private double averageAllocation;

        public AllocationProfile(String context) {
            this.context = context;
        }

        public void updateProfile(long allocation, int count) {
            this.totalAllocations += allocation;
            this.allocationCount += count;
            // Calls from analyzeMemoryPatterns add at least 10 to the count, so the divisor is
            // non-zero there; a total of 300 over a count of 40 gives 7.5.
            this.averageAllocation = (double) this.totalAllocations / this.allocationCount;
        }
    }

    /**
     * Optimization strategy interface.
     */
    public interface OptimizationStrategy {
        /**
         * A thrown exception is turned into a failure result by the worker and by the shutdown
         * drain.
         */
        OptimizationResult optimize(Object target);
    }

    /**
     * Optimization policy interface.
     */
    public interface OptimizationPolicy {
        /**
         * The implementations below answer from the task type or a random draw and each names one
         * mode.
         */
        boolean shouldOptimize(Object target, OptimizationType type);
        OptimizationMode getRecommendedMode();
    }

    /**
     * Optimization result.
     */
    public static class OptimizationResult {
        /**
         * memoryOptimized is in bytes; optimizationTime is in whatever unit the producer chose,
         * and the worker's own timing is kept apart from it.
         */
        public final boolean success;
        public final long memoryOptimized;
        public final long optimizationTime;
        public final String message;

        public OptimizationResult(boolean success, long memoryOptimized, long optimizationTime, String message) {
            this.success = success;
            this.memoryOptimized = memoryOptimized;
            this.optimizationTime = optimizationTime;
            this.message = message;
        }

        @Override
        public String toString() {
            // Memory is shown in whole KiB and time unchanged: 8 MiB and 500 print as
            // optimized=8192KB, time=500ms.
            return String.format("OptimizationResult{success=%s, optimized=%dKB, time=%dms, message='%s'}",
                    success, memoryOptimized / 1024, optimizationTime, message);
        }
    }

    // Strategy implementations
    private static class MemoryCompactionStrategy implements OptimizationStrategy {
        /**
         * Returns fixed figures and does not read target: 8 MiB, i.e. 8388608 bytes, with time
         * 500; the strategies below follow the same pattern with their own sizes.
         */
        @Override
        public OptimizationResult optimize(Object target) {
            // Simulate memory compaction
            return new OptimizationResult(true, 1024 * 1024 * 8, 500, "Memory compaction completed");
        }
    }

    private static class AllocationPoolingStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(Object target) {
            // Simulate allocation pooling
            return new OptimizationResult(true, 1024 * 1024 * 4, 200, "Allocation pooling optimized");
        }
    }

    /**
     * 16 MiB; each shown strategy reports at least 1 MiB, so its memoryScore in
     * updateStrategyEffectiveness is the full 1.0.
     */
    private static class CacheOptimizationStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(Object target) {
            // Simulate cache optimization
            return new OptimizationResult(true, 1024 * 1024 * 16, 300, "Cache optimization completed");
        }
    }

    private static class BufferReuseStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(Object target) {
            // Simulate buffer reuse
            return new OptimizationResult(true, 1024 * 1024 * 2, 150, "Buffer reuse optimized");
        }
    }

    private static class MemoryPrefetchStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(Object target) {
            // Simulate memory prefetch
            return new OptimizationResult(true, 1024 * 1024, 100, "Memory prefetch optimized");
        }
    }

    private static class LazyAllocationStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(Object target) {
            // Simulate lazy allocation
            return new OptimizationResult(true, 1024 * 1024 * 3, 250, "Lazy allocation optimized");
        }
    }

    private static class MemoryDefragmentationStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(Object target) {
            // Simulate memory defragmentation
            return new OptimizationResult(true, 1024 * 1024 * 12, 800, "Memory defragmentation completed");
        }
    }

    private static class AdaptiveSizingStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(Object target) {
            // Simulate adaptive sizing
            return new OptimizationResult(true, 1024 * 1024 * 6, 400, "Adaptive sizing optimized");
        }
    }

    private static class PredictiveAllocationStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(Object target) {
            // Simulate predictive allocation
            return new OptimizationResult(true, 1024 * 1024 * 5, 350, "Predictive allocation optimized");
        }
    }

    /**
     * 20 * 1024 * 1024 = 20971520 still fits in an int before widening to long.
     */
    private static class MemoryCompressionStrategy implements OptimizationStrategy {
        @Override
        public OptimizationResult optimize(Object target) {
            // Simulate memory compression
            return new OptimizationResult(true, 1024 * 1024 * 20, 1000, "Memory compression completed");
        }
    }

    // Policy implementations
    private static class LowMemoryPolicy implements OptimizationPolicy {
        @Override
        public boolean shouldOptimize(Object target, OptimizationType type) {
            return true; // Always optimize in low memory situations
        }

        @Override
        public OptimizationMode getRecommendedMode() {
            return OptimizationMode.AGGRESSIVE;
        }
    }

    private static class HighPerformancePolicy implements OptimizationPolicy {
        @Override
        public boolean shouldOptimize(Object target, OptimizationType type) {
            // Allows PREDICTIVE and ADAPTIVE and refuses BACKGROUND.
            return type != OptimizationType.BACKGROUND; // Minimal background optimization
        }

        @Override
        public OptimizationMode getRecommendedMode() {
            return OptimizationMode.CONSERVATIVE;
        }
    }

    private static class BalancedPolicy implements OptimizationPolicy {
        @Override
        public boolean shouldOptimize(Object target, OptimizationType type) {
            // Math.random is uniform on [0, 1), so this returns true about 70% of the time.
            return Math.random() > 0.3; // 70% optimization rate
        }

        @Override
        public OptimizationMode getRecommendedMode() {
            return OptimizationMode.BALANCED;
        }
    }

    private static class PowerSavingPolicy implements OptimizationPolicy {
        @Override
        public boolean shouldOptimize(Object target, OptimizationType type) {
            // The reverse of HighPerformancePolicy: only BACKGROUND passes.
            return type == OptimizationType.BACKGROUND; // Only background optimization
        }

        @Override
        public OptimizationMode getRecommendedMode() {
            return OptimizationMode.CONSERVATIVE;
        }
    }

    private static class AggressivePolicy implements OptimizationPolicy {
        @Override
        public boolean shouldOptimize(Object target, OptimizationType type) {
            return true; // Optimize everything
        }

        @Override
        public OptimizationMode getRecommendedMode() {
            return OptimizationMode.AGGRESSIVE;
        }
    }

    /**
     * Statistics for the asynchronous memory optimizer.
     */
    public static class AMOStats {
        /**
         * Filled by getStats; every field is final, but the strategyEffectiveness map it holds is
         * the optimizer's live map.
         */
        public final long totalOptimizations;
        public final long successfulOptimizations;
        public final long totalOptimizationTime;
        public final long totalMemoryOptimized;
        public final OptimizationMode currentMode;
        public final long memoryPressure;
        public final Map<String, Integer> queueSizes;
        public final Map<String, Double> strategyEffectiveness;
        public final long learningCycles;
        public final int memoryPatterns;
        public final int allocationProfiles;
        public final int backgroundTasks;
        public final long memorySavedMB;

        public AMOStats(long totalOptimizations, long successfulOptimizations, long totalOptimizationTime,
                        long totalMemoryOptimized, OptimizationMode currentMode, long memoryPressure,
                        Map<String, Integer> queueSizes, Map<String, Double> strategyEffectiveness,
                        long learningCycles, int memoryPatterns, int allocationProfiles,
                        int backgroundTasks, long memorySavedMB) {
            this.totalOptimizations = totalOptimizations;
            this.successfulOptimizations = successfulOptimizations;
            this.totalOptimizationTime = totalOptimizationTime;
            this.totalMemoryOptimized = totalMemoryOptimized;
            this.currentMode = currentMode;
            this.memoryPressure = memoryPressure;
            this.queueSizes = queueSizes;
            this.strategyEffectiveness = strategyEffectiveness;
            this.learningCycles = learningCycles;
            this.memoryPatterns = memoryPatterns;
            this.allocationProfiles = allocationProfiles;
            this.backgroundTasks = backgroundTasks;
            this.memorySavedMB = memorySavedMB;
        }

        @Override
        public String toString() {
            // Prints successful over total, and megabytes by integer division of the byte total,
            // the same figure as memorySavedMB.
            return String.format("AMOStats{optimizations=%d/%d, optimized=%dMB, mode=%s, pressure=%d%%, patterns=%d}",
                    successfulOptimizations, totalOptimizations, totalMemoryOptimized / (1024 * 1024),
                    currentMode, memoryPressure, memoryPatterns);
        }
    }
}
