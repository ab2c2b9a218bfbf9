/*
 * Keeps a map of chunk LOD nodes around the player in step with the player's chunk position. Each
 * update call reads the player position and asks the streaming manager to load every missing chunk
 * inside a circle of streamingDistance chunks. It then reassigns LOD levels by distance and
 * removes up to four far chunks. Loads complete through a callback that inserts nodes into the
 * shared concurrent map, which update, renderChunks, the stats getters and shutdown all read.
 * renderChunks draws only nodes within renderDistance, and the duration of each update feeds a
 * moving average reported by getStats.
 */
package com.dordato.forge.render.streaming;

import com.dordato.forge.DordatoMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/**
 * World streaming system with LOD management.
 * Handles chunk loading/unloading based on player distance.
 */
public class WorldStreamer {

    private final StreamingManager streamingManager;
    /**
     * Keyed by getChunkKey(chunkX, chunkZ); entries arrive only through the load callback and
     * leave through processUnloadQueue or shutdown.
     */
    private final Map<Long, LODNode> loadedChunks = new ConcurrentHashMap<>();
    /**
     * Rebuilt from scratch by every updateChunkStreaming call, so it holds only the far chunks
     * found in the latest update.
     */
    private final Queue<Long> chunksToUnload = new ConcurrentLinkedQueue<>();
    
    // Player tracking
    private BlockPos lastPlayerPos = BlockPos.f_121853_;
    /**
     * Wall-clock milliseconds of the last position handling; it starts at zero so the first update
     * always passes the interval check.
     */
    private long lastPositionUpdate = 0;
    private static final long POSITION_UPDATE_INTERVAL = 100; // 100ms
    
    // Streaming parameters
    private int renderDistance = 16;
    private int streamingDistance = 24;
    /**
     * LOD thresholds in chunk distance, compared inclusively in rising order from 1 to 3; see
     * calculateLODLevel.
     */
    private int lodDistance1 = 8;
    private int lodDistance2 = 12;
    private int lodDistance3 = 16;
    
    // Performance tracking
    private final AtomicInteger chunksLoaded = new AtomicInteger(0);
    private final AtomicInteger chunksUnloaded = new AtomicInteger(0);
    private final AtomicLong totalLODUpdates = new AtomicLong(0);
    private final AtomicLong lastFrameTime = new AtomicLong(0);
    
    // Frame timing
    private long lastFrameStart = 0;
    /**
     * Average of update durations in milliseconds, seeded at one 60 FPS frame so early readings do
     * not start from zero.
     */
    private float averageFrameTime = 16.67f; // 60 FPS baseline
    private static final float FRAME_TIME_ALPHA = 0.1f; // Exponential moving average

    public WorldStreamer(StreamingManager streamingManager) {
        this.streamingManager = streamingManager;
        DordatoMod.LOGGER.info("WorldStreamer initialized");
    }

    /**
     * Update world streaming based on player position and movement
     */
    public void update() {
        // nanoTime is used for the duration because it is monotonic; currentTimeMillis below only
        // paces position handling.
        long frameStart = System.nanoTime();
        
        try {
            Player player = Minecraft.m_91087_().f_91074_;
            // With no player the method returns, but the finally block still runs and folds this
            // short call into the average.
            if (player == null) {
                return;
            }

            BlockPos playerPos = player.m_20183_();
            long currentTime = System.currentTimeMillis();
            
            // Update position tracking
            if (currentTime - lastPositionUpdate > POSITION_UPDATE_INTERVAL || 
                !playerPos.equals(lastPlayerPos)) {
                // Reached when more than 100 ms have passed or the block position changed;
                // updatePlayerPosition returns early on an unchanged position, so a call due only
                // to the interval changes nothing.
                updatePlayerPosition(playerPos);
                lastPositionUpdate = currentTime;
            }
            
            // Update chunk streaming
            updateChunkStreaming(playerPos);
            
            // Update LOD levels
            updateLODLevels(playerPos);
            
            // Process unload queue
            processUnloadQueue();
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error in WorldStreamer update", e);
        } finally {
            // Update frame time tracking
            long frameEnd = System.nanoTime();
            float frameTime = (frameEnd - frameStart) / 1_000_000.0f; // Convert to ms
            // Each update moves the average a tenth of the way toward its own duration: from 16.67
            // with a 2 ms update, 16.67 * 0.9 + 2 * 0.1 = 15.203.
            averageFrameTime = averageFrameTime * (1.0f - FRAME_TIME_ALPHA) + frameTime * FRAME_TIME_ALPHA;
            // Truncated to whole milliseconds, so any update under 1 ms reports 0.
            lastFrameTime.set((long) frameTime);
        }
    }

    /**
     * Update player position and trigger chunk requests
     */
    private void updatePlayerPosition(BlockPos playerPos) {
        if (lastPlayerPos.equals(playerPos)) {
            return;
        }

        // Shifting right by 4 divides block coordinates by 16 rounding toward negative infinity,
        // so block x = -1 lands in chunk -1 rather than 0.
        int chunkX = playerPos.m_123341_() >> 4;
        int chunkZ = playerPos.m_123343_() >> 4;
        int lastChunkX = lastPlayerPos.m_123341_() >> 4;
        int lastChunkZ = lastPlayerPos.m_123343_() >> 4;
        
        // Only update if player moved to a different chunk
        if (chunkX != lastChunkX || chunkZ != lastChunkZ) {
            // Only chunk crossings reach the streaming manager, with the player's own chunk at
            // distance 0 and so priority 10; movement inside one chunk just updates lastPlayerPos
            // below.
            DordatoMod.LOGGER.debug("Player moved to chunk ({}, {})", chunkX, chunkZ);
            
            // Request chunks around new position
            streamingManager.requestChunkUpdate(
                chunkX, chunkZ, calculatePriority(chunkX, chunkZ, playerPos)
            );
        }
        
        lastPlayerPos = playerPos;
    }

    /**
     * Update chunk streaming based on player position
     */
    private void updateChunkStreaming(BlockPos playerPos) {
        int playerChunkX = playerPos.m_123341_() >> 4;
        int playerChunkZ = playerPos.m_123343_() >> 4;
        
        // Load chunks within streaming distance
        for (int x = playerChunkX - streamingDistance; x <= playerChunkX + streamingDistance; x++) {
            for (int z = playerChunkZ - streamingDistance; z <= playerChunkZ + streamingDistance; z++) {
                // With defaults the loops scan a square of (2 * 24 + 1)^2 = 2401 chunks; the
                // distance test below trims it to a circle, so the corner at offset (24, 24),
                // about 33.9 away, is never requested.
                long chunkKey = getChunkKey(x, z);
                
                // A chunk whose load is still pending is not yet in the map, so it is requested
                // again on each update until its callback inserts it.
                if (!loadedChunks.containsKey(chunkKey)) {
                    double distance = Math.sqrt((x - playerChunkX) * (x - playerChunkX) + 
                                               (z - playerChunkZ) * (z - playerChunkZ));
                    
                    if (distance <= streamingDistance) {
                        requestChunkLoad(x, z, playerPos);
                    }
                }
            }
        }
        
        // Mark distant chunks for unloading
        chunksToUnload.clear();
        // Iteration over the concurrent map is weakly consistent, so a node inserted by a load
        // callback during this loop may or may not be seen.
        for (Map.Entry<Long, LODNode> entry : loadedChunks.entrySet()) {
            LODNode node = entry.getValue();
            double distance = Math.sqrt((node.chunkX - playerChunkX) * (node.chunkX - playerChunkX) + 
                                       (node.chunkZ - playerChunkZ) * (node.chunkZ - playerChunkZ));
            
            // With the default 24, loading stops past 24 but unloading starts only past 26, so a
            // chunk at distance 25 is neither requested nor removed.
            if (distance > streamingDistance + 2) { // Add buffer to prevent thrashing
                chunksToUnload.offer(entry.getKey());
            }
        }
    }

    /**
     * Update LOD levels based on distance from player
     */
    private void updateLODLevels(BlockPos playerPos) {
        int playerChunkX = playerPos.m_123341_() >> 4;
        int playerChunkZ = playerPos.m_123343_() >> 4;
        
        for (LODNode node : loadedChunks.values()) {
            double distance = Math.sqrt((node.chunkX - playerChunkX) * (node.chunkX - playerChunkX) + 
                                       (node.chunkZ - playerChunkZ) * (node.chunkZ - playerChunkZ));
            
            // A node at offset (6, 8) is 10 chunks away, which is above 8 and at most 12, so it
            // gets level 1.
            int targetLOD = calculateLODLevel(distance);
            
            // Only a changed level calls updateLOD and counts toward totalLODUpdates, so a player
            // standing still triggers none.
            if (targetLOD != node.currentLODLevel) {
                node.updateLOD(targetLOD);
                totalLODUpdates.incrementAndGet();
            }
        }
    }

    /**
     * Calculate appropriate LOD level for given distance
     */
    private int calculateLODLevel(double distance) {
        // Bounds are inclusive: with defaults, 8 gives 0, 10 gives 1, 16 gives 2 and 16.1 gives 3.
        if (distance <= lodDistance1) {
            return 0; // Full detail
        } else if (distance <= lodDistance2) {
            return 1; // Reduced detail
        } else if (distance <= lodDistance3) {
            return 2; // Low detail
        } else {
            return 3; // Minimal detail
        }
    }

    /**
     * Request chunk loading
     */
    private void requestChunkLoad(int chunkX, int chunkZ, BlockPos playerPos) {
        // Priority is measured from the same player position, so the closest missing chunks get
        // the highest value.
        int priority = calculatePriority(chunkX, chunkZ, playerPos);
        
        // The callback may run later; a null result leaves the chunk absent, so a later update
        // requests it again.
        streamingManager.requestChunkLoad(chunkX, chunkZ, priority, chunkData -> {
            if (chunkData != null) {
                LODNode lodNode = new LODNode(chunkX, chunkZ, chunkData);
                if (loadedChunks.putIfAbsent(getChunkKey(chunkX, chunkZ), lodNode) != null) {
                    return; // a callback that waited on the same load came first
                }
                // Counted only after a successful insert, so duplicate callbacks do not inflate
                // totalChunksLoaded.
                chunksLoaded.incrementAndGet();
                
                DordatoMod.LOGGER.debug("Loaded chunk ({}, {}) with {} vertices", 
                    chunkX, chunkZ, chunkData.getVertexCount());
            }
        });
    }

    /**
     * Process chunks marked for unloading
     */
    private void processUnloadQueue() {
        // Must run after updateChunkStreaming in the same update, since that call clears and
        // refills the queue drained here.
        int unloadedThisFrame = 0;
        // With 10 far chunks queued, 4 are removed now and the other 6 are found again by the next
        // updateChunkStreaming.
        int maxUnloadsPerFrame = 4; // Limit to prevent frame drops
        
        while (!chunksToUnload.isEmpty() && unloadedThisFrame < maxUnloadsPerFrame) {
            Long chunkKey = chunksToUnload.poll();
            // poll returns null on an empty queue, so the result is checked rather than unboxed
            // directly.
            if (chunkKey != null) {
                LODNode node = loadedChunks.remove(chunkKey);
                // A key whose node is already gone neither counts nor uses one of the four slots.
                if (node != null) {
                    node.cleanup();
                    chunksUnloaded.incrementAndGet();
                    unloadedThisFrame++;
                    
                    DordatoMod.LOGGER.debug("Unloaded chunk ({}, {})", node.chunkX, node.chunkZ);
                }
            }
        }
    }

    /**
     * Calculate loading priority based on distance
     */
    private int calculatePriority(int chunkX, int chunkZ, BlockPos playerPos) {
        int playerChunkX = playerPos.m_123341_() >> 4;
        int playerChunkZ = playerPos.m_123343_() >> 4;
        
        // An offset of (3, 4) gives sqrt(9 + 16) = 5, which is above 4 and at most 8, so the
        // priority is 8.
        double distance = Math.sqrt((chunkX - playerChunkX) * (chunkX - playerChunkX) + 
                                   (chunkZ - playerChunkZ) * (chunkZ - playerChunkZ));
        
        // Higher priority for closer chunks
        if (distance <= 4) return 10; // Very high
        if (distance <= 8) return 8;  // High
        if (distance <= 12) return 6; // Medium
        if (distance <= 16) return 4; // Low
        // Everything past 16 chunks, out to the streaming edge, shares this lowest value.
        return 2; // Very low
    }

    /**
     * Render all visible chunks
     */
    public void renderChunks() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        BlockPos playerPos = player.m_20183_();
        int playerChunkX = playerPos.m_123341_() >> 4;
        int playerChunkZ = playerPos.m_123343_() >> 4;
        
        int rendered = 0;
        for (LODNode node : loadedChunks.values()) {
            double distance = Math.sqrt((node.chunkX - playerChunkX) * (node.chunkX - playerChunkX) + 
                                       (node.chunkZ - playerChunkZ) * (node.chunkZ - playerChunkZ));
            
            // Only render chunks within render distance
            if (distance <= renderDistance) {
                // Chunks between renderDistance and the unload threshold stay loaded but are not
                // drawn; with defaults those from 16 to 26 chunks away are held without rendering.
                node.render();
                rendered++;
            }
        }
        
        if (rendered > 0) {
            DordatoMod.LOGGER.debug("Rendered {} chunks", rendered);
        }
    }

    /**
     * Get chunk key for hash map
     */
    private long getChunkKey(int x, int z) {
        // x fills the high 32 bits and z the low 32; the mask stops a negative z from
        // sign-extending over x, so (1, -1) becomes 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Set streaming parameters
     */
    public void setStreamingParameters(int renderDistance, int streamingDistance, 
                                     int lodDistance1, int lodDistance2, int lodDistance3) {
        // Values are stored without checks and take effect on the next update; lowering
        // streamingDistance leaves far chunks to be removed four per update.
        this.renderDistance = renderDistance;
        this.streamingDistance = streamingDistance;
        this.lodDistance1 = lodDistance1;
        this.lodDistance2 = lodDistance2;
        this.lodDistance3 = lodDistance3;
        
        DordatoMod.LOGGER.info("Updated streaming parameters: render={}, streaming={}, LOD=[{},{},{}]",
            renderDistance, streamingDistance, lodDistance1, lodDistance2, lodDistance3);
    }

    /**
     * Get streaming statistics
     */
    public WorldStreamingStats getStats() {
        // Each counter is read separately, so the snapshot is not atomic across its fields.
        return new WorldStreamingStats(
            loadedChunks.size(),
            chunksLoaded.get(),
            chunksUnloaded.get(),
            totalLODUpdates.get(),
            averageFrameTime,
            chunksToUnload.size()
        );
    }

    /**
     * Get LOD statistics
     */
    public List<LODNode.LODStats> getLODStats() {
        // A fresh list with one entry per node seen during iteration, which the caller may change
        // freely.
        List<LODNode.LODStats> stats = new ArrayList<>();
        for (LODNode node : loadedChunks.values()) {
            stats.add(node.getLODStats());
        }
        return stats;
    }

    /**
     * Cleanup resources
     */
    public void shutdown() {
        DordatoMod.LOGGER.info("Shutting down WorldStreamer...");
        
        // Each node is cleaned before the map is cleared, since clearing alone would drop nodes
        // without calling cleanup.
        for (LODNode node : loadedChunks.values()) {
            node.cleanup();
        }
        loadedChunks.clear();
        chunksToUnload.clear();
        
        DordatoMod.LOGGER.info("WorldStreamer shutdown complete");
    }

    /**
     * Statistics data class
     */
    public static class WorldStreamingStats {
        public final int loadedChunks;
        public final int totalChunksLoaded;
        public final int totalChunksUnloaded;
        public final long totalLODUpdates;
        public final float averageFrameTime;
        /**
         * Queue length at the moment of the snapshot, meaning far chunks left after the latest
         * update's four-removal cap.
         */
        public final int pendingUnloads;

        public WorldStreamingStats(int loadedChunks, int totalChunksLoaded, int totalChunksUnloaded,
                                 long totalLODUpdates, float averageFrameTime, int pendingUnloads) {
            this.loadedChunks = loadedChunks;
            this.totalChunksLoaded = totalChunksLoaded;
            this.totalChunksUnloaded = totalChunksUnloaded;
            this.totalLODUpdates = totalLODUpdates;
            this.averageFrameTime = averageFrameTime;
            this.pendingUnloads = pendingUnloads;
        }

        @Override
        public String toString() {
            // frame_time prints the moving average with two decimals, not the last update's
            // duration.
            return String.format("WorldStreaming[loaded=%d, total_loaded=%d, total_unloaded=%d, " +
                               "lod_updates=%d, frame_time=%.2fms, pending_unloads=%d]",
                loadedChunks, totalChunksLoaded, totalChunksUnloaded, totalLODUpdates, 
                averageFrameTime, pendingUnloads);
        }
    }
}
