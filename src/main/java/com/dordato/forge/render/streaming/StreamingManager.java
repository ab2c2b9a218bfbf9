/*
 * Keeps chunks loaded around a moving player position and assigns each a level of detail by its
 * distance. When updatePlayerPosition sees a change of chunk, it queues loads for every chunk
 * within a radius of 16; two worker threads build ChunkData and LODNode objects and publish them
 * into maps keyed by packed coordinates. A scheduled thread unloads chunks beyond 18 and every 100
 * ms sends level changes to a single LOD thread. Callers may attach callbacks, including for
 * chunks already in flight. initialize must run before any request, and shutdown stops the threads
 * and releases chunk resources.
 */
package com.dordato.forge.render.streaming;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dordato.forge.DordatoMod;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StreamingManager {
    
    // 设置
    private static final int STREAMING_THREAD_COUNT = 2;
    /**
     * A single LOD thread applies node level changes one at a time, in the order they were
     * submitted.
     */
    private static final int LOD_UPDATE_THREAD_COUNT = 1;
    /**
     * Blocks per chunk edge along x and z; used only to map world coordinates to chunk
     * coordinates.
     */
    private static final long CHUNK_SIZE = 16;
    /**
     * Radius in chunks of the circle requested around the player; maintenance unloads chunks
     * beyond this plus 2.
     */
    private static final int MAX_STREAMING_DISTANCE = 16;
    private static final int MAX_LOD_LEVELS = 4;
    
    // 流式处理线程池
    private ExecutorService streamingExecutor;
    private ExecutorService lodUpdateExecutor;
    /**
     * Runs both the once-per-second maintenance and the 100 ms LOD scan on one thread, so those
     * two never overlap.
     */
    private ScheduledExecutorService maintenanceExecutor;
    
    // 数据结构
    private final Long2ObjectMap<ChunkData> loadedChunks = new Long2ObjectOpenHashMap<>();
    /**
     * Requests submitted but not yet finished; the finally block of processStreamingRequest
     * removes each one, so its size gives the pending count in getStats.
     */
    private final Queue<StreamingRequest> pendingRequests = new ConcurrentLinkedQueue<>();
    /**
     * Callbacks from callers that asked for a chunk already being loaded, keyed like loadedChunks;
     * guarded by its own monitor, together with removals from activeStreamingChunks.
     */
    private final Long2ObjectMap<List<ChunkLoadCallback>> waitingCallbacks = new Long2ObjectOpenHashMap<>();
    /**
     * Keys of chunks with a load in flight; a successful add is what admits a new load, so the
     * same chunk is not queued twice while it is loading.
     */
    private final Set<Long> activeStreamingChunks = ConcurrentHashMap.newKeySet();
    /**
     * Counts in-flight load tasks: incremented after submission and decremented when the load
     * finishes; unload requests are not counted.
     */
    private final AtomicInteger activeStreamingTasks = new AtomicInteger(0);
    
    // LOD级别计算结构
    private final Long2ObjectMap<LODNode> lodNodes = new Long2ObjectOpenHashMap<>();
    private final Queue<LODUpdateRequest> lodUpdateQueue = new ConcurrentLinkedQueue<>();
    /**
     * Wall-clock time of the last LOD scan, used to skip a scan that comes less than 100 ms after
     * the previous one.
     */
    private final AtomicLong lastLODUpdate = new AtomicLong(0);
    
    // 玩家位置跟踪
    private volatile double playerX, playerY, playerZ;
    /**
     * The player's chunk, written by updatePlayerPosition and read by worker threads for distance
     * checks; volatile so those threads see the latest value.
     */
    private volatile long currentChunkX, currentChunkZ;
    
    // 统计信息
    private final AtomicLong chunksLoaded = new AtomicLong(0);
    private final AtomicLong chunksUnloaded = new AtomicLong(0);
    private final AtomicLong lodUpdates = new AtomicLong(0);
    /**
     * Counts only load requests that were admitted, not unloads or rejected duplicates.
     */
    private final AtomicLong streamingRequests = new AtomicLong(0);
    
    public StreamingManager() {
        // 初始化在initialize()
    }
    
    /**
     * 初始化流式处理系统
     */
    public void initialize() {
        // Must be called before any request method, since those submit straight to
        // streamingExecutor; all pools use daemon threads, so they do not keep the JVM alive.
        DordatoMod.LOGGER.info("Initializing Streaming Manager...");
        
        // 创建流式处理线程池
        streamingExecutor = Executors.newFixedThreadPool(
            STREAMING_THREAD_COUNT,
            new ThreadFactoryBuilder().setNameFormat("streaming-worker-%d").setDaemon(true).build()
        );
        
        // 创建LOD更新线程池
        lodUpdateExecutor = Executors.newFixedThreadPool(
            LOD_UPDATE_THREAD_COUNT,
            new ThreadFactoryBuilder().setNameFormat("lod-update-%d").setDaemon(true).build()
        );
        
        // 创建维护线程池
        maintenanceExecutor = Executors.newScheduledThreadPool(
            1,
            new ThreadFactoryBuilder().setNameFormat("streaming-maintenance").setDaemon(true).build()
        );
        
        // 启动维护任务
        maintenanceExecutor.scheduleAtFixedRate(this::performMaintenance, 1, 1, TimeUnit.SECONDS);
        maintenanceExecutor.scheduleAtFixedRate(this::updateLOD, 100, 100, TimeUnit.MILLISECONDS);
        
        DordatoMod.LOGGER.info("Streaming Manager initialized");
    }
    
    /**
     * 根据玩家位置更新流式处理
     */
    public void updatePlayerPosition(double x, double y, double z) {
        this.playerX = x;
        this.playerY = y;
        this.playerZ = z;
        
        // Floor rather than a plain cast keeps negative coordinates in the right chunk: x = -1
        // gives -0.0625, floor -1, while a cast alone would give 0.
        long newChunkX = (long) Math.floor(x / CHUNK_SIZE);
        long newChunkZ = (long) Math.floor(z / CHUNK_SIZE);
        
        // Only a change of chunk triggers a request sweep, so movement within one chunk costs
        // nothing beyond the field writes.
        if (newChunkX != currentChunkX || newChunkZ != currentChunkZ) {
            currentChunkX = newChunkX;
            currentChunkZ = newChunkZ;
            requestChunkUpdates();
        }
    }
    
    /**
     * 为玩家周围的区块请求更新
     */
    private void requestChunkUpdates() {
        // Scans the 33 by 33 square around the player and keeps only the points inside the circle
        // of radius 16.
        for (int dx = -MAX_STREAMING_DISTANCE; dx <= MAX_STREAMING_DISTANCE; dx++) {
            for (int dz = -MAX_STREAMING_DISTANCE; dz <= MAX_STREAMING_DISTANCE; dz++) {
                long chunkX = currentChunkX + dx;
                long chunkZ = currentChunkZ + dz;
                
                long chunkKey = getChunkKey(chunkX, chunkZ);
                // Euclidean distance in chunks, also used as the priority after truncation: dx =
                // 3, dz = 4 gives 5.0, so priority 5.
                double distance = Math.sqrt(dx * dx + dz * dz);
                
                // These checks skip work early; requestChunkLoad repeats the in-flight check
                // atomically, so a race here only costs a wasted call.
                if (distance <= MAX_STREAMING_DISTANCE && !isLoaded(chunkKey) && 
                    !activeStreamingChunks.contains(chunkKey)) {
                    requestChunkLoad(chunkX, chunkZ, (int) distance);
                }
            }
        }
    }
    
    /**
     * Reads under the loadedChunks monitor because the fastutil map is not thread safe and worker
     * threads write to it.
     */
    private boolean isLoaded(long chunkKey) {
        synchronized (loadedChunks) {
            return loadedChunks.containsKey(chunkKey);
        }
    }
    
    /**
     * 请求加载区块
     */
    public void requestChunkLoad(long chunkX, long chunkZ, int priority) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        
        // Set.add returns false when the key is already in flight, which is the gate against
        // duplicate loads; this overload does not check loadedChunks, so a loaded chunk is built
        // again and its old data replaced in loadChunk.
        if (activeStreamingChunks.add(chunkKey)) {
            StreamingRequest request = new StreamingRequest(chunkX, chunkZ, priority, StreamingRequest.Type.LOAD);
            pendingRequests.offer(request);
            streamingRequests.incrementAndGet();
            
            // 提交给流式处理执行器
            streamingExecutor.submit(() -> {
                processStreamingRequest(request);
            });
            
            activeStreamingTasks.incrementAndGet();
        }
    }
    
    /**
     * 请求区块加载（带回调）
     */
    public void requestChunkLoad(long chunkX, long chunkZ, int priority, ChunkLoadCallback callback) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        
        // A new load starts only when the chunk is neither loaded nor in flight; otherwise the
        // callback is either queued or answered directly below.
        if (!isLoaded(chunkKey) && activeStreamingChunks.add(chunkKey)) {
            StreamingRequest request = new StreamingRequest(chunkX, chunkZ, priority, StreamingRequest.Type.LOAD, callback);
            pendingRequests.offer(request);
            streamingRequests.incrementAndGet();
            
            streamingExecutor.submit(() -> {
                processStreamingRequest(request);
            });
            
            activeStreamingTasks.incrementAndGet();
            
            DordatoMod.LOGGER.debug("Requested chunk load with callback: ({}, {}) priority={}", chunkX, chunkZ, priority);
        } else {
            // This lock pairs with the finally block of processStreamingRequest, which clears the
            // in-flight key and takes the waiter list under the same lock, so a callback is either
            // queued before that drain or sees the chunk as no longer in flight.
            synchronized (waitingCallbacks) {
                if (activeStreamingChunks.contains(chunkKey)) {
                    List<ChunkLoadCallback> waiting = waitingCallbacks.get(chunkKey);
                    if (waiting == null) {
                        waiting = new ArrayList<>();
                        waitingCallbacks.put(chunkKey, waiting);
                    }
                    waiting.add(callback);
                    return;
                }
            }
            ChunkData loaded;
            synchronized (loadedChunks) {
                loaded = loadedChunks.get(chunkKey);
            }
            // With loaded data, the callback runs on the caller's thread; if the chunk is neither
            // loaded nor in flight, its state changed between the checks, so the request starts
            // again from the top.
            if (loaded != null) {
                callback.onChunkLoaded(loaded);
            } else {
                requestChunkLoad(chunkX, chunkZ, priority, callback);
            }
        }
    }
    
    /**
     * 请求区块更新
     */
    public void requestChunkUpdate(long chunkX, long chunkZ, int priority) {
        // 目前将其视为加载请求
        requestChunkLoad(chunkX, chunkZ, priority);
    }
    
    /**
     * 请求区块卸载
     */
    public void requestChunkUnload(long chunkX, long chunkZ) {
        // Unloads bypass activeStreamingChunks and the task counter, so each repeated request
        // runs, and a key that is not loaded makes unloadChunk do nothing.
        StreamingRequest request = new StreamingRequest(chunkX, chunkZ, 0, StreamingRequest.Type.UNLOAD);
        pendingRequests.offer(request);
        
        streamingExecutor.submit(() -> {
            processStreamingRequest(request);
        });
    }
    
    /**
     * 处理流式处理请求
     */
    private void processStreamingRequest(StreamingRequest request) {
        // Result and error live outside the try so that the finally block can pass them on to
        // waiting callbacks.
        ChunkData loadedData = null;
        Exception loadError = null;
        try {
            long chunkKey = getChunkKey(request.chunkX, request.chunkZ);
            
            switch (request.type) {
                case LOAD:
                    ChunkData chunkData = loadChunk(request.chunkX, request.chunkZ);
                    loadedData = chunkData;
                    // The request's own callback is guarded separately, so an exception it throws
                    // is logged and not treated as a load failure.
                    if (request.callback != null) {
                        try {
                            request.callback.onChunkLoaded(chunkData);
                        } catch (Exception e) {
                            DordatoMod.LOGGER.error("Error in chunk load callback", e);
                        }
                    }
                    break;
                case UNLOAD:
                    unloadChunk(chunkKey);
                    break;
            }
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error processing streaming request", e);
            loadError = e;
            // Failures are reported to callbacks only for loads; an unload error is just logged.
            if (request.callback != null && request.type == StreamingRequest.Type.LOAD) {
                try {
                    request.callback.onChunkLoadFailed(request.chunkX, request.chunkZ, e);
                } catch (Exception callbackError) {
                    DordatoMod.LOGGER.error("Error in chunk load failure callback", callbackError);
                }
            }
        } finally {
            pendingRequests.remove(request);
            if (request.type == StreamingRequest.Type.LOAD) {
                List<ChunkLoadCallback> waiting;
                // Clearing the in-flight key lets a new load of this chunk be admitted; the waiter
                // list is detached under the lock and notified after the lock is released, so slow
                // callbacks do not block other requesters.
                synchronized (waitingCallbacks) {
                    activeStreamingChunks.remove(getChunkKey(request.chunkX, request.chunkZ));
                    waiting = waitingCallbacks.remove(getChunkKey(request.chunkX, request.chunkZ));
                }
                activeStreamingTasks.decrementAndGet();
                if (waiting != null) {
                    for (ChunkLoadCallback waiter : waiting) {
                        try {
                            // Each waiter gets the same ChunkData as the original requester, or
                            // the same exception when loadChunk threw.
                            if (loadedData != null) {
                                waiter.onChunkLoaded(loadedData);
                            } else {
                                waiter.onChunkLoadFailed(request.chunkX, request.chunkZ, loadError);
                            }
                        } catch (Exception callbackError) {
                            DordatoMod.LOGGER.error("Error in chunk load callback", callbackError);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 加载区块
     */
    private ChunkData loadChunk(long chunkX, long chunkZ) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        
        // 创建区块数据
        ChunkData chunkData = new ChunkData(chunkX, chunkZ);
        
        // 生成区块几何体
        chunkData.generateGeometry();
        
        // Geometry is generated before the data is published in loadedChunks, so readers of the
        // map do not see an unbuilt chunk; a replaced entry is cleaned up after the lock is
        // released.
        ChunkData previousChunk;
        synchronized (loadedChunks) {
            previousChunk = loadedChunks.put(chunkKey, chunkData);
        }
        if (previousChunk != null) {
            previousChunk.cleanup();
        }
        
        // 创建LOD节点
        LODNode lodNode = new LODNode(chunkX, chunkZ, chunkData);
        // The node is published after the chunk data, so for a moment the chunk sits in
        // loadedChunks without a node and the LOD scan does not yet see it.
        LODNode previousNode;
        synchronized (lodNodes) {
            previousNode = lodNodes.put(chunkKey, lodNode);
        }
        if (previousNode != null) {
            previousNode.cleanup();
        }
        
        chunksLoaded.incrementAndGet();
        
        DordatoMod.LOGGER.debug("Loaded chunk ({}, {})", chunkX, chunkZ);
        return chunkData;
    }
    
    /**
     * 卸载区块
     */
    private void unloadChunk(long chunkKey) {
        // Only a chunk that is actually removed gets cleaned up and counted, so unloading an
        // absent key, or unloading the same key twice, does nothing.
        ChunkData chunkData;
        synchronized (loadedChunks) {
            chunkData = loadedChunks.remove(chunkKey);
        }
        
        if (chunkData != null) {
            chunkData.cleanup();
            chunksUnloaded.incrementAndGet();
            
            // 移除LOD节点
            synchronized (lodNodes) {
                LODNode lodNode = lodNodes.remove(chunkKey);
                if (lodNode != null) {
                    lodNode.cleanup();
                }
            }
            
            DordatoMod.LOGGER.debug("Unloaded chunk ({}, {})", chunkData.chunkX, chunkData.chunkZ);
        }
    }
    
    /**
     * 更新所有区块的LOD级别
     */
    private void updateLOD() {
        long currentTime = System.currentTimeMillis();
        // Skips a scan that comes less than 100 ms after the last one, for example when a delayed
        // run is followed by one on schedule.
        if (currentTime - lastLODUpdate.get() < 100) { // 每100ms更新一次
            return;
        }
        
        lastLODUpdate.set(currentTime);
        
        // The whole scan holds lodNodes, so loads and unloads wait until it has queued its
        // requests; the level changes themselves run later on the LOD thread.
        synchronized (lodNodes) {
            for (LODNode node : lodNodes.values()) {
                // Distance is measured from the player's chunk: a node 6 chunks east of it gives
                // 6.0, which is level 2.
                double distance = calculateDistance(node.chunkX, node.chunkZ, currentChunkX, currentChunkZ);
                int newLodLevel = calculateLODLevel(distance);
                
                if (node.currentLODLevel != newLodLevel) {
                    LODUpdateRequest request = new LODUpdateRequest(node, newLodLevel);
                    lodUpdateQueue.offer(request);
                    
                    lodUpdateExecutor.submit(() -> {
                        processLODUpdate(request);
                    });
                }
            }
        }
    }
    
    /**
     * 处理LOD更新请求
     */
    private void processLODUpdate(LODUpdateRequest request) {
        try {
            request.node.updateLOD(request.newLODLevel);
            lodUpdates.incrementAndGet();
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error updating LOD", e);
        } finally {
            // Removed whether or not the update threw, so the pending LOD count in getStats drops
            // either way.
            lodUpdateQueue.remove(request);
        }
    }
    
    /**
     * 根据距离计算LOD级别
     */
    private int calculateLODLevel(double distance) {
        // Each band includes its upper edge: 2.0 gives 0, 3.0 gives 1, 8.0 gives 2, 10.0 gives 3,
        // and anything farther also gives 3.
        if (distance <= 2) return 0;
        if (distance <= 4) return 1;
        if (distance <= 8) return 2;
        if (distance <= 16) return 3;
        return 3;
    }
    
    /**
     * 计算两个区块位置之间的距离
     */
    private double calculateDistance(long x1, long z1, long x2, long z2) {
        double dx = x1 - x2;
        double dz = z1 - z2;
        return Math.sqrt(dx * dx + dz * dz);
    }
    
    /**
     * 执行流式处理维护任务
     */
    private void performMaintenance() {
        // The catch keeps the periodic task alive, since a scheduled executor cancels later runs
        // once a run throws.
        try {
            // 卸载远区块
            List<Long> chunksToUnload = new ArrayList<>();
            
            // Keys are collected under the lock and unloaded after it is released, because
            // unloadChunk takes the same lock and removes entries, which would disturb this
            // iteration.
            synchronized (loadedChunks) {
                for (Long2ObjectMap.Entry<ChunkData> entry : loadedChunks.long2ObjectEntrySet()) {
                    ChunkData chunk = entry.getValue();
                    double distance = calculateDistance(chunk.chunkX, chunk.chunkZ, currentChunkX, currentChunkZ);
                    
                    // The cutoff is 18, two beyond the request radius, so a chunk 17 away keeps
                    // its data without being requested again.
                    if (distance > MAX_STREAMING_DISTANCE + 2) {
                        chunksToUnload.add(entry.getLongKey());
                    }
                }
            }
            
            for (Long chunkKey : chunksToUnload) {
                unloadChunk(chunkKey);
            }
            
            // 记录统计信息
            if (System.currentTimeMillis() % 10000 < 1000) { // 每10秒记录一次
                logStatistics();
            }
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error during streaming maintenance", e);
        }
    }
    
    /**
     * 获取区块键
     */
    private long getChunkKey(long chunkX, long chunkZ) {
        // Packs x into the high 32 bits and the low 32 bits of z into the low half; masking z
        // stops its sign bits from overwriting x. Example: (1, -1) gives 0x00000001FFFFFFFF.
        return (chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
    
    /**
     * 获取流式处理统计信息
     */
    public StreamingStats getStats() {
        // Builds a snapshot from counters read one after another, so the values need not all come
        // from the same instant.
        return new StreamingStats(
            loadedChunks.size(),
            activeStreamingTasks.get(),
            chunksLoaded.get(),
            chunksUnloaded.get(),
            lodUpdates.get(),
            streamingRequests.get(),
            pendingRequests.size(),
            lodUpdateQueue.size()
        );
    }
    
    /**
     * 记录统计信息
     */
    private void logStatistics() {
        StreamingStats stats = getStats();
        DordatoMod.LOGGER.info("Streaming Stats - Loaded: {}, Active: {}, Total Loaded: {}, Total Unloaded: {}, LOD Updates: {}",
            stats.loadedChunks, stats.activeStreamingTasks, stats.totalChunksLoaded, 
            stats.totalChunksUnloaded, stats.totalLODUpdates);
    }
    
    /**
     * 清理流式处理管理器
     */
    public void shutdown() {
        // Maintenance stops first so no new LOD scans or unloads start; each pool gets up to 5
        // seconds to drain before it is interrupted, and chunk cleanup runs even if a wait is
        // interrupted.
        DordatoMod.LOGGER.info("Shutting down Streaming Manager...");
        
        // 停止执行器
        if (maintenanceExecutor != null) maintenanceExecutor.shutdown();
        if (lodUpdateExecutor != null) lodUpdateExecutor.shutdown();
        if (streamingExecutor != null) streamingExecutor.shutdown();
        
        // 等待终止
        try {
            if (streamingExecutor != null && !streamingExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                streamingExecutor.shutdownNow();
            }
            if (lodUpdateExecutor != null && !lodUpdateExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                lodUpdateExecutor.shutdownNow();
            }
            if (maintenanceExecutor != null && !maintenanceExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                maintenanceExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and goes on to cleanup, skipping the waits that remain.
            Thread.currentThread().interrupt();
        }
        
        // 清理所有区块
        synchronized (loadedChunks) {
            for (ChunkData chunk : loadedChunks.values()) {
                chunk.cleanup();
            }
            loadedChunks.clear();
        }
        
        // 清理所有LOD节点
        synchronized (lodNodes) {
            for (LODNode node : lodNodes.values()) {
                node.cleanup();
            }
            lodNodes.clear();
        }
        
        DordatoMod.LOGGER.info("Streaming Manager shutdown - Final stats: {} chunks loaded, {} chunks unloaded", 
            chunksLoaded.get(), chunksUnloaded.get());
    }
    
    /**
     * 辅助类
     */
    private static class StreamingRequest {
        public final long chunkX;
        public final long chunkZ;
        /**
         * Smaller values come from closer chunks, as the truncated distance from the player.
         */
        public final int priority;
        public final Type type;
        /**
         * Creation time in milliseconds since the epoch.
         */
        public final long timestamp;
        /**
         * Null for requests made without a callback; processStreamingRequest checks for that
         * before each call.
         */
        public final ChunkLoadCallback callback;
        
        public StreamingRequest(long chunkX, long chunkZ, int priority, Type type) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.priority = priority;
            this.type = type;
            this.timestamp = System.currentTimeMillis();
            this.callback = null;
        }
        
        public StreamingRequest(long chunkX, long chunkZ, int priority, Type type, ChunkLoadCallback callback) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.priority = priority;
            this.type = type;
            this.timestamp = System.currentTimeMillis();
            this.callback = callback;
        }
        
        public enum Type {
            LOAD, UNLOAD
        }
    }
    
    /**
     * 区块加载回调接口
     */
    public interface ChunkLoadCallback {
        /**
         * 区块加载成功时调用
         */
        void onChunkLoaded(ChunkData chunkData);
        
        /**
         * 区块加载失败时调用
         */
        default void onChunkLoadFailed(long chunkX, long chunkZ, Exception error) {
            // 默认空实现
        }
    }
    
    /**
     * Pairs a node with the level computed for it at scan time; the node's own level may change
     * before the request runs.
     */
    private static class LODUpdateRequest {
        public final LODNode node;
        public final int newLODLevel;
        
        public LODUpdateRequest(LODNode node, int newLODLevel) {
            this.node = node;
            this.newLODLevel = newLODLevel;
        }
    }
    
    /**
     * 流式处理统计信息
     */
    public static class StreamingStats {
        /**
         * Chunks loaded at snapshot time; the total fields below are lifetime counts that only
         * grow.
         */
        public final int loadedChunks;
        public final int activeStreamingTasks;
        public final long totalChunksLoaded;
        public final long totalChunksUnloaded;
        public final long totalLODUpdates;
        public final long totalStreamingRequests;
        public final int pendingRequests;
        public final int pendingLODUpdates;
        
        public StreamingStats(int loadedChunks, int activeStreamingTasks, long totalChunksLoaded,
                            long totalChunksUnloaded, long totalLODUpdates, long totalStreamingRequests,
                            int pendingRequests, int pendingLODUpdates) {
            this.loadedChunks = loadedChunks;
            this.activeStreamingTasks = activeStreamingTasks;
            this.totalChunksLoaded = totalChunksLoaded;
            this.totalChunksUnloaded = totalChunksUnloaded;
            this.totalLODUpdates = totalLODUpdates;
            this.totalStreamingRequests = totalStreamingRequests;
            this.pendingRequests = pendingRequests;
            this.pendingLODUpdates = pendingLODUpdates;
        }
    }
}
