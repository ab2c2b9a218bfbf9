/*
 * Runs server work on five thread pools sized from the core count: a work-stealing pool for
 * compute jobs that return a value, and four fixed-size executors for entity, compression, network
 * and data jobs. Each job is wrapped so that it updates shared atomic counters for active jobs,
 * total jobs and total elapsed milliseconds. Pool jobs also sit in a per-priority queue and in a
 * map of live futures keyed by id until they finish. A two-thread scheduler samples process CPU
 * load every five seconds and checks queue sizes every two and a half seconds. getStats snapshots
 * the counters, and shutdown cancels the live futures and then drains each pool in turn.
 */
package com.dordato.forge.server;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server-side CPU manager with specialized thread pools for parallel task processing
 * and periodic CPU load monitoring
 */
public class AdvancedServerCPUManager {
    
    private static final Logger LOGGER = LogManager.getLogger("Dordato-AdvancedCPU");
    
    // Thread pools with different characteristics
    private final ForkJoinPool computeIntensivePool;
    private final ThreadPoolExecutor entityProcessingPool;
    private final ThreadPoolExecutor compressionPool;
    private final ThreadPoolExecutor networkProcessingPool;
    private final ThreadPoolExecutor dataProcessingPool;
    
    // Adaptive scheduling
    private final ScheduledExecutorService adaptiveScheduler;
    private final CPULoadBalancer loadBalancer;
    private final TaskPriorityManager priorityManager;
    private final PerformanceAdaptiveScaler scaler;
    
    // Performance monitoring
    private final AtomicLong totalCPUTasks = new AtomicLong(0);
    /**
     * Sum of whole milliseconds spent inside job bodies; each job's nanosecond span is cut by
     * integer division before it is added, so a job shorter than 1 ms adds 0.
     */
    private final AtomicLong totalCPUTime = new AtomicLong(0);
    /**
     * Counts jobs whose body is running; it goes up on entry and down in a finally block, so it
     * also drops when the job throws.
     */
    private final AtomicInteger activeCPUTasks = new AtomicInteger(0);
    /**
     * Last sampled process load as a fraction, written by optimizePerformance and read by
     * CPULoadBalancer and getStats; it stays 0.0 until the first sample, five seconds after
     * construction.
     */
    private final AtomicReference<Double> currentCPULoad = new AtomicReference<>(0.0);
    
    // Task prioritization
    private final Map<TaskPriority, ConcurrentLinkedQueue<CPUTask>> priorityQueues = new ConcurrentHashMap<>();
    /**
     * Futures of pool jobs keyed by the caller's id; a duplicate id overwrites the earlier entry
     * in the map.
     */
    private final Map<String, CompletableFuture<Void>> activeTasks = new ConcurrentHashMap<>();
    
    // CPU thread counts (auto-detected)
    private static final int CPU_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Worked example: with 8 cores the pools get compute 8, entity 4, compression 2, network 2 and
     * data 4 threads; with 1 core the floors give 2, 2, 1, 2 and 2.
     */
    private static final int COMPUTE_THREADS = Math.max(2, CPU_CORES);
    private static final int ENTITY_THREADS = Math.max(2, CPU_CORES / 2);
    private static final int COMPRESSION_THREADS = Math.max(1, CPU_CORES / 4);
    private static final int NETWORK_THREADS = Math.max(2, CPU_CORES / 3);
    private static final int DATA_THREADS = Math.max(2, CPU_CORES / 2);
    
    // Performance thresholds
    private static final double HIGH_CPU_THRESHOLD = 0.8;
    /**
     * Loads are compared with a strict greater-than, so a load of exactly 0.95 counts as high, not
     * critical.
     */
    private static final double CRITICAL_CPU_THRESHOLD = 0.95;
    /**
     * In milliseconds; the queue check runs at half this interval.
     */
    private static final long PERFORMANCE_CHECK_INTERVAL = 5000; // 5 seconds
    
    /**
     * Set only after the scheduler has started in the constructor, and cleared by the first
     * shutdown call; submitPoolTask checks it and submitComputeTask does not.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    
    public enum TaskPriority {
        CRITICAL, HIGH, NORMAL, LOW, BACKGROUND
    }
    
    /**
     * Queue record for a pool job; CPUTask does not override equals, so removal from a queue
     * matches this exact instance.
     */
    private static class CPUTask {
        final Runnable task;
        final TaskPriority priority;
        final String taskId;
        final long createdTime;
        
        CPUTask(Runnable task, TaskPriority priority, String taskId) {
            this.task = task;
            this.priority = priority;
            this.taskId = taskId;
            this.createdTime = System.currentTimeMillis();
        }
    }
    
    /**
     * The fork-join pool is built in async mode, so workers take locally forked tasks in FIFO
     * order, and its null handler leaves uncaught worker exceptions to the default handling.
     */
    public AdvancedServerCPUManager() {
        // Initialize specialized thread pools
        this.computeIntensivePool = new ForkJoinPool(COMPUTE_THREADS, 
            ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true);
        
        // Core and maximum sizes are equal, so the 60-second keep-alive never retires a thread,
        // and the unbounded LinkedBlockingQueue takes every extra job instead of rejecting it.
        this.entityProcessingPool = new ThreadPoolExecutor(
            ENTITY_THREADS, ENTITY_THREADS, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), createThreadFactory("ServerEntity")
        );
        
        this.compressionPool = new ThreadPoolExecutor(
            COMPRESSION_THREADS, COMPRESSION_THREADS, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), createThreadFactory("ServerCompression")
        );
        
        this.networkProcessingPool = new ThreadPoolExecutor(
            NETWORK_THREADS, NETWORK_THREADS, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), createThreadFactory("ServerNetwork")
        );
        
        this.dataProcessingPool = new ThreadPoolExecutor(
            DATA_THREADS, DATA_THREADS, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), createThreadFactory("ServerData")
        );
        
        // Two threads let the load sampler and the queue check run at the same moment without
        // delaying each other.
        this.adaptiveScheduler = Executors.newScheduledThreadPool(2, 
            createThreadFactory("ServerAdaptive"));
        
        this.loadBalancer = new CPULoadBalancer();
        this.priorityManager = new TaskPriorityManager();
        this.scaler = new PerformanceAdaptiveScaler();
        
        // Initialize priority queues
        for (TaskPriority priority : TaskPriority.values()) {
            priorityQueues.put(priority, new ConcurrentLinkedQueue<>());
        }
        
        // The periodic jobs are scheduled before isActive becomes true; their first runs come 2.5
        // s and 5 s later.
        startAdaptiveOptimization();
        isActive.set(true);
        
        LOGGER.info("Advanced server CPU manager initialized - Compute: {}, Entity: {}, Compression: {}, Network: {}, Data: {}",
            COMPUTE_THREADS, ENTITY_THREADS, COMPRESSION_THREADS, NETWORK_THREADS, DATA_THREADS);
    }
    
    /**
     * Submit compute-intensive task
     */
    public <T> CompletableFuture<T> submitComputeTask(Supplier<T> task, TaskPriority priority, String taskId) {
        // Runs on the fork-join pool whatever the state of isActive, and is entered neither in
        // activeTasks nor in the priority queues; the counters start once a worker picks the job
        // up, so time spent waiting in the pool is not counted.
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.nanoTime();
            activeCPUTasks.incrementAndGet();
            totalCPUTasks.incrementAndGet();
            
            try {
                // If the supplier throws, the finally block still records the time, and the
                // returned future completes exceptionally with that error.
                return task.get();
            } finally {
                long endTime = System.nanoTime();
                // Example: a run of 2,700,000 ns adds 2 ms.
                totalCPUTime.addAndGet((endTime - startTime) / 1_000_000);
                activeCPUTasks.decrementAndGet();
            }
        }, computeIntensivePool);
    }
    
    /**
     * Submit entity processing task
     */
    public CompletableFuture<Void> submitEntityTask(Runnable task, TaskPriority priority, String taskId) {
        return submitPoolTask(entityProcessingPool, task, priority, taskId);
    }
    
    /**
     * Submit compression task
     */
    public CompletableFuture<Void> submitCompressionTask(Runnable task, TaskPriority priority, String taskId) {
        return submitPoolTask(compressionPool, task, priority, taskId);
    }
    
    /**
     * Submit network processing task
     */
    public CompletableFuture<Void> submitNetworkTask(Runnable task, TaskPriority priority, String taskId) {
        return submitPoolTask(networkProcessingPool, task, priority, taskId);
    }
    
    /**
     * Submit data processing task
     */
    public CompletableFuture<Void> submitDataTask(Runnable task, TaskPriority priority, String taskId) {
        return submitPoolTask(dataProcessingPool, task, priority, taskId);
    }
    
    /**
     * Process tasks in parallel on the compute pool
     */
    public <T> CompletableFuture<List<T>> processParallel(List<Supplier<T>> tasks, TaskPriority priority) {
        // An empty list gets an already completed future holding a new empty list, and nothing
        // reaches the pool.
        if (tasks.isEmpty()) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }
        
        loadBalancer.getOptimalBatchSize(tasks.size());
        List<CompletableFuture<T>> futures = new ArrayList<>();
        
        for (Supplier<T> task : tasks) {
            // Every supplier is submitted at once, each with its own future, and the futures list
            // keeps the input order.
            futures.add(submitComputeTask(task, priority, "parallel-" + System.nanoTime()));
        }
        
        // allOf settles only when every future has settled, so join cannot block here and results
        // come back in input order; if any supplier throws, thenApply is skipped and the returned
        // future fails, with no partial list.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll));
    }
    
    private CompletableFuture<Void> submitPoolTask(ThreadPoolExecutor pool, Runnable task, 
                                                   TaskPriority priority, String taskId) {
        // After shutdown the Runnable never runs, and the caller gets an already completed future.
        if (!isActive.get()) {
            return CompletableFuture.completedFuture(null);
        }
        
        CPUTask cpuTask = new CPUTask(task, priority, taskId);
        // The record is queued before the job reaches the pool, so the queue holds jobs that are
        // waiting as well as running.
        priorityQueues.get(priority).offer(cpuTask);
        
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            long startTime = System.nanoTime();
            activeCPUTasks.incrementAndGet();
            totalCPUTasks.incrementAndGet();
            
            try {
                task.run();
            } finally {
                long endTime = System.nanoTime();
                totalCPUTime.addAndGet((endTime - startTime) / 1_000_000);
                activeCPUTasks.decrementAndGet();
                // Removal happens in the finally block, so the record leaves the queue even when
                // the job throws.
                priorityQueues.get(priority).remove(cpuTask);
            }
        }, pool);
        
        // The future is stored only after runAsync returns, so a fast job may already be done;
        // whenComplete then runs at once in this thread and still clears the entry.
        activeTasks.put(taskId, future);
        // The two-argument remove drops the entry only if it still maps to this future, so a later
        // job that reused the same id stays in the map.
        future.whenComplete((v, t) -> activeTasks.remove(taskId, future));
        return future;
    }
    
    /**
     * A fixed-rate task that throws stops all its later runs, so both targets catch Exception
     * themselves to keep the schedule alive.
     */
    private void startAdaptiveOptimization() {
        // Performance monitoring and adaptation
        adaptiveScheduler.scheduleAtFixedRate(
            this::optimizePerformance, 
            PERFORMANCE_CHECK_INTERVAL, 
            PERFORMANCE_CHECK_INTERVAL, 
            TimeUnit.MILLISECONDS
        );
        
        // Load balancing
        adaptiveScheduler.scheduleAtFixedRate(
            this::balanceLoad,
            PERFORMANCE_CHECK_INTERVAL / 2,
            PERFORMANCE_CHECK_INTERVAL / 2,
            TimeUnit.MILLISECONDS
        );
    }
    
    /**
     * Worked example: a load of 0.97 picks critical mode, 0.85 high and 0.5 normal; the logged
     * average is total milliseconds divided by total jobs, or 0.0 when no job has run.
     */
    private void optimizePerformance() {
        try {
            // Get process CPU load
            double cpuLoad = getCurrentCPULoad();
            // The sample is stored before the mode is chosen, so getOptimalBatchSize and getStats
            // read the latest value.
            currentCPULoad.set(cpuLoad);
            
            // Adjust scaling based on performance
            if (cpuLoad > CRITICAL_CPU_THRESHOLD) {
                scaler.scaleToCriticalMode();
                LOGGER.warn("Critical CPU load detected: {}% - Scaling to critical mode",
                    String.format("%.1f", cpuLoad * 100));
            } else if (cpuLoad > HIGH_CPU_THRESHOLD) {
                scaler.scaleToHighLoadMode();
                LOGGER.debug("High CPU load detected: {}% - Scaling to high load mode",
                    String.format("%.1f", cpuLoad * 100));
            } else {
                scaler.scaleToNormalMode();
            }
            
            // Performance metrics
            LOGGER.debug("CPU Performance - Load: {}%, Active tasks: {}, Total processed: {}, Avg time: {}ms",
                String.format("%.1f", cpuLoad * 100), 
                activeCPUTasks.get(),
                totalCPUTasks.get(),
                String.format("%.2f", totalCPUTasks.get() > 0 ? (double) totalCPUTime.get() / totalCPUTasks.get() : 0.0));
                
        } catch (Exception e) {
            LOGGER.debug("Error optimizing CPU performance", e);
        }
    }
    
    private void balanceLoad() {
        try {
            loadBalancer.balanceQueues(priorityQueues);
        } catch (Exception e) {
            LOGGER.debug("Error balancing CPU load", e);
        }
    }
    
    /**
     * Casts to the com.sun.management interface to reach process load; if the cast or the call
     * throws, 0.0 is returned, which falls into the normal-load branch.
     */
    private double getCurrentCPULoad() {
        try {
            OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            return osBean.getProcessCpuLoad();
        } catch (Exception e) {
            return 0.0;
        }
    }
    
    /**
     * Each factory has its own counter, so threads are named prefix-1, prefix-2 and so on per
     * pool; daemon threads do not keep the JVM alive if shutdown is never called.
     */
    private ThreadFactory createThreadFactory(String namePrefix) {
        return new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        };
    }
    
    // CPU load balancer
    private class CPULoadBalancer {
        
        /**
         * Example with 8 cores and 100 tasks: load 0.5 gives 100/8 = 12, load 0.9 gives 100/16 =
         * 6, load 0.99 gives 100/32 = 3; a task count below the divisor still gives 1.
         */
        int getOptimalBatchSize(int totalTasks) {
            double cpuLoad = currentCPULoad.get();
            
            if (cpuLoad > CRITICAL_CPU_THRESHOLD) {
                return Math.max(1, totalTasks / (CPU_CORES * 4));
            } else if (cpuLoad > HIGH_CPU_THRESHOLD) {
                return Math.max(1, totalTasks / (CPU_CORES * 2));
            } else {
                return Math.max(1, totalTasks / CPU_CORES);
            }
        }
        
        /**
         * Reads sizes and changes nothing; size() on ConcurrentLinkedQueue walks the whole queue,
         * and only a count strictly above 100 is logged.
         */
        void balanceQueues(Map<TaskPriority, ConcurrentLinkedQueue<CPUTask>> queues) {
            // Log oversized priority queues
            for (TaskPriority priority : TaskPriority.values()) {
                ConcurrentLinkedQueue<CPUTask> queue = queues.get(priority);
                if (queue.size() > 100) {
                    LOGGER.debug("Large queue detected for priority {}: {} tasks", priority, queue.size());
                }
            }
        }
    }
    
    // Task priority manager
    private class TaskPriorityManager {
    }
    
    // Performance adaptive scaler
    private class PerformanceAdaptiveScaler {
        
        void scaleToCriticalMode() {
        }
        
        void scaleToHighLoadMode() {
        }
        
        void scaleToNormalMode() {
        }
    }
    
    /**
     * Get comprehensive CPU performance statistics
     */
    public CPUStats getStats() {
        // Each value is read separately, not under a lock, so one snapshot can mix counts taken at
        // slightly different moments.
        return new CPUStats(
            isActive.get(),
            activeCPUTasks.get(),
            totalCPUTasks.get(),
            totalCPUTime.get(),
            currentCPULoad.get(),
            activeTasks.size(),
            COMPUTE_THREADS,
            ENTITY_THREADS,
            COMPRESSION_THREADS,
            NETWORK_THREADS,
            DATA_THREADS
        );
    }
    
    /**
     * Immutable snapshot in which several getters return the same field: getTotalTasksProcessed
     * and getTasksCompleted both return totalTasks, getActiveThreads returns the running-job count
     * and getQueueSize returns the number of tracked pool futures.
     */
    public static class CPUStats {
        public final boolean isActive;
        public final int activeTasks;
        public final long totalTasks;
        public final long totalTime;
        public final double currentLoad;
        public final int activeFutures;
        public final int computeThreads;
        public final int entityThreads;
        public final int compressionThreads;
        public final int networkThreads;
        public final int dataThreads;
        
        public CPUStats(boolean isActive, int activeTasks, long totalTasks, long totalTime,
                       double currentLoad, int activeFutures, int computeThreads, int entityThreads,
                       int compressionThreads, int networkThreads, int dataThreads) {
            this.isActive = isActive;
            this.activeTasks = activeTasks;
            this.totalTasks = totalTasks;
            this.totalTime = totalTime;
            this.currentLoad = currentLoad;
            this.activeFutures = activeFutures;
            this.computeThreads = computeThreads;
            this.entityThreads = entityThreads;
            this.compressionThreads = compressionThreads;
            this.networkThreads = networkThreads;
            this.dataThreads = dataThreads;
        }
        
        /**
         * Example: 50 tasks over 125 ms give 2.5 ms; zero tasks give 0.
         */
        public double getAverageTaskTime() {
            return totalTasks > 0 ? (double) totalTime / totalTasks : 0;
        }
        
        /**
         * Counts pool threads only, leaving out the two scheduler threads; with 8 cores that is
         * 8+4+2+2+4 = 20.
         */
        public int getTotalThreads() {
            return computeThreads + entityThreads + compressionThreads + networkThreads + dataThreads;
        }
        
        public long getTotalTasksProcessed() {
            return totalTasks;
        }
        
        public int getActiveThreads() {
            return activeTasks;
        }
        
        public int getQueueSize() {
            return activeFutures;
        }
        
        public long getTasksCompleted() {
            return totalTasks;
        }
        
        /**
         * Turns the fraction into a percentage, so 0.42 becomes 42.0.
         */
        public double getCPUUtilization() {
            return currentLoad * 100;
        }
    }
    
    /**
     * Shutdown CPU manager and cleanup resources
     */
    public void shutdown() {
        // compareAndSet lets the body run only once; a second or concurrent call returns at once.
        if (!isActive.compareAndSet(true, false)) {
            return;
        }
        
        LOGGER.info("Shutting down advanced server CPU manager...");
        
        // Cancel active tasks
        activeTasks.values().forEach(future -> future.cancel(true));
        // cancel on a CompletableFuture ignores the interrupt flag: it completes the future with
        // CancellationException, which fires the whenComplete removal, while the Runnable may keep
        // running until its pool stops.
        activeTasks.clear();
        
        // Shutdown all thread pools
        shutdownPool(computeIntensivePool, "Compute");
        // The pools, from the compute pool before this line to the scheduler last, are drained one
        // after another with up to five seconds each, so shutdown can block for about thirty
        // seconds.
        shutdownPool(entityProcessingPool, "Entity");
        shutdownPool(compressionPool, "Compression"); 
        shutdownPool(networkProcessingPool, "Network");
        shutdownPool(dataProcessingPool, "Data");
        shutdownPool(adaptiveScheduler, "Adaptive");
        
        LOGGER.info("Advanced server CPU manager shutdown complete");
    }
    
    /**
     * Stops new submissions and waits for queued and running jobs; only if they are still running
     * after five seconds does shutdownNow interrupt the workers and discard queued jobs.
     */
    private void shutdownPool(ExecutorService pool, String poolName) {
        try {
            pool.shutdown();
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.warn("{} pool did not terminate gracefully, forcing shutdown", poolName);
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted while shutting down {} pool", poolName);
            pool.shutdownNow();
            // awaitTermination cleared the interrupt flag when it threw, so it is set again for
            // the caller to see.
            Thread.currentThread().interrupt();
        }
    }
}
