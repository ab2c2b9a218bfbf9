/*
 * Connects Forge server events to an OptimizedServerArchitecture and feeds it player positions,
 * chunk load/unload requests and block changes from Minecraft. One lazily created instance holds
 * all state. initialize builds and starts the voxel server from the current config and registers
 * this object on the Forge event bus. start then sets the running flag, which every event handler
 * and public update method checks before touching the voxel server. shutdown clears that state
 * again so the cycle can repeat. Atomic counters record handled operations, and getStats copies
 * them, with the voxel server's own stats, into a snapshot.
 */
package com.dordato.forge.server;

import com.dordato.forge.optimization.memory.LazyChunkManager;
import com.dordato.forge.optimization.server.OptimizedServerArchitecture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server-side voxel optimizer integration with Forge
 * Integrates optimized server architecture with Minecraft's server systems
 */
public class ServerVoxelOptimizer {
    
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The constructor is private, so getInstance is the only way to obtain this single shared
     * instance.
     */
    private static ServerVoxelOptimizer instance;
    
    /**
     * Created and started in initialize and set back to null in shutdown. The handlers call it
     * without a null check; they rely on running being true only between start, which needs a
     * completed initialize, and shutdown, which clears running before nulling this field.
     */
    private OptimizedServerArchitecture voxelServer;
    private MinecraftServer minecraftServer;
    
    // State management
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * initialized and running are separate steps: initialize sets the first, and start sets the
     * second only if the first is already true. shutdown acts only when running is true and resets
     * both.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    
    // Performance tracking
    private final AtomicLong totalBlockUpdates = new AtomicLong(0);
    /**
     * These counters count handled events, not successful voxel-server work. The chunk counter
     * rises even when no LazyChunkManager is present, and the player counter rises once per login
     * and once per logout.
     */
    private final AtomicLong totalChunkOperations = new AtomicLong(0);
    private final AtomicLong totalPlayerOperations = new AtomicLong(0);
    /**
     * Set when initialize runs; getStats subtracts it from the current time to report uptime in
     * milliseconds.
     */
    private long startTime;
    
    // Entity tracking
    private final Map<UUID, PlayerTrackingData> trackedPlayers = new ConcurrentHashMap<>();
    
    // Configuration
    private VoxelOptimizerConfig config;
    
    /**
     * Loads the default configuration, which initialize later reads to size the voxel server.
     */
    private ServerVoxelOptimizer() {
        this.config = VoxelOptimizerConfig.createDefault();
    }
    
    /**
     * Checks for null, then checks again inside the class lock, so concurrent first callers
     * construct only one instance.
     */
    public static ServerVoxelOptimizer getInstance() {
        if (instance == null) {
            synchronized (ServerVoxelOptimizer.class) {
                if (instance == null) {
                    instance = new ServerVoxelOptimizer();
                }
            }
        }
        return instance;
    }
    
    /**
     * Initialize the voxel optimizer with Minecraft server
     */
    public void initialize(MinecraftServer server) {
        // compareAndSet lets exactly one caller through; later calls return without doing anything
        // until the flag is reset by a failure or by shutdown.
        if (initialized.compareAndSet(false, true)) {
            try {
                this.minecraftServer = server;
                this.startTime = System.currentTimeMillis();
                
                LOGGER.info("Initializing Server Voxel Optimizer...");
                
                // Initialize optimized server architecture
                OptimizedServerArchitecture.ServerConfig serverConfig = 
                    new OptimizedServerArchitecture.ServerConfig(
                        config.maxMemoryMB,
                        config.meshPoolSize,
                        config.quadPoolSize,
                        config.renderThreads,
                        config.lightingThreads,
                        config.physicsThreads,
                        OptimizedServerArchitecture.ServerConfig.createDefault().chunkUpdateThreads,
                        OptimizedServerArchitecture.ServerConfig.createDefault().entityUpdateThreads
                    );
                
                // Six values come from config, while the chunk-update and entity-update thread
                // counts always come from ServerConfig's own defaults. Editing those two in
                // VoxelOptimizerConfig is therefore not possible.
                this.voxelServer = new OptimizedServerArchitecture(serverConfig);
                this.voxelServer.start();
                
                // Register event handlers
                MinecraftForge.EVENT_BUS.register(this);
                
                LOGGER.info("Server Voxel Optimizer initialized successfully");
                
            } catch (Exception e) {
                LOGGER.error("Failed to initialize Server Voxel Optimizer", e);
                // Resetting the flag before rethrowing lets a later initialize call retry from the
                // start instead of being skipped as already initialized.
                initialized.set(false);
                throw new RuntimeException("Voxel optimizer initialization failed", e);
            }
        }
    }
    
    /**
     * Start the optimizer
     */
    public void start() {
        // start does nothing if initialize has not succeeded, or if the optimizer is already
        // running.
        if (initialized.get() && running.compareAndSet(false, true)) {
            try {
                LOGGER.info("Starting Server Voxel Optimizer...");
                
                LOGGER.info("Server Voxel Optimizer started successfully");
                
            } catch (Exception e) {
                LOGGER.error("Failed to start Server Voxel Optimizer", e);
                running.set(false);
                throw new RuntimeException("Voxel optimizer startup failed", e);
            }
        }
    }
    
    /**
     * Shutdown the optimizer
     */
    public void shutdown() {
        // If the optimizer was initialized but never started, running is false and shutdown
        // returns at once, leaving the voxel server started and this object registered on the
        // event bus.
        if (running.compareAndSet(true, false)) {
            try {
                LOGGER.info("Shutting down Server Voxel Optimizer...");
                
                // Clear tracked players
                trackedPlayers.clear();
                
                // Shutdown voxel server
                if (voxelServer != null) {
                    voxelServer.shutdown();
                    voxelServer = null;
                }
                
                // Unregister event handlers
                MinecraftForge.EVENT_BUS.unregister(this);
                
                LOGGER.info("Server Voxel Optimizer shutdown completed");
                
            } catch (Exception e) {
                LOGGER.error("Error during Server Voxel Optimizer shutdown", e);
            } finally {
                // Clearing initialized in finally, even after an error, allows initialize to build
                // a fresh voxel server on the next server start.
                initialized.set(false);
            }
        }
    }
    
    // Event handlers
    
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Initializes only on the first start or after a shutdown, then always calls start, which
        // is itself a no-op when already running.
        if (!initialized.get()) {
            initialize(event.getServer());
        }
        start();
    }
    
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        shutdown();
    }
    
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!running.get()) return;
        
        if (event.getEntity() instanceof ServerPlayer player) {
            try {
                // The UUID's hashCode serves as the voxel server's entity id. Logout and
                // updatePlayerPosition derive it the same way, so all three address the same
                // entry.
                UUID playerId = player.m_20148_();
                BlockPos pos = player.m_20183_();
                
                // Register player with voxel server (using the UUID hash as entity ID)
                int playerEntityId = playerId.hashCode();
                // The player is registered at the block position held at login. trackedPlayers.put
                // then replaces any earlier entry for the same UUID.
                voxelServer.registerPlayer(playerEntityId, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                
                // Add to tracking
                trackedPlayers.put(playerId, new PlayerTrackingData(playerId, pos));
                
                totalPlayerOperations.incrementAndGet();
                
                LOGGER.debug("Registered player {} with voxel optimizer at {}", 
                    player.m_7755_().getString(), pos);
                    
            } catch (Exception e) {
                LOGGER.error("Failed to register player with voxel optimizer", e);
            }
        }
    }
    
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logouts that arrive while not running are ignored, so a player registered before a
        // shutdown is never unregistered here. shutdown instead clears the whole tracking map.
        if (!running.get()) return;
        
        if (event.getEntity() instanceof ServerPlayer player) {
            try {
                UUID playerId = player.m_20148_();
                
                // Unregister player from voxel server
                int playerEntityId = playerId.hashCode();
                // Removes the voxel-server entry first, then the local tracking entry. If
                // unregisterPlayer throws, the catch below leaves the player still tracked.
                voxelServer.unregisterPlayer(playerEntityId);
                
                // Remove from tracking
                trackedPlayers.remove(playerId);
                
                totalPlayerOperations.incrementAndGet();
                
                LOGGER.debug("Unregistered player {} from voxel optimizer", player.m_7755_().getString());
                
            } catch (Exception e) {
                LOGGER.error("Failed to unregister player from voxel optimizer", e);
            }
        }
    }
    
    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        // Only server-level chunk events are forwarded; all other levels are skipped before any
        // counter changes.
        if (!running.get() || !(event.getLevel() instanceof ServerLevel)) return;
        
        try {
            ChunkPos chunkPos = event.getChunk().m_7697_();
            
            // Request lazy loading of this chunk
            LazyChunkManager chunkManager = voxelServer.getLazyChunkManager();
            if (chunkManager != null) {
                // The two coordinates of the loaded chunk are queued at NORMAL priority. The
                // string is passed as the reason for the request.
                chunkManager.requestChunkLoad(chunkPos.f_45578_, chunkPos.f_45579_, 
                    LazyChunkManager.LoadPriority.NORMAL,
                    "minecraft_chunk_load");
            }
            
            totalChunkOperations.incrementAndGet();
            
        } catch (Exception e) {
            LOGGER.error("Failed to handle chunk load in voxel optimizer", e);
        }
    }
    
    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (!running.get() || !(event.getLevel() instanceof ServerLevel)) return;
        
        try {
            ChunkPos chunkPos = event.getChunk().m_7697_();
            
            // Mark chunk for unloading
            LazyChunkManager chunkManager = voxelServer.getLazyChunkManager();
            if (chunkManager != null) {
                // Unloads are queued as requests to the LazyChunkManager, mirroring onChunkLoad
                // with the same coordinates and a reason string.
                chunkManager.requestChunkUnload(chunkPos.f_45578_, chunkPos.f_45579_, "minecraft_chunk_unload");
            }
            
            totalChunkOperations.incrementAndGet();
            
        } catch (Exception e) {
            LOGGER.error("Failed to handle chunk unload in voxel optimizer", e);
        }
    }
    
    /**
     * Update player position for tracking
     */
    public void updatePlayerPosition(ServerPlayer player) {
        if (!running.get()) return;
        
        try {
            UUID playerId = player.m_20148_();
            BlockPos newPos = player.m_20183_();
            
            // Players without a tracking entry, such as those who logged in before the optimizer
            // was running, are silently ignored.
            PlayerTrackingData trackingData = trackedPlayers.get(playerId);
            if (trackingData != null) {
                // The voxel server is told only when m_123331_ of the last sent position and the
                // new one exceeds 16. Because lastPosition changes only when an update is sent,
                // many small moves add up until they cross that threshold from the last sent
                // position. Rotation is always sent as 0.
                BlockPos oldPos = trackingData.lastPosition;
                
                // Only update if the player moved more than 4 blocks
                if (oldPos.m_123331_(newPos) > 16) {
                    int playerEntityId = playerId.hashCode();
                    voxelServer.updateEntity(playerEntityId, 
                        newPos.m_123341_(), newPos.m_123342_(), newPos.m_123343_(), 0.0F, 0.0F);
                    
                    // Recording the position that was actually sent keeps the threshold measured
                    // from what the voxel server last received.
                    trackingData.lastPosition = newPos;
                    trackingData.lastUpdate = System.currentTimeMillis();
                }
            }
            
        } catch (Exception e) {
            LOGGER.error("Failed to update player position in voxel optimizer", e);
        }
    }
    
    /**
     * Handle block updates
     */
    public void handleBlockUpdate(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        if (!running.get()) return;
        
        try {
            // Convert Minecraft block to voxel optimizer format
            short blockType = (short) getBlockTypeId(newState);
            int flatColor = getBlockFlatColor(newState);
            
            // The type id is the block's hashCode masked to 0..65535, so the short cast turns
            // values above 32767 negative. For example, a hash of 0x1234ABCD masks to 0xABCD
            // (43981), which becomes -21555 as a short. The second byte argument is always 0.
            voxelServer.updateBlock(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), blockType, (byte) 0, flatColor);
            
            totalBlockUpdates.incrementAndGet();
            
        } catch (Exception e) {
            LOGGER.error("Failed to handle block update in voxel optimizer", e);
        }
    }
    
    /**
     * Get collision boxes for physics
     */
    public List<AABB> getCollisionBoxes(AABB area) {
    // An empty new list is returned when stopped, and also on any exception below, so callers
    // always get a non-null list.
    if (!running.get() || voxelServer == null) {
        return new ArrayList<>();
    }
    
    try {
        // The six edge values of the area are passed through unchanged, and the voxel server's
        // list is returned as it is, without copying.
        List<AABB> collisionBoxes = voxelServer.getCollisionBoxes(
            area.f_82288_, area.f_82289_, area.f_82290_,
            area.f_82291_, area.f_82292_, area.f_82293_
        );
        
            return collisionBoxes;
            
        } catch (Exception e) {
            LOGGER.error("Failed to get collision boxes from voxel optimizer", e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Get performance statistics
     */
    public VoxelOptimizerStats getStats() {
        // Each counter is read separately, so the snapshot is not consistent across fields if
        // updates arrive while it is being built.
        VoxelOptimizerStats stats = new VoxelOptimizerStats();
        stats.initialized = initialized.get();
        stats.running = running.get();
        stats.uptime = System.currentTimeMillis() - startTime;
        stats.totalBlockUpdates = totalBlockUpdates.get();
        stats.totalChunkOperations = totalChunkOperations.get();
        stats.totalPlayerOperations = totalPlayerOperations.get();
        stats.trackedPlayers = trackedPlayers.size();
        
        // serverStats stays null before initialize and after shutdown, because voxelServer is null
        // then.
        if (voxelServer != null) {
            OptimizedServerArchitecture.ServerStats serverStats = voxelServer.getServerStats();
            stats.serverStats = serverStats;
        }
        
        return stats;
    }
    
    /**
     * Get the underlying voxel server for advanced operations
     */
    public OptimizedServerArchitecture getVoxelServer() {
        return voxelServer;
    }
    
    /**
     * Get configuration
     */
    public VoxelOptimizerConfig getConfig() {
        return config;
    }
    
    /**
     * Update configuration
     */
    public void updateConfig(VoxelOptimizerConfig newConfig) {
        // config is only read inside initialize, so a new config reaches the voxel server only
        // after a shutdown followed by another initialize.
        this.config = newConfig;
        LOGGER.info("Voxel optimizer configuration updated");
    }
    
    // Helper methods
    
    private int getBlockTypeId(BlockState blockState) {
        // Simple conversion - in reality you'd want a proper mapping
        return blockState.m_60734_().hashCode() & 0xFFFF;
    }
    
    /**
     * Keywords are matched against the block's name string, and the first match wins. A name
     * containing both "stone" and "sand" therefore gets grey. Unmatched names get 0x888888 plus
     * the hash masked with 0x777777. Each channel then stays between 0x88 and 0xFF and never
     * carries into its neighbour: a masked hash of 0x123456 gives 0x9ABCDE.
     */
    private int getBlockFlatColor(BlockState blockState) {
        // Simple color estimation based on block type
        String blockName = blockState.m_60734_().m_7705_();
        
        // Order matters because the checks are substring tests; a keyword placed earlier takes
        // precedence over every later one.
        if (blockName.contains("stone")) return 0x808080;
        if (blockName.contains("dirt")) return 0x8B4513;
        if (blockName.contains("grass")) return 0x228B22;
        if (blockName.contains("wood") || blockName.contains("log")) return 0xD2691E;
        if (blockName.contains("leaves")) return 0x32CD32;
        if (blockName.contains("water")) return 0x4169E1;
        if (blockName.contains("sand")) return 0xF4A460;
        if (blockName.contains("snow")) return 0xFFFAFA;
        if (blockName.contains("ice")) return 0xB0E0E6;
        
        // Default color based on hash
        return 0x888888 + (blockName.hashCode() & 0x777777);
    }
    
    // Data classes
    
    public static class VoxelOptimizerConfig {
        /**
         * The fields are final and set only by the constructor, so changing settings means
         * building a new instance and passing it to updateConfig.
         */
        public final int maxChunksInMemory;
        public final int maxMemoryMB;
        public final int renderThreads;
        public final int lightingThreads;
        public final int physicsThreads;
        public final int meshPoolSize;
        public final int quadPoolSize;
        public final int compressionLevel;
        
        public VoxelOptimizerConfig(int maxChunksInMemory, int maxMemoryMB, int renderThreads,
                                   int lightingThreads, int physicsThreads, int meshPoolSize,
                                   int quadPoolSize, int compressionLevel) {
            this.maxChunksInMemory = maxChunksInMemory;
            this.maxMemoryMB = maxMemoryMB;
            this.renderThreads = renderThreads;
            this.lightingThreads = lightingThreads;
            this.physicsThreads = physicsThreads;
            this.meshPoolSize = meshPoolSize;
            this.quadPoolSize = quadPoolSize;
            this.compressionLevel = compressionLevel;
        }
        
        /**
         * The defaults are 512 MB, 4 render, 2 lighting and 2 physics threads, and pools of 1000
         * meshes and 5000 quads. These values reach the voxel server through initialize.
         */
        public static VoxelOptimizerConfig createDefault() {
            return new VoxelOptimizerConfig(
                1000,  // maxChunksInMemory
                512,   // maxMemoryMB
                4,     // renderThreads
                2,     // lightingThreads
                2,     // physicsThreads
                1000,  // meshPoolSize
                5000,  // quadPoolSize
                6      // compressionLevel
            );
        }
    }
    
    /**
     * A mutable snapshot filled in by getStats. Its values do not change afterwards as the
     * optimizer keeps running.
     */
    public static class VoxelOptimizerStats {
        public boolean initialized;
        public boolean running;
        public long uptime;
        public long totalBlockUpdates;
        public long totalChunkOperations;
        public long totalPlayerOperations;
        public int trackedPlayers;
        public OptimizedServerArchitecture.ServerStats serverStats;
        
        @Override
        public String toString() {
            // The voxel server's stats are appended only when present, so a snapshot taken while
            // stopped prints without that section.
            StringBuilder sb = new StringBuilder();
            sb.append("VoxelOptimizerStats{");
            sb.append("initialized=").append(initialized);
            sb.append(", running=").append(running);
            sb.append(", uptime=").append(uptime).append("ms");
            sb.append(", blockUpdates=").append(totalBlockUpdates);
            sb.append(", chunkOps=").append(totalChunkOperations);
            sb.append(", playerOps=").append(totalPlayerOperations);
            sb.append(", trackedPlayers=").append(trackedPlayers);
            if (serverStats != null) {
                sb.append(", serverStats=").append(serverStats);
            }
            sb.append('}');
            return sb.toString();
        }
    }
    
    /**
     * One entry per logged-in player, keyed by UUID in trackedPlayers and created at login.
     */
    private static class PlayerTrackingData {
        public final UUID playerId;
        /**
         * Holds the position last sent to the voxel server, not the player's latest position;
         * updatePlayerPosition compares against it.
         */
        public BlockPos lastPosition;
        public long lastUpdate;
        
        public PlayerTrackingData(UUID playerId, BlockPos position) {
            this.playerId = playerId;
            this.lastPosition = position;
            // lastUpdate starts at creation time and is refreshed only when a position update is
            // actually sent.
            this.lastUpdate = System.currentTimeMillis();
        }
    }
}
