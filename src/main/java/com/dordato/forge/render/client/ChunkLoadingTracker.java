package com.dordato.forge.render.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks chunk loading events and notifies when a player's chunk is loaded. Only
 * registers for events on the client side
 */
public class ChunkLoadingTracker {

    private static final Logger LOGGER = LogManager.getLogger();

    // Tracking state
    private final Map<ChunkPos, Long> loadedChunks = new ConcurrentHashMap<>();
    private final Set<ChunkPos> pendingChunks = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean isTracking = new AtomicBoolean(false);
    private ChunkPos lastPlayerChunk = null;
    private final AtomicLong lastPlayerChunkTime = new AtomicLong(0);

    // Callbacks
    private Consumer<ChunkPos> playerChunkLoadedCallback = null;
    private Consumer<Set<ChunkPos>> surroundingChunksLoadedCallback = null;

    // Configuration
    private int requiredSurroundingChunks = 8; // 3x3 grid around player
    private boolean trackSurroundingChunks = true;

    // Statistics
    private final AtomicLong totalChunksTracked = new AtomicLong(0);
    private final AtomicLong playerChunksLoaded = new AtomicLong(0);

    public ChunkLoadingTracker() {
        // Subscribe to events only if on client side
        if (FMLEnvironment.dist.isClient()) {
            MinecraftForge.EVENT_BUS.register(this);
        }

        LOGGER.debug("Chunk Loading Tracker initialized");
    }

    /**
     * Start tracking chunk loading for the current player
     */
    public void startTracking() {
        if (isTracking.compareAndSet(false, true)) {
            loadedChunks.clear();
            pendingChunks.clear();
            lastPlayerChunk = null;

            // Get initial player position
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                updatePlayerPosition(mc.f_91074_.m_20183_());
            }

            LOGGER.debug("Started chunk loading tracking");
        }
    }

    /**
     * Stop tracking chunk loading
     */
    public void stopTracking() {
        if (isTracking.compareAndSet(true, false)) {
            loadedChunks.clear();
            pendingChunks.clear();
            lastPlayerChunk = null;

            LOGGER.debug("Stopped chunk loading tracking");
        }
    }

    /**
     * Set callback for when player's chunk is loaded
     */
    public void setPlayerChunkLoadedCallback(Consumer<ChunkPos> callback) {
        this.playerChunkLoadedCallback = callback;
    }

    /**
     * Set callback for when surrounding chunks are loaded
     */
    public void setSurroundingChunksLoadedCallback(Consumer<Set<ChunkPos>> callback) {
        this.surroundingChunksLoadedCallback = callback;
    }

    /**
     * Set configuration for surrounding chunk tracking
     */
    public void setTrackSurroundingChunks(boolean track, int requiredCount) {
        this.trackSurroundingChunks = track;
        this.requiredSurroundingChunks = Math.max(1, requiredCount);
        LOGGER.debug("Surrounding chunk tracking: {}, required: {}", track, requiredCount);
    }

    /**
     * Event handler for chunk loading (client-side only)
     */
    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (!isTracking.get() || !event.getLevel().m_5776_()) {
            return; // Only track client-side chunks
        }

        LevelChunk chunk = (LevelChunk) event.getChunk();
        ChunkPos chunkPos = chunk.m_7697_();

        // Add to loaded chunks
        loadedChunks.put(chunkPos, System.currentTimeMillis());
        pendingChunks.remove(chunkPos);
        totalChunksTracked.incrementAndGet();

        LOGGER.debug("Chunk loaded: ({}, {})", chunkPos.f_45578_, chunkPos.f_45579_);

        // Check if this is the player's chunk
        if (lastPlayerChunk != null && chunkPos.equals(lastPlayerChunk)) {
            onPlayerChunkLoaded(chunkPos);
        }

        // Check surrounding chunks if enabled
        if (trackSurroundingChunks && lastPlayerChunk != null) {
            checkSurroundingChunks();
        }
    }

    /**
     * Event handler for chunk unloading (client-side only)
     */
    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (!event.getLevel().m_5776_()) {
            return; // Only track client-side chunks
        }

        LevelChunk chunk = (LevelChunk) event.getChunk();
        ChunkPos chunkPos = chunk.m_7697_();

        // Remove from loaded chunks
        loadedChunks.remove(chunkPos);
        pendingChunks.remove(chunkPos);

        LOGGER.debug("Chunk unloaded: ({}, {})", chunkPos.f_45578_, chunkPos.f_45579_);
    }

    /**
     * Update player position and check if chunk changed
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !isTracking.get()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        // Check player position every 10 ticks (0.5 seconds)
        if (mc.f_91073_.m_46467_() % 10 == 0) {
            updatePlayerPosition(mc.f_91074_.m_20183_());
        }
    }

    /**
     * Update player position and handle chunk changes
     */
    private void updatePlayerPosition(BlockPos playerPos) {
        ChunkPos newPlayerChunk = new ChunkPos(playerPos);

        if (lastPlayerChunk == null || !lastPlayerChunk.equals(newPlayerChunk)) {
            lastPlayerChunk = newPlayerChunk;
            lastPlayerChunkTime.set(System.currentTimeMillis());

            LOGGER.debug("Player moved to chunk ({}, {})", newPlayerChunk.f_45578_, newPlayerChunk.f_45579_);

            // Check if player's new chunk is already loaded
            if (loadedChunks.containsKey(newPlayerChunk)) {
                onPlayerChunkLoaded(newPlayerChunk);
            } else {
                // Add to pending chunks
                pendingChunks.add(newPlayerChunk);
            }

            // Update surrounding chunks tracking
            if (trackSurroundingChunks) {
                updateSurroundingChunksTracking();
                checkSurroundingChunks();
            }
        }
    }

    /**
     * Called when the player's chunk is loaded
     */
    private void onPlayerChunkLoaded(ChunkPos chunkPos) {
        playerChunksLoaded.incrementAndGet();

        LOGGER.debug("Player chunk ({}, {}) loaded", chunkPos.f_45578_, chunkPos.f_45579_);

        // Notify callback
        if (playerChunkLoadedCallback != null) {
            try {
                playerChunkLoadedCallback.accept(chunkPos);
            } catch (Exception e) {
                LOGGER.error("Error in player chunk loaded callback", e);
            }
        }
    }

    /**
     * Update tracking for surrounding chunks
     */
    private void updateSurroundingChunksTracking() {
        if (lastPlayerChunk == null) {
            return;
        }

        // Add surrounding chunks to pending set
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue; // Skip center chunk
                }

                ChunkPos surroundingChunk = new ChunkPos(lastPlayerChunk.f_45578_ + dx,
                    lastPlayerChunk.f_45579_ + dz);

                if (!loadedChunks.containsKey(surroundingChunk)) {
                    pendingChunks.add(surroundingChunk);
                }
            }
        }
    }

    /**
     * Check if surrounding chunks are loaded
     */
    private void checkSurroundingChunks() {
        if (lastPlayerChunk == null) {
            return;
        }

        Set<ChunkPos> loadedSurrounding = ConcurrentHashMap.newKeySet();

        // Check 3x3 grid around player
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue; // Skip center chunk
                }

                ChunkPos surroundingChunk = new ChunkPos(lastPlayerChunk.f_45578_ + dx,
                    lastPlayerChunk.f_45579_ + dz);

                if (loadedChunks.containsKey(surroundingChunk)) {
                    loadedSurrounding.add(surroundingChunk);
                }
            }
        }

        // Check if we have enough surrounding chunks loaded
        if (loadedSurrounding.size() >= requiredSurroundingChunks) {
            LOGGER.debug("Sufficient surrounding chunks loaded: {}/{}", loadedSurrounding.size(),
                requiredSurroundingChunks);

            // Notify callback
            if (surroundingChunksLoadedCallback != null) {
                try {
                    surroundingChunksLoadedCallback.accept(loadedSurrounding);
                } catch (Exception e) {
                    LOGGER.error("Error in surrounding chunks loaded callback", e);
                }
            }
        }
    }

    /**
     * Check if the current player chunk is loaded
     */
    public boolean isPlayerChunkLoaded() {
        return lastPlayerChunk != null && loadedChunks.containsKey(lastPlayerChunk);
    }

    /**
     * Get number of loaded surrounding chunks
     */
    public int getLoadedSurroundingChunks() {
        if (lastPlayerChunk == null) {
            return 0;
        }

        int count = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }

                ChunkPos surroundingChunk = new ChunkPos(lastPlayerChunk.f_45578_ + dx,
                    lastPlayerChunk.f_45579_ + dz);

                if (loadedChunks.containsKey(surroundingChunk)) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Get the current player chunk position
     */
    public ChunkPos getPlayerChunk() {
        return lastPlayerChunk;
    }

    /**
     * Get tracking statistics
     */
    public ChunkTrackingStats getStats() {
        return new ChunkTrackingStats(totalChunksTracked.get(),
            playerChunksLoaded.get(),
            loadedChunks.size(),
            pendingChunks.size(),
            isTracking.get(),
            getLoadedSurroundingChunks());
    }

    /**
     * Reset tracking statistics
     */
    public void resetStats() {
        totalChunksTracked.set(0);
        playerChunksLoaded.set(0);
        LOGGER.debug("Chunk tracking statistics reset");
    }

    // =================================
    // Statistics Class
    // =================================

    public static class ChunkTrackingStats {

        public final long totalChunksTracked;
        public final long playerChunksLoaded;
        public final int currentLoadedChunks;
        public final int pendingChunks;
        public final boolean isTracking;
        public final int loadedSurroundingChunks;

        public ChunkTrackingStats(long totalChunksTracked, long playerChunksLoaded,
            int currentLoadedChunks, int pendingChunks, boolean isTracking,
            int loadedSurroundingChunks) {
            this.totalChunksTracked = totalChunksTracked;
            this.playerChunksLoaded = playerChunksLoaded;
            this.currentLoadedChunks = currentLoadedChunks;
            this.pendingChunks = pendingChunks;
            this.isTracking = isTracking;
            this.loadedSurroundingChunks = loadedSurroundingChunks;
        }
    }
}
