/*
 * Keeps per-type queues of idle, reusable objects (quads, chunk meshes, voxel data, two kinds of
 * lists, int and float arrays, and string builders) so callers can borrow an object and hand it
 * back instead of allocating a new one. The constructor builds each pool through createPool, which
 * also records it by name in a shared registry that maintenance and statistics walk. Callers pair
 * each acquire with a release. Release resets the object and requeues it while its pool has room.
 * start() pre-fills the pools and schedules a background task that, as the config flags allow,
 * shrinks them and logs statistics; shutdown() stops that task and empties every pool.
 */
package com.dordato.forge.optimization.memory;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.optimization.server.SimplifiedChunkMesh;
import com.dordato.forge.optimization.server.SimplifiedQuad;
import com.dordato.forge.optimization.server.VoxelData;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;

/**
 * 메모리 최적화를 위한 객체 풀링 시스템
 * 자주 사용되는 객체들의 재사용을 통해 GC 압박 감소
 * 
 * Features:
 * - 타입별 객체 풀링 및 재사용
 * - 자동 풀 크기 조정 및 정리
 * - 메모리 사용량 추적
 * - 풀 히트율 모니터링
 * - 스레드 안전성 보장
 */
public class ObjectPoolManager {
    
    private static final Logger LOGGER = DordatoMod.LOGGER;
    
    // Object pools for different types
    private final ObjectPool<SimplifiedQuad> quadPool;
    private final ObjectPool<SimplifiedChunkMesh> meshPool;
    private final ObjectPool<VoxelData> voxelDataPool;
    private final ObjectPool<ArrayList<SimplifiedQuad>> quadListPool;
    private final ObjectPool<ArrayList<VoxelData>> voxelListPool;
    private final ObjectPool<int[]> intArrayPool;
    private final ObjectPool<float[]> floatArrayPool;
    private final ObjectPool<StringBuilder> stringBuilderPool;
    
    // Pool management
    private final Map<String, ObjectPool<?>> poolRegistry;
    /**
     * The same config instance is passed to every pool built in the constructor, so
     * prePopulateSize, minPoolSize, targetPoolSize and averageObjectSizeBytes apply to all eight
     * pools alike; only maxSize differs per pool.
     */
    private final PoolManagerConfig config;
    /**
     * Single daemon thread that runs the maintenance task scheduled by start(); shutdown() stops
     * it.
     */
    private final ScheduledExecutorService cleanupScheduler;
    
    // Statistics
    private final AtomicLong totalAcquisitions;
    /**
     * Manager-wide counters bumped by the typed acquire and release wrappers and by
     * withPooledObject; each pool also keeps its own counters, which getStats reports per pool.
     */
    private final AtomicLong totalReleases;
    private final AtomicLong totalCreations;
    private final AtomicLong totalCleanups;
    
    // State
    private volatile boolean isRunning;
    
    /**
     * 객체 풀 관리자 설정
     */
    public static class PoolManagerConfig {
        // Pool sizes
        public final int quadPoolSize;
        public final int meshPoolSize;
        public final int voxelDataPoolSize;
        public final int listPoolSize;
        public final int arrayPoolSize;
        public final int stringBuilderPoolSize;
        
        // Pool parameters
        public final int defaultArraySize;
        public final int defaultStringBuilderCapacity;
        /**
         * Upper bound on how many objects each pool builds in prePopulate, further capped at half
         * that pool's maxSize.
         */
        public final int prePopulateSize;
        /**
         * Floor used by cleanup: a pool is shrunk to the larger of maxSize / 4 and this value.
         */
        public final int minPoolSize;
        /**
         * Ceiling used by trim: a pool is shrunk to the smaller of maxSize / 2 and this value.
         */
        public final int targetPoolSize;
        
        // Memory management
        public final long averageObjectSizeBytes;
        /**
         * Serves as both the initial delay and the period of the maintenance task, in seconds.
         */
        public final int cleanupIntervalSeconds;
        public final boolean enablePeriodicCleanup;
        public final boolean enablePeriodicTrimming;
        public final boolean enablePeriodicStats;
        
        public PoolManagerConfig(
            int quadPoolSize, int meshPoolSize, int voxelDataPoolSize, int listPoolSize,
            int arrayPoolSize, int stringBuilderPoolSize, int defaultArraySize, 
            int defaultStringBuilderCapacity, int prePopulateSize, int minPoolSize, 
            int targetPoolSize, long averageObjectSizeBytes, int cleanupIntervalSeconds,
            boolean enablePeriodicCleanup, boolean enablePeriodicTrimming, boolean enablePeriodicStats) {
            
            this.quadPoolSize = quadPoolSize;
            this.meshPoolSize = meshPoolSize;
            this.voxelDataPoolSize = voxelDataPoolSize;
            this.listPoolSize = listPoolSize;
            this.arrayPoolSize = arrayPoolSize;
            this.stringBuilderPoolSize = stringBuilderPoolSize;
            this.defaultArraySize = defaultArraySize;
            this.defaultStringBuilderCapacity = defaultStringBuilderCapacity;
            this.prePopulateSize = prePopulateSize;
            this.minPoolSize = minPoolSize;
            this.targetPoolSize = targetPoolSize;
            this.averageObjectSizeBytes = averageObjectSizeBytes;
            this.cleanupIntervalSeconds = cleanupIntervalSeconds;
            this.enablePeriodicCleanup = enablePeriodicCleanup;
            this.enablePeriodicTrimming = enablePeriodicTrimming;
            this.enablePeriodicStats = enablePeriodicStats;
        }
        
        /**
         * Arguments follow constructor order: the quad pool holds up to 1000 idle objects, mesh
         * 100, voxel 2000, each list pool 200, each array pool 100 and the StringBuilder pool 50;
         * arrays are 1024 long, builders start at capacity 256, objects are estimated at 128
         * bytes, and maintenance runs every 300 seconds with cleanup, trim and stats logging all
         * enabled.
         */
        public static PoolManagerConfig createDefault() {
            return new PoolManagerConfig(
                1000, 100, 2000, 200, 100, 50,  // Pool sizes
                1024, 256,                      // Default sizes
                50, 10, 100,                    // Pool parameters
                128, 300,                       // Memory management
                true, true, true                // Feature flags
            );
        }
        
        @Override
        public String toString() {
            // Lists only the six size limits, not the tuning values or feature flags.
            return String.format("PoolManagerConfig{quad=%d, mesh=%d, voxel=%d, list=%d, array=%d, sb=%d}",
                quadPoolSize, meshPoolSize, voxelDataPoolSize, listPoolSize, arrayPoolSize, stringBuilderPoolSize);
        }
    }
    
    /**
     * 제네릭 객체 풀
     */
    private static class ObjectPool<T> {
        private final String name;
        private final Supplier<T> factory;
        private final Consumer<T> resetFunction;
        private final int maxSize;
        private final PoolManagerConfig config;
        
        /**
         * Idle objects waiting to be handed out; a lock-free queue lets acquire and release run
         * from several threads without locking.
         */
        private final ConcurrentLinkedQueue<T> pool;
        /**
         * Idle count kept beside the queue because ConcurrentLinkedQueue.size() walks every node;
         * it moves with each offer and poll, so it can briefly differ from the real queue length
         * while another thread is between the two steps.
         */
        private final AtomicInteger currentSize;
        private final AtomicLong acquisitions;
        private final AtomicLong releases;
        private final AtomicLong creations;
        private final AtomicLong resets;
        
        public ObjectPool(String name, Supplier<T> factory, Consumer<T> resetFunction, 
                         int maxSize, PoolManagerConfig config) {
            this.name = name;
            this.factory = factory;
            this.resetFunction = resetFunction;
            this.maxSize = maxSize;
            this.config = config;
            
            this.pool = new ConcurrentLinkedQueue<>();
            this.currentSize = new AtomicInteger(0);
            this.acquisitions = new AtomicLong(0);
            this.releases = new AtomicLong(0);
            this.creations = new AtomicLong(0);
            this.resets = new AtomicLong(0);
        }
        
        /**
         * Takes an idle object if one is queued, otherwise builds a new one through the factory;
         * the caller owns the result until it passes it to release.
         */
        public T acquire() {
            T object = pool.poll();
            
            if (object == null) {
                // Pool is empty, create new object
                object = factory.get();
                creations.incrementAndGet();
            } else {
                // Only objects taken from the queue lower the idle count; freshly built ones were
                // never counted in it.
                currentSize.decrementAndGet();
            }
            
            acquisitions.incrementAndGet();
            return object;
        }
        
        /**
         * Requeues the object only if it is non-null and fewer than maxSize objects are idle;
         * otherwise it is dropped for the garbage collector. The release counter rises in every
         * case, including null and dropped objects.
         */
        public void release(T object) {
            if (object != null && currentSize.get() < maxSize) {
                // If the reset function throws, the object is discarded rather than queued
                // half-reset, and neither the reset count nor the idle count moves.
                try {
                    // Reset object to clean state
                    resetFunction.accept(object);
                    resets.incrementAndGet();
                    
                    // Add back to pool
                    pool.offer(object);
                    currentSize.incrementAndGet();
                    
                } catch (Exception e) {
                    // Object reset failed, don't add back to pool
                }
            }
            
            releases.incrementAndGet();
        }
        
        public void prePopulate() {
            // With the defaults the quad pool (max 1000) gets min(500, 50) = 50 objects and the
            // StringBuilder pool (max 50) gets min(25, 50) = 25. Each is counted as a creation, so
            // these objects enter the acquisitions-minus-creations figure that PoolStats reports
            // as the hit rate.
            int targetSize = Math.min(maxSize / 2, config.prePopulateSize);
            
            for (int i = 0; i < targetSize; i++) {
                T object = factory.get();
                pool.offer(object);
                currentSize.incrementAndGet();
                creations.incrementAndGet();
            }
        }
        
        public void cleanup() {
            // Drops idle objects until at most max(maxSize / 4, minPoolSize) remain; with the
            // defaults the quad pool keeps 250, the mesh pool 25 and the StringBuilder pool
            // max(12, 10) = 12. Dropped objects are left for the garbage collector.
            int targetSize = Math.max(maxSize / 4, config.minPoolSize);
            
            while (currentSize.get() > targetSize) {
                T object = pool.poll();
                // Stops if another thread emptied the queue first, so the loop cannot spin on a
                // count that no longer matches the queue.
                if (object == null) break;
                
                currentSize.decrementAndGet();
            }
        }
        
        public void trim() {
            // Shrinks to min(maxSize / 2, targetPoolSize): with the defaults that is 100 for
            // quads, voxels and both list pools, 50 for meshes and both array pools, and 25 for
            // StringBuilders. Periodic maintenance runs cleanup and then trim, so a pool ends at
            // the lower of the two targets, e.g. 100 rather than 250 for quads but 25 rather than
            // 50 for meshes.
            int targetSize = Math.min(maxSize / 2, config.targetPoolSize);
            
            while (currentSize.get() > targetSize) {
                T object = pool.poll();
                if (object == null) break;
                
                currentSize.decrementAndGet();
            }
        }
        
        /**
         * Sets the idle count straight to zero after emptying the queue; the lifetime counters
         * keep their values.
         */
        public void clear() {
            pool.clear();
            currentSize.set(0);
        }
        
        public PoolStats getStats() {
            return new PoolStats(
                name, currentSize.get(), maxSize, acquisitions.get(), 
                releases.get(), creations.get(), resets.get(),
                estimateMemoryUsage()
            );
        }
        
        /**
         * Multiplies the idle count by the one configured average size, e.g. 100 idle quads at the
         * default 128 bytes give 12800 bytes; objects currently handed out are not counted.
         */
        private long estimateMemoryUsage() {
            // Rough estimate based on current size and average object size
            return currentSize.get() * config.averageObjectSizeBytes;
        }
    }
    
    /**
     * 객체 풀 통계
     */
    public static class PoolStats {
        public final String name;
        public final int currentSize;
        public final int maxSize;
        public final long acquisitions;
        public final long releases;
        public final long creations;
        public final long resets;
        public final long estimatedMemoryBytes;
        
        public PoolStats(String name, int currentSize, int maxSize, long acquisitions, 
                        long releases, long creations, long resets, long estimatedMemoryBytes) {
            this.name = name;
            this.currentSize = currentSize;
            this.maxSize = maxSize;
            this.acquisitions = acquisitions;
            this.releases = releases;
            this.creations = creations;
            this.resets = resets;
            this.estimatedMemoryBytes = estimatedMemoryBytes;
        }
        
        /**
         * Share of acquisitions not matched by a creation: 200 acquisitions with 50 creations give
         * (200 - 50) / 200 = 0.75. Returns 0.0 before the first acquisition to avoid dividing by
         * zero.
         */
        public double getHitRate() {
            return acquisitions > 0 ? (double) (acquisitions - creations) / acquisitions : 0.0;
        }
        
        /**
         * Fraction of capacity currently idle, e.g. 250 of 1000 gives 0.25; returns 0.0 when
         * maxSize is not positive.
         */
        public double getUtilization() {
            return maxSize > 0 ? (double) currentSize / maxSize : 0.0;
        }
        
        @Override
        public String toString() {
            // Hit rate and utilization are printed as percentages with one decimal place.
            return String.format("%s{size=%d/%d, hit=%.1f%%, util=%.1f%%, acq=%d, rel=%d, create=%d}", 
                name, currentSize, maxSize, getHitRate() * 100, getUtilization() * 100, 
                acquisitions, releases, creations);
        }
    }
    
    /**
     * 전체 관리자 통계
     */
    public static class PoolManagerStats {
        public final long totalAcquisitions;
        public final long totalReleases;
        public final long totalCreations;
        public final long totalCleanups;
        /**
         * Keyed by the pool names given to createPool.
         */
        public final Map<String, PoolStats> poolStats;
        public final long totalMemoryBytes;
        
        public PoolManagerStats(long totalAcquisitions, long totalReleases, long totalCreations,
                               long totalCleanups, Map<String, PoolStats> poolStats, long totalMemoryBytes) {
            this.totalAcquisitions = totalAcquisitions;
            this.totalReleases = totalReleases;
            this.totalCreations = totalCreations;
            this.totalCleanups = totalCleanups;
            this.poolStats = poolStats;
            this.totalMemoryBytes = totalMemoryBytes;
        }
        
        /**
         * Same formula as PoolStats.getHitRate, applied to the manager-wide totals.
         */
        public double getOverallHitRate() {
            return totalAcquisitions > 0 ? (double) (totalAcquisitions - totalCreations) / totalAcquisitions : 0.0;
        }
        
        public String getSummary() {
            // Memory is printed in whole kilobytes by integer division, so 12800 bytes shows as
            // 12KB.
            return String.format("PoolManager{acq=%d, rel=%d, create=%d, hit=%.1f%%, memory=%dKB, pools=%d}", 
                totalAcquisitions, totalReleases, totalCreations, getOverallHitRate() * 100, 
                totalMemoryBytes / 1024, poolStats.size());
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("PoolManagerStats{\n"));
            sb.append(String.format("  Overall: acq=%d, rel=%d, create=%d, cleanup=%d\n", 
                totalAcquisitions, totalReleases, totalCreations, totalCleanups));
            sb.append(String.format("  Hit Rate: %.1f%%\n", getOverallHitRate() * 100));
            sb.append(String.format("  Memory: %dKB\n", totalMemoryBytes / 1024));
            sb.append("  Pools:\n");
            
            // Pools print in the map's iteration order; getStats passes a ConcurrentHashMap, so
            // that order is not fixed.
            for (PoolStats stats : poolStats.values()) {
                sb.append("    ").append(stats).append("\n");
            }
            
            sb.append("}");
            return sb.toString();
        }
    }
    
    /**
     * Constructor
     */
    public ObjectPoolManager(PoolManagerConfig config) {
        // The config field and the registry must exist before the pools below are built, because
        // createPool passes config to each pool and registers each one in poolRegistry.
        this.config = config;
        this.poolRegistry = new ConcurrentHashMap<>();
        
        // Initialize statistics
        this.totalAcquisitions = new AtomicLong(0);
        this.totalReleases = new AtomicLong(0);
        this.totalCreations = new AtomicLong(0);
        this.totalCleanups = new AtomicLong(0);
        
        // Create object pools
        this.quadPool = createPool("SimplifiedQuad", 
            () -> new SimplifiedQuad(),
            quad -> quad.reset(),
            config.quadPoolSize);
            
        this.meshPool = createPool("SimplifiedChunkMesh",
            () -> new SimplifiedChunkMesh(),
            mesh -> mesh.clear(),
            config.meshPoolSize);
            
        this.voxelDataPool = createPool("VoxelData",
            () -> new VoxelData(0, 0, 0, (short) 0, (byte) 0, 0), // Default values
            voxel -> voxel.reset(),
            config.voxelDataPoolSize);
            
        this.quadListPool = createPool("QuadList",
            () -> new ArrayList<SimplifiedQuad>(),
            list -> list.clear(),
            config.listPoolSize);
            
        this.voxelListPool = createPool("VoxelList",
            () -> new ArrayList<VoxelData>(),
            list -> list.clear(),
            config.listPoolSize);
            
        // Int and float arrays get an empty reset, so an acquired array may still hold values
        // written by its previous user. Release accepts arrays of any length, so a later acquire
        // can return one that is not defaultArraySize long.
        this.intArrayPool = createPool("IntArray",
            () -> new int[config.defaultArraySize],
            array -> {}, // Arrays don't need reset
            config.arrayPoolSize);
            
        this.floatArrayPool = createPool("FloatArray",
            () -> new float[config.defaultArraySize],
            array -> {}, // Arrays don't need reset
            config.arrayPoolSize);
            
        // setLength(0) empties the builder but keeps its grown capacity, so a reused builder may
        // be larger than defaultStringBuilderCapacity.
        this.stringBuilderPool = createPool("StringBuilder",
            () -> new StringBuilder(config.defaultStringBuilderCapacity),
            sb -> sb.setLength(0),
            config.stringBuilderPoolSize);
        
        // Create cleanup scheduler
        this.cleanupScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ObjectPoolManager-Cleanup");
            // Daemon, so an idle maintenance thread does not keep the JVM alive if shutdown() is
            // never called.
            t.setDaemon(true);
            return t;
        });
        
        // Pools already work before start(): acquire builds objects on demand, but nothing is
        // pre-filled and no maintenance runs yet.
        this.isRunning = false;
        
        LOGGER.info("ObjectPoolManager initialized with config: {}", config);
    }
    
    /**
     * 풀 매니저 시작
     */
    public void start() {
        // A repeated call returns early, so a second maintenance task is not scheduled.
        if (isRunning) {
            return;
        }
        
        isRunning = true;
        
        // The first maintenance run fires only after one full cleanupIntervalSeconds delay.
        startPeriodicCleanup();
        
        // Pre-populate pools
        prePopulatePools();
        
        LOGGER.info("ObjectPoolManager started");
    }
    
    /**
     * 풀 매니저 종료
     */
    public void shutdown() {
        if (!isRunning) {
            return;
        }
        
        isRunning = false;
        
        LOGGER.info("Shutting down ObjectPoolManager...");
        
        // Stops new runs, then waits up to five seconds for a run in progress before interrupting
        // it with shutdownNow.
        cleanupScheduler.shutdown();
        try {
            if (!cleanupScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            cleanupScheduler.shutdownNow();
            // Restores the interrupt flag so the caller can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
        
        // Clear all pools
        clearAllPools();
        
        LOGGER.info("ObjectPoolManager shutdown complete");
    }
    
    // Quad Management
    
    public SimplifiedQuad acquireQuad() {
        // Each typed acquire and release pair below has the same shape: delegate to the matching
        // pool, then bump the manager-wide counter.
        SimplifiedQuad quad = quadPool.acquire();
        totalAcquisitions.incrementAndGet();
        return quad;
    }
    
    public void releaseQuad(SimplifiedQuad quad) {
        // A null argument is ignored here and not counted in totalReleases, whereas
        // ObjectPool.release would still count it.
        if (quad != null) {
            quadPool.release(quad);
            totalReleases.incrementAndGet();
        }
    }
    
    // Mesh Management
    
    public SimplifiedChunkMesh acquireMesh() {
        SimplifiedChunkMesh mesh = meshPool.acquire();
        totalAcquisitions.incrementAndGet();
        return mesh;
    }
    
    public void releaseMesh(SimplifiedChunkMesh mesh) {
        if (mesh != null) {
            meshPool.release(mesh);
            totalReleases.incrementAndGet();
        }
    }
    
    // VoxelData Management
    
    public VoxelData acquireVoxelData() {
        VoxelData voxel = voxelDataPool.acquire();
        totalAcquisitions.incrementAndGet();
        return voxel;
    }
    
    public void releaseVoxelData(VoxelData voxel) {
        if (voxel != null) {
            voxelDataPool.release(voxel);
            totalReleases.incrementAndGet();
        }
    }
    
    // Collection Management
    
    public ArrayList<SimplifiedQuad> acquireQuadList() {
        ArrayList<SimplifiedQuad> list = quadListPool.acquire();
        totalAcquisitions.incrementAndGet();
        return list;
    }
    
    public void releaseQuadList(ArrayList<SimplifiedQuad> list) {
        if (list != null) {
            quadListPool.release(list);
            totalReleases.incrementAndGet();
        }
    }
    
    public ArrayList<VoxelData> acquireVoxelList() {
        ArrayList<VoxelData> list = voxelListPool.acquire();
        totalAcquisitions.incrementAndGet();
        return list;
    }
    
    public void releaseVoxelList(ArrayList<VoxelData> list) {
        if (list != null) {
            voxelListPool.release(list);
            totalReleases.incrementAndGet();
        }
    }
    
    // Array Management
    
    public int[] acquireIntArray() {
        int[] array = intArrayPool.acquire();
        totalAcquisitions.incrementAndGet();
        return array;
    }
    
    public void releaseIntArray(int[] array) {
        if (array != null) {
            intArrayPool.release(array);
            totalReleases.incrementAndGet();
        }
    }
    
    public float[] acquireFloatArray() {
        float[] array = floatArrayPool.acquire();
        totalAcquisitions.incrementAndGet();
        return array;
    }
    
    public void releaseFloatArray(float[] array) {
        if (array != null) {
            floatArrayPool.release(array);
            totalReleases.incrementAndGet();
        }
    }
    
    // String Builder Management
    
    public StringBuilder acquireStringBuilder() {
        StringBuilder sb = stringBuilderPool.acquire();
        totalAcquisitions.incrementAndGet();
        return sb;
    }
    
    public void releaseStringBuilder(StringBuilder sb) {
        if (sb != null) {
            stringBuilderPool.release(sb);
            totalReleases.incrementAndGet();
        }
    }
    
    /**
     * 제네릭 객체 획득 헬퍼
     */
    public <T> void withPooledObject(ObjectPool<T> pool, Consumer<T> task) {
        // Acquires, runs the task, and returns the object in finally even if the task throws. The
        // task must not keep a reference after returning, because the object may then be handed to
        // another caller.
        T object = pool.acquire();
        totalAcquisitions.incrementAndGet();
        
        try {
            task.accept(object);
        } finally {
            pool.release(object);
            totalReleases.incrementAndGet();
        }
    }
    
    /**
     * Quad 헬퍼 메서드
     */
    public void withPooledQuad(Consumer<SimplifiedQuad> task) {
        withPooledObject(quadPool, task);
    }
    
    /**
     * Mesh 헬퍼 메서드
     */
    public void withPooledMesh(Consumer<SimplifiedChunkMesh> task) {
        withPooledObject(meshPool, task);
    }
    
    /**
     * List 헬퍼 메서드
     */
    public void withPooledQuadList(Consumer<ArrayList<SimplifiedQuad>> task) {
        withPooledObject(quadListPool, task);
    }
    
    /**
     * 강제 정리 실행
     */
    public void forceCleanup() {
        // Counts one cleanup per call, not one per pool.
        for (ObjectPool<?> pool : poolRegistry.values()) {
            pool.cleanup();
        }
        
        totalCleanups.incrementAndGet();
        LOGGER.debug("Forced cleanup of all object pools");
    }
    
    /**
     * 강제 트리밍 실행
     */
    public void trimAllPools() {
        for (ObjectPool<?> pool : poolRegistry.values()) {
            pool.trim();
        }
        
        LOGGER.debug("Trimmed all object pools to target sizes");
    }
    
    /**
     * 통계 수집
     */
    public PoolManagerStats getStats() {
        // Each pool's counters are read one after another, so concurrent traffic can leave them
        // slightly out of step with each other and with the totals.
        Map<String, PoolStats> poolStats = new ConcurrentHashMap<>();
        
        for (Map.Entry<String, ObjectPool<?>> entry : poolRegistry.entrySet()) {
            poolStats.put(entry.getKey(), entry.getValue().getStats());
        }
        
        return new PoolManagerStats(
            totalAcquisitions.get(),
            totalReleases.get(),
            totalCreations.get(),
            totalCleanups.get(),
            poolStats,
            calculateTotalMemoryUsage()
        );
    }
    
    // Implementation methods
    
    private <T> ObjectPool<T> createPool(String name, Supplier<T> factory, 
                                        Consumer<T> resetFunction, int maxSize) {
        // Registers by name; a second pool with the same name would replace the first in the
        // registry that maintenance and statistics iterate over.
        ObjectPool<T> pool = new ObjectPool<>(name, factory, resetFunction, maxSize, config);
        poolRegistry.put(name, pool);
        return pool;
    }
    
    private void prePopulatePools() {
        for (ObjectPool<?> pool : poolRegistry.values()) {
            pool.prePopulate();
        }
        
        LOGGER.debug("Pre-populated all object pools");
    }
    
    private void startPeriodicCleanup() {
        // The try/catch keeps maintenance alive, since scheduleAtFixedRate suppresses all later
        // runs once a run throws.
        cleanupScheduler.scheduleAtFixedRate(() -> {
            try {
                if (config.enablePeriodicCleanup) {
                    forceCleanup();
                }
                
                if (config.enablePeriodicTrimming) {
                    trimAllPools();
                }
                
                if (config.enablePeriodicStats) {
                    PoolManagerStats stats = getStats();
                    LOGGER.info("Pool Manager Performance: {}", stats.getSummary());
                }
                
            } catch (Exception e) {
                LOGGER.error("Error during periodic pool maintenance", e);
            }
        }, config.cleanupIntervalSeconds, config.cleanupIntervalSeconds, TimeUnit.SECONDS);
    }
    
    /**
     * Also empties the registry, so later forceCleanup, trimAllPools and getStats calls see no
     * pools, while the typed acquire and release methods still reach their pools through the
     * fields.
     */
    private void clearAllPools() {
        for (ObjectPool<?> pool : poolRegistry.values()) {
            pool.clear();
        }
        poolRegistry.clear();
    }
    
    private long calculateTotalMemoryUsage() {
        // Builds a fresh PoolStats for each registered pool to read its estimate, so the total is
        // the sum of each idle count times averageObjectSizeBytes.
        return poolRegistry.values().stream()
            .mapToLong(pool -> pool.getStats().estimatedMemoryBytes)
            .sum();
    }
}
