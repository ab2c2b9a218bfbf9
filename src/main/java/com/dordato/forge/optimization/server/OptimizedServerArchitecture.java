/*
 * Builds one chunk store and hands it to a renderer, lighting, physics, mesh pool, network
 * protocol, a multithreaded chunk processor and a lazy chunk manager, then drives them as a single
 * server front end. Nothing runs until start(), which starts the subsystems and two periodic jobs;
 * shutdown() stops the executors first and then the subsystems. Block edits write storage directly
 * and mark the chunk dirty for rendering and lighting, while chunk loads and unloads run as tasks
 * on a fixed thread pool. Entities and players share one concurrent id map, entity moves feed
 * physics, lazy chunk tracking and listeners, and atomic counters plus subsystem stats are
 * gathered into ServerStats.
 */
package com.dordato.forge.optimization.server;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.optimization.memory.LazyChunkManager;
import com.dordato.forge.optimization.memory.ObjectPoolManager;
import com.dordato.forge.optimization.network.MinimalBlockDataProtocol;
import com.dordato.forge.optimization.threading.MultithreadedChunkProcessor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.Logger;

/**
 * 最適化されたサーバーアーキテクチャ実装
 * チャンクストレージ、サーバーサイドレンダリング基盤、エンティティ更新システムの核心
 */
public class OptimizedServerArchitecture {
    /**
     * Shares the mod's logger, so these messages appear under the mod's logging category.
     */
    private static final Logger LOGGER = DordatoMod.LOGGER;
    
    // コアコンポーネント
    private final OptimizedChunkStorage chunkStorage;
    /**
     * The renderer is shared: physics takes it in its constructor, and raycasts and collision
     * queries in this class are answered by it.
     */
    private final ServerSideRenderer renderer;
    private final OptimizedLightingSystem lightingSystem;
    private final OptimizedPhysicsSystem physicsSystem;
    /**
     * Handed to the chunk processor, trimmed by the 30-second cleanup job and shut down with the
     * other components.
     */
    private final SimplifiedMeshPool meshPool;
    /**
     * Builds the byte packets for block updates and chunk unloads and keeps the per-player client
     * registrations.
     */
    private final MinimalBlockDataProtocol networkProtocol;
    
    // 高性能システム
    private final MultithreadedChunkProcessor chunkProcessor;
    /**
     * Receives every player registration, unregistration and entity position update, keyed by the
     * same id as the entity map.
     */
    private final LazyChunkManager lazyChunkManager;
    /**
     * Started first and shut down last among the components, so it brackets every other
     * component's lifetime.
     */
    private final ObjectPoolManager objectPoolManager;
    
    // 非同期実行サービス
    private final ScheduledExecutorService mainScheduler;
    /**
     * Runs the loadChunk and unloadChunk tasks with config.chunkUpdateThreads threads; with more
     * than one thread, a load and an unload of the same chunk can overlap.
     */
    private final ThreadPoolExecutor chunkUpdateExecutor;
    /**
     * Sized by config.entityUpdateThreads; its activity and queue length appear in ThreadPoolStats
     * and it is shut down with the other pools.
     */
    private final ThreadPoolExecutor entityUpdateExecutor;
    
    // エンティティ管理
    private final Map<Integer, ServerEntity> entities;
    /**
     * Copy-on-write, so updateEntity can iterate while listeners are added or removed from other
     * threads; each change copies the array, which suits rare changes and frequent iteration.
     */
    private final List<EntityUpdateListener> entityUpdateListeners;
    
    // パフォーマンス統計
    private final AtomicLong totalChunkUpdates;
    /**
     * These counters are atomic because they are incremented from chunk pool threads and caller
     * threads and read by the monitoring job.
     */
    private final AtomicLong totalEntityUpdates;
    private final AtomicLong totalMeshGenerations;
    
    // 状態管理
    private final AtomicBoolean isRunning;
    /**
     * Read here only for the two pool sizes and printed through its toString in the startup log.
     */
    private final ServerConfig config;
    
    /**
     * Builds every component without starting any; chunkStorage must exist first because the
     * renderer, lighting, physics, protocol, processor and lazy manager all take it, the renderer
     * must exist before physics, and the chunk processor before the lazy manager. A thread count
     * below 1 in config makes Executors.newFixedThreadPool throw IllegalArgumentException.
     */
    public OptimizedServerArchitecture(ServerConfig config) {
        this.config = config;
        
        // オブジェクトプール管理システムを初期化
        this.objectPoolManager = new ObjectPoolManager(
            ObjectPoolManager.PoolManagerConfig.createDefault()
        );
        
        // 最適化されたコンポーネントを初期化
        this.chunkStorage = new OptimizedChunkStorage();
        this.meshPool = new SimplifiedMeshPool();
        this.renderer = new ServerSideRenderer(chunkStorage);
        this.lightingSystem = new OptimizedLightingSystem(chunkStorage);
        this.physicsSystem = new OptimizedPhysicsSystem(chunkStorage, renderer);
        this.networkProtocol = new MinimalBlockDataProtocol(chunkStorage);
        
        // 高性能システムを初期化
        this.chunkProcessor = new MultithreadedChunkProcessor(
            chunkStorage, renderer, lightingSystem, meshPool,
            MultithreadedChunkProcessor.ProcessorConfig.createDefault()
        );
        
        this.lazyChunkManager = new LazyChunkManager(
            chunkStorage, chunkProcessor, LazyChunkManager.LazyManagerConfig.createDefault()
        );
        
        // 実行サービスを初期化
        this.mainScheduler = Executors.newScheduledThreadPool(2);
        // The cast exposes getActiveCount, getPoolSize and getQueue for getThreadPoolStats; the
        // standard JDK returns a ThreadPoolExecutor from newFixedThreadPool.
        this.chunkUpdateExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(
            config.chunkUpdateThreads
        );
        this.entityUpdateExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(
            config.entityUpdateThreads
        );
        
        // エンティティ管理を初期化
        this.entities = new ConcurrentHashMap<>();
        this.entityUpdateListeners = new CopyOnWriteArrayList<>();
        
        // 統計を初期化
        this.totalChunkUpdates = new AtomicLong(0);
        this.totalEntityUpdates = new AtomicLong(0);
        this.totalMeshGenerations = new AtomicLong(0);
        
        // Starts false so that the first start() call wins the compare-and-set.
        this.isRunning = new AtomicBoolean(false);
        
        LOGGER.info("OptimizedServerArchitecture initialized with config: {}", config);
    }
    
    /**
     * サーバーを起動
     */
    public void start() {
        // compareAndSet turns a second start() while running into a no-op, and two concurrent
        // callers cannot both start the subsystems.
        if (isRunning.compareAndSet(false, true)) {
            LOGGER.info("Starting OptimizedServerArchitecture...");

            // オブジェクトプール管理システムを開始
            objectPoolManager.start();

            // 各システムを開始
            renderer.start();
            lightingSystem.start();
            physicsSystem.start();

            // 高性能システムを開始
            chunkProcessor.start();
            // The processor and lazy manager start after the renderer and lighting they were built
            // with, and the periodic jobs are scheduled last so cleanup and monitoring only touch
            // started components.
            lazyChunkManager.start();

            // 定期タスクを開始
            startPeriodicTasks();

            LOGGER.info("OptimizedServerArchitecture started successfully");
        }
    }
    
    /**
     * サーバーをシャットダウン
     */
    public void shutdown() {
        // Only a running instance shuts down; repeat calls return at once. Executors stop before
        // the subsystems so queued chunk tasks finish, or are interrupted, before the components
        // they call are shut down; the three waits below can block up to 25 seconds in total. The
        // executors are not recreated, so a later start() would have its periodic scheduling
        // rejected by the terminated scheduler.
        if (isRunning.compareAndSet(true, false)) {
            LOGGER.info("Shutting down OptimizedServerArchitecture...");

            // 実行サービスを停止
            shutdownExecutor(mainScheduler, "MainScheduler", 5);
            shutdownExecutor(chunkUpdateExecutor, "ChunkUpdateExecutor", 10);
            shutdownExecutor(entityUpdateExecutor, "EntityUpdateExecutor", 10);

            // 高性能システムを停止
            lazyChunkManager.shutdown();
            // Subsystems stop in roughly the reverse of their start order, the lazy manager before
            // the chunk processor it was built with.
            chunkProcessor.shutdown();

            // 各システムを停止
            physicsSystem.shutdown();
            lightingSystem.shutdown();
            renderer.shutdown();
            meshPool.shutdown();
            objectPoolManager.shutdown();

            LOGGER.info("OptimizedServerArchitecture shutdown complete");
        }
    }
    
    /**
     * ブロックを更新
     */
    public void updateBlock(int x, int y, int z, short blockType, byte metadata, int flatColor) {
        // チャンクストレージを更新
        VoxelData voxel = new VoxelData(x, y, z, blockType, metadata, flatColor);
        // Storage is written on the caller's thread before the chunk is marked dirty for rendering
        // and lighting.
        chunkStorage.setVoxel(x, y, z, voxel);
        
        // レンダリングチャンクをダーティにマーク
        int chunkX = x >> 4;  // 16で除算してチャンク座標を取得
        // The arithmetic shift floors rather than truncating: x = 17 gives chunk 1, x = -1 gives
        // -1, x = -16 gives -1 and x = -17 gives -2, so negative coordinates land in the right
        // 16-block column.
        int chunkZ = z >> 4;
        renderer.markChunkDirty(chunkX, chunkZ);
        
        // ライティングをダーティにマーク
        lightingSystem.markChunkLightingDirty(chunkX, chunkZ);
        
        // ネットワークパケットを作成して送信
        byte[] updatePacket = networkProtocol.createBlockUpdatePacket(x, y, z, blockType, metadata);
        // A null packet only skips the broadcast; storage and the dirty marks are already updated.
        if (updatePacket != null) {
            broadcastPacketToNearbyClients(chunkX, chunkZ, updatePacket);
        }
    }
    
    /**
     * チャンクをロード
     */
    public void loadChunk(int chunkX, int chunkZ) {
        // Returns at once and runs on a chunk pool thread; the returned Future is dropped, so the
        // catch below is the only place a failure shows, as an error log.
        chunkUpdateExecutor.submit(() -> {
            try {
                // チャンクストレージにロード
                chunkStorage.loadChunkAsync(chunkX, chunkZ);
                
                // 初期レンダリングを実行
                renderer.renderChunk(chunkX, chunkZ);
                
                // 統計を更新
                totalMeshGenerations.incrementAndGet();
                
                // ライティングを計算
                lightingSystem.calculateChunkLighting(chunkX, chunkZ);
                
                // クライアントに通知
                notifyClientsChunkLoaded(chunkX, chunkZ);
                
                // Counted only when every earlier step succeeded, whereas the mesh counter is
                // bumped as soon as rendering returns, so a lighting failure leaves the two
                // counters apart by one.
                totalChunkUpdates.incrementAndGet();
                
            } catch (Exception e) {
                LOGGER.error("Failed to load chunk ({}, {})", chunkX, chunkZ, e);
            }
        });
    }
    
    /**
     * チャンクをアンロード
     */
    public void unloadChunk(int chunkX, int chunkZ) {
        // Asynchronous like loadChunk; rendered and lighting data are removed before the storage
        // is unloaded, clients are told last, and no counter is incremented.
        chunkUpdateExecutor.submit(() -> {
            try {
                // レンダリングデータを削除
                renderer.removeRenderedChunk(chunkX, chunkZ);
                
                // ライティングデータを削除
                lightingSystem.removeChunkLighting(chunkX, chunkZ);
                
                // チャンクストレージをアンロード
                chunkStorage.unloadChunk(chunkX, chunkZ);
                
                // クライアントに通知
                notifyClientsChunkUnloaded(chunkX, chunkZ);
                
            } catch (Exception e) {
                LOGGER.error("Failed to unload chunk ({}, {})", chunkX, chunkZ, e);
            }
        });
    }
    
    /**
     * エンティティを登録
     */
    public void registerEntity(ServerEntity entity) {
        // put replaces any earlier entity or player with the same id in the shared map before the
        // physics registration runs.
        entities.put(entity.getId(), entity);
        
        // 物理システムに登録
        Vec3 position = new Vec3(entity.getX(), entity.getY(), entity.getZ());
        Vec3 velocity = new Vec3(0, 0, 0);
        // The box is 1.0 wide on x and z, centred on the entity, and 1.8 high from its base: an
        // entity at (10, 64, -3) gets (9.5, 64, -3.5) to (10.5, 65.8, -2.5). Velocity starts at
        // zero.
        AABB boundingBox = new AABB(
            entity.getX() - 0.5, entity.getY(), entity.getZ() - 0.5,
            entity.getX() + 0.5, entity.getY() + 1.8, entity.getZ() + 0.5
        );
        
        physicsSystem.registerPhysicsObject(entity.getId(), position, velocity, boundingBox, entity.getPhysicsProperties());
        
        LOGGER.debug("Registered entity {} at position ({}, {}, {})", 
            entity.getId(), entity.getX(), entity.getY(), entity.getZ());
    }
    
    /**
     * エンティティを登録解除
     */
    public void unregisterEntity(int entityId) {
        // The physics object is removed only when the id was in the map, so unknown ids change
        // nothing.
        ServerEntity removed = entities.remove(entityId);
        if (removed != null) {
            physicsSystem.unregisterPhysicsObject(entityId);
            LOGGER.debug("Unregistered entity {}", entityId);
        }
    }
    
    /**
     * プレイヤーを登録
     */
    public void registerPlayer(int playerId, double x, double y, double z) {
        // Players get default physics properties and enter the same map as entities, but are
        // registered with the lazy chunk manager rather than the physics system.
        ServerEntity player = new ServerEntity(playerId, x, y, z, 
            OptimizedPhysicsSystem.PhysicsProperties.defaultProperties());
        entities.put(playerId, player);
        
        lazyChunkManager.registerPlayer(playerId, x, y, z);
        
        LOGGER.debug("Registered player {} at position ({}, {}, {})", playerId, x, y, z);
    }
    
    /**
     * プレイヤーを登録解除
     */
    public void unregisterPlayer(int playerId) {
        // Removing a player touches only the map and the lazy chunk manager; an id not in the map
        // is ignored.
        ServerEntity removed = entities.remove(playerId);
        if (removed != null) {
            lazyChunkManager.unregisterPlayer(playerId);
            LOGGER.debug("Unregistered player {}", playerId);
        }
    }
    
    /**
     * エンティティを更新
     */
    public void updateEntity(int entityId, double x, double y, double z, float yaw, float pitch) {
        // An unknown id means no physics step, listener call or counter change.
        ServerEntity entity = entities.get(entityId);
        if (entity != null) {
            // Position and rotation are stored before the physics step, whose time step is fixed
            // at 0.016 s whatever the real interval between updates.
            entity.setPosition(x, y, z);
            entity.setRotation(yaw, pitch);
            
            // 物理システムを更新
            physicsSystem.updatePhysics(entityId, 0.016); // 60 FPS assumed
            
            // Lazyチャンク管理にプレイヤー位置を反映
            lazyChunkManager.updatePlayerPosition(entityId, x, y, z);
            
            // リスナーに通知
            for (EntityUpdateListener listener : entityUpdateListeners) {
                // Listeners run synchronously on the caller's thread over a snapshot of the list;
                // an exception from one skips the rest, skips the counter increment and reaches
                // the caller.
                listener.onEntityUpdate(entity);
            }
            
            totalEntityUpdates.incrementAndGet();
        }
    }
    
    /**
     * レイキャストを実行
     */
    public RaycastResult performRaycast(double startX, double startY, double startZ,
                                                          double dirX, double dirY, double dirZ,
                                                          double maxDistance) {
        // Only packs the numbers into Vec3 values; the direction is passed as given and the hit
        // test and distance limit are left to the renderer.
        Vec3 start = new Vec3(startX, startY, startZ);
        Vec3 direction = new Vec3(dirX, dirY, dirZ);
        return renderer.raycast(start, direction, maxDistance);
    }
    
    /**
     * 衝突判定を実行
     */
    public List<AABB> getCollisionBoxes(double minX, double minY, double minZ,
                                       double maxX, double maxY, double maxZ) {
        AABB area = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        // Collision boxes come from the renderer, not from chunk storage directly.
        return renderer.getCollisionBoxes(area);
    }
    
    /**
     * クライアントを登録
     */
    public void registerClient(int playerId) {
        // Only the network protocol is told; the entity map and lazy chunk manager are updated by
        // registerPlayer instead.
        networkProtocol.registerClient(playerId);
    }
    
    /**
     * クライアントを登録解除
     */
    public void unregisterClient(int playerId) {
        networkProtocol.unregisterClient(playerId);
    }
    
    /**
     * エンティティ更新リスナーを追加
     */
    public void addEntityUpdateListener(EntityUpdateListener listener) {
        // The list allows duplicates, so adding a listener twice makes it run twice per update;
        // remove deletes the first occurrence.
        entityUpdateListeners.add(listener);
    }
    
    /**
     * エンティティ更新リスナーを削除
     */
    public void removeEntityUpdateListener(EntityUpdateListener listener) {
        entityUpdateListeners.remove(listener);
    }
    
    /**
     * サーバーの統計情報を取得
     */
    public ServerStats getServerStats() {
        // Each value is read separately without a lock, so the figures come from slightly
        // different moments. activeEntities and registeredEntities both take the entity map size,
        // which includes players. Memory goes from bytes to megabytes in floating point, so
        // 5,767,168 bytes gives 5.5.
        OptimizedChunkStorage.StorageStats storageStats = chunkStorage.getStats();
        
        return new ServerStats(
            totalChunkUpdates.get(),
            totalEntityUpdates.get(),
            totalMeshGenerations.get(),
            entities.size(),
            storageStats.loadedChunks,
            entities.size(),  // registeredEntities
            storageStats.memoryUsage / (1024.0 * 1024.0),
            storageStats,
            renderer.getStats(),
            lightingSystem.getStats(),
            physicsSystem.getStats(),
            meshPool.getStats(),
            networkProtocol.getStats(),
            chunkProcessor.getStats(),
            lazyChunkManager.getStats(),
            objectPoolManager.getStats(),
            getThreadPoolStats()
        );
    }
    
    /**
     * Lazyチャンク管理システムを取得
     */
    public LazyChunkManager getLazyChunkManager() {
        return lazyChunkManager;
    }

    /**
     * オブジェクトプール管理システムを取得
     */
    public ObjectPoolManager getObjectPoolManager() {
        return objectPoolManager;
    }

    /**
     * マルチスレッドプロセッサを取得
     */
    public MultithreadedChunkProcessor getChunkProcessor() {
        return chunkProcessor;
    }

    /**
     * 定期タスクを開始
     */
    private void startPeriodicTasks() {
        // メモリクリーンアップ
        mainScheduler.scheduleAtFixedRate(() -> {
            // The catch keeps the schedule alive, since scheduleAtFixedRate never runs a task
            // again once it throws. Cleanup runs every 30 seconds after a 30-second delay in the
            // order storage, lighting, physics, mesh pool, network; a failing step skips the later
            // ones for that run.
            try {
                chunkStorage.checkMemoryUsage();
                lightingSystem.performLightingCleanup();
                physicsSystem.performPhysicsCleanup();
                meshPool.trim();
                networkProtocol.performCleanup();
            } catch (Exception e) {
                LOGGER.error("Error during periodic cleanup", e);
            }
        }, 30, 30, TimeUnit.SECONDS);
        
        // パフォーマンス監視
        mainScheduler.scheduleAtFixedRate(() -> {
            // Runs every 60 seconds on the scheduler's second thread, so it can overlap a cleanup
            // run; it logs only the one-line summary.
            try {
                ServerStats stats = getServerStats();
                LOGGER.info("Server Performance: {}", stats.getSummary());
            } catch (Exception e) {
                LOGGER.error("Error during performance monitoring", e);
            }
        }, 60, 60, TimeUnit.SECONDS);
    }
    
    /**
     * スケジューラーを安全にシャットダウン
     */
    private void shutdownExecutor(ScheduledExecutorService executor, String name, int timeoutSeconds) {
        // shutdown refuses new tasks and lets running and queued ones finish; past the timeout,
        // shutdownNow interrupts workers and drops the queue. For a scheduled pool, shutdown also
        // cancels periodic jobs by default. An interrupt while waiting forces shutdownNow too and
        // restores the interrupt flag so the caller still sees it.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                LOGGER.warn("{} did not terminate gracefully, forcing shutdown", name);
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOGGER.warn("{} shutdown interrupted, forcing shutdown", name);
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * 実行サービスを安全にシャットダウン
     */
    private void shutdownExecutor(ThreadPoolExecutor executor, String name, int timeoutSeconds) {
        // Same steps as the scheduler overload, used for the chunk and entity pools with a
        // 10-second wait each.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                LOGGER.warn("{} did not terminate gracefully, forcing shutdown", name);
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOGGER.warn("{} shutdown interrupted, forcing shutdown", name);
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * 近くのクライアントにパケットをブロードキャスト
     */
    private void broadcastPacketToNearbyClients(int chunkX, int chunkZ, byte[] packet) {
        LOGGER.debug("Broadcasting packet to clients near chunk ({}, {})", chunkX, chunkZ);
    }
    
    /**
     * クライアントにチャンクロード通知
     */
    private void notifyClientsChunkLoaded(int chunkX, int chunkZ) {
        LOGGER.debug("Notifying clients of chunk load: ({}, {})", chunkX, chunkZ);
    }
    
    /**
     * クライアントにチャンクアンロード通知
     */
    private void notifyClientsChunkUnloaded(int chunkX, int chunkZ) {
        // The unload packet is built from chunk coordinates alone; a null packet means no
        // broadcast.
        byte[] unloadPacket = networkProtocol.createChunkUnloadPacket(chunkX, chunkZ);
        if (unloadPacket != null) {
            broadcastPacketToNearbyClients(chunkX, chunkZ, unloadPacket);
        }
    }
    
    /**
     * スレッドプール統計を取得
     */
    private ThreadPoolStats getThreadPoolStats() {
        // ThreadPoolExecutor reports these counts as approximate snapshots; queue size counts
        // tasks waiting for a thread, not those running.
        return new ThreadPoolStats(
            chunkUpdateExecutor.getActiveCount(),
            chunkUpdateExecutor.getPoolSize(),
            chunkUpdateExecutor.getQueue().size(),
            entityUpdateExecutor.getActiveCount(),
            entityUpdateExecutor.getPoolSize(),
            entityUpdateExecutor.getQueue().size()
        );
    }
    
    // 内部クラス
    public static class ServerConfig {
        public final int maxMemoryMB;
        public final int meshPoolSize;
        public final int quadPoolSize;
        public final int renderThreads;
        public final int lightingThreads;
        public final int physicsThreads;
        /**
         * Must be at least 1, because it sizes chunkUpdateExecutor directly; the same holds for
         * entityUpdateThreads below.
         */
        public final int chunkUpdateThreads;
        public final int entityUpdateThreads;
        
        public ServerConfig(int maxMemoryMB, int meshPoolSize, int quadPoolSize,
                           int renderThreads, int lightingThreads, int physicsThreads,
                           int chunkUpdateThreads, int entityUpdateThreads) {
            this.maxMemoryMB = maxMemoryMB;
            this.meshPoolSize = meshPoolSize;
            this.quadPoolSize = quadPoolSize;
            this.renderThreads = renderThreads;
            this.lightingThreads = lightingThreads;
            this.physicsThreads = physicsThreads;
            this.chunkUpdateThreads = chunkUpdateThreads;
            this.entityUpdateThreads = entityUpdateThreads;
        }
        
        public static ServerConfig createDefault() {
            // Defaults: 1024 MB memory, mesh pool 1000, quad pool 10000, and 4 render, 2 lighting,
            // 2 physics, 4 chunk and 2 entity threads.
            return new ServerConfig(1024, 1000, 10000, 4, 2, 2, 4, 2);
        }
        
        @Override
        public String toString() {
            // Printed by the constructor's startup log line.
            return String.format("ServerConfig{memory=%dMB, pools=[mesh=%d, quad=%d], threads=[render=%d, lighting=%d, physics=%d, chunks=%d, entities=%d]}",
                maxMemoryMB, meshPoolSize, quadPoolSize, renderThreads, lightingThreads, physicsThreads, chunkUpdateThreads, entityUpdateThreads);
        }
    }
    
    /**
     * Mutable position and rotation under a fixed id; yaw and pitch stay 0 until setRotation is
     * called.
     */
    public static class ServerEntity {
        private final int id;
        private double x, y, z;
        private float yaw, pitch;
        private final OptimizedPhysicsSystem.PhysicsProperties physicsProperties;
        
        public ServerEntity(int id, double x, double y, double z, 
                          OptimizedPhysicsSystem.PhysicsProperties physicsProperties) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.physicsProperties = physicsProperties;
        }
        
        public int getId() { return id; }
        public double getX() { return x; }
        public double getY() { return y; }
        public double getZ() { return z; }
        public float getYaw() { return yaw; }
        public float getPitch() { return pitch; }
        public OptimizedPhysicsSystem.PhysicsProperties getPhysicsProperties() { return physicsProperties; }
        
        public void setPosition(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
        
        public void setRotation(float yaw, float pitch) {
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }
    
    /**
     * Called from updateEntity on the thread that reported the move, after position and rotation
     * are set and physics has stepped.
     */
    public interface EntityUpdateListener {
        void onEntityUpdate(ServerEntity entity);
    }
    
    /**
     * Snapshot assembled by getServerStats; the nested stats objects are held exactly as each
     * subsystem returned them.
     */
    public static class ServerStats {
        public final long totalChunkUpdates;
        public final long totalEntityUpdates;
        public final long totalMeshGenerations;
        public final int activeEntities;
        public final int loadedChunks;
        public final int registeredEntities;
        public final double memoryUsageMB;
        public final OptimizedChunkStorage.StorageStats storageStats;
        public final ServerSideRenderer.RenderStats renderStats;
        public final OptimizedLightingSystem.LightingStats lightingStats;
        public final OptimizedPhysicsSystem.PhysicsStats physicsStats;
        public final SimplifiedMeshPool.PoolStats poolStats;
        public final MinimalBlockDataProtocol.ProtocolStats protocolStats;
        public final MultithreadedChunkProcessor.ProcessorStats processorStats;
        public final LazyChunkManager.LazyManagerStats lazyManagerStats;
        public final ObjectPoolManager.PoolManagerStats poolManagerStats;
        public final ThreadPoolStats threadPoolStats;
        
        public ServerStats(long totalChunkUpdates, long totalEntityUpdates, long totalMeshGenerations,
                          int activeEntities, int loadedChunks, int registeredEntities,
                          double memoryUsageMB,
                          OptimizedChunkStorage.StorageStats storageStats,
                          ServerSideRenderer.RenderStats renderStats,
                          OptimizedLightingSystem.LightingStats lightingStats,
                          OptimizedPhysicsSystem.PhysicsStats physicsStats,
                          SimplifiedMeshPool.PoolStats poolStats,
                          MinimalBlockDataProtocol.ProtocolStats protocolStats,
                          MultithreadedChunkProcessor.ProcessorStats processorStats,
                          LazyChunkManager.LazyManagerStats lazyManagerStats,
                          ObjectPoolManager.PoolManagerStats poolManagerStats,
                          ThreadPoolStats threadPoolStats) {
            this.totalChunkUpdates = totalChunkUpdates;
            this.totalEntityUpdates = totalEntityUpdates;
            this.totalMeshGenerations = totalMeshGenerations;
            this.activeEntities = activeEntities;
            this.loadedChunks = loadedChunks;
            this.registeredEntities = registeredEntities;
            this.memoryUsageMB = memoryUsageMB;
            this.storageStats = storageStats;
            this.renderStats = renderStats;
            this.lightingStats = lightingStats;
            this.physicsStats = physicsStats;
            this.poolStats = poolStats;
            this.protocolStats = protocolStats;
            this.processorStats = processorStats;
            this.lazyManagerStats = lazyManagerStats;
            this.poolManagerStats = poolManagerStats;
            this.threadPoolStats = threadPoolStats;
        }
        
        /**
         * One line for the 60-second log: chunks is the chunk update count, entities is update
         * count over current map size (e.g. 500/12), memory is in megabytes, and network is the
         * protocol stats' toString.
         */
        public String getSummary() {
            return String.format("Server{chunks=%d, entities=%d/%d, meshes=%d, memory=%dMB, network=%s}",
                totalChunkUpdates, totalEntityUpdates, activeEntities, totalMeshGenerations, 
                storageStats.memoryUsage / (1024 * 1024), protocolStats.toString());
        }
        
        @Override
        public String toString() {
            // Multi-line dump: the three counters and the entity count, then one line per nested
            // stats object from its own toString.
            return String.format("ServerStats{\n" +
                "  Updates: chunks=%d, entities=%d, meshes=%d\n" +
                "  Entities: %d active\n" +
                "  %s\n" +
                "  %s\n" +
                "  %s\n" +
                "  %s\n" +
                "  %s\n" +
                "  %s\n" +
                "  %s\n" +
                "  %s\n" +
                "  %s\n" +
                "  %s\n" +
                "}",
                totalChunkUpdates, totalEntityUpdates, totalMeshGenerations,
                activeEntities, storageStats, renderStats, lightingStats, physicsStats,
                poolStats, protocolStats, processorStats, lazyManagerStats, poolManagerStats, threadPoolStats);
        }
    }
    
    /**
     * Active counts can be below pool size while threads are idle, and pool size grows toward the
     * fixed thread count as tasks arrive.
     */
    public static class ThreadPoolStats {
        public final int chunkActiveThreads;
        public final int chunkPoolSize;
        public final int chunkQueueSize;
        public final int entityActiveThreads;
        public final int entityPoolSize;
        public final int entityQueueSize;
        
        public ThreadPoolStats(int chunkActiveThreads, int chunkPoolSize, int chunkQueueSize,
                              int entityActiveThreads, int entityPoolSize, int entityQueueSize) {
            this.chunkActiveThreads = chunkActiveThreads;
            this.chunkPoolSize = chunkPoolSize;
            this.chunkQueueSize = chunkQueueSize;
            this.entityActiveThreads = entityActiveThreads;
            this.entityPoolSize = entityPoolSize;
            this.entityQueueSize = entityQueueSize;
        }
        
        @Override
        public String toString() {
            return String.format("ThreadPools{chunks=[%d/%d active, %d queued], entities=[%d/%d active, %d queued]}",
                chunkActiveThreads, chunkPoolSize, chunkQueueSize,
                entityActiveThreads, entityPoolSize, entityQueueSize);
        }
    }
}
