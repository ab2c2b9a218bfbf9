/*
 * Runs CPUTask objects on four fixed-size pools (render, compute, IO, background) chosen by task
 * type, plus a two-thread scheduled executor for delayed, periodic and monitoring jobs. Tasks go
 * into their pool's own CPUTask queue, and long-lived CPUTaskWorker loops started inside each
 * CPUTaskExecutor take them from there, not through the normal executor queue. initialize() must
 * run before any submit or schedule call, and shutdown() afterwards; both flags are volatile so
 * worker and caller threads see the change. Counters for submitted, completed, rejected and
 * per-type tasks are shared atomics, read by getStats() and the 30-second debug log.
 */
package com.dordato.forge.render.cpu;

import com.dordato.forge.DordatoMod;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manages CPU threading for computational tasks
 * Handles task scheduling, thread pools, and priority management
 */
public class CPUThreadManager {

    // Thread pools
    private CPUTaskExecutor renderThreadPool;
    private CPUTaskExecutor computeThreadPool;
    private CPUTaskExecutor ioThreadPool;
    private CPUTaskExecutor backgroundThreadPool;

    // Scheduled executor for timed tasks
    private ScheduledExecutorService scheduledExecutor;

    // Task queues for each pool
    private final PriorityBlockingQueue<CPUTask> renderQueue;
    /**
     * Render and compute queues are PriorityBlockingQueues ordered by CPUTask.compareTo: higher
     * priority value first, then earlier creationTime; e.g. a HIGH (3) task is taken before a
     * NORMAL (2) one, and two NORMAL tasks leave in creation order.
     */
    private final PriorityBlockingQueue<CPUTask> computeQueue;
    private final BlockingQueue<CPUTask> ioQueue;
    private final BlockingQueue<CPUTask> backgroundQueue;

    // Thread pool configuration
    private final int renderThreadCount;
    private final int computeThreadCount;
    private final int ioThreadCount;
    private final int backgroundThreadCount;

    // Statistics
    private final AtomicLong tasksSubmitted = new AtomicLong(0);
    /**
     * Counts successful execute() calls from pool workers and from scheduled runs; failed pool
     * tasks still add their time to totalTaskTime, which holds nanoseconds.
     */
    private final AtomicLong tasksCompleted = new AtomicLong(0);
    private final AtomicLong tasksRejected = new AtomicLong(0);
    private final AtomicLong totalTaskTime = new AtomicLong(0);
    /**
     * Filled with one counter per CPUTaskType in the constructor, so get() on any type never
     * returns null.
     */
    private final Map<CPUTaskType, AtomicLong> taskTypeCounters = new ConcurrentHashMap<>();

    // Thread factory
    private final ThreadFactory threadFactory = new ThreadFactory() {
        // One counter shared by every pool and the scheduled executor, so thread names are
        // numbered across all of them rather than per pool.
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Dordato-CPU-" + threadNumber.getAndIncrement());
            // Daemon threads do not keep the JVM alive if shutdown() is never called.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    };

    // State
    private volatile boolean initialized = false;
    private volatile boolean shutdown = false;

    /**
     * Create a CPU Thread Manager
     */
    public CPUThreadManager() {
        // Determine thread counts based on available processors
        int availableCores = Runtime.getRuntime().availableProcessors();

        // Allocate threads: 50% render, 25% compute, 12.5% IO, 12.5% background
        this.renderThreadCount = Math.max(2, availableCores / 2);
        // Worked example with 8 cores: render 4, compute 2, IO 1, background 1; with 2 cores the
        // minimums give 2, 1, 1, 1, so at least five pool threads exist whatever the core count.
        this.computeThreadCount = Math.max(1, availableCores / 4);
        this.ioThreadCount = Math.max(1, availableCores / 8);
        this.backgroundThreadCount = Math.max(1, availableCores / 8);

        // Create task queues
        this.renderQueue = new PriorityBlockingQueue<>(1000);
        // For PriorityBlockingQueue the number is only an initial capacity and the queue grows
        // without bound, while the LinkedBlockingQueue numbers are hard limits, so only IO (200)
        // and background (100) submissions can be refused for a full queue.
        this.computeQueue = new PriorityBlockingQueue<>(500);
        this.ioQueue = new LinkedBlockingQueue<>(200);
        this.backgroundQueue = new LinkedBlockingQueue<>(100);

        // Initialize task type counters
        for (CPUTaskType type : CPUTaskType.values()) {
            taskTypeCounters.put(type, new AtomicLong(0));
        }
    }

    /**
     * Initialize the CPU thread manager
     */
    public void initialize() {
        // A second call returns without creating new pools, so the threads from the first call are
        // not duplicated.
        if (initialized) {
            DordatoMod.LOGGER.warn("CPU Thread Manager already initialized!");
            return;
        }

        DordatoMod.LOGGER.info("Initializing CPU Thread Manager...");
        DordatoMod.LOGGER.info("Thread pool configuration: Render={}, Compute={}, IO={}, Background={}",
            renderThreadCount, computeThreadCount, ioThreadCount, backgroundThreadCount);

        // Each CPUTaskExecutor starts its worker threads in its own constructor, so the pools are
        // busy polling their queues as soon as they are created.
        try {
            // Create thread pools
            renderThreadPool = new CPUTaskExecutor(
                renderThreadCount, renderThreadCount, 60L, TimeUnit.SECONDS,
                renderQueue, threadFactory, new RejectionHandler("Render")
            );

            computeThreadPool = new CPUTaskExecutor(
                computeThreadCount, computeThreadCount, 60L, TimeUnit.SECONDS,
                computeQueue, threadFactory, new RejectionHandler("Compute")
            );

            ioThreadPool = new CPUTaskExecutor(
                ioThreadCount, ioThreadCount, 60L, TimeUnit.SECONDS,
                ioQueue, threadFactory, new RejectionHandler("IO")
            );

            backgroundThreadPool = new CPUTaskExecutor(
                backgroundThreadCount, backgroundThreadCount, 60L, TimeUnit.SECONDS,
                backgroundQueue, threadFactory, new RejectionHandler("Background")
            );

            // Create scheduled executor
            scheduledExecutor = Executors.newScheduledThreadPool(2, threadFactory);

            // Start monitoring
            startMonitoring();

            // Set only after every pool and the scheduler exist, so submitTask and the schedule
            // methods refuse work until the manager is fully built.
            initialized = true;

            DordatoMod.LOGGER.info("CPU Thread Manager initialized successfully");

        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to initialize CPU Thread Manager", e);
            // Stops whatever pools were already created; shutdownExecutor skips the null ones. The
            // shutdown flag stays set, so submitTask keeps returning failed futures afterwards.
            shutdown();
            throw new RuntimeException("CPU Thread Manager initialization failed", e);
        }
    }

    /**
     * Submit a task for asynchronous execution
     * @param task The task to execute
     * @return A completable future that completes once the task has been queued
     */
    public CompletableFuture<Void> submitTask(CPUTask task) {
        // Instead of throwing, the refusal is reported through an already-failed future, so
        // callers handle it like any other failure.
        if (!initialized || shutdown) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalStateException("CPU Thread Manager not available"));
            return future;
        }

        tasksSubmitted.incrementAndGet();
        // This per-type count is taken at submission; the worker increments the same counter again
        // after the task runs.
        taskTypeCounters.get(task.getType()).incrementAndGet();

        // Route task to appropriate thread pool based on type
        CPUTaskExecutor targetPool = getCPUTaskExecutorForTask(task);

        CompletableFuture<Void> future = new CompletableFuture<>();

        // The returned future completes as soon as the task is queued, not when it runs; a full IO
        // or background queue makes it fail with RejectedExecutionException.
        try {
            // Submit task to thread pool
            targetPool.submitCPUTask(task);
            future.complete(null);
        } catch (Exception e) {
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * Submit a render-related task
     * @param task The task to execute
     * @param taskName Name for debugging
     * @return A completable future
     */
    public CompletableFuture<Void> submitRenderTask(Runnable task, String taskName) {
        // The render, compute and IO wrappers all use NORMAL priority; only the background wrapper
        // below uses LOW.
        return submitTask(new RunnableCPUTask(task, CPUTaskType.RENDER, taskName, CPUTaskPriority.NORMAL));
    }

    /**
     * Submit a compute task
     * @param task The task to execute
     * @param taskName Name for debugging
     * @return A completable future
     */
    public CompletableFuture<Void> submitComputeTask(Runnable task, String taskName) {
        return submitTask(new RunnableCPUTask(task, CPUTaskType.COMPUTE, taskName, CPUTaskPriority.NORMAL));
    }

    /**
     * Submit an I/O task
     * @param task The task to execute
     * @param taskName Name for debugging
     * @return A completable future
     */
    public CompletableFuture<Void> submitIOTask(Runnable task, String taskName) {
        return submitTask(new RunnableCPUTask(task, CPUTaskType.IO, taskName, CPUTaskPriority.NORMAL));
    }

    /**
     * Submit a background task
     * @param task The task to execute
     * @param taskName Name for debugging
     * @return A completable future
     */
    public CompletableFuture<Void> submitBackgroundTask(Runnable task, String taskName) {
        // LOW has no ordering effect here, since the background queue is a FIFO
        // LinkedBlockingQueue rather than a priority queue.
        return submitTask(new RunnableCPUTask(task, CPUTaskType.BACKGROUND, taskName, CPUTaskPriority.LOW));
    }

    /**
     * Schedule a task to run after a delay
     * @param task The task to execute
     * @param delay Delay before execution
     * @param unit Time unit for delay
     * @return A scheduled future
     */
    public ScheduledFuture<?> scheduleTask(CPUTask task, long delay, TimeUnit unit) {
        if (!initialized || shutdown) {
            throw new IllegalStateException("CPU Thread Manager not available");
        }

        // Runs directly on the scheduled executor, bypassing the pool queues, routing, priority
        // ordering and totalTaskTime; only tasksCompleted is updated.
        return scheduledExecutor.schedule(() -> {
            try {
                task.execute();
                tasksCompleted.incrementAndGet();
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error executing scheduled CPU task: {}", task.getName(), e);
            }
        }, delay, unit);
    }

    /**
     * Schedule a periodic task
     * @param task The task to execute
     * @param initialDelay Delay before first execution
     * @param period Period between executions
     * @param unit Time unit
     * @return A scheduled future
     */
    public ScheduledFuture<?> scheduleTaskAtFixedRate(CPUTask task, long initialDelay, long period, TimeUnit unit) {
        if (!initialized || shutdown) {
            throw new IllegalStateException("CPU Thread Manager not available");
        }

        // Catching every Exception matters here: an exception escaping a fixed-rate task would
        // cancel all of its later runs.
        return scheduledExecutor.scheduleAtFixedRate(() -> {
            try {
                task.execute();
                tasksCompleted.incrementAndGet();
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error executing periodic CPU task: {}", task.getName(), e);
            }
        }, initialDelay, period, unit);
    }

    /**
     * Get the appropriate CPU task executor for the given task
     */
    private CPUTaskExecutor getCPUTaskExecutorForTask(CPUTask task) {
        // Types not listed below (BACKGROUND, CLEANUP, OPTIMIZATION) fall to the default branch
        // and go to the background pool.
        switch (task.getType()) {
            case RENDER:
            case MESH_GENERATION:
            case CULLING:
                return renderThreadPool;

            case COMPUTE:
            case PHYSICS:
            case PATHFINDING:
                return computeThreadPool;

            case IO:
            case TEXTURE_LOADING:
            case ASSET_LOADING:
                return ioThreadPool;

            default:
                return backgroundThreadPool;
        }
    }

    /**
     * Start monitoring thread pool statistics
     */
    private void startMonitoring() {
        // Uses one of the scheduled executor's two threads every 30 seconds, starting 30 seconds
        // after initialize; the catch keeps one failed log run from cancelling the schedule.
        scheduledExecutor.scheduleAtFixedRate(() -> {
            try {
                logStatistics();
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error in CPU thread monitoring", e);
            }
        }, 30, 30, TimeUnit.SECONDS); // Log every 30 seconds
    }

    /**
     * Log thread pool statistics
     */
    private void logStatistics() {
        // Once shutdown has begun, nothing is logged, even though the schedule may fire once more
        // before the scheduled executor stops.
        if (shutdown) return;

        DordatoMod.LOGGER.debug("CPU Thread Manager Statistics:");
        DordatoMod.LOGGER.debug("  Tasks: Submitted={}, Completed={}, Rejected={}",
            tasksSubmitted.get(), tasksCompleted.get(), tasksRejected.get());
        DordatoMod.LOGGER.debug("  Queue sizes: Render={}, Compute={}, IO={}, Background={}",
            renderQueue.size(), computeQueue.size(), ioQueue.size(), backgroundQueue.size());

        // instanceof is false for null, so this line is skipped if the pool was never created.
        if (renderThreadPool instanceof ThreadPoolExecutor) {
            DordatoMod.LOGGER.debug("  Render pool: Active={}, Pool={}",
                renderThreadPool.getActiveCount(), renderThreadPool.getPoolSize());
        }
    }

    /**
     * Shutdown the CPU thread manager
     */
    public void shutdown() {
        if (shutdown) {
            return;
        }

        DordatoMod.LOGGER.info("Shutting down CPU Thread Manager...");
        // Set before the pools stop, so new submit and schedule calls are refused while the
        // executors drain.
        shutdown = true;

        // Shutdown thread pools
        shutdownExecutor(renderThreadPool, "Render");
        shutdownExecutor(computeThreadPool, "Compute");
        shutdownExecutor(ioThreadPool, "IO");
        shutdownExecutor(backgroundThreadPool, "Background");
        // The scheduled executor stops last, so monitoring and periodic tasks keep running until
        // the pools are done; each call can wait up to 5 seconds, about 25 seconds in all.
        shutdownExecutor(scheduledExecutor, "Scheduled");

        DordatoMod.LOGGER.info("CPU Thread Manager shut down");
    }

    /**
     * Shutdown a specific executor
     */
    private void shutdownExecutor(ExecutorService executor, String name) {
        // Skips executors that are null (never created) or already shut down, so this is safe to
        // call after a partial initialize.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                // On timeout, shutdownNow interrupts the workers; a worker blocked in poll then
                // gets InterruptedException and leaves its loop.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    DordatoMod.LOGGER.warn("{} thread pool did not terminate gracefully, forcing shutdown", name);
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                DordatoMod.LOGGER.warn("Interrupted while waiting for {} thread pool termination", name);
                executor.shutdownNow();
                // Restores the interrupt flag on the calling thread so its own caller can still
                // see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Get CPU thread manager statistics
     * @return Statistics object
     */
    public CPUThreadStats getStats() {
        long completed = tasksCompleted.get();
        // Average in nanoseconds; e.g. totalTaskTime 6,000,000 over 3 completions gives
        // 2,000,000.0, and zero completions give 0.0 rather than dividing by zero.
        double avgTime = completed > 0 ? (double)totalTaskTime.get() / completed : 0.0;

        return new CPUThreadStats(
            tasksSubmitted.get(), completed, tasksRejected.get(),
            renderQueue.size(), computeQueue.size(), ioQueue.size(), backgroundQueue.size(),
            renderThreadCount, computeThreadCount, ioThreadCount, backgroundThreadCount,
            getActiveThreadCount(), avgTime
        );
    }

    /**
     * Get the total number of active threads
     */
    private int getActiveThreadCount() {
        int active = 0;

        // The null-safe instanceof checks let getStats run before initialize and report 0 active
        // threads.
        if (renderThreadPool instanceof ThreadPoolExecutor) {
            active += renderThreadPool.getActiveCount();
        }
        if (computeThreadPool instanceof ThreadPoolExecutor) {
            active += computeThreadPool.getActiveCount();
        }
        if (ioThreadPool instanceof ThreadPoolExecutor) {
            active += ioThreadPool.getActiveCount();
        }
        if (backgroundThreadPool instanceof ThreadPoolExecutor) {
            active += backgroundThreadPool.getActiveCount();
        }

        return active;
    }

    /**
     * Check if the manager is initialized
     * @return true if initialized
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Check if the manager is shut down
     * @return true if shut down
     */
    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * Rejection handler for thread pools
     */
    private class RejectionHandler implements RejectedExecutionHandler {
        private final String poolName;

        public RejectionHandler(String poolName) {
            this.poolName = poolName;
        }

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            tasksRejected.incrementAndGet();
            // Only the executor's own rejection path reaches this handler. Every pool but
            // Background passes the Runnable to the background pool's executor; Background is
            // excluded so a rejection there cannot reroute to itself.
            DordatoMod.LOGGER.warn("Task rejected by {} thread pool (queue full)", poolName);

            // Try to execute in background pool as fallback
            if (!poolName.equals("Background") && backgroundThreadPool != null && !backgroundThreadPool.isShutdown()) {
                try {
                    backgroundThreadPool.execute(r);
                    DordatoMod.LOGGER.debug("Task rerouted to background pool");
                } catch (RejectedExecutionException e) {
                    DordatoMod.LOGGER.error("Failed to reroute rejected task", e);
                }
            }
        }
    }

    /**
     * Statistics class for CPU thread manager
     */
    public static class CPUThreadStats {
        public final long tasksSubmitted;
        public final long tasksCompleted;
        public final long tasksRejected;
        public final int renderQueueSize;
        public final int computeQueueSize;
        public final int ioQueueSize;
        public final int backgroundQueueSize;
        public final int queueSize;
        public final int renderThreadCount;
        public final int computeThreadCount;
        public final int ioThreadCount;
        public final int backgroundThreadCount;
        public final int activeThreads;
        public final double averageTaskTime;

        public CPUThreadStats(long tasksSubmitted, long tasksCompleted, long tasksRejected,
                             int renderQueueSize, int computeQueueSize, int ioQueueSize, int backgroundQueueSize,
                             int renderThreadCount, int computeThreadCount, int ioThreadCount, int backgroundThreadCount,
                             int activeThreads, double averageTaskTime) {
            this.tasksSubmitted = tasksSubmitted;
            this.tasksCompleted = tasksCompleted;
            this.tasksRejected = tasksRejected;
            this.renderQueueSize = renderQueueSize;
            this.computeQueueSize = computeQueueSize;
            this.ioQueueSize = ioQueueSize;
            this.backgroundQueueSize = backgroundQueueSize;
            // Total of the four CPUTask queues; it does not include the executors' internal
            // Runnable queues or scheduled jobs.
            this.queueSize = renderQueueSize + computeQueueSize + ioQueueSize + backgroundQueueSize;
            this.renderThreadCount = renderThreadCount;
            this.computeThreadCount = computeThreadCount;
            this.ioThreadCount = ioThreadCount;
            this.backgroundThreadCount = backgroundThreadCount;
            this.activeThreads = activeThreads;
            this.averageTaskTime = averageTaskTime;
        }

        @Override
        public String toString() {
            return String.format(
                "CPUThreadStats{submitted=%d, completed=%d, rejected=%d, active=%d, queues=[R:%d,C:%d,I:%d,B:%d]}",
                tasksSubmitted, tasksCompleted, tasksRejected, activeThreads,
                renderQueueSize, computeQueueSize, ioQueueSize, backgroundQueueSize
            );
        }
    }

    /**
     * Custom ThreadPoolExecutor that can handle CPU tasks
     */
    private class CPUTaskExecutor extends ThreadPoolExecutor {
        
        /**
         * The CPUTask queue given by the manager (for example renderQueue); workers read this
         * queue, and the getStats queue sizes come from it too.
         */
        private final BlockingQueue<CPUTask> taskQueue;
        
        public CPUTaskExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                              BlockingQueue<CPUTask> workQueue, ThreadFactory threadFactory,
                              RejectedExecutionHandler handler) {
            // The superclass gets its own unbounded Runnable queue, separate from taskQueue; it
            // carries only the CPUTaskWorker loops and any Runnables rerouted by RejectionHandler.
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, 
                  new LinkedBlockingQueue<Runnable>(), threadFactory, handler);
            this.taskQueue = workQueue;
            
            // Start worker threads that process CPUTasks
            for (int i = 0; i < corePoolSize; i++) {
                // One worker per core thread; each worker loops until the executor shuts down, so
                // it holds its thread for the whole life of the pool.
                execute(new CPUTaskWorker());
            }
        }
        
        public void submitCPUTask(CPUTask task) {
            // offer does not block: a full bounded queue makes it return false, which is counted
            // as a rejection and thrown back to submitTask.
            if (!taskQueue.offer(task)) {
                tasksRejected.incrementAndGet();
                throw new RejectedExecutionException("Task queue full: " + task.getName());
            }
        }
        
        private class CPUTaskWorker implements Runnable {
            @Override
            public void run() {
                // Even after shutdown, the worker keeps taking tasks until the queue is empty, so
                // queued work is drained before the thread exits.
                while (!isShutdown() || !taskQueue.isEmpty()) {
                    try {
                        // The 1-second timeout lets an idle worker check the shutdown flag again
                        // instead of blocking forever on an empty queue.
                        CPUTask task = taskQueue.poll(1, TimeUnit.SECONDS);
                        if (task != null) {
                            long startTime = System.nanoTime();
                            try {
                                task.execute();
                                tasksCompleted.incrementAndGet();
                            } catch (Exception e) {
                                DordatoMod.LOGGER.error("Error executing task: {}", task.getName(), e);
                            } finally {
                                // The finally block runs on both success and failure, so failed
                                // tasks still add to totalTaskTime and their per-type counter.
                                long taskTime = System.nanoTime() - startTime;
                                totalTaskTime.addAndGet(taskTime);
                                taskTypeCounters.get(task.getType()).incrementAndGet();
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
    }
}
