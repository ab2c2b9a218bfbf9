/*
 * Samples process CPU load, heap usage and thread counts once per second on a single daemon
 * thread. It classifies each sample as LOW, NORMAL or HIGH and resizes the core and maximum sizes
 * of registered ThreadPoolExecutors, using a strategy chosen per pool. Each tick runs in a fixed
 * order: system sample, per-pool snapshots, load level, resizing, then history. The registration
 * maps are keyed by pool name and are read by the monitor thread while callers write them. A
 * global and a per-pool five-second cooldown limit how often sizes change, and listeners hear of
 * registrations, resizes and load-level changes.
 */
package com.dordato.forge.server;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdaptiveCPULoadBalancer {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-LoadBalancer");
    
    // System monitoring
    private final OperatingSystemMXBean osBean;
    private final ThreadMXBean threadBean;
    private final MemoryMXBean memoryBean;
    /**
     * Has one thread, so monitoring ticks never overlap, and a tick never runs at the same time as
     * the sample taken in the constructor.
     */
    private final ScheduledExecutorService monitoringScheduler;
    
    // Metrics tracking
    private final AtomicReference<CPUMetrics> currentMetrics = new AtomicReference<>();
    /**
     * Oldest sample at the head; trimmed to METRICS_HISTORY_SIZE after each tick.
     */
    private final ConcurrentLinkedQueue<CPUMetrics> metricsHistory = new ConcurrentLinkedQueue<>();
    /**
     * One mutable snapshot per registered pool, refreshed in place each tick rather than replaced.
     */
    private final Map<String, ThreadPoolMetrics> poolMetrics = new ConcurrentHashMap<>();
    
    // Load balancing configuration
    private final Map<String, ThreadPoolExecutor> managedPools = new ConcurrentHashMap<>();
    private final Map<String, LoadBalancingStrategy> poolStrategies = new ConcurrentHashMap<>();
    private final AtomicReference<SystemLoadLevel> currentLoadLevel = new AtomicReference<>(SystemLoadLevel.NORMAL);
    
    // Adaptation parameters
    private static final int MONITORING_INTERVAL = 1000; // 1 second
    /**
     * 300 entries at one sample per MONITORING_INTERVAL of 1000 ms covers 300 s.
     */
    private static final int METRICS_HISTORY_SIZE = 300; // 5 minutes at 1Hz
    private static final double HIGH_CPU_THRESHOLD = 0.8;
    private static final double LOW_CPU_THRESHOLD = 0.3;
    private static final double HIGH_MEMORY_THRESHOLD = 0.85;
    /**
     * Shared by the global and per-pool cooldown checks, so with one-second ticks a pool changes
     * size at most once every five ticks.
     */
    private static final long ADAPTATION_COOLDOWN = 5000; // 5 seconds
    /**
     * Starts at 0 so the first tick is never blocked; it moves forward only when some pool
     * actually changes size.
     */
    private final AtomicLong lastAdaptation = new AtomicLong(0);
    
    // Statistics
    private final AtomicInteger adaptationCount = new AtomicInteger(0);
    /**
     * Time of each pool's last resize; set to 0 at registration so a new pool is eligible at once.
     */
    private final Map<String, Long> poolLastAdaptation = new ConcurrentHashMap<>();
    private final List<Consumer<LoadBalancingEvent>> eventListeners = new ArrayList<>();
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    
    public enum LoadBalancingStrategy {
        CPU_ADAPTIVE,      // Adjust based on CPU usage
        MEMORY_ADAPTIVE,   // Adjust based on memory usage
        QUEUE_ADAPTIVE,    // Adjust based on queue size
        BALANCED           // Balance multiple factors
    }
    
    public enum SystemLoadLevel {
        LOW,       // System has spare capacity
        NORMAL,    // Normal load levels
        HIGH       // System under high load
    }
    
    /**
     * Immutable snapshot of one sample; cpuUsage is clamped to the range 0 to 1, while memoryUsage
     * is heap used divided by heap max and is not clamped.
     */
    public static class CPUMetrics {
        public final long timestamp;
        public final double cpuUsage;
        public final double memoryUsage;
        public final int activeThreads;
        public final long totalStartedThreads;
        public final int availableProcessors;
        
        public CPUMetrics(long timestamp, double cpuUsage, double memoryUsage, 
                         int activeThreads, long totalStartedThreads, int availableProcessors) {
            this.timestamp = timestamp;
            this.cpuUsage = cpuUsage;
            this.memoryUsage = memoryUsage;
            this.activeThreads = activeThreads;
            this.totalStartedThreads = totalStartedThreads;
            this.availableProcessors = availableProcessors;
        }
    }
    
    /**
     * Fields are volatile because the monitor thread writes them while other threads read them
     * through getThreadPoolMetrics or getStats.
     */
    public static class ThreadPoolMetrics {
        public final String poolName;
        public volatile int activeCount;
        public volatile int poolSize;
        public volatile int corePoolSize;
        public volatile int maximumPoolSize;
        public volatile int queueSize;
        public volatile long completedTaskCount;
        public volatile long totalTaskCount;
        /**
         * Set at construction so a pool that has not yet been sampled still carries a time.
         */
        public volatile long lastUpdate;
        
        public ThreadPoolMetrics(String poolName) {
            this.poolName = poolName;
            this.lastUpdate = System.currentTimeMillis();
        }
        
        public void update(int activeCount, int poolSize, int corePoolSize, 
                          int maximumPoolSize, int queueSize, long completedTaskCount, long totalTaskCount) {
            this.activeCount = activeCount;
            this.poolSize = poolSize;
            this.corePoolSize = corePoolSize;
            this.maximumPoolSize = maximumPoolSize;
            this.queueSize = queueSize;
            this.completedTaskCount = completedTaskCount;
            this.totalTaskCount = totalTaskCount;
            this.lastUpdate = System.currentTimeMillis();
        }
        
        /**
         * Active threads per core thread, for example 3 active on a core of 4 gives 0.75; a core
         * size of 0 yields 0 instead of dividing by zero.
         */
        public double getUtilizationRatio() {
            return corePoolSize > 0 ? (double) activeCount / corePoolSize : 0.0;
        }
        
        /**
         * Queued tasks per core thread, for example 10 queued on a core of 4 gives 2.5; returns 0
         * when the core size is 0.
         */
        public double getQueueRatio() {
            return corePoolSize > 0 ? (double) queueSize / corePoolSize : 0.0;
        }
    }
    
    /**
     * poolName is null for LOAD_LEVEL_CHANGED, and details is null for POOL_REGISTERED and
     * POOL_UNREGISTERED.
     */
    public static class LoadBalancingEvent {
        public final Type type;
        public final String poolName;
        public final String details;
        public final long timestamp;
        
        public enum Type {
            POOL_REGISTERED,
            POOL_UNREGISTERED,
            POOL_ADAPTED,
            LOAD_LEVEL_CHANGED
        }
        
        public LoadBalancingEvent(Type type, String poolName, String details) {
            this.type = type;
            this.poolName = poolName;
            this.details = details;
            this.timestamp = System.currentTimeMillis();
        }
    }
    
    public AdaptiveCPULoadBalancer() {
        // The cast to the com.sun.management interface is what exposes getProcessCpuLoad and
        // getSystemCpuLoad.
        this.osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        this.threadBean = ManagementFactory.getThreadMXBean();
        this.memoryBean = ManagementFactory.getMemoryMXBean();
        
        this.monitoringScheduler = Executors.newScheduledThreadPool(1, 
            createThreadFactory("LoadBalancer-Monitor"));
        
        // Initialize metrics
        updateMetrics();
        
        // Start monitoring
        startMonitoring();
        
        // Set last, so registerThreadPool is accepted only once monitoring is scheduled.
        this.isActive.set(true);
        LOGGER.info("Adaptive CPU load balancer initialized - Monitoring interval: {}ms", MONITORING_INTERVAL);
    }
    
    /**
     * Register a thread pool for load balancing
     */
    public void registerThreadPool(String poolName, ThreadPoolExecutor pool, LoadBalancingStrategy strategy) {
        // After shutdown this always throws, so a stopped balancer cannot take new pools.
        if (!isActive.get()) {
            throw new IllegalStateException("Load balancer is not active");
        }
        
        // Registering an existing name replaces its pool and strategy and resets its snapshot and
        // cooldown.
        managedPools.put(poolName, pool);
        poolStrategies.put(poolName, strategy);
        poolMetrics.put(poolName, new ThreadPoolMetrics(poolName));
        poolLastAdaptation.put(poolName, 0L);
        
        LOGGER.info("Registered thread pool '{}' with strategy: {}", poolName, strategy);
        // Listeners run on the caller's thread here, not on the monitor thread.
        fireEvent(new LoadBalancingEvent(LoadBalancingEvent.Type.POOL_REGISTERED, poolName, null));
    }
    
    /**
     * Unregister a thread pool from load balancing
     */
    public void unregisterThreadPool(String poolName) {
        // Works whether or not the balancer is active, and still fires the event for a name that
        // was never registered.
        managedPools.remove(poolName);
        poolStrategies.remove(poolName);
        poolMetrics.remove(poolName);
        poolLastAdaptation.remove(poolName);
        
        LOGGER.info("Unregistered thread pool '{}'", poolName);
        fireEvent(new LoadBalancingEvent(LoadBalancingEvent.Type.POOL_UNREGISTERED, poolName, null));
    }
    
    /**
     * Start monitoring system load and adapting thread pools
     */
    private void startMonitoring() {
        // Fixed rate means ticks are spaced from each scheduled start, not from the end of the
        // previous tick.
        monitoringScheduler.scheduleAtFixedRate(
            this::performMonitoring,
            MONITORING_INTERVAL,
            MONITORING_INTERVAL,
            TimeUnit.MILLISECONDS
        );
    }
    
    /**
     * Main monitoring loop
     */
    private void performMonitoring() {
        // The catch matters: if a run of scheduleAtFixedRate throws, the executor cancels every
        // later run, and monitoring would silently stop.
        try {
            // Update system metrics
            updateMetrics();
            
            // Update thread pool metrics
            updateThreadPoolMetrics();
            
            // Determine system load level
            updateSystemLoadLevel();
            
            // Perform adaptations if needed and cooldown has passed
            performAdaptiveLoadBalancing();
            
            // Maintain metrics history
            maintainMetricsHistory();
            
        } catch (Exception e) {
            LOGGER.debug("Error during load balancing monitoring", e);
        }
    }
    
    /**
     * Update system CPU and memory metrics
     */
    private void updateMetrics() {
        try {
            // Get CPU usage
            double cpuUsage = osBean.getProcessCpuLoad();
            // getProcessCpuLoad returns a negative value when the reading is unavailable; if the
            // system-wide value is negative too, the clamp below turns it into 0.
            if (cpuUsage < 0) {
                // Fallback to system-wide CPU load
                cpuUsage = osBean.getSystemCpuLoad();
            }
            
            // Get memory usage
            MemoryUsage heapMemory = memoryBean.getHeapMemoryUsage();
            // Used over max heap, for example 850 MB used of 1000 MB gives 0.85.
            double memoryUsage = (double) heapMemory.getUsed() / heapMemory.getMax();
            
            // Get thread metrics
            int activeThreads = threadBean.getThreadCount();
            long totalStartedThreads = threadBean.getTotalStartedThreadCount();
            
            CPUMetrics metrics = new CPUMetrics(
                System.currentTimeMillis(),
                Math.max(0.0, Math.min(1.0, cpuUsage)), // Clamp to [0,1]
                memoryUsage,
                activeThreads,
                totalStartedThreads,
                Runtime.getRuntime().availableProcessors()
            );
            
            // A failed sample leaves the previous one in place rather than clearing it.
            currentMetrics.set(metrics);
            
        } catch (Exception e) {
            LOGGER.debug("Error updating system metrics", e);
        }
    }
    
    /**
     * Update metrics for all managed thread pools
     */
    private void updateThreadPoolMetrics() {
        for (Map.Entry<String, ThreadPoolExecutor> entry : managedPools.entrySet()) {
            String poolName = entry.getKey();
            ThreadPoolExecutor pool = entry.getValue();
            // A pool removed between reading the entry and this lookup has no snapshot, so the
            // null check skips it.
            ThreadPoolMetrics metrics = poolMetrics.get(poolName);
            
            if (metrics != null) {
                metrics.update(
                    pool.getActiveCount(),
                    pool.getPoolSize(),
                    pool.getCorePoolSize(),
                    pool.getMaximumPoolSize(),
                    pool.getQueue().size(),
                    pool.getCompletedTaskCount(),
                    pool.getTaskCount()
                );
            }
        }
    }
    
    /**
     * Determine current system load level
     */
    private void updateSystemLoadLevel() {
        CPUMetrics metrics = currentMetrics.get();
        if (metrics == null) return;
        
        SystemLoadLevel newLevel;
        
        // Memory alone can force HIGH: cpu 0.2 with memory 0.9 is HIGH, not LOW, because this test
        // runs first.
        if (metrics.cpuUsage > HIGH_CPU_THRESHOLD || metrics.memoryUsage > HIGH_MEMORY_THRESHOLD) {
            newLevel = SystemLoadLevel.HIGH;
        } else if (metrics.cpuUsage < LOW_CPU_THRESHOLD) {
            newLevel = SystemLoadLevel.LOW;
        } else {
            newLevel = SystemLoadLevel.NORMAL;
        }
        
        // getAndSet returns the prior level, so the event fires only on a real transition, once
        // per change.
        SystemLoadLevel oldLevel = currentLoadLevel.getAndSet(newLevel);
        
        if (oldLevel != newLevel) {
            LOGGER.debug("System load level changed: {} -> {}", oldLevel, newLevel);
            fireEvent(new LoadBalancingEvent(
                LoadBalancingEvent.Type.LOAD_LEVEL_CHANGED, 
                null, 
                "Load level changed from " + oldLevel + " to " + newLevel
            ));
        }
    }
    
    /**
     * Perform adaptive load balancing for all managed pools
     */
    private void performAdaptiveLoadBalancing() {
        long currentTime = System.currentTimeMillis();
        
        // Check global adaptation cooldown
        if (currentTime - lastAdaptation.get() < ADAPTATION_COOLDOWN) {
            return;
        }
        
        // Read once, so every pool in this pass is judged against the same sample and level.
        CPUMetrics metrics = currentMetrics.get();
        SystemLoadLevel loadLevel = currentLoadLevel.get();
        
        boolean anyAdaptation = false;
        
        for (Map.Entry<String, ThreadPoolExecutor> entry : managedPools.entrySet()) {
            String poolName = entry.getKey();
            ThreadPoolExecutor pool = entry.getValue();
            LoadBalancingStrategy strategy = poolStrategies.get(poolName);
            ThreadPoolMetrics poolMetrics = this.poolMetrics.get(poolName);
            
            // Check pool-specific cooldown
            Long lastPoolAdaptation = poolLastAdaptation.get(poolName);
            // A missing entry, such as a pool unregistered mid-pass, is treated as off cooldown.
            if (lastPoolAdaptation != null && currentTime - lastPoolAdaptation < ADAPTATION_COOLDOWN) {
                continue;
            }
            
            // Only a real size change updates the cooldowns; a pass that changes nothing leaves
            // both timestamps alone.
            if (adaptThreadPool(poolName, pool, strategy, metrics, loadLevel, poolMetrics)) {
                poolLastAdaptation.put(poolName, currentTime);
                anyAdaptation = true;
            }
        }
        
        if (anyAdaptation) {
            lastAdaptation.set(currentTime);
            adaptationCount.incrementAndGet();
        }
    }
    
    /**
     * Adapt a specific thread pool based on current metrics and strategy
     */
    private boolean adaptThreadPool(String poolName, ThreadPoolExecutor pool, 
                                   LoadBalancingStrategy strategy, CPUMetrics metrics, 
                                   SystemLoadLevel loadLevel, ThreadPoolMetrics poolMetrics) {
        
        // Each strategy picks target sizes from the live pool values and the shared sample; if no
        // branch matches, the targets equal the current sizes and nothing changes.
        int currentCoreSize = pool.getCorePoolSize();
        int currentMaxSize = pool.getMaximumPoolSize();
        int newCoreSize = currentCoreSize;
        int newMaxSize = currentMaxSize;
        
        switch (strategy) {
            case CPU_ADAPTIVE:
                // Shrinks only when the CPU itself is above 0.8; a HIGH level caused only by
                // memory leaves this strategy alone. Core 4 and max 8 become core 3 and max 6.
                if (loadLevel == SystemLoadLevel.HIGH && metrics.cpuUsage > HIGH_CPU_THRESHOLD) {
                    // Reduce thread count under high CPU load
                    newCoreSize = Math.max(1, currentCoreSize - 1);
                    newMaxSize = Math.max(newCoreSize, currentMaxSize - 2);
                } else if (loadLevel == SystemLoadLevel.LOW && poolMetrics.queueSize > 0) {
                    // Increase thread count when CPU is underutilized
                    int maxThreads = Math.min(metrics.availableProcessors * 2, 32);
                    newCoreSize = Math.min(maxThreads, currentCoreSize + 1);
                    newMaxSize = Math.min(maxThreads, currentMaxSize + 2);
                }
                break;
                
            case MEMORY_ADAPTIVE:
                if (metrics.memoryUsage > HIGH_MEMORY_THRESHOLD) {
                    // Reduce thread count when memory is constrained
                    newCoreSize = Math.max(1, currentCoreSize - 1);
                    newMaxSize = Math.max(newCoreSize, currentMaxSize - 1);
                } else if (metrics.memoryUsage < 0.5 && poolMetrics.queueSize > 5) {
                    // Increase thread count when memory is available and queue is backing up
                    int maxThreads = Math.min(metrics.availableProcessors, 16);
                    newCoreSize = Math.min(maxThreads, currentCoreSize + 1);
                    newMaxSize = Math.min(maxThreads * 2, currentMaxSize + 1);
                }
                break;
                
            case QUEUE_ADAPTIVE:
                // Queue 10 with 3 active exceeds 6, so with 8 processors (cap 24) core 4 and max 8
                // become 6 and 11.
                if (poolMetrics.queueSize > poolMetrics.activeCount * 2) {
                    // Queue is backing up, increase threads
                    int maxThreads = Math.min(metrics.availableProcessors * 3, 24);
                    newCoreSize = Math.min(maxThreads, currentCoreSize + 2);
                    newMaxSize = Math.min(maxThreads, currentMaxSize + 3);
                } else if (poolMetrics.queueSize == 0 && poolMetrics.activeCount < currentCoreSize / 2) {
                    // Queue is empty and many threads are idle, reduce threads
                    newCoreSize = Math.max(1, currentCoreSize - 1);
                    // The floor of twice the new core can raise max while core drops: core 4 and
                    // max 5 become core 3 and max 6.
                    newMaxSize = Math.max(newCoreSize * 2, currentMaxSize - 1);
                }
                break;
                
            case BALANCED:
                // Computed here from the live core size rather than from the snapshot, whose core
                // size may lag by one resize.
                double utilizationRatio = (double) poolMetrics.activeCount / currentCoreSize;
                double queueRatio = (double) poolMetrics.queueSize / Math.max(1, currentCoreSize);
                
                // Balance decisions based on multiple factors
                if ((metrics.cpuUsage > 0.7 || metrics.memoryUsage > 0.8) && utilizationRatio > 0.8) {
                    // System under stress and pool highly utilized - reduce threads
                    newCoreSize = Math.max(1, currentCoreSize - 1);
                    newMaxSize = Math.max(newCoreSize, currentMaxSize - 1);
                } else if (metrics.cpuUsage < 0.4 && metrics.memoryUsage < 0.6 && queueRatio > 1.0) {
                    // System has capacity and queue is backing up - increase threads
                    int maxThreads = Math.min(metrics.availableProcessors * 2, 20);
                    newCoreSize = Math.min(maxThreads, currentCoreSize + 1);
                    newMaxSize = Math.min(maxThreads, currentMaxSize + 2);
                }
                break;
        }
        
        // Apply changes if needed
        boolean changed = false;
        // ThreadPoolExecutor rejects a core size above the maximum and a maximum below the core
        // size. So max is raised first, then core is set, then max takes its final value, which
        // lets core fall before max when both shrink.
        if (newMaxSize > currentMaxSize) {
            pool.setMaximumPoolSize(newMaxSize); // raise the maximum before a core size above it
        }
        if (newCoreSize != currentCoreSize) {
            pool.setCorePoolSize(newCoreSize);
            changed = true;
        }
        if (newMaxSize != currentMaxSize) {
            pool.setMaximumPoolSize(newMaxSize);
            changed = true;
        }
        
        // Logging and the POOL_ADAPTED event happen only when a size changed, and the event runs
        // on the monitor thread.
        if (changed) {
            LOGGER.debug("Adapted pool '{}': core {} -> {}, max {} -> {} (strategy: {}, load: {})",
                poolName, currentCoreSize, newCoreSize, currentMaxSize, newMaxSize, strategy, loadLevel);
            
            fireEvent(new LoadBalancingEvent(LoadBalancingEvent.Type.POOL_ADAPTED, poolName,
                String.format("Core: %d->%d, Max: %d->%d", currentCoreSize, newCoreSize, currentMaxSize, newMaxSize)));
        }
        
        return changed;
    }
    
    /**
     * Maintain metrics history (keep only recent entries)
     */
    private void maintainMetricsHistory() {
        CPUMetrics current = currentMetrics.get();
        if (current != null) {
            metricsHistory.offer(current);
            
            // Keep only recent history
            while (metricsHistory.size() > METRICS_HISTORY_SIZE) {
                metricsHistory.poll();
            }
        }
    }
    
    /**
     * Add event listener for load balancing events
     */
    public void addEventListener(Consumer<LoadBalancingEvent> listener) {
        // Listeners added here receive events from both the monitor thread and callers of register
        // and unregister.
        eventListeners.add(listener);
    }
    
    /**
     * Remove event listener
     */
    public void removeEventListener(Consumer<LoadBalancingEvent> listener) {
        eventListeners.remove(listener);
    }
    
    /**
     * Fire an event to all listeners
     */
    private void fireEvent(LoadBalancingEvent event) {
        // Each listener runs in its own try block, so one that throws neither stops later
        // listeners nor ends the current monitoring tick.
        for (Consumer<LoadBalancingEvent> listener : eventListeners) {
            try {
                listener.accept(event);
            } catch (Exception e) {
                LOGGER.debug("Error in load balancing event listener", e);
            }
        }
    }
    
    // Public interface methods
    
    public CPUMetrics getCurrentMetrics() {
        return currentMetrics.get();
    }
    
    public List<CPUMetrics> getMetricsHistory() {
        // Returns a copy of the queue, oldest first, so callers can iterate while the monitor adds
        // and trims.
        return new ArrayList<>(metricsHistory);
    }
    
    public Map<String, ThreadPoolMetrics> getThreadPoolMetrics() {
        // Copies the map, but the snapshot objects inside are the live ones and keep changing as
        // ticks run.
        return new ConcurrentHashMap<>(poolMetrics);
    }
    
    public SystemLoadLevel getCurrentLoadLevel() {
        return currentLoadLevel.get();
    }
    
    public LoadBalancingStats getStats() {
        return new LoadBalancingStats(
            isActive.get(),
            managedPools.size(),
            adaptationCount.get(),
            currentLoadLevel.get(),
            currentMetrics.get(),
            new ConcurrentHashMap<>(poolMetrics)
        );
    }
    
    /**
     * Create custom thread factory
     */
    private ThreadFactory createThreadFactory(String namePrefix) {
        // The counter lives in the factory, so threads are named prefix-1, prefix-2 and so on.
        return new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
                // Daemon, so the monitor thread alone does not keep the JVM running.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        };
    }
    
    /**
     * Shutdown the load balancer
     */
    public void shutdown() {
        // compareAndSet lets only the first caller proceed; repeated or concurrent calls return at
        // once.
        if (!isActive.compareAndSet(true, false)) {
            return;
        }
        
        LOGGER.info("Shutting down adaptive CPU load balancer...");
        
        // Shutdown monitoring
        try {
            monitoringScheduler.shutdown();
            // Waits up to five seconds for a running tick to finish before cancelling it with an
            // interrupt.
            if (!monitoringScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                monitoringScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            monitoringScheduler.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }
        
        // Clear data structures
        managedPools.clear();
        poolStrategies.clear();
        poolMetrics.clear();
        eventListeners.clear();
        
        LOGGER.info("Adaptive CPU load balancer shutdown complete");
    }
    
    // Statistics class
    public static class LoadBalancingStats {
        public final boolean isActive;
        public final int managedPoolCount;
        public final int totalAdaptations;
        public final SystemLoadLevel currentLoadLevel;
        public final CPUMetrics currentMetrics;
        public final Map<String, ThreadPoolMetrics> poolMetrics;
        
        public LoadBalancingStats(boolean isActive, int managedPoolCount, int totalAdaptations,
                                SystemLoadLevel currentLoadLevel, CPUMetrics currentMetrics,
                                Map<String, ThreadPoolMetrics> poolMetrics) {
            this.isActive = isActive;
            this.managedPoolCount = managedPoolCount;
            this.totalAdaptations = totalAdaptations;
            this.currentLoadLevel = currentLoadLevel;
            this.currentMetrics = currentMetrics;
            this.poolMetrics = poolMetrics;
        }
    }
}
