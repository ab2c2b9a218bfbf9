/*
 * Runs server-side work on four fixed-size pools (chunk, world generation, I/O, general) plus one
 * scheduled pool, and keeps cumulative per-pool task counts and millisecond timings. Each submit
 * method routes through a shared wrapper that times the task, updates the atomic counters in a
 * finally block and, when a task ID is given, records the future in a map so it can be cancelled
 * or awaited. The constructor builds the pools, seeds the statistics maps and starts a 30-second
 * monitoring job before marking the manager active. After shutdown clears the active flag, new
 * submissions return already-completed futures instead of running.
 */
package com.dordato.forge.render.server;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerThreadManager {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-ServerThreads");
    
    private final ExecutorService chunkProcessingPool;
    private final ExecutorService worldGenPool;
    private final ExecutorService ioPool;
    private final ExecutorService generalPool;
    private final ScheduledExecutorService scheduledPool;
    
    /**
     * Gates every submit path; set true only at the end of the constructor and false as the first
     * step of shutdown.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    /**
     * Incremented on submission and decremented in each task's finally block, so it counts tasks
     * queued or running, not only running ones.
     */
    private final AtomicInteger activeTasks = new AtomicInteger(0);
    /**
     * Both totals include only tasks from submitTask and submitCallable; scheduled tasks feed only
     * the "scheduled" map entries.
     */
    private final AtomicLong totalTasksProcessed = new AtomicLong(0);
    private final AtomicLong totalProcessingTime = new AtomicLong(0);
    
    // 性能统计
    private final Map<String, AtomicLong> taskCounts = new ConcurrentHashMap<>();
    /**
     * Keys must match those seeded in the constructor, because the wrappers call
     * get(poolName).addAndGet without a null check.
     */
    private final Map<String, AtomicLong> taskTimes = new ConcurrentHashMap<>();
    
    // 按任务ID记录的活动任务
    private final Map<String, CompletableFuture<Void>> activeFutures = new ConcurrentHashMap<>();
    
    // 配置参数
    private static final int CHUNK_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    /**
     * Sizes derive from the core count; with 8 cores: chunk 4, worldgen 2, IO max(2, 2)=2, general
     * 8, and with 4 cores IO still gets 2 from the floor.
     */
    private static final int WORLDGEN_THREADS = Math.max(1, Runtime.getRuntime().availableProcessors() / 4);
    private static final int IO_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors() / 3);
    private static final int GENERAL_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors());
    private static final int SCHEDULED_THREADS = 2;
    
    // 性能监控
    private final AtomicLong lastPerformanceCheck = new AtomicLong(0);
    /**
     * Milliseconds; used both as the initial delay and the period of the monitoring job.
     */
    private static final long PERFORMANCE_CHECK_INTERVAL = 30000; // 30秒
    
    /**
     * Monitoring is started before the active flag is set, which is harmless because its first run
     * comes 30 seconds later.
     */
    public ServerThreadManager() {
        // 初始化线程池
        this.chunkProcessingPool = Executors.newFixedThreadPool(CHUNK_THREADS, 
                createThreadFactory("ServerChunk"));
        
        this.worldGenPool = Executors.newFixedThreadPool(WORLDGEN_THREADS, 
                createThreadFactory("ServerWorldGen"));
        
        this.ioPool = Executors.newFixedThreadPool(IO_THREADS, 
                createThreadFactory("ServerIO"));
        
        this.generalPool = Executors.newFixedThreadPool(GENERAL_THREADS, 
                createThreadFactory("ServerGeneral"));
        
        this.scheduledPool = Executors.newScheduledThreadPool(SCHEDULED_THREADS, 
                createThreadFactory("ServerScheduled"));
        
        // 初始化统计信息
        taskCounts.put("chunk", new AtomicLong(0));
        taskCounts.put("worldgen", new AtomicLong(0));
        taskCounts.put("io", new AtomicLong(0));
        taskCounts.put("general", new AtomicLong(0));
        taskCounts.put("scheduled", new AtomicLong(0));
        
        taskTimes.put("chunk", new AtomicLong(0));
        taskTimes.put("worldgen", new AtomicLong(0));
        taskTimes.put("io", new AtomicLong(0));
        taskTimes.put("general", new AtomicLong(0));
        taskTimes.put("scheduled", new AtomicLong(0));
        
        LOGGER.info("Server thread manager initialized - Chunk: {}, WorldGen: {}, IO: {}, General: {}, Scheduled: {}", 
                CHUNK_THREADS, WORLDGEN_THREADS, IO_THREADS, GENERAL_THREADS, SCHEDULED_THREADS);
        
        // 启动性能监控
        startPerformanceMonitoring();
        
        this.isActive.set(true);
    }
    
    /**
     * Each pool gets its own factory, so numbering restarts at 1 per prefix, giving names like
     * "ServerIO-1", "ServerIO-2".
     */
    private ThreadFactory createThreadFactory(String namePrefix) {
        return new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
                // Daemon threads do not keep the JVM alive if shutdown is never called.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        };
    }
    
    private void startPerformanceMonitoring() {
        scheduledPool.scheduleAtFixedRate(this::checkPerformance, 
                PERFORMANCE_CHECK_INTERVAL, PERFORMANCE_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
    }
    
    /**
     * The try/catch matters because an exception escaping a scheduleAtFixedRate task would
     * suppress all later runs of the monitor.
     */
    private void checkPerformance() {
        try {
            long currentTime = System.currentTimeMillis();
            // getAndSet makes the first run only record a timestamp (lastCheck is 0), so the first
            // log appears on the second run, about 60 seconds after construction.
            long lastCheck = lastPerformanceCheck.getAndSet(currentTime);
            
            if (lastCheck > 0) {
                long interval = currentTime - lastCheck;
            long tasksInInterval = totalTasksProcessed.get();
                
                // The figures logged are cumulative since construction, not per interval.
                LOGGER.debug("Server thread performance - Tasks processed: {}, Active tasks: {}, Total processing time: {} ms", 
                        tasksInInterval, activeTasks.get(), totalProcessingTime.get());
                
            for (Map.Entry<String, AtomicLong> entry : taskCounts.entrySet()) {
                String poolName = entry.getKey();
                    long taskCount = entry.getValue().get();
                    long taskTime = taskTimes.get(poolName).get();
                    
                    if (taskCount > 0) {
                        // Average is per pool over its whole lifetime, e.g. 150 ms over 4 tasks
                        // logs "37.50".
                        double avgTime = (double) taskTime / taskCount;
                        LOGGER.debug("Pool '{}' - Tasks: {}, Avg time: {} ms", poolName, taskCount,
                                String.format("%.2f", avgTime));
                }
            }
        }
        
        } catch (Exception e) {
            LOGGER.debug("Error checking thread performance", e);
        }
    }
    
    /**
     * 提交区块处理任务
     */
    public CompletableFuture<Void> submitChunkTask(Runnable task, String taskId) {
        // Each public submit method differs only in the pool and the statistics key passed to
        // submitTask.
        return submitTask(chunkProcessingPool, task, "chunk", taskId);
    }
    
    /**
     * 提交世界生成任务
     */
    public CompletableFuture<Void> submitWorldGenTask(Runnable task, String taskId) {
        return submitTask(worldGenPool, task, "worldgen", taskId);
    }
    
    /**
     * 提交I/O任务
     */
    public CompletableFuture<Void> submitIOTask(Runnable task, String taskId) {
        return submitTask(ioPool, task, "io", taskId);
    }
    
    /**
     * 提交通用任务
     */
    public CompletableFuture<Void> submitGeneralTask(Runnable task, String taskId) {
        return submitTask(generalPool, task, "general", taskId);
    }
    
    /**
     * 提交定时任务
     */
    public ScheduledFuture<?> scheduleTask(Runnable task, long initialDelay, long period, TimeUnit unit) {
        // The count rises once per scheduleTask call, while the time below accumulates on every
        // run, so "scheduled" time is total time across all runs of all schedules.
        taskCounts.get("scheduled").incrementAndGet();
        return scheduledPool.scheduleAtFixedRate(() -> {
            long startTime = System.nanoTime();
            try {
                task.run();
            } finally {
                long endTime = System.nanoTime();
                // Recorded in finally so a throwing run is still timed; the exception then
                // propagates and the executor stops further runs of that schedule.
                taskTimes.get("scheduled").addAndGet((endTime - startTime) / 1_000_000);
            }
        }, initialDelay, period, unit);
    }
    
    /**
     * poolName must be one of the seeded statistics keys, since it is used directly for the
     * counter lookups.
     */
    private CompletableFuture<Void> submitTask(ExecutorService pool, Runnable task, String poolName, String taskId) {
        // After shutdown, callers get a completed future and the task never runs or counts.
        if (!isActive.get()) {
            return CompletableFuture.completedFuture(null);
        }
        
        activeTasks.incrementAndGet();
        taskCounts.get(poolName).incrementAndGet();
        
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            long startTime = System.nanoTime();
            try {
                task.run();
            } finally {
                long endTime = System.nanoTime();
                // Integer division truncates to whole milliseconds, so 1,999,999 ns adds 1 ms and
                // any task under 1 ms adds 0.
                long processingTime = (endTime - startTime) / 1_000_000;
                
                taskTimes.get(poolName).addAndGet(processingTime);
                totalProcessingTime.addAndGet(processingTime);
                totalTasksProcessed.incrementAndGet();
                activeTasks.decrementAndGet();
                
                if (taskId != null) {
                    activeFutures.remove(taskId);
                }
            }
        }, pool);
        
        // The two-argument remove in whenComplete only drops the entry while it still maps to this
        // future, and it also clears the entry if the task finished before the put above.
        if (taskId != null) {
            activeFutures.put(taskId, future);
            future.whenComplete((r, e) -> activeFutures.remove(taskId, future));
        }
        
        return future;
    }
    
    /**
     * 提交带返回值的任务
     */
    public <T> CompletableFuture<T> submitCallable(Callable<T> callable, String poolName, String taskId) {
        // This early return completes with null, so callers of a Callable cannot tell a skipped
        // task from one that returned null.
        if (!isActive.get()) {
            return CompletableFuture.completedFuture(null);
        }
        
        // Unknown names, including "scheduled", fall back to the general pool; poolName must be
        // non-null because getPoolByName lower-cases it.
        ExecutorService pool = getPoolByName(poolName);
        if (pool == null) {
            pool = generalPool;
            poolName = "general";
        } else {
            // 统计表的键为小写
            poolName = poolName.toLowerCase();
        }
        
        activeTasks.incrementAndGet();
        taskCounts.get(poolName).incrementAndGet();
        
        String finalPoolName = poolName;
        CompletableFuture<T> future = CompletableFuture.supplyAsync(() -> {
            long startTime = System.nanoTime();
            try {
                return callable.call();
            } catch (Exception e) {
                // Checked exceptions are wrapped so they fit the Supplier lambda; the returned
                // future then completes exceptionally with this wrapper in its cause chain.
                throw new RuntimeException(e);
            } finally {
                long endTime = System.nanoTime();
                long processingTime = (endTime - startTime) / 1_000_000;
                
                taskTimes.get(finalPoolName).addAndGet(processingTime);
                totalProcessingTime.addAndGet(processingTime);
                totalTasksProcessed.incrementAndGet();
                activeTasks.decrementAndGet();
                
                if (taskId != null) {
                    activeFutures.remove(taskId);
                }
            }
        }, pool);
        
        if (taskId != null) {
            // A Void-typed view is stored because the tracking map holds CompletableFuture<Void>;
            // it completes when the typed future does, success or failure.
            CompletableFuture<Void> tracked = future.thenApply(result -> null);
            activeFutures.put(taskId, tracked);
            tracked.whenComplete((r, e) -> activeFutures.remove(taskId, tracked));
        }
        
        return future;
    }
    
    /**
     * Matching is case-insensitive, so "IO" and "io" select the same pool.
     */
    private ExecutorService getPoolByName(String poolName) {
        switch (poolName.toLowerCase()) {
            case "chunk": return chunkProcessingPool;
            case "worldgen": return worldGenPool;
            case "io": return ioPool;
            case "general": return generalPool;
            default: return null;
        }
    }
    
    /**
     * 取消任务
     */
    public boolean cancelTask(String taskId) {
        // Removing first means a second cancel with the same ID returns false; cancelling
        // completes the future with a CancellationException.
        CompletableFuture<Void> future = activeFutures.remove(taskId);
        if (future != null) {
            return future.cancel(true);
        }
        return false;
    }
    
    /**
     * 等待所有任务完成
     */
    public void waitForAllTasks(long timeout, TimeUnit unit) {
        try {
            // Copies the current values, so tasks submitted after this point are not waited for,
            // and an empty map yields an already-completed future.
            java.util.List<CompletableFuture<Void>> futures = 
                new java.util.ArrayList<>(activeFutures.values());
            CompletableFuture<Void> allTasks = CompletableFuture.allOf(
                futures.toArray(new CompletableFuture[0])
            );
            
            // A failed or cancelled task makes allOf complete exceptionally, which lands in the
            // general catch and is logged as an error rather than thrown.
            allTasks.get(timeout, unit);
            LOGGER.info("All server tasks completed successfully");
            
        } catch (java.util.concurrent.TimeoutException e) {
            LOGGER.warn("Timeout waiting for server tasks to complete");
        } catch (Exception e) {
            LOGGER.error("Error waiting for server tasks", e);
        }
    }
    
    /**
     * 获取线程统计信息
     */
    public ServerThreadStats getStats() {
        // Values are copied into new maps so the returned stats do not change later; each counter
        // is read separately, so the fields are not one atomic snapshot.
        Map<String, Long> currentTaskCounts = new ConcurrentHashMap<>();
        Map<String, Long> currentTaskTimes = new ConcurrentHashMap<>();
        
        for (Map.Entry<String, AtomicLong> entry : taskCounts.entrySet()) {
            currentTaskCounts.put(entry.getKey(), entry.getValue().get());
        }
        
        for (Map.Entry<String, AtomicLong> entry : taskTimes.entrySet()) {
            currentTaskTimes.put(entry.getKey(), entry.getValue().get());
        }
        
        return new ServerThreadStats(
            isActive.get(),
            activeTasks.get(),
            totalTasksProcessed.get(),
            totalProcessingTime.get(),
            activeFutures.size(),
            currentTaskCounts,
            currentTaskTimes,
            CHUNK_THREADS,
            WORLDGEN_THREADS,
            IO_THREADS,
            GENERAL_THREADS,
            SCHEDULED_THREADS
        );
    }
    
    /**
     * 关闭所有线程池
     */
    public void shutdown() {
        try {
            // Cleared first so submissions racing with shutdown get completed futures instead of
            // reaching pools that are closing; pools then close one after another in the order
            // below.
            isActive.set(false);
            
            LOGGER.info("Shutting down server thread manager...");
            
            // 取消所有活动任务
            for (CompletableFuture<Void> future : activeFutures.values()) {
                future.cancel(true);
            }
            activeFutures.clear();
            
            // 关闭所有线程池
            shutdownPool(chunkProcessingPool, "Chunk Processing");
            shutdownPool(worldGenPool, "World Generation");
            shutdownPool(ioPool, "I/O");
            shutdownPool(generalPool, "General");
            shutdownPool(scheduledPool, "Scheduled");
            
            LOGGER.info("Server thread manager shutdown complete");
            
        } catch (Exception e) {
            LOGGER.error("Error during server thread manager shutdown", e);
        }
    }
    
    /**
     * Each pool may take up to 5 seconds for graceful termination plus 2 after shutdownNow, so
     * five slow pools can hold shutdown for about 35 seconds.
     */
    private void shutdownPool(ExecutorService pool, String poolName) {
        try {
            pool.shutdown();
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.warn("{} pool did not terminate gracefully, forcing shutdown", poolName);
                pool.shutdownNow();
                
                if (!pool.awaitTermination(2, TimeUnit.SECONDS)) {
                    LOGGER.error("{} pool did not terminate after forced shutdown", poolName);
                }
            } else {
                LOGGER.debug("{} pool terminated gracefully", poolName);
            }
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted while shutting down {} pool", poolName);
            pool.shutdownNow();
            // Restores the interrupt flag so the caller of shutdown can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * 服务器线程统计信息
     */
    public static class ServerThreadStats {
        /**
         * Immutable snapshot built by getStats; the two maps are the copies made there.
         */
        public final boolean isActive;
        public final int activeTasks;
        public final long totalTasksProcessed;
        public final long totalProcessingTime;
        public final int activeFutures;
        public final Map<String, Long> taskCounts;
        public final Map<String, Long> taskTimes;
        public final int chunkThreads;
        public final int worldGenThreads;
        public final int ioThreads;
        public final int generalThreads;
        public final int scheduledThreads;
        
        public ServerThreadStats(boolean isActive, int activeTasks, long totalTasksProcessed,
                               long totalProcessingTime, int activeFutures,
                               Map<String, Long> taskCounts, Map<String, Long> taskTimes,
                               int chunkThreads, int worldGenThreads, int ioThreads, 
                               int generalThreads, int scheduledThreads) {
            this.isActive = isActive;
            this.activeTasks = activeTasks;
            this.totalTasksProcessed = totalTasksProcessed;
            this.totalProcessingTime = totalProcessingTime;
            this.activeFutures = activeFutures;
            this.taskCounts = taskCounts;
            this.taskTimes = taskTimes;
            this.chunkThreads = chunkThreads;
            this.worldGenThreads = worldGenThreads;
            this.ioThreads = ioThreads;
            this.generalThreads = generalThreads;
            this.scheduledThreads = scheduledThreads;
        }
        
        /**
         * Guards against division by zero; e.g. 3000 ms over 120 tasks gives 25.0, and no tasks
         * gives 0.0.
         */
        public double getAverageTaskTime() {
            return totalTasksProcessed > 0 ? (double) totalProcessingTime / totalTasksProcessed : 0.0;
        }
        
        /**
         * Counts configured pool sizes, not live threads; with 8 cores this is 4 + 2 + 2 + 8 + 2 =
         * 18.
         */
        public int getTotalThreads() {
            return chunkThreads + worldGenThreads + ioThreads + generalThreads + scheduledThreads;
        }
    }
}
