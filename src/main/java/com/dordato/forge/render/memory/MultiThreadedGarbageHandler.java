/*
 * Runs cleanup work off the calling thread: a caller names a strategy and a target, the pair
 * becomes a task in one of three priority-ordered blocking queues, and dedicated worker pools poll
 * those queues and run the strategy, completing the caller's future with the result. A coordinator
 * loop and a scheduled executor share atomic counters and flags with the workers. Every second
 * they compare heap use against the maximum heap, switch the cleanup mode, and can start an
 * emergency pass that drains the immediate and normal queues and requests a GC. Objects can also
 * be registered through phantom references, so that an action runs once the collector enqueues
 * them. The constructor builds everything but starts no threads, and scheduling and tracking calls
 * are refused until initialize has run. shutdown runs any leftover tasks on the calling thread
 * before stopping the pools.
 */
package com.dordato.forge.render.memory;

import com.dordato.forge.DordatoMod;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

/**
 * Multi-Threaded Garbage Handler - Asynchronous garbage collection and resource cleanup
 * 
 * - Prioritized cleanup queues (immediate, normal, deferred)
 * - Phantom reference management
 * - Weak reference tracking and cleanup
 * - Memory pressure monitoring and emergency cleanup
 * - Automatic cleanup scheduling
 */
public class MultiThreadedGarbageHandler {
    
    // Cleanup task queues with different priorities
    private final BlockingQueue<CleanupTask> immediateCleanupQueue;
    /**
     * Each of the three queues is a PriorityBlockingQueue, so within one queue tasks leave in
     * CleanupTask.compareTo order: higher priority value first, then earlier creation time.
     */
    private final BlockingQueue<CleanupTask> normalCleanupQueue;
    /**
     * Polled only by the deferred workers and by processRemainingTasks; the emergency pass leaves
     * this queue alone.
     */
    private final BlockingQueue<CleanupTask> deferredCleanupQueue;
    
    // Thread pools for different cleanup strategies
    private final ExecutorService immediateCleanupWorkers;
    /**
     * Each thread of a worker pool runs one endless processQueue loop, so the pool size equals the
     * number of threads polling that queue.
     */
    private final ExecutorService normalCleanupWorkers;
    private final ExecutorService deferredCleanupWorkers;
    /**
     * Cached pool that hosts the long-running coordinateCleanup and processReferenceQueue loops
     * and also runs each triggerEmergencyCleanup body; it creates a new thread whenever none is
     * idle, so an emergency pass does not wait behind the two loops.
     */
    private final ExecutorService coordinatorExecutor;
    
    // Reference tracking systems
    private final ReferenceQueue<Object> referenceQueue;
    /**
     * Maps each phantom reference to its action. Holding the reference here keeps the reference
     * object itself reachable, which it must be for the collector to enqueue it. The entry is
     * removed when the reference is dequeued, so each action runs at most once.
     */
    private final Map<PhantomReference<Object>, CleanupAction> phantomReferences;
    /**
     * Weak references that feed only the trackedObjects count in getStats; cleared ones are pruned
     * every 30 seconds by performPeriodicCleanup.
     */
    private final Set<WeakReference<Object>> trackedObjects;
    
    // Cleanup strategy registry
    private final Map<String, CleanupStrategy> cleanupStrategies;
    /**
     * Looked up by the target's exact runtime class, so a subclass of a registered type does not
     * match; consulted only when the name lookup finds nothing.
     */
    private final Map<Class<?>, CleanupStrategy> typeBasedStrategies;
    
    // Performance metrics and monitoring
    private final AtomicLong totalCleanupTasks = new AtomicLong(0);
    /**
     * Incremented only after a strategy returns normally inside processCleanupTask; a throwing
     * strategy and the synchronous shutdown pass leave it unchanged.
     */
    private final AtomicLong completedCleanupTasks = new AtomicLong(0);
    private final AtomicLong totalMemoryFreed = new AtomicLong(0);
    /**
     * Sum of System.nanoTime differences, so the unit is nanoseconds; for example, tasks of 2 ms
     * and 3 ms add 5,000,000.
     */
    private final AtomicLong totalCleanupTime = new AtomicLong(0);
    /**
     * Number of strategy calls currently running inside processCleanupTask, checked against
     * maxConcurrentCleanups before each call and decremented in a finally block.
     */
    private final AtomicInteger activeCleanupTasks = new AtomicInteger(0);
    /**
     * Epoch milliseconds of the last requested GC. It starts at 0, so the first shouldTriggerGC
     * check sees a gap equal to the current time and passes its 60-second test.
     */
    private final AtomicLong lastGCTime = new AtomicLong(0);
    private final AtomicLong gcTriggerCount = new AtomicLong(0);
    
    // System state and configuration
    private final AtomicReference<CleanupMode> currentMode = new AtomicReference<>(CleanupMode.NORMAL);
    /**
     * compareAndSet guard that lets only one emergency pass run at a time. While it is set,
     * workers ignore the pause flag and processCleanupTask skips the concurrency cap.
     */
    private final AtomicBoolean emergencyCleanup = new AtomicBoolean(false);
    /**
     * While set, workers sleep in 100 ms steps instead of polling, and the 30-second periodic task
     * returns early; new tasks are still accepted and simply stay queued.
     */
    private final AtomicBoolean pauseCleanup = new AtomicBoolean(false);
    
    // Configuration parameters
    private final int maxConcurrentCleanups;
    /**
     * Serves both as the coordinator's sleep between rounds and as the period of the memory
     * monitor.
     */
    private final int coordinationIntervalMs;
    /**
     * Multiplying before dividing keeps precision in long arithmetic: a 4 GiB heap gives
     * 4294967296 * 90 / 100 = 3865470566 bytes, about 3686 MB.
     */
    private final long emergencyMemoryThreshold;
    private final boolean enableAutomaticGC;
    private final boolean enableReferenceTracking;
    
    // Scheduled executors for periodic tasks
    private final ScheduledExecutorService scheduledExecutor;
    
    // System state
    private volatile boolean initialized = false;
    /**
     * Set once by shutdown and never reset. Each loop rechecks it on every iteration, so each loop
     * ends within about one poll or sleep interval.
     */
    private volatile boolean shutdown = false;
    
    /**
     * Sizes everything from the core count. With 16 cores: cap max(2, 4) = 4, immediate pool
     * max(1, 2) = 2, normal pool 4, deferred pool 2. With 4 cores: cap 2, immediate 1, normal 2,
     * deferred 1.
     */
    public MultiThreadedGarbageHandler() {
        // Determine configuration from available cores
        int cores = Runtime.getRuntime().availableProcessors();
        // Uses the same formula as the normal pool size, so the cap matches the number of normal
        // workers.
        this.maxConcurrentCleanups = Math.max(2, cores / 4);
        this.coordinationIntervalMs = 1000; // 1 second coordination
        this.emergencyMemoryThreshold = Runtime.getRuntime().maxMemory() * 90 / 100; // 90% usage
        this.enableAutomaticGC = true;
        this.enableReferenceTracking = true;
        
        // Initialize cleanup queues
        this.immediateCleanupQueue = new PriorityBlockingQueue<>();
        this.normalCleanupQueue = new PriorityBlockingQueue<>();
        this.deferredCleanupQueue = new PriorityBlockingQueue<>();
        
        // Initialize reference tracking
        this.referenceQueue = new ReferenceQueue<>();
        this.phantomReferences = new ConcurrentHashMap<>();
        this.trackedObjects = ConcurrentHashMap.newKeySet();
        
        // Initialize strategy registry
        this.cleanupStrategies = new ConcurrentHashMap<>();
        this.typeBasedStrategies = new ConcurrentHashMap<>();
        
        // Initialize thread pools
        this.immediateCleanupWorkers = Executors.newFixedThreadPool(
            Math.max(1, cores / 8),
            r -> {
                // Daemon threads let the JVM exit even if shutdown is never called. processQueue
                // later renames the thread, so this name is short-lived.
                Thread t = new Thread(r, "MTGH-Immediate");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY + 1);
                return t;
            }
        );
        
        this.normalCleanupWorkers = Executors.newFixedThreadPool(
            Math.max(2, cores / 4),
            r -> {
                Thread t = new Thread(r, "MTGH-Normal");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        );
        
        this.deferredCleanupWorkers = Executors.newFixedThreadPool(
            Math.max(1, cores / 8),
            r -> {
                Thread t = new Thread(r, "MTGH-Deferred");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        );
        
        // No pool size limit, because this pool holds two loops that never return plus any number
        // of emergency passes.
        this.coordinatorExecutor = Executors.newCachedThreadPool(
            r -> {
                Thread t = new Thread(r, "MTGH-Coordinator");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        );
        
        // Two threads let the one-second memory monitor and the 30-second periodic cleanup run
        // without one delaying the other.
        this.scheduledExecutor = Executors.newScheduledThreadPool(
            2,
            r -> {
                Thread t = new Thread(r, "MTGH-Scheduler");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        );
        
        // Initialize default cleanup strategies
        initializeStrategies();
    }
    
    /**
     * Initialize the multi-threaded garbage handler.
     */
    public void initialize() {
        // A second call only logs a warning and returns; nothing is started twice.
        if (initialized) {
            DordatoMod.LOGGER.warn("Multi-Threaded Garbage Handler already initialized!");
            return;
        }
        
        DordatoMod.LOGGER.info("Initializing Multi-Threaded Garbage Handler...");
        
        // Starts workers, then the coordinator loops, then the timed tasks, and sets initialized
        // last, so scheduling calls stay refused until every part has started. On failure shutdown
        // runs, which sets the shutdown flag, and from then on every scheduling call is refused.
        try {
            // Start worker threads
            startWorkerThreads();
            
            // Start coordination tasks
            coordinatorExecutor.submit(this::coordinateCleanup);
            
            // Start reference monitoring if enabled
            if (enableReferenceTracking) {
                // Occupies a second coordinator thread for as long as the handler runs.
                coordinatorExecutor.submit(this::processReferenceQueue);
            }
            
            // Start periodic tasks
            scheduledExecutor.scheduleAtFixedRate(
                this::monitorMemoryPressure,
                coordinationIntervalMs,
                coordinationIntervalMs,
                TimeUnit.MILLISECONDS
            );
            
            // First run after 30 seconds, then every 30 seconds.
            scheduledExecutor.scheduleAtFixedRate(
                this::performPeriodicCleanup,
                30, 30, TimeUnit.SECONDS
            );
            
            initialized = true;
            DordatoMod.LOGGER.info("Multi-Threaded Garbage Handler initialized successfully");
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to initialize Multi-Threaded Garbage Handler", e);
            shutdown();
            throw new RuntimeException("MTGH initialization failed", e);
        }
    }
    
    /**
     * Initialize default cleanup strategies.
     */
    private void initializeStrategies() {
        // Register built-in cleanup strategies
        registerStrategy("buffer_cleanup", new BufferCleanupStrategy());
        // These names are the strategyName values callers pass to the scheduling methods.
        registerStrategy("texture_cleanup", new TextureCleanupStrategy());
        registerStrategy("shader_cleanup", new ShaderCleanupStrategy());
        registerStrategy("memory_cleanup", new MemoryCleanupStrategy());
        registerStrategy("cache_cleanup", new CacheCleanupStrategy());
        registerStrategy("temporary_cleanup", new TemporaryCleanupStrategy());
        
        // Type-based strategies
        registerTypeStrategy(MemoryBlock.class, new MemoryBlockCleanupStrategy());
    }
    
    /**
     * Register a cleanup strategy.
     */
    public void registerStrategy(String name, CleanupStrategy strategy) {
        // put replaces any earlier strategy with the same name. The map is concurrent, so
        // registration may also happen after initialize.
        cleanupStrategies.put(name, strategy);
        DordatoMod.LOGGER.debug("Registered cleanup strategy: {}", name);
    }
    
    /**
     * Register a type-based cleanup strategy.
     */
    public void registerTypeStrategy(Class<?> type, CleanupStrategy strategy) {
        // The key is the exact class; see typeBasedStrategies for how lookups match.
        typeBasedStrategies.put(type, strategy);
        DordatoMod.LOGGER.debug("Registered type-based cleanup strategy for: {}", type.getSimpleName());
    }
    
    /**
     * Schedule immediate cleanup.
     */
    public CompletableFuture<CleanupResult> scheduleImmediateCleanup(String strategyName, Object target, String description) {
        // Same as the four-argument scheduleCleanup with IMMEDIATE, so the task goes to the
        // immediate queue.
        return scheduleCleanup(strategyName, target, description, CleanupPriority.IMMEDIATE);
    }
    
    /**
     * Schedule normal cleanup.
     */
    public CompletableFuture<CleanupResult> scheduleCleanup(String strategyName, Object target, String description) {
        // Same with NORMAL priority.
        return scheduleCleanup(strategyName, target, description, CleanupPriority.NORMAL);
    }
    
    /**
     * Schedule deferred cleanup.
     */
    public CompletableFuture<CleanupResult> scheduleDeferredCleanup(String strategyName, Object target, String description) {
        // Same with DEFERRED priority; such tasks are not drained by an emergency pass.
        return scheduleCleanup(strategyName, target, description, CleanupPriority.DEFERRED);
    }
    
    /**
     * Schedule cleanup with specified parameters.
     */
    public CompletableFuture<CleanupResult> scheduleCleanup(String strategyName, Object target, String description, CleanupPriority priority) {
        // Refusal returns an already-completed future whose result has success false, not an
        // exceptional future, so callers must check success.
        if (!initialized || shutdown) {
            return CompletableFuture.completedFuture(new CleanupResult(false, 0, "MTGH not available"));
        }
        
        // The name lookup comes first and the runtime class of the target second. With an unknown
        // name and a null target, getClass throws NullPointerException to the caller.
        CleanupStrategy strategy = cleanupStrategies.get(strategyName);
        if (strategy == null) {
            // Try type-based strategy
            strategy = typeBasedStrategies.get(target.getClass());
            if (strategy == null) {
                return CompletableFuture.completedFuture(new CleanupResult(false, 0, "Strategy not found: " + strategyName));
            }
        }
        
        // The task owns the future returned to the caller; it completes when a worker, the
        // emergency pass or the shutdown pass calls complete on the task.
        CleanupTask task = new CleanupTask(strategyName, strategy, target, description, priority);
        
        BlockingQueue<CleanupTask> queue = getQueueForPriority(priority);
        // offer on an unbounded PriorityBlockingQueue does not block and returns true, so the task
        // is always queued.
        queue.offer(task);
        totalCleanupTasks.incrementAndGet();
        
        return task.getResult();
    }
    
    /**
     * Schedule custom cleanup action.
     */
    public CompletableFuture<CleanupResult> scheduleCleanup(String name, Runnable cleanupAction) {
        // Wraps a plain Runnable as a NORMAL task under the given name, with no strategy lookup.
        if (!initialized || shutdown) {
            return CompletableFuture.completedFuture(new CleanupResult(false, 0, "MTGH not available"));
        }
        
        // The wrapper catches exceptions thrown by the action and turns them into a failed result,
        // so processCleanupTask's own catch is not reached for this task. It always reports 0
        // bytes freed.
        CleanupStrategy strategy = new CleanupStrategy() {
            @Override
            public CleanupResult cleanup(Object target) {
                try {
                    cleanupAction.run();
                    return new CleanupResult(true, 0, "Cleanup action completed");
                } catch (Exception e) {
                    DordatoMod.LOGGER.error("Error in cleanup action: " + name, e);
                    return new CleanupResult(false, 0, "Cleanup action failed: " + e.getMessage());
                }
            }
        };
        
        // The Runnable serves as the target as well, and the name doubles as the description used
        // in log messages.
        CleanupTask task = new CleanupTask(name, strategy, cleanupAction, name, CleanupPriority.NORMAL);
        normalCleanupQueue.offer(task);
        totalCleanupTasks.incrementAndGet();
        
        return task.getResult();
    }
    
    /**
     * Track an object for automatic cleanup using phantom references.
     */
    public void trackForCleanup(Object object, CleanupAction cleanupAction) {
        // Silently does nothing before initialize, after shutdown, or when tracking is off; no
        // action will ever run for the object.
        if (!enableReferenceTracking || !initialized || shutdown) {
            return;
        }
        
        // The phantom reference is registered with the shared queue that processReferenceQueue
        // drains. The action must not hold a strong reference to the object, or the map entry
        // keeps the object reachable and the reference is never enqueued.
        PhantomReference<Object> phantomRef = new PhantomReference<>(object, referenceQueue);
        phantomReferences.put(phantomRef, cleanupAction);
        
        // Also track with weak reference for monitoring
        WeakReference<Object> weakRef = new WeakReference<>(object);
        trackedObjects.add(weakRef);
    }
    
    /**
     * Perform emergency cleanup.
     */
    public CompletableFuture<EmergencyCleanupResult> triggerEmergencyCleanup() {
        // Runs on the coordinator pool and returns at once. A call made while a pass is running
        // completes with success false instead of waiting.
        return CompletableFuture.supplyAsync(() -> {
            if (!emergencyCleanup.compareAndSet(false, true)) {
                return new EmergencyCleanupResult(false, 0, "Emergency cleanup already in progress");
            }
            
            try {
                DordatoMod.LOGGER.warn("Triggering emergency cleanup!");
                
                long startTime = System.nanoTime();
                // The previous mode is remembered and restored after the pass.
                CleanupMode oldMode = currentMode.getAndSet(CleanupMode.EMERGENCY);
                
                // Process all immediate and normal queues
                List<CompletableFuture<CleanupResult>> futures = new ArrayList<>();
                
                // Drains the immediate queue, then the normal queue. Each task goes to
                // processCleanupTask, which runs the strategy on the common ForkJoinPool. Because
                // the emergency flag is set, the concurrency cap is not checked.
                while (!immediateCleanupQueue.isEmpty()) {
                    CleanupTask task = immediateCleanupQueue.poll();
                    if (task != null) {
                        futures.add(processCleanupTask(task));
                    }
                }
                
                while (!normalCleanupQueue.isEmpty()) {
                    CleanupTask task = normalCleanupQueue.poll();
                    if (task != null) {
                        futures.add(processCleanupTask(task));
                    }
                }
                
                // Wait for all cleanups to complete
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                
                // Trigger garbage collection
                if (enableAutomaticGC) {
                    // System.gc only requests a collection. The counters record the request, not
                    // an actual collection.
                    System.gc();
                    gcTriggerCount.incrementAndGet();
                    lastGCTime.set(System.currentTimeMillis());
                }
                
                // Elapsed nanoseconds, reported in whole milliseconds: 2,500,000 ns prints as 2ms.
                long duration = System.nanoTime() - startTime;
                // Each future is already complete after the allOf join. Failed results carry 0, so
                // summing every result equals summing the successful ones.
                long memoryFreed = futures.stream()
                    .mapToLong(f -> f.join().memoryFreed)
                    .sum();
                
                // Restore previous mode
                currentMode.set(oldMode);
                
                return new EmergencyCleanupResult(true, memoryFreed, 
                    "Emergency cleanup completed in " + (duration / 1_000_000) + "ms");
            } finally {
                // Runs even if a task or the join throws, so a later emergency pass is not blocked
                // forever.
                emergencyCleanup.set(false);
            }
        }, coordinatorExecutor);
    }
    
    /**
     * Pause cleanup operations.
     */
    public void pauseCleanup() {
        // Affects only polling by the workers and the periodic task; scheduling calls still queue
        // tasks, and an emergency pass still runs.
        pauseCleanup.set(true);
        DordatoMod.LOGGER.info("Cleanup operations paused");
    }
    
    /**
     * Resume cleanup operations.
     */
    public void resumeCleanup() {
        // Workers resume within their 100 ms sleep step.
        pauseCleanup.set(false);
        DordatoMod.LOGGER.info("Cleanup operations resumed");
    }
    
    /**
     * Start worker threads for processing cleanup tasks.
     */
    private void startWorkerThreads() {
        // Start immediate cleanup workers
        for (int i = 0; i < ((ThreadPoolExecutor) immediateCleanupWorkers).getCorePoolSize(); i++) {
            // One submission per core thread, so each pool thread is taken by one processQueue
            // loop for the pool's lifetime. The cast holds because newFixedThreadPool returns a
            // ThreadPoolExecutor.
            immediateCleanupWorkers.submit(() -> {
                processQueue(immediateCleanupQueue, "Immediate");
            });
        }
        
        // Start normal cleanup workers
        for (int i = 0; i < ((ThreadPoolExecutor) normalCleanupWorkers).getCorePoolSize(); i++) {
            normalCleanupWorkers.submit(() -> {
                processQueue(normalCleanupQueue, "Normal");
            });
        }
        
        // Start deferred cleanup workers
        for (int i = 0; i < ((ThreadPoolExecutor) deferredCleanupWorkers).getCorePoolSize(); i++) {
            deferredCleanupWorkers.submit(() -> {
                processQueue(deferredCleanupQueue, "Deferred");
            });
        }
    }
    
    /**
     * Process cleanup queue.
     */
    private void processQueue(BlockingQueue<CleanupTask> queue, String workerType) {
        // Overwrites the name set by the thread factory, so every worker of a pool ends up with
        // the same name.
        Thread.currentThread().setName("MTGH-Worker-" + workerType);
        
        while (!shutdown && !Thread.currentThread().isInterrupted()) {
            try {
                // The pause is honoured only when no emergency pass is running.
                if (pauseCleanup.get() && !emergencyCleanup.get()) {
                    Thread.sleep(100);
                    continue;
                }
                
                // The one-second timeout makes the loop recheck the shutdown and interrupt state
                // at least once a second when the queue is empty.
                CleanupTask task = queue.poll(1, TimeUnit.SECONDS);
                if (task != null) {
                    // The returned future is not awaited. The strategy runs on the common pool
                    // while this worker goes back to polling.
                    processCleanupTask(task);
                }
                
            } catch (InterruptedException e) {
                // shutdownNow interrupts the worker threads. Restoring the flag and breaking ends
                // the loop, which frees the pool thread.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error in {} cleanup worker", workerType, e);
            }
        }
    }
    
    /**
     * Process a single cleanup task.
     */
    private CompletableFuture<CleanupResult> processCleanupTask(CleanupTask task) {
        // supplyAsync without an executor runs on ForkJoinPool.commonPool, not on the priority
        // worker pools.
        return CompletableFuture.supplyAsync(() -> {
            // Check if we can process more tasks
            if (activeCleanupTasks.get() >= maxConcurrentCleanups && !emergencyCleanup.get()) {
                // Re-queue the task
                getQueueForPriority(task.getPriority()).offer(task);
                return new CleanupResult(false, 0, "Max concurrent cleanups reached");
            }
            
            // Incremented before the try, so the finally decrement always pairs with it.
            activeCleanupTasks.incrementAndGet();
            
            try {
                long startTime = System.nanoTime();
                CleanupResult result = task.getStrategy().cleanup(task.getTarget());
                // Measures only the strategy call, not the time spent waiting in the queue.
                long duration = System.nanoTime() - startTime;
                
                // Update statistics
                completedCleanupTasks.incrementAndGet();
                totalCleanupTime.addAndGet(duration);
                
                // Only successful results add to totalMemoryFreed, so a failed result's
                // memoryFreed is ignored.
                if (result.success) {
                    totalMemoryFreed.addAndGet(result.memoryFreed);
                }
                
                // Completing the task's future is what delivers the result to the original caller;
                // the returned future is used only by the emergency pass.
                task.complete(result);
                return result;
                
            } catch (Exception e) {
                // A throwing strategy still completes the caller's future normally, with a failed
                // result carrying the exception message.
                DordatoMod.LOGGER.error("Cleanup task failed: {}", task.getDescription(), e);
                CleanupResult errorResult = new CleanupResult(false, 0, "Cleanup failed: " + e.getMessage());
                task.complete(errorResult);
                return errorResult;
            } finally {
                activeCleanupTasks.decrementAndGet();
            }
        });
    }
    
    /**
     * Get queue for specified priority.
     */
    private BlockingQueue<CleanupTask> getQueueForPriority(CleanupPriority priority) {
        // Maps a priority to its queue; NORMAL and any unlisted value share the normal queue, and
        // a null priority throws NullPointerException from the enum switch.
        switch (priority) {
            case IMMEDIATE:
                return immediateCleanupQueue;
            case DEFERRED:
                return deferredCleanupQueue;
            case NORMAL:
            default:
                return normalCleanupQueue;
        }
    }
    
    /**
     * Coordinate cleanup operations and manage workload.
     */
    private void coordinateCleanup() {
        // One round per coordinationIntervalMs: rebalance the queues, then check the emergency
        // threshold.
        Thread.currentThread().setName("MTGH-Coordinator");
        
        while (!shutdown && !Thread.currentThread().isInterrupted()) {
            try {
                // Balance workload between queues
                balanceWorkload();
                
                // Check for emergency conditions
                checkEmergencyConditions();
                
                // Sleeping after the work means rounds are spaced by the interval plus the time
                // the round takes.
                Thread.sleep(coordinationIntervalMs);
                
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error in cleanup coordinator", e);
            }
        }
    }
    
    /**
     * Process reference queue for automatic cleanup.
     */
    private void processReferenceQueue() {
        Thread.currentThread().setName("MTGH-ReferenceProcessor");
        
        while (!shutdown && !Thread.currentThread().isInterrupted()) {
            try {
                @SuppressWarnings("unchecked")
                PhantomReference<?> ref = (PhantomReference<?>) referenceQueue.remove(1000);
                
                if (ref != null) {
                    @SuppressWarnings("unchecked")
                    CleanupAction action = phantomReferences.remove((PhantomReference<Object>) ref);
                    
                    if (action != null) {
                        try {
                            // An exception from an action is logged and does not stop the loop.
                            action.cleanup();
                        } catch (Exception e) {
                            DordatoMod.LOGGER.error("Error in automatic cleanup", e);
                        }
                    }
                    
                    // Clearing the reference after handling it releases its referent.
                    ref.clear();
                }
                
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error processing reference queue", e);
            }
        }
    }
    
    /**
     * Balance workload between different priority queues.
     */
    private void balanceWorkload() {
        // Move a non-immediate task from a crowded immediate queue to a short normal queue
        if (immediateCleanupQueue.size() > 20 && normalCleanupQueue.size() < 5) {
            // Runs only when the immediate queue holds more than 20 tasks and the normal queue
            // fewer than 5. The head of the immediate queue is polled; it moves to the normal
            // queue unless its priority is IMMEDIATE, in which case it goes back.
            CleanupTask task = immediateCleanupQueue.poll();
            if (task != null && task.getPriority() != CleanupPriority.IMMEDIATE) {
                normalCleanupQueue.offer(task);
            } else if (task != null) {
                immediateCleanupQueue.offer(task);
            }
        }
        
        // Move a deferred task from a crowded normal queue to a short deferred queue
        if (normalCleanupQueue.size() > 50 && deferredCleanupQueue.size() < 10) {
            // Same pattern with limits of 50 and 10: the normal queue's head moves to the deferred
            // queue only if it carries DEFERRED priority, and otherwise returns to the normal
            // queue.
            CleanupTask task = normalCleanupQueue.poll();
            if (task != null && task.getPriority() == CleanupPriority.DEFERRED) {
                deferredCleanupQueue.offer(task);
            } else if (task != null) {
                normalCleanupQueue.offer(task);
            }
        }
    }
    
    /**
     * Check for emergency conditions that require immediate action.
     */
    private void checkEmergencyConditions() {
        // Used heap is the committed heap minus its free part. With a 4 GiB maximum the check
        // fires once use exceeds about 3686 MB.
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        
        if (usedMemory > emergencyMemoryThreshold && !emergencyCleanup.get()) {
            DordatoMod.LOGGER.warn("Emergency memory threshold reached: {}MB", usedMemory / 1024 / 1024);
            // The returned future is ignored, so the coordinator carries on at once. The emergency
            // flag check here and the CAS inside keep passes from overlapping.
            triggerEmergencyCleanup();
        }
    }
    
    /**
     * Monitor memory pressure and adjust cleanup behavior.
     */
    private void monitorMemoryPressure() {
        // The scheduler can still fire once after the shutdown flag is set, so this check skips
        // that run.
        if (shutdown) {
            return;
        }
        
        try {
            long totalMemory = Runtime.getRuntime().totalMemory();
            long freeMemory = Runtime.getRuntime().freeMemory();
            long usedMemory = totalMemory - freeMemory;
            // Percentage of the maximum heap, not of the committed heap. For example, 3 GiB used
            // of a 4 GiB maximum gives 75.0.
            double memoryUsagePercent = (double) usedMemory / Runtime.getRuntime().maxMemory() * 100.0;
            
            CleanupMode newMode;
            // The bounds are strict: exactly 75.0 stays NORMAL, and exactly 90.0 becomes ACTIVE,
            // not AGGRESSIVE.
            if (memoryUsagePercent > 90.0) {
                newMode = CleanupMode.AGGRESSIVE;
            } else if (memoryUsagePercent > 75.0) {
                newMode = CleanupMode.ACTIVE;
            } else {
                newMode = CleanupMode.NORMAL;
            }
            
            CleanupMode oldMode = currentMode.getAndSet(newMode);
            
            // Logs only on a change, so a steady state produces no output each second.
            if (newMode != oldMode) {
                DordatoMod.LOGGER.info("Cleanup mode changed: {} -> {} ({}% memory usage)", 
                    oldMode, newMode, String.format("%.1f", memoryUsagePercent));
            }
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error monitoring memory pressure", e);
        }
    }
    
    /**
     * Perform periodic cleanup tasks.
     */
    private void performPeriodicCleanup() {
        if (shutdown || pauseCleanup.get()) {
            return;
        }
        
        try {
            // Clean up tracked objects that have been garbage collected
            trackedObjects.removeIf(ref -> ref.get() == null);
            
            // Trigger GC if needed and enabled
            if (enableAutomaticGC && shouldTriggerGC()) {
                System.gc();
                gcTriggerCount.incrementAndGet();
                lastGCTime.set(System.currentTimeMillis());
                DordatoMod.LOGGER.debug("Triggered periodic garbage collection");
            }
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error in periodic cleanup", e);
        }
    }
    
    /**
     * Check if garbage collection should be triggered.
     */
    private boolean shouldTriggerGC() {
        // Requires both more than 60,000 ms since the last requested GC and heap use above 70% of
        // the maximum: for example, 61 s and 71% triggers, while 61 s and 70.0% does not.
        long timeSinceLastGC = System.currentTimeMillis() - lastGCTime.get();
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        double memoryUsagePercent = (double) usedMemory / Runtime.getRuntime().maxMemory() * 100.0;
        
        // Trigger if it's been more than 60 seconds and memory usage is above 70%
        return timeSinceLastGC > 60_000 && memoryUsagePercent > 70.0;
    }
    
    /**
     * Shutdown the multi-threaded garbage handler.
     */
    public void shutdown() {
        if (shutdown) {
            return;
        }
        
        DordatoMod.LOGGER.info("Shutting down Multi-Threaded Garbage Handler...");
        // Set before anything else, so scheduling calls are refused and every loop stops after its
        // current poll or sleep.
        shutdown = true;
        
        // Process remaining queued tasks
        try {
            // Runs leftover tasks on the calling thread before the pools are stopped.
            processRemainingTasks();
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error processing remaining cleanup tasks", e);
        }
        
        // Shutdown thread pools
        scheduledExecutor.shutdown();
        coordinatorExecutor.shutdown();
        immediateCleanupWorkers.shutdown();
        normalCleanupWorkers.shutdown();
        deferredCleanupWorkers.shutdown();
        
        // Each pool gets up to 5 seconds, one after another, before it is forced with shutdownNow.
        // Workers usually finish within about a second because their poll times out and they see
        // the shutdown flag.
        try {
            // Wait for completion
            if (!scheduledExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduledExecutor.shutdownNow();
            }
            if (!coordinatorExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                coordinatorExecutor.shutdownNow();
            }
            if (!immediateCleanupWorkers.awaitTermination(5, TimeUnit.SECONDS)) {
                immediateCleanupWorkers.shutdownNow();
            }
            if (!normalCleanupWorkers.awaitTermination(5, TimeUnit.SECONDS)) {
                normalCleanupWorkers.shutdownNow();
            }
            if (!deferredCleanupWorkers.awaitTermination(5, TimeUnit.SECONDS)) {
                deferredCleanupWorkers.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If the wait is interrupted, every pool is forced down and the interrupt flag is
            // restored for the caller.
            scheduledExecutor.shutdownNow();
            coordinatorExecutor.shutdownNow();
            immediateCleanupWorkers.shutdownNow();
            normalCleanupWorkers.shutdownNow();
            deferredCleanupWorkers.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        // Clear references
        phantomReferences.clear();
        // After the reference processor stops, clearing the map means actions for objects
        // collected later never run.
        trackedObjects.clear();
        
        DordatoMod.LOGGER.info("Multi-Threaded Garbage Handler shut down");
    }
    
    /**
     * Process remaining tasks during shutdown.
     */
    private void processRemainingTasks() {
        // Drains the immediate, normal and deferred queues in that order, each in its own priority
        // order. It then runs every task directly on this thread, with no concurrency cap and no
        // statistics updates.
        List<CleanupTask> remainingTasks = new ArrayList<>();
        
        // Collect all remaining tasks
        CleanupTask task;
        while ((task = immediateCleanupQueue.poll()) != null) {
            remainingTasks.add(task);
        }
        while ((task = normalCleanupQueue.poll()) != null) {
            remainingTasks.add(task);
        }
        while ((task = deferredCleanupQueue.poll()) != null) {
            remainingTasks.add(task);
        }
        
        // Process them synchronously during shutdown
        for (CleanupTask remainingTask : remainingTasks) {
            try {
                // A strategy that returns normally completes the caller's future with its own
                // result.
                CleanupResult result = remainingTask.getStrategy().cleanup(remainingTask.getTarget());
                remainingTask.complete(result);
            } catch (Exception e) {
                // A thrown exception still completes the caller's future, with a fixed failed
                // result.
                remainingTask.complete(new CleanupResult(false, 0, "Shutdown cleanup failed"));
            }
        }
        
        DordatoMod.LOGGER.info("Processed {} remaining cleanup tasks", remainingTasks.size());
    }
    
    /**
     * Get current performance statistics.
     */
    public MTGHStats getStats() {
        // Each counter is read separately, so the values are not one consistent snapshot while
        // tasks run.
        int activeWorkers = calculateActiveWorkers();
        
        // The final objectsCleaned argument reuses the completed-task count, so both fields hold
        // the same value.
        return new MTGHStats(
            totalCleanupTasks.get(),
            completedCleanupTasks.get(),
            totalMemoryFreed.get(),
            totalCleanupTime.get(),
            activeCleanupTasks.get(),
            currentMode.get(),
            getQueueSizes(),
            gcTriggerCount.get(),
            trackedObjects.size(),
            activeWorkers,
            completedCleanupTasks.get()
        );
    }
    
    /**
     * Calculate active worker threads across all pools.
     */
    private int calculateActiveWorkers() {
        int workers = 0;
        // Every pool thread stays inside a never-ending processQueue task, so the active count
        // equals the number of running loop threads, idle or not.
        if (immediateCleanupWorkers instanceof ThreadPoolExecutor) {
            workers += ((ThreadPoolExecutor) immediateCleanupWorkers).getActiveCount();
        }
        if (normalCleanupWorkers instanceof ThreadPoolExecutor) {
            workers += ((ThreadPoolExecutor) normalCleanupWorkers).getActiveCount();
        }
        if (deferredCleanupWorkers instanceof ThreadPoolExecutor) {
            workers += ((ThreadPoolExecutor) deferredCleanupWorkers).getActiveCount();
        }
        return workers;
    }
    
    /**
     * Get current queue sizes.
     */
    private Map<String, Integer> getQueueSizes() {
        // A fresh map on each call, so the stats object is not affected by later queue changes.
        Map<String, Integer> sizes = new ConcurrentHashMap<>();
        sizes.put("immediate", immediateCleanupQueue.size());
        sizes.put("normal", normalCleanupQueue.size());
        sizes.put("deferred", deferredCleanupQueue.size());
        return sizes;
    }
    
    /**
     * Check if the handler is initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Check if the handler is shutdown.
     */
    public boolean isShutdown() {
        return shutdown;
    }
    
    /**
     * Cleanup priority levels.
     */
    public enum CleanupPriority {
        /**
         * The numeric value drives CleanupTask.compareTo: a larger value sorts first, so IMMEDIATE
         * (3) beats NORMAL (2), which beats DEFERRED (1).
         */
        DEFERRED(1),    // Low priority, can wait
        NORMAL(2),      // Standard priority
        IMMEDIATE(3);   // High priority, needs immediate attention
        
        private final int value;
        
        CleanupPriority(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
    }
    
    /**
     * Cleanup modes based on system state.
     */
    public enum CleanupMode {
        /**
         * Set by monitorMemoryPressure from heap use (above 75% ACTIVE, above 90% AGGRESSIVE) and
         * by the emergency pass (EMERGENCY, then restored).
         */
        NORMAL,         // Normal operation
        ACTIVE,         // Higher activity needed
        AGGRESSIVE,     // Aggressive cleanup required
        EMERGENCY       // Emergency cleanup mode
    }
    
    /**
     * Interface for cleanup strategies.
     */
    public interface CleanupStrategy {
        /**
         * Receives the task's target as given, which may be null or, for custom actions, the
         * Runnable; the returned result is passed unchanged to the caller's future.
         */
        CleanupResult cleanup(Object target);
    }
    
    /**
     * Interface for cleanup actions.
     */
    public interface CleanupAction {
        /**
         * Runs on the reference-processor thread after the tracked object has become phantom
         * reachable, so it cannot access that object.
         */
        void cleanup();
    }
    
    /**
     * Cleanup task representing a unit of cleanup work.
     */
    private static class CleanupTask implements Comparable<CleanupTask> {
        private final String strategyName;
        private final CleanupStrategy strategy;
        private final Object target;
        private final String description;
        private final CleanupPriority priority;
        private final long creationTime;
        private final CompletableFuture<CleanupResult> result;
        
        public CleanupTask(String strategyName, CleanupStrategy strategy, Object target, 
                          String description, CleanupPriority priority) {
            this.strategyName = strategyName;
            this.strategy = strategy;
            this.target = target;
            this.description = description;
            this.priority = priority;
            // nanoTime is used only to compare tasks within this JVM, as a tie-break among equal
            // priorities.
            this.creationTime = System.nanoTime();
            this.result = new CompletableFuture<>();
        }
        
        /**
         * For this = IMMEDIATE and other = NORMAL, Integer.compare(2, 3) = -1, so this sorts
         * first. With equal priorities, the smaller creationTime comes first, giving FIFO order
         * within a level.
         */
        @Override
        public int compareTo(CleanupTask other) {
            // Higher priority first, then older tasks first
            int priorityCompare = Integer.compare(other.priority.getValue(), this.priority.getValue());
            if (priorityCompare != 0) {
                return priorityCompare;
            }
            return Long.compare(this.creationTime, other.creationTime);
        }
        
        public String getStrategyName() { return strategyName; }
        public CleanupStrategy getStrategy() { return strategy; }
        public Object getTarget() { return target; }
        public String getDescription() { return description; }
        public CleanupPriority getPriority() { return priority; }
        public CompletableFuture<CleanupResult> getResult() { return result; }
        
        /**
         * CompletableFuture.complete takes effect only the first time; later calls for the same
         * task leave the first result in place.
         */
        public void complete(CleanupResult cleanupResult) {
            result.complete(cleanupResult);
        }
    }
    
    // Built-in cleanup strategies
    
    private static class BufferCleanupStrategy implements CleanupStrategy {
        @Override
        public CleanupResult cleanup(Object target) {
            // Simulate buffer cleanup
            return new CleanupResult(true, 1024 * 1024, "Buffer cleanup completed");
        }
    }
    
    private static class TextureCleanupStrategy implements CleanupStrategy {
        @Override
        public CleanupResult cleanup(Object target) {
            // Simulate texture cleanup
            return new CleanupResult(true, 4 * 1024 * 1024, "Texture cleanup completed");
        }
    }
    
    private static class ShaderCleanupStrategy implements CleanupStrategy {
        @Override
        public CleanupResult cleanup(Object target) {
            // Simulate shader cleanup
            return new CleanupResult(true, 512 * 1024, "Shader cleanup completed");
        }
    }
    
    private static class MemoryCleanupStrategy implements CleanupStrategy {
        @Override
        public CleanupResult cleanup(Object target) {
            // Simulate memory cleanup
            return new CleanupResult(true, 2 * 1024 * 1024, "Memory cleanup completed");
        }
    }
    
    private static class CacheCleanupStrategy implements CleanupStrategy {
        @Override
        public CleanupResult cleanup(Object target) {
            // Simulate cache cleanup
            return new CleanupResult(true, 8 * 1024 * 1024, "Cache cleanup completed");
        }
    }
    
    private static class TemporaryCleanupStrategy implements CleanupStrategy {
        @Override
        public CleanupResult cleanup(Object target) {
            // Simulate temporary cleanup
            return new CleanupResult(true, 256 * 1024, "Temporary cleanup completed");
        }
    }
    
    private static class MemoryBlockCleanupStrategy implements CleanupStrategy {
        @Override
        public CleanupResult cleanup(Object target) {
            // A target that is not a MemoryBlock, including null, yields a failed result with 0
            // bytes.
            if (target instanceof MemoryBlock block) {
                // The block's getSize value is reported as freed memory.
                long size = block.getSize();
                // Reports the block size as freed
                return new CleanupResult(true, size, "Memory block cleanup completed");
            }
            return new CleanupResult(false, 0, "Invalid target for memory block cleanup");
        }
    }
    
    /**
     * Result of a cleanup operation.
     */
    public static class CleanupResult {
        /**
         * Failed results normally carry 0 in memoryFreed.
         */
        public final boolean success;
        /**
         * Treated as bytes, since toString divides by 1024 to print kilobytes.
         */
        public final long memoryFreed;
        public final String message;
        
        public CleanupResult(boolean success, long memoryFreed, String message) {
            this.success = success;
            this.memoryFreed = memoryFreed;
            this.message = message;
        }
        
        @Override
        public String toString() {
            // Integer division truncates, so 1536 bytes prints as freed=1KB and anything under
            // 1024 prints 0KB.
            return String.format("CleanupResult{success=%s, freed=%dKB, message='%s'}",
                success, memoryFreed / 1024, message);
        }
    }
    
    /**
     * Result of emergency cleanup operation.
     */
    public static class EmergencyCleanupResult {
        public final boolean success;
        /**
         * Sum of memoryFreed over every task drained by the emergency pass, in bytes.
         */
        public final long totalMemoryFreed;
        public final String message;
        
        public EmergencyCleanupResult(boolean success, long totalMemoryFreed, String message) {
            this.success = success;
            this.totalMemoryFreed = totalMemoryFreed;
            this.message = message;
        }
        
        @Override
        public String toString() {
            // Truncates to whole megabytes: 3.5 MiB prints as 3MB.
            return String.format("EmergencyCleanupResult{success=%s, freed=%dMB, message='%s'}",
                success, totalMemoryFreed / 1024 / 1024, message);
        }
    }
    
    /**
     * Performance statistics for MTGH.
     */
    public static class MTGHStats {
        public final long totalTasks;
        public final long completedTasks;
        public final long totalMemoryFreed;
        /**
         * In nanoseconds, accumulated only for tasks run through processCleanupTask.
         */
        public final long totalCleanupTime;
        public final int activeTasks;
        public final CleanupMode currentMode;
        /**
         * Keys are "immediate", "normal" and "deferred", taken when getStats was called.
         */
        public final Map<String, Integer> queueSizes;
        public final long gcTriggerCount;
        /**
         * Count of weak references still in the set, which can include cleared ones until the next
         * 30-second prune.
         */
        public final int trackedObjects;
        public final int activeWorkers;
        public final long objectsCleaned;
        
        public MTGHStats(long totalTasks, long completedTasks, long totalMemoryFreed, 
                        long totalCleanupTime, int activeTasks, CleanupMode currentMode,
                        Map<String, Integer> queueSizes, long gcTriggerCount, int trackedObjects,
                        int activeWorkers, long objectsCleaned) {
            this.totalTasks = totalTasks;
            this.completedTasks = completedTasks;
            this.totalMemoryFreed = totalMemoryFreed;
            this.totalCleanupTime = totalCleanupTime;
            this.activeTasks = activeTasks;
            this.currentMode = currentMode;
            this.queueSizes = queueSizes;
            this.gcTriggerCount = gcTriggerCount;
            this.trackedObjects = trackedObjects;
            this.activeWorkers = activeWorkers;
            this.objectsCleaned = objectsCleaned;
        }
        
        @Override
        public String toString() {
            // Prints completed over total tasks, for example tasks=8/10 when two tasks are still
            // queued, running, or were refused.
            return String.format("MTGHStats{tasks=%d/%d, freed=%dMB, active=%d, mode=%s, tracked=%d}",
                completedTasks, totalTasks, totalMemoryFreed / 1024 / 1024, activeTasks,
                currentMode, trackedObjects);
        }
    }
}
