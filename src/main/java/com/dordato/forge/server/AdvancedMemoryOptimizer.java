/*
 * Keeps reusable pools of byte buffers and plain objects, and samples JVM heap and
 * garbage-collector figures on a background thread every 5000 ms to trim those pools as memory
 * pressure rises. Callers borrow and return through the public methods. A borrow the pools cannot
 * serve is counted as a miss and met with a fresh instance, while a return to a full or unknown
 * pool is left for the collector. Each tick takes a heap snapshot, turns collector-time deltas
 * into a pressure level, and runs a cleanup whose share and spacing depend on that level. It then
 * appends the snapshot to a bounded history. Pool maps, counters and metrics are shared between
 * caller threads and the monitoring thread through concurrent maps, queues and atomics; the
 * constructor starts monitoring, and shutdown stops it and empties every pool map.
 */
package com.dordato.forge.server;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Advanced memory optimizer with real-time monitoring and adaptive strategies
 */
public class AdvancedMemoryOptimizer {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-Memory");

    // Memory monitoring components
    private final MemoryMXBean memoryBean;
    /**
     * Collector beans are fetched once in the constructor; updateGCMetrics reads each of them on
     * every tick and keys the results by collector name.
     */
    private final List<GarbageCollectorMXBean> gcBeans;
    private final ScheduledExecutorService memoryScheduler;

    // Object pools for different types
    private final Map<Class<?>, ObjectPool<?>> objectPools = new ConcurrentHashMap<>();
    /**
     * Keyed by exact buffer capacity in bytes; borrowByteBuffer searches these keys for the
     * smallest fit, while returnByteBuffer needs an exact capacity match.
     */
    private final Map<Integer, ByteBufferPool> byteBufferPools = new ConcurrentHashMap<>();
    /**
     * Keyed by a caller-chosen name; createNamedPool with an existing name replaces the old pool
     * along with its idle objects.
     */
    private final Map<String, GenericPool<?>> namedPools = new ConcurrentHashMap<>();

    // Performance metrics
    private final AtomicReference<MemoryMetrics> currentMetrics = new AtomicReference<>();
    /**
     * Snapshots in arrival order with the oldest at the head, so each poll() trims the oldest
     * first.
     */
    private final ConcurrentLinkedQueue<MemoryMetrics> metricsHistory = new ConcurrentLinkedQueue<>();
    /**
     * Holds the latest sample per collector name; each entry keeps the cumulative totals that the
     * next tick subtracts from.
     */
    private final Map<String, GCMetrics> gcMetrics = new ConcurrentHashMap<>();

    // Optimization state
    private final AtomicLong totalPooledObjects = new AtomicLong(0);
    /**
     * These counters cover all three pool kinds and only grow; the stats object divides them in
     * getPoolHitRatio.
     */
    private final AtomicLong totalPoolHits = new AtomicLong(0);
    private final AtomicLong totalPoolMisses = new AtomicLong(0);
    private final AtomicLong totalBytesPooled = new AtomicLong(0);

    // Configuration
    private static final int MONITORING_INTERVAL = 5000; // 5 seconds
    /**
     * 720 ticks at 5000 ms each is 3,600,000 ms, one hour of snapshots at the nominal rate.
     */
    private static final int METRICS_HISTORY_SIZE = 720; // 1 hour at 5s intervals
    /**
     * Heap used over heap max above this ratio means HIGH pressure, whatever the GC time.
     */
    private static final double HIGH_MEMORY_THRESHOLD = 0.85;
    /**
     * Compared with collector milliseconds per 5000 ms tick, so more than 500 ms of GC within one
     * tick means HIGH.
     */
    private static final double GC_PRESSURE_THRESHOLD = 0.10; // 10% time in GC
    private static final int DEFAULT_POOL_SIZE = 100;
    private static final int MAX_POOL_SIZE = 1000;

    // Memory pressure management
    private final AtomicReference<MemoryPressureLevel> currentPressureLevel =
            new AtomicReference<>(MemoryPressureLevel.NORMAL);
    /**
     * HIGH cleanups are spaced by lastGCOptimization, while MEDIUM and NORMAL share
     * lastPoolCleanup, so a MEDIUM cleanup also postpones the next NORMAL one. Both start at 0, so
     * the first tick at a level runs its cleanup at once.
     */
    private final AtomicLong lastGCOptimization = new AtomicLong(0);
    private final AtomicLong lastPoolCleanup = new AtomicLong(0);

    // State
    private final AtomicBoolean isActive = new AtomicBoolean(false);

    /**
     * Construction starts monitoring itself, with no separate start call. The first tick comes
     * 5000 ms after scheduling, and isActive turns true only once the schedule is in place.
     */
    public AdvancedMemoryOptimizer() {
        this.memoryBean = ManagementFactory.getMemoryMXBean();
        this.gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        this.memoryScheduler = Executors.newScheduledThreadPool(1, createThreadFactory("Memory-Optimizer"));

        // Initialize common object pools
        initializeCommonPools();

        // Start monitoring
        startMemoryMonitoring();

        // shutdown depends on this flag being true; its compareAndSet then lets only one call do
        // the work.
        this.isActive.set(true);

        LOGGER.info("Advanced memory optimizer initialized - Monitoring interval: {}ms", MONITORING_INTERVAL);
    }

    /**
     * Initialize pools for commonly used objects
     */
    private void initializeCommonPools() {
        // ByteBuffer pools for different sizes
        int[] bufferSizes = {1024, 4096, 8192, 16384, 32768, 65536};
        // Six pools from 1024 to 65536 bytes, each capped at 100 idle buffers; any request above
        // 65536 bytes matches none of them and is always a miss.
        for (int size : bufferSizes) {
            byteBufferPools.put(size, new ByteBufferPool(size, DEFAULT_POOL_SIZE));
        }

        // Common object pools
        createObjectPool(StringBuilder.class, StringBuilder::new, DEFAULT_POOL_SIZE);
        createObjectPool(java.util.ArrayList.class, java.util.ArrayList::new, DEFAULT_POOL_SIZE);
        // The map pool keeps at most DEFAULT_POOL_SIZE / 2, that is 50 idle maps.
        createObjectPool(java.util.concurrent.ConcurrentHashMap.class,
                java.util.concurrent.ConcurrentHashMap::new, DEFAULT_POOL_SIZE / 2);

        LOGGER.debug("Initialized {} ByteBuffer pools and {} object pools",
                byteBufferPools.size(), objectPools.size());
    }

    /**
     * Create a new object pool for a specific type
     */
    public <T> void createObjectPool(Class<T> clazz, Supplier<T> factory, int maxSize) {
        // The simple name only labels the pool; the map key is the Class object itself, so two
        // classes sharing a simple name still get separate pools.
        ObjectPool<T> pool = new ObjectPool<>(clazz.getSimpleName(), factory, maxSize);
        // put replaces any pool already kept for this class, and the old pool's idle objects go
        // with it.
        objectPools.put(clazz, pool);

        LOGGER.debug("Created object pool for {}: max size {}", clazz.getSimpleName(), maxSize);
    }

    /**
     * Create a named generic pool
     */
    public <T> void createNamedPool(String name, Supplier<T> factory, int maxSize) {
        // Unlike ObjectPool, a GenericPool builds a new object from this factory whenever its
        // queue is empty.
        GenericPool<T> pool = new GenericPool<>(name, factory, maxSize);
        namedPools.put(name, pool);

        LOGGER.debug("Created named pool '{}': max size {}", name, maxSize);
    }

    /**
     * Borrow an object from the pool
     */
    @SuppressWarnings("unchecked")
    public <T> T borrowObject(Class<T> clazz) {
        // Lookup is by exact Class, so a pool registered for ArrayList does not serve a request
        // for one of its subclasses.
        ObjectPool<T> pool = (ObjectPool<T>) objectPools.get(clazz);
        if (pool != null) {
            // ObjectPool.borrow returns null when its queue is empty rather than building an
            // object, so an empty pool falls through to the miss path below.
            T object = pool.borrow();
            if (object != null) {
                totalPoolHits.incrementAndGet();
                return object;
            }
        }

        // A miss is counted both when no pool exists for the class and when its pool is empty.
        totalPoolMisses.incrementAndGet();

        // If no pool exists or pool is empty, create new instance
        try {
            // Needs a no-argument constructor reachable from here. A missing or inaccessible
            // constructor, an abstract class or a constructor that throws all surface as an
            // unchecked RuntimeException carrying the cause.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create instance of " + clazz.getSimpleName(), e);
        }
    }

    /**
     * Return an object to the pool
     */
    @SuppressWarnings("unchecked")
    public <T> void returnObject(Class<T> clazz, T object) {
        // Pools cannot hold null: the queues reject it, and borrow uses null to mean empty.
        if (object == null) return;

        ObjectPool<T> pool = (ObjectPool<T>) objectPools.get(clazz);
        // An object for a class with no pool, including every class after shutdown empties the
        // map, is left for the collector without being reset.
        if (pool != null) {
            // Clear known collection types before pooling
            resetObjectState(object);
            // If the pool already holds maxSize idle objects, the object is dropped even though it
            // has just been cleared.
            pool.returnObject(object);
        }
    }

    /**
     * Borrow from named pool
     */
    @SuppressWarnings("unchecked")
    public <T> T borrowFromNamedPool(String poolName) {
        // GenericPool.borrow falls back to its factory, so null comes back only when no pool has
        // this name or the factory itself returns null. The cast is unchecked, so a wrong T fails
        // with ClassCastException at the caller's assignment.
        GenericPool<T> pool = (GenericPool<T>) namedPools.get(poolName);
        if (pool != null) {
            T object = pool.borrow();
            if (object != null) {
                // A non-null result counts as a hit whether it came off the queue or from the
                // factory.
                totalPoolHits.incrementAndGet();
                return object;
            }
        }

        totalPoolMisses.incrementAndGet();
        return null;
    }

    /**
     * Return to named pool
     */
    @SuppressWarnings("unchecked")
    public <T> void returnToNamedPool(String poolName, T object) {
        if (object == null) return;

        GenericPool<T> pool = (GenericPool<T>) namedPools.get(poolName);
        if (pool != null) {
            // Uses the same reset as the typed pools, so named pools of StringBuilder, ArrayList
            // or ConcurrentHashMap are emptied too, and other types go back unchanged.
            resetObjectState(object);
            pool.returnObject(object);
        }
    }

    /**
     * Borrow ByteBuffer from appropriate pool
     */
    public ByteBuffer borrowByteBuffer(int size) {
        // Find the smallest pool that can accommodate the size
        Integer poolSize = byteBufferPools.keySet().stream()
                .filter(s -> s >= size)
                .min(Integer::compareTo)
                .orElse(null);

        // The stream above picks the smallest key at or above the request. A request for 5000
        // gives 8192, 1024 gives 1024, and 0 or a negative size gives 1024. Above 65536 nothing
        // fits and poolSize is null. The buffer's capacity is the pool size, not the requested
        // size.
        if (poolSize != null) {
            ByteBufferPool pool = byteBufferPools.get(poolSize);
            // ByteBufferPool.borrow allocates a fresh buffer when it is empty, so within range
            // this is never null and counts as a hit even when newly made.
            ByteBuffer buffer = pool.borrow();
            if (buffer != null) {
                // clear() sets position to 0 and limit to capacity but leaves the old bytes in
                // place, so readers must not rely on zeroed contents.
                buffer.clear();
                totalPoolHits.incrementAndGet();
                return buffer;
            }
        }

        totalPoolMisses.incrementAndGet();
        // An out-of-range request gets a heap buffer of exactly the asked size, which
        // returnByteBuffer later drops because no pool has that capacity. After shutdown every
        // request lands here, and a negative size then makes allocate throw
        // IllegalArgumentException.
        return ByteBuffer.allocate(size);
    }

    /**
     * Return ByteBuffer to pool
     */
    public void returnByteBuffer(ByteBuffer buffer) {
        if (buffer == null) return;

        int capacity = buffer.capacity();
        // Matching is by exact capacity, so a 5000-byte buffer from the fallback path finds no
        // pool and is discarded.
        ByteBufferPool pool = byteBufferPools.get(capacity);
        if (pool != null) {
            // Resetting before pooling means the next borrower sees position 0 and a full limit.
            buffer.clear();
            pool.returnBuffer(buffer);
        }
    }

    /**
     * Reset object state before pooling
     */
    private void resetObjectState(Object object) {
        // Only these three types are emptied, and any other pooled object goes back with its old
        // contents. instanceof also matches subclasses of the two collection types.
        try {
            if (object instanceof StringBuilder) {
                ((StringBuilder) object).setLength(0);
            } else if (object instanceof java.util.ArrayList) {
                ((java.util.ArrayList<?>) object).clear();
            } else if (object instanceof java.util.concurrent.ConcurrentHashMap) {
                ((java.util.concurrent.ConcurrentHashMap<?, ?>) object).clear();
            }
        } catch (Exception e) {
            // A failed reset is only logged, and the caller still pools the object afterwards.
            LOGGER.debug("Failed to reset object state for {}", object.getClass().getSimpleName(), e);
        }
    }

    /**
     * Start memory monitoring
     */
    private void startMemoryMonitoring() {
        // The initial delay equals the period, so nothing is sampled for the first 5000 ms and
        // getStats reports null metrics until then. Under scheduleAtFixedRate a run that throws
        // cancels all later runs, which is why performMemoryMonitoring catches everything.
        memoryScheduler.scheduleAtFixedRate(
                this::performMemoryMonitoring,
                MONITORING_INTERVAL,
                MONITORING_INTERVAL,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Perform memory monitoring and optimization
     */
    private void performMemoryMonitoring() {
        // Order matters: the pressure check reads the metrics and GC deltas gathered just before
        // it, and the cleanup reads that level. The history append comes last, so an aggressive
        // trim cannot remove the snapshot just taken. An exception ends only this tick.
        try {
            // Update memory metrics
            updateMemoryMetrics();

            // Update GC metrics
            updateGCMetrics();

            // Assess memory pressure
            updateMemoryPressureLevel();

            // Perform optimization based on pressure
            performMemoryOptimization();

            // Maintain metrics history
            maintainMetricsHistory();

        } catch (Exception e) {
            LOGGER.debug("Error during memory monitoring", e);
        }
    }

    /**
     * Update current memory metrics
     */
    private void updateMemoryMetrics() {
        // MemoryUsage reports max as -1 when it is undefined; the ratio helpers in MemoryMetrics
        // turn that into 0.0.
        MemoryUsage heapMemory = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeapMemory = memoryBean.getNonHeapMemoryUsage();

        // pooledMemory is estimated from pool sizes at this moment, before this tick's cleanup
        // runs.
        MemoryMetrics metrics = new MemoryMetrics(
                System.currentTimeMillis(),
                heapMemory.getUsed(),
                heapMemory.getMax(),
                heapMemory.getCommitted(),
                nonHeapMemory.getUsed(),
                nonHeapMemory.getMax(),
                nonHeapMemory.getCommitted(),
                calculateTotalPooledMemory()
        );

        // The snapshot is replaced whole, so readers see one tick's values and never a mix of two.
        currentMetrics.set(metrics);
    }

    /**
     * Update GC metrics
     */
    private void updateGCMetrics() {
        for (GarbageCollectorMXBean gcBean : gcBeans) {
            String gcName = gcBean.getName();
            long collectionCount = gcBean.getCollectionCount();
            long collectionTime = gcBean.getCollectionTime();

            // A collector seen for the first time stores deltas of 0, so the first tick can never
            // show GC pressure. Later deltas cover the time since the previous sample. Example:
            // totals of 12 collections and 400 ms after a prior 10 and 150 ms give deltas of 2 and
            // 250 ms.
            GCMetrics existing = gcMetrics.get(gcName);
            if (existing != null) {
                // Calculate delta
                long deltaCount = collectionCount - existing.totalCollections;
                long deltaTime = collectionTime - existing.totalTime;

                GCMetrics updated = new GCMetrics(
                        gcName, collectionCount, collectionTime,
                        deltaCount, deltaTime, System.currentTimeMillis()
                );
                gcMetrics.put(gcName, updated);
            } else {
                gcMetrics.put(gcName, new GCMetrics(
                        gcName, collectionCount, collectionTime,
                        0, 0, System.currentTimeMillis()
                ));
            }
        }
    }

    /**
     * Update memory pressure level
     */
    private void updateMemoryPressureLevel() {
        MemoryMetrics metrics = currentMetrics.get();
        if (metrics == null) return;

        // Example: 900 MB used of a 1000 MB max gives 0.9, which is above 0.85, so the level is
        // HIGH.
        double heapUsageRatio = (double) metrics.heapUsed / metrics.heapMax;
        double gcPressure = calculateGCPressure();

        MemoryPressureLevel newLevel;
        // Either signal alone is enough, and the tests are strict. Heap at exactly 0.85 with GC at
        // exactly 0.10 falls to MEDIUM; 0.7 heap with 0.03 GC is MEDIUM; 0.5 heap with 0.02 GC is
        // NORMAL.
        if (heapUsageRatio > HIGH_MEMORY_THRESHOLD || gcPressure > GC_PRESSURE_THRESHOLD) {
            newLevel = MemoryPressureLevel.HIGH;
        } else if (heapUsageRatio > 0.6 || gcPressure > 0.05) {
            newLevel = MemoryPressureLevel.MEDIUM;
        } else {
            newLevel = MemoryPressureLevel.NORMAL;
        }

        // getAndSet stores the new level and hands back the old one in one step, so each
        // transition is logged once.
        MemoryPressureLevel oldLevel = currentPressureLevel.getAndSet(newLevel);

        if (oldLevel != newLevel) {
            LOGGER.debug("Memory pressure level changed: {} -> {} (heap: {}%, GC: {}%)",
                    oldLevel, newLevel, String.format("%.1f", heapUsageRatio * 100),
                    String.format("%.1f", gcPressure * 100));
        }
    }

    /**
     * Calculate GC pressure (fraction of time spent in GC)
     */
    private double calculateGCPressure() {
        long totalGCTime = 0;
        // The denominator is the nominal interval, not the measured gap between the two samples.
        long monitoringPeriod = MONITORING_INTERVAL; // 5 seconds in ms

        for (GCMetrics metrics : gcMetrics.values()) {
            // Sums every collector's delta. Example: 300 ms from one collector plus 250 ms from
            // another is 550 / 5000 = 0.11, which is HIGH; 300 ms alone is 0.06, which is MEDIUM.
            totalGCTime += metrics.deltaTime;
        }

        // Fraction of the monitoring period spent in GC
        return monitoringPeriod > 0 ? (double) totalGCTime / monitoringPeriod : 0.0;
    }

    /**
     * Perform memory optimization based on pressure level
     */
    private void performMemoryOptimization() {
        long currentTime = System.currentTimeMillis();
        MemoryPressureLevel pressureLevel = currentPressureLevel.get();

        switch (pressureLevel) {
            case HIGH:
                // The test is strict: with ticks exactly 5000 ms apart, a gap of exactly 10000 ms
                // fails, so the next aggressive run comes 15000 ms later. Likewise 30000 means
                // every seventh tick and 120000 every twenty-fifth.
                if (currentTime - lastGCOptimization.get() > 10000) { // Every 10 seconds
                    performAggressiveOptimization();
                    lastGCOptimization.set(currentTime);
                }
                break;

            case MEDIUM:
                // MEDIUM shares lastPoolCleanup with NORMAL, so after a drop to NORMAL the next
                // light run waits 120000 ms from the last moderate run.
                if (currentTime - lastPoolCleanup.get() > 30000) { // Every 30 seconds
                    performModerateOptimization();
                    lastPoolCleanup.set(currentTime);
                }
                break;

            case NORMAL:
                if (currentTime - lastPoolCleanup.get() > 120000) { // Every 2 minutes
                    performLightOptimization();
                    lastPoolCleanup.set(currentTime);
                }
                break;
        }
    }

    /**
     * Perform aggressive memory optimization
     */
    private void performAggressiveOptimization() {
        // System.gc() is only a request the JVM may ignore. Every pool is then halved, and the
        // history is cut to 360 snapshots (METRICS_HISTORY_SIZE / 2).
        LOGGER.debug("Performing aggressive memory optimization");

        // Suggest GC
        System.gc();

        // Clear 50% of all pools
        cleanAllPools(0.5);

        // Clear some metrics history
        while (metricsHistory.size() > METRICS_HISTORY_SIZE / 2) {
            metricsHistory.poll();
        }
    }

    /**
     * Perform moderate memory optimization
     */
    private void performModerateOptimization() {
        // Removes a quarter of each pool and cuts the history to 540 snapshots (720 * 3 / 4).
        LOGGER.debug("Performing moderate memory optimization");

        // Clear 25% of all pools
        cleanAllPools(0.25);

        // Clear some metrics history
        while (metricsHistory.size() > METRICS_HISTORY_SIZE * 3 / 4) {
            metricsHistory.poll();
        }
    }

    /**
     * Perform light memory optimization
     */
    private void performLightOptimization() {
        // Trims a tenth of each pool and leaves the history alone, so under NORMAL the history
        // fills to its full 720.
        LOGGER.debug("Performing light memory optimization");

        // Clear 10% of all pools
        cleanAllPools(0.1);
    }

    /**
     * Clean all pools by specified ratio
     */
    private void cleanAllPools(double cleanupRatio) {
        // Clean object pools
        for (ObjectPool<?> pool : objectPools.values()) {
            // Each pool's cleanup removes (int)(size × ratio) entries, truncated toward zero. A
            // pool of 7 loses none at 0.1, a pool of 100 loses 50 at 0.5, and any pool under 10
            // idle entries never shrinks under light cleanup.
            pool.cleanup(cleanupRatio);
        }

        // Clean named pools
        for (GenericPool<?> pool : namedPools.values()) {
            pool.cleanup(cleanupRatio);
        }

        // Clean ByteBuffer pools
        for (ByteBufferPool pool : byteBufferPools.values()) {
            pool.cleanup(cleanupRatio);
        }

        // Update total object count
        updatePooledObjectCount();
    }

    /**
     * Calculate total memory used by pools
     */
    private long calculateTotalPooledMemory() {
        // Buffers count capacity times idle count, and typed pools count 64 bytes per idle object;
        // named pools are not included. Example: 10 idle 4096-byte buffers plus 20 idle
        // StringBuilders give 40960 + 1280 = 42240.
        long total = 0;

        for (Map.Entry<Integer, ByteBufferPool> entry : byteBufferPools.entrySet()) {
            total += entry.getKey() * entry.getValue().size();
        }

        for (ObjectPool<?> pool : objectPools.values()) {
            total += pool.size() * 64; // Rough estimate per object
        }

        return total;
    }

    /**
     * Update count of pooled objects
     */
    private void updatePooledObjectCount() {
        // count sums idle entries from all three pool kinds, while bytes covers buffers only, at
        // their fixed capacity.
        long count = 0;
        long bytes = 0;

        for (ObjectPool<?> pool : objectPools.values()) {
            count += pool.size();
        }

        for (GenericPool<?> pool : namedPools.values()) {
            count += pool.size();
        }

        for (ByteBufferPool pool : byteBufferPools.values()) {
            count += pool.size();
            bytes += pool.size() * pool.bufferSize;
        }

        totalPooledObjects.set(count);
        totalBytesPooled.set(bytes);
    }

    /**
     * Maintain metrics history size
     */
    private void maintainMetricsHistory() {
        // Runs after the cleanup step, and the loop keeps only the newest 720 snapshots.
        // ConcurrentLinkedQueue.size() walks the whole queue, so each check grows with the history
        // length.
        MemoryMetrics current = currentMetrics.get();
        if (current != null) {
            metricsHistory.offer(current);

            while (metricsHistory.size() > METRICS_HISTORY_SIZE) {
                metricsHistory.poll();
            }
        }
    }

    /**
     * Get comprehensive optimization statistics
     */
    public MemoryOptimizationStats getStats() {
        // Counts are recomputed first, since otherwise they would only be as fresh as the last
        // cleanup. gcMetrics is copied into a new map so later ticks do not show up in the
        // returned stats, and its entries are immutable.
        updatePooledObjectCount();

        return new MemoryOptimizationStats(
                isActive.get(),
                currentMetrics.get(),
                currentPressureLevel.get(),
                objectPools.size(),
                namedPools.size(),
                byteBufferPools.size(),
                totalPooledObjects.get(),
                totalBytesPooled.get(),
                totalPoolHits.get(),
                totalPoolMisses.get(),
                new ConcurrentHashMap<>(gcMetrics)
        );
    }

    /**
     * Create thread factory
     */
    private ThreadFactory createThreadFactory(String namePrefix) {
        // threadNumber starts at 1, so the single worker is named "Memory-Optimizer-1".
        return new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
                // A daemon thread does not keep the JVM alive if shutdown is never called.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        };
    }

    /**
     * Shutdown the memory optimizer
     */
    public void shutdown() {
        // Only the first call gets past this compareAndSet; later or racing calls return at once.
        if (!isActive.compareAndSet(true, false)) {
            return;
        }

        LOGGER.info("Shutting down advanced memory optimizer...");

        try {
            memoryScheduler.shutdown();
            // Waits up to 5 seconds for a running tick to finish, then interrupts it.
            if (!memoryScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                memoryScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            memoryScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // Clear all pools
        objectPools.clear();
        // Once the maps are empty, borrows still work but always miss. Typed borrows use
        // reflection, named borrows return null, buffer borrows allocate the exact size, and every
        // return is dropped.
        namedPools.clear();
        byteBufferPools.clear();

        LOGGER.info("Advanced memory optimizer shutdown complete");
    }

    // Supporting classes and enums

    public enum MemoryPressureLevel {
        /**
         * Declared in rising order; updateMemoryPressureLevel assigns these levels, and
         * performMemoryOptimization switches on them.
         */
        NORMAL, MEDIUM, HIGH
    }

    /**
     * Immutable snapshot of one tick; byte values come from MemoryUsage, and pooledMemory comes
     * from the pool estimate.
     */
    public static class MemoryMetrics {
        public final long timestamp;
        public final long heapUsed;
        public final long heapMax;
        public final long heapCommitted;
        public final long nonHeapUsed;
        public final long nonHeapMax;
        public final long nonHeapCommitted;
        public final long pooledMemory;

        public MemoryMetrics(long timestamp, long heapUsed, long heapMax, long heapCommitted,
                             long nonHeapUsed, long nonHeapMax, long nonHeapCommitted, long pooledMemory) {
            this.timestamp = timestamp;
            this.heapUsed = heapUsed;
            this.heapMax = heapMax;
            this.heapCommitted = heapCommitted;
            this.nonHeapUsed = nonHeapUsed;
            this.nonHeapMax = nonHeapMax;
            this.nonHeapCommitted = nonHeapCommitted;
            this.pooledMemory = pooledMemory;
        }

        /**
         * A max of 0 or less, including the -1 for an undefined max, gives 0.0. Example: 300 used
         * of 1200 max gives 0.25.
         */
        public double getHeapUsageRatio() {
            return heapMax > 0 ? (double) heapUsed / heapMax : 0.0;
        }

        public double getNonHeapUsageRatio() {
            return nonHeapMax > 0 ? (double) nonHeapUsed / nonHeapMax : 0.0;
        }
    }

    /**
     * Totals are the collector's cumulative count and milliseconds read from its bean; deltas are
     * the change since the previous sample, 0 on first sight.
     */
    public static class GCMetrics {
        public final String name;
        public final long totalCollections;
        public final long totalTime;
        public final long deltaCollections;
        public final long deltaTime;
        public final long timestamp;

        public GCMetrics(String name, long totalCollections, long totalTime,
                         long deltaCollections, long deltaTime, long timestamp) {
            this.name = name;
            this.totalCollections = totalCollections;
            this.totalTime = totalTime;
            this.deltaCollections = deltaCollections;
            this.deltaTime = deltaTime;
            this.timestamp = timestamp;
        }
    }

    /**
     * currentSize mirrors the queue length, so cap checks and size() avoid
     * ConcurrentLinkedQueue.size(), which walks the queue.
     */
    private static class ObjectPool<T> {
        private final String name;
        private final Supplier<T> factory;
        private final ConcurrentLinkedQueue<T> pool = new ConcurrentLinkedQueue<>();
        private final AtomicInteger currentSize = new AtomicInteger(0);
        private final int maxSize;

        public ObjectPool(String name, Supplier<T> factory, int maxSize) {
            this.name = name;
            this.factory = factory;
            this.maxSize = maxSize;
        }

        /**
         * Returns null on an empty queue without building anything, which leaves creation to
         * borrowObject's reflective path.
         */
        public T borrow() {
            T object = pool.poll();
            if (object != null) {
                currentSize.decrementAndGet();
            }
            return object;
        }

        public void returnObject(T object) {
            // Once maxSize objects are idle the return is dropped. Example: with a cap of 50 and
            // 50 idle maps, a returned map is left for the collector.
            if (object != null && currentSize.get() < maxSize) {
                pool.offer(object);
                currentSize.incrementAndGet();
            }
        }

        public int size() {
            return currentSize.get();
        }

        public void cleanup(double ratio) {
            // The count to remove is fixed from the size at entry. If a borrower empties the queue
            // meanwhile, a null poll skips the decrement, so the counter is not lowered for
            // objects already taken.
            int toRemove = (int) (currentSize.get() * ratio);
            for (int i = 0; i < toRemove; i++) {
                if (pool.poll() != null) {
                    currentSize.decrementAndGet();
                }
            }
        }
    }

    /**
     * Uses the same queue-plus-counter scheme as ObjectPool, but its borrow falls back to the
     * factory instead of returning null.
     */
    private static class GenericPool<T> {
        private final String name;
        private final Supplier<T> factory;
        private final ConcurrentLinkedQueue<T> pool = new ConcurrentLinkedQueue<>();
        private final AtomicInteger currentSize = new AtomicInteger(0);
        private final int maxSize;

        public GenericPool(String name, Supplier<T> factory, int maxSize) {
            this.name = name;
            this.factory = factory;
            this.maxSize = maxSize;
        }

        public T borrow() {
            T object = pool.poll();
            if (object != null) {
                currentSize.decrementAndGet();
                return object;
            }
            // An object made here is not counted in currentSize until it is returned.
            return factory.get();
        }

        public void returnObject(T object) {
            if (object != null && currentSize.get() < maxSize) {
                pool.offer(object);
                currentSize.incrementAndGet();
            }
        }

        public int size() {
            return currentSize.get();
        }

        public void cleanup(double ratio) {
            int toRemove = (int) (currentSize.get() * ratio);
            for (int i = 0; i < toRemove; i++) {
                if (pool.poll() != null) {
                    currentSize.decrementAndGet();
                }
            }
        }
    }

    /**
     * Serves one fixed capacity; initializeCommonPools uses the same value for this pool's
     * bufferSize and its key in byteBufferPools.
     */
    private static class ByteBufferPool {
        private final int bufferSize;
        private final ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();
        private final AtomicInteger currentSize = new AtomicInteger(0);
        private final int maxSize;

        public ByteBufferPool(int bufferSize, int maxSize) {
            this.bufferSize = bufferSize;
            this.maxSize = maxSize;
        }

        public ByteBuffer borrow() {
            ByteBuffer buffer = pool.poll();
            if (buffer != null) {
                currentSize.decrementAndGet();
                return buffer;
            }
            // ByteBuffer.allocate gives a heap buffer with zeroed contents and this pool's exact
            // capacity.
            return ByteBuffer.allocate(bufferSize);
        }

        public void returnBuffer(ByteBuffer buffer) {
            // Rejects a buffer whose capacity differs from this pool's, on top of the exact-key
            // lookup in returnButeBuffer.
            if (buffer != null && buffer.capacity() == bufferSize && currentSize.get() < maxSize) {
                pool.offer(buffer);
                currentSize.incrementAndGet();
            }
        }

        public int size() {
            return currentSize.get();
        }

        public void cleanup(double ratio) {
            // Same truncating rule as the other pools: 100 idle at 0.5 removes 50, and 1 idle at
            // 0.5 removes none.
            int toRemove = (int) (currentSize.get() * ratio);
            for (int i = 0; i < toRemove; i++) {
                if (pool.poll() != null) {
                    currentSize.decrementAndGet();
                }
            }
        }
    }

    /**
     * Point-in-time values built by getStats; the fields never change after construction.
     */
    public static class MemoryOptimizationStats {
        public final boolean isActive;
        public final MemoryMetrics currentMetrics;
        public final MemoryPressureLevel pressureLevel;
        public final int objectPoolCount;
        public final int namedPoolCount;
        public final int byteBufferPoolCount;
        public final long totalPooledObjects;
        public final long totalBytesPooled;
        public final long totalPoolHits;
        public final long totalPoolMisses;
        public final Map<String, GCMetrics> gcMetrics;

        public MemoryOptimizationStats(boolean isActive, MemoryMetrics currentMetrics,
                                       MemoryPressureLevel pressureLevel, int objectPoolCount,
                                       int namedPoolCount, int byteBufferPoolCount,
                                       long totalPooledObjects, long totalBytesPooled,
                                       long totalPoolHits, long totalPoolMisses,
                                       Map<String, GCMetrics> gcMetrics) {
            this.isActive = isActive;
            this.currentMetrics = currentMetrics;
            this.pressureLevel = pressureLevel;
            this.objectPoolCount = objectPoolCount;
            this.namedPoolCount = namedPoolCount;
            this.byteBufferPoolCount = byteBufferPoolCount;
            this.totalPooledObjects = totalPooledObjects;
            this.totalBytesPooled = totalBytesPooled;
            this.totalPoolHits = totalPoolHits;
            this.totalPoolMisses = totalPoolMisses;
            this.gcMetrics = gcMetrics;
        }

        /**
         * Example: 30 hits and 10 misses give 0.75; with no requests yet it returns 0.0 instead of
         * dividing by zero.
         */
        public double getPoolHitRatio() {
            long totalRequests = totalPoolHits + totalPoolMisses;
            return totalRequests > 0 ? (double) totalPoolHits / totalRequests : 0.0;
        }

        /**
         * Counts pools, not pooled objects; right after construction this is 3 + 0 + 6 = 9.
         */
        public int getTotalPoolCount() {
            return objectPoolCount + namedPoolCount + byteBufferPoolCount;
        }
    }
}
