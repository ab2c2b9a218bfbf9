/*
 * Decides which chunks should be loaded from where players are, queues load and unload work for
 * MultithreadedChunkProcessor, and tracks each chunk's state in memory. Player registration and
 * position updates turn world coordinates into chunk coordinates and give each player a square of
 * chunk keys. New keys get load requests, and keys dropped from every player's square get unload
 * requests; loads can also be requested ahead of fast-moving players. Requests go into a priority
 * load queue and a FIFO unload queue, which two long-running loops on managementExecutor drain,
 * and completion callbacks then update the shared chunkStates map and counters. A two-thread
 * scheduler runs memory checks that evict the least recently requested chunks, periodic stats
 * logging and delayed cleanup after a player leaves. start must be called before any queued
 * request is processed, and shutdown stops the loops and both pools.
 */
package com.dordato.forge.optimization.memory;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.optimization.server.OptimizedChunkStorage;
import com.dordato.forge.optimization.threading.MultithreadedChunkProcessor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * LazyChunkManager provides chunk loading/unloading and memory management
 * for the DordatoMod chunk optimization system.
 * 
 * Features:
 * - Player-proximity based chunk loading
 * - Predictive chunk loading based on player movement
 * - Lazy chunk unloading with memory pressure monitoring
 * - Configurable loading radius and priorities
 * - Memory-aware chunk eviction
 * - Integration with multithreaded chunk processing
 */
public class LazyChunkManager {
    private static final Logger LOGGER = DordatoMod.LOGGER;
    
    // Core components
    private final OptimizedChunkStorage chunkStorage;
    /**
     * Does the actual loading and unloading; this class decides when, and records the outcome in
     * chunkStates from the futures it returns.
     */
    private final MultithreadedChunkProcessor chunkProcessor;
    
    // Player tracking and chunk management
    private final Map<Integer, PlayerPosition> playerPositions;
    /**
     * Per player id, the chunk keys of the square around that player; a key in any of these sets
     * makes isChunkNeededByAnyPlayer refuse its unload. The sets are concurrent because scheduler
     * and memory-cleanup threads iterate them while the caller's thread changes them.
     */
    private final Map<Integer, Set<Long>> playerLoadedChunks;
    /**
     * An absent key means never requested or fully unloaded; LOADING is set before a load is
     * queued and UNLOADING before an unload is queued, and the loops' callbacks move it on to
     * LOADED, FAILED or removal.
     */
    private final Map<Long, ChunkState> chunkStates;
    /**
     * Milliseconds of the latest requestChunkLoad call per key, including calls for chunks already
     * loaded; forceMemoryCleanup sorts on it, and entries go only after a successful unload.
     */
    private final Map<Long, Long> chunkLastAccess;
    /**
     * Number of requestChunkLoad calls per key since the chunk was last unloaded.
     */
    private final Map<Long, Integer> chunkAccessCount;
    
    // Loading/unloading queues
    private final PriorityBlockingQueue<ChunkLoadRequest> loadQueue;
    /**
     * The same key can be queued more than once; entries whose state is no longer UNLOADING when
     * polled are dropped.
     */
    private final ConcurrentLinkedQueue<Long> unloadQueue;
    
    // Background management threads
    private final ScheduledExecutorService scheduler;
    /**
     * Holds exactly the two endless queue loops, one thread each, both busy until isRunning turns
     * false.
     */
    private final ThreadPoolExecutor managementExecutor;
    
    // Configuration
    private final LazyManagerConfig config;
    
    // Statistics
    private final AtomicLong totalChunksLoaded;
    private final AtomicLong totalChunksUnloaded;
    private final AtomicLong totalMemoryEvictions;
    private final AtomicLong totalPredictiveLoads;
    
    // State management
    private volatile boolean isRunning;
    
    /**
     * Configuration for the lazy chunk manager.
     */
    public static class LazyManagerConfig {
        /**
         * Radius in chunks of the square kept around a player once it changes chunk; 8 gives a 17
         * by 17 square of 289 keys.
         */
        public final int loadRadius;
        /**
         * Used only at registration; the default of 4 gives 9 by 9 = 81 chunks.
         */
        public final int initialLoadRadius;
        public final long maxMemoryMB;
        /**
         * Bytes charged per LOADED chunk by getMemoryUsageEstimate; no real measurement is made.
         */
        public final long estimatedChunkMemoryBytes;
        public final boolean enablePredictiveLoading;
        /**
         * Speeds are in world coordinate units per second, and prediction runs only when the speed
         * lies strictly between the two bounds.
         */
        public final double minPredictiveSpeed;
        public final double maxPredictiveSpeed;
        public final double predictiveTimeSeconds;
        /**
         * Seconds to wait after a player leaves before unloading that player's chunks; chunks that
         * any player's set holds by then are kept.
         */
        public final int playerDisconnectCleanupDelaySeconds;
        
        public LazyManagerConfig(int loadRadius, int initialLoadRadius, long maxMemoryMB,
                               long estimatedChunkMemoryBytes, boolean enablePredictiveLoading,
                               double minPredictiveSpeed, double maxPredictiveSpeed, 
                               double predictiveTimeSeconds, int playerDisconnectCleanupDelaySeconds) {
            this.loadRadius = loadRadius;
            this.initialLoadRadius = initialLoadRadius;
            this.maxMemoryMB = maxMemoryMB;
            this.estimatedChunkMemoryBytes = estimatedChunkMemoryBytes;
            this.enablePredictiveLoading = enablePredictiveLoading;
            this.minPredictiveSpeed = minPredictiveSpeed;
            this.maxPredictiveSpeed = maxPredictiveSpeed;
            this.predictiveTimeSeconds = predictiveTimeSeconds;
            this.playerDisconnectCleanupDelaySeconds = playerDisconnectCleanupDelaySeconds;
        }
        
        /**
         * With these values the memory check trips above 80% of 512 MB, that is once more than
         * 6553 chunks at 64 KiB each are LOADED.
         */
        public static LazyManagerConfig createDefault() {
            return new LazyManagerConfig(
                8, 4,         // radius settings
                512,          // 512MB memory limit
                65536,        // ~64KB per chunk estimate
                true,         // enable predictive loading
                1.0,          // min speed for prediction
                20.0,         // max speed for prediction
                3.0,          // 3 second prediction time
                30            // 30 second cleanup delay
            );
        }
        
        @Override
        public String toString() {
            return String.format("LazyManagerConfig{loadRadius=%d, initialRadius=%d, maxMemory=%dMB, predictive=%s}",
                    loadRadius, initialLoadRadius, maxMemoryMB, enablePredictiveLoading);
        }
    }
    
    /**
     * Statistics for the lazy chunk manager.
     */
    public static class LazyManagerStats {
        public final long totalChunksLoaded;
        public final long totalChunksUnloaded;
        public final long totalMemoryEvictions;
        public final long totalPredictiveLoads;
        /**
         * Size of chunkStates, which counts chunks in every state, not only loaded ones.
         */
        public final int trackedChunks;
        public final int loadQueueSize;
        public final int unloadQueueSize;
        public final int activePlayers;
        public final Map<ChunkState, Integer> chunkStateBreakdown;
        public final long estimatedMemoryUsageBytes;
        
        public LazyManagerStats(long totalChunksLoaded, long totalChunksUnloaded, long totalMemoryEvictions,
                              long totalPredictiveLoads, int trackedChunks, int loadQueueSize,
                              int unloadQueueSize, int activePlayers, Map<ChunkState, Integer> chunkStateBreakdown,
                              long estimatedMemoryUsageBytes) {
            this.totalChunksLoaded = totalChunksLoaded;
            this.totalChunksUnloaded = totalChunksUnloaded;
            this.totalMemoryEvictions = totalMemoryEvictions;
            this.totalPredictiveLoads = totalPredictiveLoads;
            this.trackedChunks = trackedChunks;
            this.loadQueueSize = loadQueueSize;
            this.unloadQueueSize = unloadQueueSize;
            this.activePlayers = activePlayers;
            this.chunkStateBreakdown = chunkStateBreakdown;
            this.estimatedMemoryUsageBytes = estimatedMemoryUsageBytes;
        }
        
        /**
         * Integer division truncates the memory figure: 51 chunks at 64 KiB are 3,342,336 bytes
         * and show as 3MB.
         */
        public String getSummary() {
            return String.format(
                "LazyManager{loaded=%d, unloaded=%d, evictions=%d, predictive=%d, tracked=%d, players=%d, memory=%dMB}",
                totalChunksLoaded, totalChunksUnloaded, totalMemoryEvictions, totalPredictiveLoads,
                trackedChunks, activePlayers, estimatedMemoryUsageBytes / (1024 * 1024));
        }
        
        @Override
        public String toString() {
            // The States line prints the breakdown map through its own toString.
            return String.format("""
                LazyManagerStats{
                  Chunks: loaded=%d, unloaded=%d, tracked=%d
                  Memory: evictions=%d, usage=%dMB
                  Predictive: loads=%d
                  Queues: load=%d, unload=%d
                  Players: %d active
                  States: %s
                }""", 
                totalChunksLoaded, totalChunksUnloaded, trackedChunks,
                totalMemoryEvictions, estimatedMemoryUsageBytes / (1024 * 1024),
                totalPredictiveLoads,
                loadQueueSize, unloadQueueSize,
                activePlayers, chunkStateBreakdown);
        }
    }
    
    /**
     * Represents the state of a chunk in the lazy loading system.
     */
    public enum ChunkState {
        /**
         * Set when a request is queued, before the processor has started on it.
         */
        LOADING,
        LOADED,
        UNLOADING,
        /**
         * Set when the processor's future fails or the call throws; a later requestChunkLoad
         * treats it like an absent chunk and queues it again.
         */
        FAILED
    }
    
    /**
     * Priority levels for chunk loading requests.
     */
    public enum LoadPriority {
        /**
         * Lower values are served first, because ChunkLoadRequest.compareTo orders by this value
         * ascending.
         */
        HIGH(1),
        /**
         * Not produced by the loaders in this class; convertToTaskPriority maps it to the
         * processor's NORMAL.
         */
        MEDIUM(2),
        NORMAL(3),
        LOW(4);
        
        private final int value;
        
        LoadPriority(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
    }
    
    /**
     * Represents a player's position and movement data.
     */
    private static class PlayerPosition {
        public final int playerId;
        /**
         * y is stored and logged, but chunk selection uses only x and z.
         */
        public final double x, y, z;
        /**
         * Milliseconds from System.currentTimeMillis; performPredictiveLoading derives velocity
         * from the gap between two positions' timestamps.
         */
        public final long timestamp;
        
        public PlayerPosition(int playerId, double x, double y, double z, long timestamp) {
            this.playerId = playerId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.timestamp = timestamp;
        }
    }
    
    /**
     * Represents a chunk loading request.
     */
    private static class ChunkLoadRequest implements Comparable<ChunkLoadRequest> {
        public final int chunkX, chunkZ;
        public final LoadPriority priority;
        public final String reason;
        public final long timestamp;
        /**
         * Completed by the load loop's callbacks and handed back to whoever queued the request.
         */
        private final CompletableFuture<Void> future;
        
        public ChunkLoadRequest(int chunkX, int chunkZ, LoadPriority priority, String reason) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.priority = priority;
            this.reason = reason;
            this.timestamp = System.currentTimeMillis();
            this.future = new CompletableFuture<>();
        }
        
        public CompletableFuture<Void> getFuture() {
            return future;
        }
        
        public void complete() {
            future.complete(null);
        }
        
        public void completeExceptionally(Throwable throwable) {
            future.completeExceptionally(throwable);
        }
        
        /**
         * PriorityBlockingQueue hands out the smallest element first, so HIGH (1) beats LOW (4),
         * and within one priority the earlier-created request wins; requests made in the same
         * millisecond compare equal and the queue picks their order.
         */
        @Override
        public int compareTo(ChunkLoadRequest other) {
            int priorityCompare = Integer.compare(this.priority.getValue(), other.priority.getValue());
            if (priorityCompare != 0) {
                return priorityCompare;
            }
            return Long.compare(this.timestamp, other.timestamp);
        }
    }
    
    /**
     * Creates a new LazyChunkManager.
     */
    public LazyChunkManager(OptimizedChunkStorage chunkStorage, 
                           MultithreadedChunkProcessor chunkProcessor,
                           LazyManagerConfig config) {
        this.chunkStorage = chunkStorage;
        this.chunkProcessor = chunkProcessor;
        this.config = config;
        
        // Initialize data structures
        this.playerPositions = new ConcurrentHashMap<>();
        this.playerLoadedChunks = new ConcurrentHashMap<>();
        this.chunkStates = new ConcurrentHashMap<>();
        this.chunkLastAccess = new ConcurrentHashMap<>();
        this.chunkAccessCount = new ConcurrentHashMap<>();
        
        this.loadQueue = new PriorityBlockingQueue<>();
        this.unloadQueue = new ConcurrentLinkedQueue<>();
        
        // Two threads serve memory monitoring, stats logging and every delayed player cleanup; the
        // cast holds because this factory returns a ScheduledThreadPoolExecutor.
        this.scheduler = Executors.newScheduledThreadPool(2);
        ((java.util.concurrent.ScheduledThreadPoolExecutor) this.scheduler).setExecuteExistingDelayedTasksAfterShutdownPolicy(false); // drop pending player cleanups at shutdown
        // Exactly two threads, one per loop that start submits; the cast holds because
        // newFixedThreadPool returns a ThreadPoolExecutor.
        this.managementExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
        
        // Initialize statistics
        this.totalChunksLoaded = new AtomicLong(0);
        this.totalChunksUnloaded = new AtomicLong(0);
        this.totalMemoryEvictions = new AtomicLong(0);
        this.totalPredictiveLoads = new AtomicLong(0);
        
        this.isRunning = false;
        
        LOGGER.info("LazyChunkManager initialized with config: {}", config);
    }
    
    /**
     * Starts the lazy chunk manager background processes.
     */
    public void start() {
        // isRunning must be true before the loops are submitted, since each loop exits at once if
        // it reads false.
        if (!isRunning) {
            isRunning = true;
            startManagementThreads();
            startPeriodicTasks();
            LOGGER.info("LazyChunkManager started");
        }
    }
    
    /**
     * Shuts down the lazy chunk manager.
     */
    public void shutdown() {
        if (isRunning) {
            // Cleared first so both loops leave their while condition, the load loop within its
            // one-second poll and the unload loop within its 100 ms sleep.
            isRunning = false;
            
            LOGGER.info("Shutting down LazyChunkManager...");
            
            // Stopping the scheduler cancels its periodic tasks, and the policy set in the
            // constructor also drops pending delayed cleanups.
            shutdownExecutor(scheduler, "Scheduler", 5);
            shutdownExecutor(managementExecutor, "ManagementExecutor", 10);
            
            LOGGER.info("LazyChunkManager shutdown complete");
        }
    }
    
    /**
     * Registers a player and sets up initial chunk loading.
     */
    public void registerPlayer(int playerId, double x, double y, double z) {
        PlayerPosition position = new PlayerPosition(playerId, x, y, z, System.currentTimeMillis());
        playerPositions.put(playerId, position);
        // put replaces any set already held for this id with an empty one, and must come before
        // loadChunksAroundPlayer, which does nothing when no set exists.
        playerLoadedChunks.put(playerId, ConcurrentHashMap.newKeySet());
        
        // Perform initial chunk loading around the player
        loadChunksAroundPlayer(playerId, x, z, config.initialLoadRadius);
        
        LOGGER.debug("Registered player {} at position ({}, {}, {})", playerId, x, y, z);
    }
    
    /**
     * Unregisters a player and triggers cleanup.
     */
    public void unregisterPlayer(int playerId) {
        // Both maps are cleared even if only one held the id; cleanup is scheduled only when both
        // did.
        PlayerPosition removed = playerPositions.remove(playerId);
        Set<Long> playerChunks = playerLoadedChunks.remove(playerId);
        
        if (removed != null && playerChunks != null) {
            // Schedule lazy unloading of chunks not needed by other players
            schedulePlayerChunkCleanup(playerChunks);
            LOGGER.debug("Unregistered player {}", playerId);
        }
    }
    
    /**
     * Updates a player's position and manages chunk loading accordingly.
     */
    public void updatePlayerPosition(int playerId, double x, double y, double z) {
        // An unknown id is registered instead, which loads at initialLoadRadius and skips
        // prediction on this call.
        PlayerPosition oldPosition = playerPositions.get(playerId);
        if (oldPosition == null) {
            // Player not registered, register them
            registerPlayer(playerId, x, y, z);
            return;
        }
        
        // The stored position is replaced on every call, even within one chunk, so the next
        // prediction measures velocity over only the interval since this update.
        PlayerPosition newPosition = new PlayerPosition(playerId, x, y, z, System.currentTimeMillis());
        playerPositions.put(playerId, newPosition);
        
        // Check if player moved to a new chunk
        int oldChunkX = (int) Math.floor(oldPosition.x / 16.0);
        int oldChunkZ = (int) Math.floor(oldPosition.z / 16.0);
        int newChunkX = (int) Math.floor(x / 16.0);
        int newChunkZ = (int) Math.floor(z / 16.0);
        
        // Work happens only when the chunk changes; moving inside one 16 by 16 area costs nothing
        // beyond the map update.
        if (oldChunkX != newChunkX || oldChunkZ != newChunkZ) {
            // Player moved to a new chunk, update loading
            updatePlayerChunks(playerId, newChunkX, newChunkZ);
            
            // Perform predictive loading if enabled
            if (config.enablePredictiveLoading) {
                performPredictiveLoading(playerId, oldPosition, newPosition);
            }
        }
    }
    
    /**
     * Requests loading of a specific chunk with priority.
     */
    public CompletableFuture<Void> requestChunkLoad(int chunkX, int chunkZ, 
                                                   LoadPriority priority, String reason) {
        // Access time and count are recorded on every call, before the state check, so
        // re-requesting a loaded chunk still moves it to the back of the memory-cleanup order.
        long chunkKey = getChunkKey(chunkX, chunkZ);
        
        // Update access tracking
        chunkLastAccess.put(chunkKey, System.currentTimeMillis());
        chunkAccessCount.merge(chunkKey, 1, Integer::sum);
        
        // A null, FAILED or UNLOADING state falls through to a new load; switching UNLOADING to
        // LOADING makes processUnloadQueue skip the pending unload for this key.
        ChunkState currentState = chunkStates.get(chunkKey);
        if (currentState == ChunkState.LOADED) {
            // Chunk already loaded
            return CompletableFuture.completedFuture(null);
        }
        
        // getExistingLoadFuture gives back an already-completed future, so this caller goes on
        // without waiting for the queued load.
        if (currentState == ChunkState.LOADING) {
            // Chunk already being loaded
            return getExistingLoadFuture(chunkKey);
        }
        
        // Queue new load request
        chunkStates.put(chunkKey, ChunkState.LOADING);
        // The state is set to LOADING before the request is offered, so a later call for the same
        // key sees LOADING and queues nothing more.
        ChunkLoadRequest request = new ChunkLoadRequest(chunkX, chunkZ, priority, reason);
        loadQueue.offer(request);
        
        LOGGER.debug("Queued chunk load request for ({}, {}) with priority {} ({})", 
                   chunkX, chunkZ, priority, reason);
        
        return request.getFuture();
    }
    
    /**
     * Requests unloading of a specific chunk.
     */
    public void requestChunkUnload(int chunkX, int chunkZ, String reason) {
        // Refused only for chunks in some player's square; chunks loaded by prediction or by
        // direct requests are in no set and pass this check.
        long chunkKey = getChunkKey(chunkX, chunkZ);
        
        // Check if chunk is still needed by any player
        if (isChunkNeededByAnyPlayer(chunkX, chunkZ)) {
            LOGGER.debug("Chunk ({}, {}) unload request denied - still needed by players", chunkX, chunkZ);
            return;
        }
        
        // Overwrites whatever state is present; the unload loop acts only on keys still UNLOADING
        // when it polls them.
        chunkStates.put(chunkKey, ChunkState.UNLOADING);
        unloadQueue.offer(chunkKey);
        
        LOGGER.debug("Queued chunk unload request for ({}, {}) ({})", chunkX, chunkZ, reason);
    }
    
    /**
     * Forces memory cleanup by unloading least recently used chunks.
     */
    public void forceMemoryCleanup(int targetChunksToUnload) {
        // Candidates come from chunkLastAccess, so they cover requested chunks in any state that
        // are not yet unloaded, not only LOADED ones; a negative target makes Stream.limit throw
        // IllegalArgumentException.
        List<Long> candidatesForUnload = chunkLastAccess.entrySet().stream()
            .filter(entry -> {
                long chunkKey = entry.getKey();
                // Decoding reverses getChunkKey: the arithmetic shift restores a signed X, and
                // masking then casting to int restores a negative Z, e.g. key 0xFFFFFFFFFFFFFFFD
                // gives X = -1, Z = -3.
                int chunkX = (int) (chunkKey >> 32);
                int chunkZ = (int) (chunkKey & 0xFFFFFFFFL);
                return !isChunkNeededByAnyPlayer(chunkX, chunkZ);
            })
            .sorted(Map.Entry.comparingByValue()) // Sort by last access time (LRU)
            .limit(targetChunksToUnload)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
        
        // requestChunkUnload checks player need again, since the sets may have changed after the
        // filter ran; totalMemoryEvictions counts every candidate either way.
        for (Long chunkKey : candidatesForUnload) {
            int chunkX = (int) (chunkKey >> 32);
            int chunkZ = (int) (chunkKey & 0xFFFFFFFFL);
            requestChunkUnload(chunkX, chunkZ, "memory_cleanup");
            totalMemoryEvictions.incrementAndGet();
        }
        
        LOGGER.info("Forced memory cleanup: unloading {} chunks", candidatesForUnload.size());
    }
    
    /**
     * Gets current statistics.
     */
    public LazyManagerStats getStats() {
        // Each figure is read separately from concurrent structures, so the result is not one
        // consistent snapshot while the loops run.
        return new LazyManagerStats(
            totalChunksLoaded.get(),
            totalChunksUnloaded.get(),
            totalMemoryEvictions.get(),
            totalPredictiveLoads.get(),
            chunkStates.size(),
            loadQueue.size(),
            unloadQueue.size(),
            playerPositions.size(),
            getChunkStateBreakdown(),
            getMemoryUsageEstimate()
        );
    }
    
    // Private helper methods
    
    private void loadChunksAroundPlayer(int playerId, double x, double z, int radius) {
        int centerChunkX = (int) Math.floor(x / 16.0);
        int centerChunkZ = (int) Math.floor(z / 16.0);
        
        // Without a set for this player nothing is loaded.
        Set<Long> playerChunks = playerLoadedChunks.get(playerId);
        if (playerChunks == null) return;
        
        // Covers a (2r+1) by (2r+1) square, not a circle; r = 4 gives 81 chunks.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int chunkX = centerChunkX + dx;
                int chunkZ = centerChunkZ + dz;
                long chunkKey = getChunkKey(chunkX, chunkZ);
                
                // Calculate priority based on distance
                double distance = Math.sqrt(dx * dx + dz * dz);
                // With whole offsets, distance 1 or less holds only for the centre and its four
                // edge neighbours, 5 chunks at HIGH; (2,2) at about 2.83 gets NORMAL, and a corner
                // like (4,4) at about 5.66 gets LOW.
                LoadPriority priority = distance <= 1.0 ? LoadPriority.HIGH :
                                     distance <= 3.0 ? LoadPriority.NORMAL : LoadPriority.LOW;
                
                // The key joins the player's set before the load is requested, so unload requests
                // for it are refused from here on.
                playerChunks.add(chunkKey);
                requestChunkLoad(chunkX, chunkZ, priority, "player_proximity");
            }
        }
    }
    
    /**
     * Compares the square at loadRadius around the new chunk with the player's current set: keys
     * only in the new square are loaded, and keys only in the old one are offered for unloading.
     * The first move after registration grows the square from initialLoadRadius to loadRadius.
     */
    private void updatePlayerChunks(int playerId, int newChunkX, int newChunkZ) {
        Set<Long> playerChunks = playerLoadedChunks.get(playerId);
        if (playerChunks == null) return;
        
        // Concurrent because it becomes the player's entry and is then read by other threads
        // through isChunkNeededByAnyPlayer.
        Set<Long> newChunks = ConcurrentHashMap.newKeySet();
        
        // Load chunks in new radius
        for (int dx = -config.loadRadius; dx <= config.loadRadius; dx++) {
            for (int dz = -config.loadRadius; dz <= config.loadRadius; dz++) {
                int chunkX = newChunkX + dx;
                int chunkZ = newChunkZ + dz;
                long chunkKey = getChunkKey(chunkX, chunkZ);
                
                newChunks.add(chunkKey);
                
                // Keys already in the set are skipped; for the rest, requestChunkLoad itself
                // returns early if the chunk is LOADED or LOADING.
                if (!playerChunks.contains(chunkKey)) {
                    // This is a new chunk to load
                    double distance = Math.sqrt(dx * dx + dz * dz);
                    // Only HIGH and NORMAL here: offsets up to (1,1) and (2,0) fall within 2.0,
                    // while (2,1) at about 2.24 gets NORMAL.
                    LoadPriority priority = distance <= 2.0 ? LoadPriority.HIGH : LoadPriority.NORMAL;
                    requestChunkLoad(chunkX, chunkZ, priority, "player_movement");
                }
            }
        }
        
        // Find chunks to unload
        Set<Long> chunksToUnload = new HashSet<>(playerChunks);
        // Old minus new; moving one chunk east with radius 8 leaves the 17 keys of the western
        // column.
        chunksToUnload.removeAll(newChunks);
        
        // Update player's loaded chunks before unloading, so the old set no longer keeps them alive
        playerLoadedChunks.put(playerId, newChunks);
        
        for (Long chunkKey : chunksToUnload) {
            int chunkX = (int) (chunkKey >> 32);
            int chunkZ = (int) (chunkKey & 0xFFFFFFFFL);
            
            // Use lazy unloading - only unload if no other players need it
            requestChunkUnload(chunkX, chunkZ, "player_moved_away");
        }
    }
    
    /**
     * Example: a player at x = 0 at time 0 reaches x = 16 one second later, a speed of 16 per
     * second inside the default band of 1 to 20; the predicted x is 16 + 16 * 3 = 64, chunk 4, and
     * the 3 by 3 block around chunk (4, 0) is requested at LOW.
     */
    private void performPredictiveLoading(int playerId, PlayerPosition oldPos, PlayerPosition newPos) {
        // Calculate movement vector
        double deltaX = newPos.x - oldPos.x;
        double deltaZ = newPos.z - oldPos.z;
        // Timestamps are in milliseconds, so dividing by 1000.0 gives seconds and velocities in
        // coordinate units per second.
        double deltaTime = (newPos.timestamp - oldPos.timestamp) / 1000.0;
        
        // Guards the division below when both updates fall in the same millisecond or the clock
        // steps back.
        if (deltaTime <= 0) return;
        
        double velocityX = deltaX / deltaTime;
        double velocityZ = deltaZ / deltaTime;
        double speed = Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
        
        // Only do predictive loading if moving at reasonable speed
        if (speed > config.minPredictiveSpeed && speed < config.maxPredictiveSpeed) {
            // Predict future position
            double futureX = newPos.x + velocityX * config.predictiveTimeSeconds;
            double futureZ = newPos.z + velocityZ * config.predictiveTimeSeconds;
            
            int futureChunkX = (int) Math.floor(futureX / 16.0);
            int futureChunkZ = (int) Math.floor(futureZ / 16.0);
            
            // Load chunks around predicted position
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int chunkX = futureChunkX + dx;
                    int chunkZ = futureChunkZ + dz;
                    
                    requestChunkLoad(chunkX, chunkZ, LoadPriority.LOW, "predictive_loading");
                    // Counted per request, including chunks already loaded or loading, so nine are
                    // added for each prediction.
                    totalPredictiveLoads.incrementAndGet();
                }
            }
            
            LOGGER.debug("Performed predictive loading for player {} at future position ({}, {})", 
                       playerId, futureChunkX, futureChunkZ);
        }
    }
    
    /**
     * Each submit takes one of the executor's two threads for as long as isRunning stays true.
     */
    private void startManagementThreads() {
        // Load queue processor
        managementExecutor.submit(this::processLoadQueue);
        
        // Unload queue processor
        managementExecutor.submit(this::processUnloadQueue);
    }
    
    /**
     * Only dispatches: each request goes to the processor and the loop moves on without waiting,
     * so many loads can be in flight at once.
     */
    private void processLoadQueue() {
        while (isRunning) {
            try {
                // The one-second timeout lets the loop recheck isRunning even when no requests
                // arrive.
                ChunkLoadRequest request = loadQueue.poll(1, TimeUnit.SECONDS);
                if (request != null) {
                    long chunkKey = getChunkKey(request.chunkX, request.chunkZ);
                    
                    try {
                        // Load chunk using the processor
                        MultithreadedChunkProcessor.TaskPriority taskPriority = 
                            convertToTaskPriority(request.priority);
                        
                        // The callbacks run on whichever thread completes the processor's future,
                        // or on this thread if it is already complete; exceptionally also catches
                        // anything thrown inside the thenRun step.
                        chunkProcessor.processChunkCompleteAsync(request.chunkX, request.chunkZ, taskPriority)
                            .thenRun(() -> {
                                // LOADED overwrites whatever state is there, including UNLOADING
                                // set by an unload request made while the load was running.
                                chunkStates.put(chunkKey, ChunkState.LOADED);
                                request.complete();
                                totalChunksLoaded.incrementAndGet();
                            })
                            .exceptionally(throwable -> {
                                chunkStates.put(chunkKey, ChunkState.FAILED);
                                request.completeExceptionally(throwable);
                                return null;
                            });
                            
                    } catch (Exception e) {
                        // Covers exceptions thrown at once by the processor call or the priority
                        // conversion, as opposed to failures reported through the returned future.
                        LOGGER.error("Failed to process load request for chunk ({}, {})", 
                                   request.chunkX, request.chunkZ, e);
                        chunkStates.put(chunkKey, ChunkState.FAILED);
                        request.completeExceptionally(e);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    /**
     * This queue does not block, so an empty queue is handled by the short sleep below.
     */
    private void processUnloadQueue() {
        while (isRunning) {
            try {
                Long chunkKey = unloadQueue.poll();
                // A key requested again after being queued has moved to LOADING or LOADED, and a
                // key already removed has no state; both are skipped without sleeping, so the next
                // entry is read at once.
                if (chunkKey != null && chunkStates.get(chunkKey) != ChunkState.UNLOADING) {
                    // Chunk was requested again after the unload was queued; skip it
                    continue;
                }
                if (chunkKey != null) {
                    int chunkX = (int) (chunkKey >> 32);
                    int chunkZ = (int) (chunkKey & 0xFFFFFFFFL);
                    
                    try {
                        // Unload chunk using the processor
                        chunkProcessor.unloadChunkAsync(chunkX, chunkZ, 
                            MultithreadedChunkProcessor.TaskPriority.LOW)
                            .thenRun(() -> {
                                // Removing all three entries returns the chunk to the
                                // never-requested state and drops it from forceMemoryCleanup's
                                // candidates.
                                chunkStates.remove(chunkKey);
                                chunkLastAccess.remove(chunkKey);
                                chunkAccessCount.remove(chunkKey);
                                totalChunksUnloaded.incrementAndGet();
                            })
                            .exceptionally(throwable -> {
                                // On failure only a log is written; the state stays UNLOADING and
                                // the key is not queued again.
                                LOGGER.error("Failed to unload chunk ({}, {})", chunkX, chunkZ, throwable);
                                return null;
                            });
                            
                    } catch (Exception e) {
                        LOGGER.error("Failed to process unload request for chunk ({}, {})", 
                                   chunkX, chunkZ, e);
                    }
                } else {
                    // No items in queue, sleep a bit
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // shutdownNow interrupts the sleep, and the interrupt flag is restored before
                // leaving the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    private void startPeriodicTasks() {
        // Memory usage monitoring
        scheduler.scheduleAtFixedRate(() -> {
            // Exceptions are caught inside the task because an uncaught one would stop
            // scheduleAtFixedRate from running it again.
            try {
                performMemoryMonitoring();
            } catch (Exception e) {
                LOGGER.error("Error during memory monitoring", e);
            }
        }, 30, 30, TimeUnit.SECONDS);
        
        // Statistics logging
        scheduler.scheduleAtFixedRate(() -> {
            try {
                LazyManagerStats stats = getStats();
                LOGGER.info("Lazy Manager Performance: {}", stats.getSummary());
            } catch (Exception e) {
                LOGGER.error("Error during performance monitoring", e);
            }
        }, 60, 60, TimeUnit.SECONDS);
    }
    
    private void performMemoryMonitoring() {
        long currentMemoryUsage = getMemoryUsageEstimate();
        // maxMemoryMB is a long, so the product is computed in long; 512 gives 536,870,912 bytes.
        long maxMemoryBytes = config.maxMemoryMB * 1024 * 1024;
        
        // Trips above 80% of the limit and aims down to 70%; with the defaults that means more
        // than 6553 LOADED chunks.
        if (currentMemoryUsage > maxMemoryBytes * 0.8) {
            // Memory usage is high, trigger cleanup
            int chunksToUnload = (int) ((currentMemoryUsage - maxMemoryBytes * 0.7) / 
                                      (1024 * 1024)); // Rough estimate
            // The excess over 70% is divided by one mebibyte, not by estimatedChunkMemoryBytes; at
            // 6554 chunks the excess is about 53,713,306 bytes, giving 51, and Math.max raises any
            // smaller result to 10.
            forceMemoryCleanup(Math.max(10, chunksToUnload));
        }
    }
    
    /**
     * Runs once after playerDisconnectCleanupDelaySeconds; chunks that any player's set holds at
     * that moment, such as those around a player who rejoined nearby, are left alone.
     */
    private void schedulePlayerChunkCleanup(Set<Long> playerChunks) {
        scheduler.schedule(() -> {
            for (Long chunkKey : playerChunks) {
                int chunkX = (int) (chunkKey >> 32);
                int chunkZ = (int) (chunkKey & 0xFFFFFFFFL);
                
                // requestChunkUnload repeats this check, so a chunk claimed between the two checks
                // is still kept.
                if (!isChunkNeededByAnyPlayer(chunkX, chunkZ)) {
                    requestChunkUnload(chunkX, chunkZ, "player_disconnect_cleanup");
                }
            }
        }, config.playerDisconnectCleanupDelaySeconds, TimeUnit.SECONDS);
    }
    
    /**
     * One hashed lookup per player's set, so the cost grows with the number of players; only keys
     * in those sets count, so chunks loaded for prediction or by direct requests are never
     * considered needed.
     */
    private boolean isChunkNeededByAnyPlayer(int chunkX, int chunkZ) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        
        for (Set<Long> playerChunks : playerLoadedChunks.values()) {
            if (playerChunks.contains(chunkKey)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The key is not used; the result is already complete and does not follow the pending load.
     */
    private CompletableFuture<Void> getExistingLoadFuture(long chunkKey) {
        // Existing load futures are not tracked; return a completed future
        return CompletableFuture.completedFuture(null);
    }
    
    /**
     * MEDIUM has no case and reaches default, becoming NORMAL.
     */
    private MultithreadedChunkProcessor.TaskPriority convertToTaskPriority(LoadPriority priority) {
        switch (priority) {
            case HIGH: return MultithreadedChunkProcessor.TaskPriority.HIGH;
            case NORMAL: return MultithreadedChunkProcessor.TaskPriority.NORMAL;
            case LOW: return MultithreadedChunkProcessor.TaskPriority.LOW;
            default: return MultithreadedChunkProcessor.TaskPriority.NORMAL;
        }
    }
    
    /**
     * Only states that occur appear as keys, so an empty chunkStates gives an empty map.
     */
    private Map<ChunkState, Integer> getChunkStateBreakdown() {
        Map<ChunkState, Integer> breakdown = new ConcurrentHashMap<>();
        for (ChunkState state : chunkStates.values()) {
            breakdown.merge(state, 1, Integer::sum);
        }
        return breakdown;
    }
    
    /**
     * Counts only LOADED entries, charging LOADING, UNLOADING and FAILED chunks nothing; 100
     * LOADED chunks at the default size give 6,553,600 bytes.
     */
    private long getMemoryUsageEstimate() {
        long loadedChunks = chunkStates.values().stream()
            .mapToLong(state -> state == ChunkState.LOADED ? 1 : 0)
            .sum();
        return loadedChunks * config.estimatedChunkMemoryBytes;
    }
    
    /**
     * Orderly shutdown, a wait of up to timeoutSeconds, then shutdownNow, which interrupts running
     * tasks such as the queue loops.
     */
    private void shutdownExecutor(ExecutorService executor, String name, int timeoutSeconds) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                LOGGER.warn("{} did not terminate gracefully, forcing shutdown", name);
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOGGER.warn("{} shutdown interrupted, forcing shutdown", name);
            executor.shutdownNow();
            // Restores the interrupt status that catching InterruptedException cleared, so the
            // caller of shutdown can still see it.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * X fills the upper 32 bits and Z the lower 32, and masking Z keeps its sign extension from
     * overwriting X; (-1, 2) gives 0xFFFFFFFF00000002, and decoding with >> 32 and the low-32 mask
     * returns -1 and 2.
     */
    private long getChunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
