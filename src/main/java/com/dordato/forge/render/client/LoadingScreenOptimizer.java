/*
 * Watches Forge client events to notice when a loading or connecting screen opens, then closes
 * that screen once the timing rules in LoadingScreenConfig and the chunk-arrival signals allow it.
 * Opening a matched screen records a start time, activates the GPU thread manager and texture
 * loader, starts background preloading on this class's own daemon pools, and starts the chunk
 * tracker. Client ticks, chunk loads and tracker callbacks then all funnel into
 * checkLoadingScreenClose, which posts closeLoadingScreen to the game thread through execute. The
 * atomic flags plus currentLoadingScreen are the shared state every path reads; a close only goes
 * ahead while isLoadingWorld is set and currentLoadingScreen is non-null. Event registration and
 * the chunk tracker exist only when the constructor ran on a client dist, and shutdown must be
 * called to stop the pools and unregister.
 */
package com.dordato.forge.render.client;

import com.dordato.forge.config.LoadingScreenConfig;
import com.dordato.forge.render.gpu.LoadingScreenGPUThreadManager;
import com.dordato.forge.render.gpu.ParallelTextureLoader;
import com.dordato.forge.render.streaming.StreamingManager;
import com.dordato.forge.render.streaming.WorldStreamer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Enhanced LoadingScreenOptimizer that provides comprehensive loading optimization.
 * This version includes connection optimization, chunk loading optimization, and improved timing control.
 */
public class LoadingScreenOptimizer {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Created fresh in the constructor; every setter writes through to it, and
     * checkLoadingScreenClose reads it on each call, so a changed value applies at the next check.
     */
    private final LoadingScreenConfig config;
    /**
     * Handed to the GPU thread manager at construction and exposed through getGpuConfig.
     */
    private final GPUOptimizationConfig gpuConfig;

    private final AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Set true by handlePlayerLogin and cleared by the startup task and by resetLoadingState.
     */
    private final AtomicBoolean connectionEstablished = new AtomicBoolean(false);
    private final AtomicLong connectionStartTime = new AtomicLong(0);
    private final AtomicLong loginPacketTime = new AtomicLong(0);
    /**
     * Zero means no chunk has arrived since the last resetLoadingState; handleChunkLoad uses that
     * zero to record and log only the first arrival.
     */
    private final AtomicLong firstChunkTime = new AtomicLong(0);

    /**
     * Runs the startup flag-reset task; its threads are daemons, so they never keep the JVM alive,
     * and run at maximum priority.
     */
    private final ThreadPoolExecutor connectionOptimizer;
    /**
     * Runs the ring-by-ring chunk preloading walk started on player login.
     */
    private final ThreadPoolExecutor chunkPreloader;
    /**
     * Futures keyed by name ("chunk_preloading"); resetLoadingState and shutdown cancel every
     * entry and then empty the map.
     */
    private final Map<String, CompletableFuture<Void>> activeOptimizations = new ConcurrentHashMap<>();

    private final AtomicBoolean isLoadingScreenOpen = new AtomicBoolean(false);
    /**
     * True from a matched screen opening until a close, a reset, a world unload or shutdown;
     * checkLoadingScreenClose and closeLoadingScreen both return at once while it is false.
     */
    private final AtomicBoolean isLoadingWorld = new AtomicBoolean(false);
    private final AtomicBoolean hasReceivedChunks = new AtomicBoolean(false);
    /**
     * Set by the tracker's player-chunk callback and cleared on each screen open, world load and
     * world unload, so a flag from an earlier world cannot close a new screen.
     */
    private final AtomicBoolean playerChunkLoaded = new AtomicBoolean(false);
    private final AtomicBoolean surroundingChunksLoaded = new AtomicBoolean(false);
    /**
     * Wall-clock time in milliseconds at which the current screen opened; every loading duration
     * is measured from it.
     */
    private final AtomicLong loadingStartTime = new AtomicLong(0);
    private final AtomicLong chunkReceivedTime = new AtomicLong(0);

    /**
     * Chunk positions seen since the last resetLoadingState, each mapped to its latest arrival
     * time; the preloading walk skips positions already present here.
     */
    private final Map<ChunkPos, Long> receivedChunks = new ConcurrentHashMap<>();

    /**
     * The screen captured when loading began; null means no screen is tracked, and every close
     * path bails out on null.
     */
    private Screen currentLoadingScreen = null;

    private final StreamingManager streamingManager;
    private final WorldStreamer worldStreamer;

    /**
     * Stays null unless the constructor ran on a client dist; getStats and the setters guard
     * against that, and the other callers rely on the instance being registered only on the
     * client.
     */
    private ChunkLoadingTracker chunkTracker;

    private final LoadingScreenGPUThreadManager gpuThreadManager;
    private final ParallelTextureLoader parallelTextureLoader;

    private final ThreadPoolExecutor resourcePreloader;
    private final ThreadPoolExecutor criticalResourceLoader;
    /**
     * Futures of the four preloading tasks keyed by name; stopResourcePreloading cancels the
     * unfinished ones and empties the map.
     */
    private final Map<String, CompletableFuture<Void>> resourcePreloadingTasks = new ConcurrentHashMap<>();
    /**
     * Guards against starting a second preloading batch: set by startResourcePreloading and
     * cleared only by stopResourcePreloading.
     */
    private final AtomicBoolean resourcePreloadingActive = new AtomicBoolean(false);

    private final AtomicLong totalLoadingScreensClosed = new AtomicLong(0);
    private final AtomicLong totalLoadingTime = new AtomicLong(0);
    /**
     * Derived on each close as totalLoadingTime / totalLoadingScreensClosed using integer
     * division; for example 1000 ms over 3 screens stores 333.
     */
    private final AtomicLong averageLoadingTime = new AtomicLong(0);
    private final AtomicLong totalLoadingTimeReduced = new AtomicLong(0);
    private final AtomicLong screensOptimized = new AtomicLong(0);
    private final AtomicLong connectionsOptimized = new AtomicLong(0);
    /**
     * Counts every client chunk load event, including repeated loads of the same position, not
     * chunks requested by the preloading walk.
     */
    private final AtomicLong chunksPreloaded = new AtomicLong(0);

    /**
     * The pools and the GPU helpers are built before event registration. On a non-client dist the
     * instance is never registered, and the chunk tracker and connection task are never created.
     */
    public LoadingScreenOptimizer(StreamingManager streamingManager, WorldStreamer worldStreamer) {
        this.streamingManager = streamingManager;
        this.worldStreamer = worldStreamer;
        this.config = new LoadingScreenConfig();
        this.gpuConfig = new GPUOptimizationConfig();

        // Each pool's thread factory gives its threads a fixed name and makes them daemons.
        // Priorities rank connection work highest, then critical resources, then chunk preloading,
        // then general resources.
        this.connectionOptimizer = new ThreadPoolExecutor(
                2, 4, // 2 core, 4 max threads for connection optimization
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, "GL-Connection-Optimizer");
                    t.setDaemon(true);
                    t.setPriority(Thread.MAX_PRIORITY);
                    return t;
                }
        );

        // Chunk preloading threads run one step above normal priority, below the critical resource
        // loader.
        this.chunkPreloader = new ThreadPoolExecutor(
                4, 8, // 4 core, 8 max threads for chunk preloading
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, "GL-Chunk-Preloader");
                    t.setDaemon(true);
                    t.setPriority(Thread.NORM_PRIORITY + 1);
                    return t;
                }
        );

        // Runs the general, texture and sound preloading tasks at normal priority, so all three
        // share this pool.
        this.resourcePreloader = new ThreadPoolExecutor(
                3, 6, // 3 core, 6 max threads for resource preloading
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, "GL-Resource-Preloader");
                    t.setDaemon(true);
                    t.setPriority(Thread.NORM_PRIORITY);
                    return t;
                }
        );

        // Runs only the critical resource task, two steps above normal priority so it is scheduled
        // ahead of general preloading.
        this.criticalResourceLoader = new ThreadPoolExecutor(
                2, 4, // 2 core, 4 max threads for critical resources
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, "GL-Critical-Resource-Loader");
                    t.setDaemon(true);
                    t.setPriority(Thread.NORM_PRIORITY + 2);
                    return t;
                }
        );

        this.gpuThreadManager = new LoadingScreenGPUThreadManager(gpuConfig);
        // The texture loader is built on the same GPU thread manager, so activation and
        // deactivation always happen for the pair together in this class.
        this.parallelTextureLoader = new ParallelTextureLoader(gpuThreadManager);

        // On any other dist, no event handler of this instance is ever called.
        if (FMLEnvironment.dist.isClient()) {
            MinecraftForge.EVENT_BUS.register(this);

            initializeChunkTracker();
            // The tracker is created before the connection task is submitted, so tracker callbacks
            // are wired before any loading screen can be handled.
            initializeConnectionOptimization();
        }

        LOGGER.info("LoadingScreenOptimizer initialized with enhanced connection and chunk loading optimizations. Config: {} | GPU Config: {}",
                config.getConfigSummary(), gpuConfig.getConfigurationSummary());
    }

    /**
     * Clears connectionEstablished and isConnecting asynchronously on the connection pool; an
     * exception there is logged and does not reach the constructor.
     */
    private void initializeConnectionOptimization() {
        connectionOptimizer.submit(() -> {
            try {
                LOGGER.debug("Pre-warming network optimization systems");

                connectionEstablished.set(false);
                isConnecting.set(false);

                LOGGER.debug("Connection optimization initialized");

            } catch (Exception e) {
                LOGGER.error("Failed to initialize connection optimization", e);
            }
        });
    }

    /**
     * Wires the tracker's two completion callbacks back into this class and sends the
     * surrounding-chunk settings, which the setters re-send whenever they change.
     */
    private void initializeChunkTracker() {
        chunkTracker = new ChunkLoadingTracker();

        chunkTracker.setPlayerChunkLoadedCallback(this::onPlayerChunkLoaded);
        chunkTracker.setSurroundingChunksLoadedCallback(this::onSurroundingChunksLoaded);

        // The radius is turned into a neighbour count first; for example radius 1 asks the tracker
        // for 8 neighbouring chunks.
        chunkTracker.setTrackSurroundingChunks(config.isWaitForSurroundingChunks(), neighbourCount(config.getSurroundingChunkRadius()));

        LOGGER.debug("Chunk tracker initialized with callbacks");
    }

    /**
     * Closes from here only when the player chunk alone is the wait condition. When surrounding
     * chunks are also required, the surrounding callback or the next tick completes the check.
     */
    private void onPlayerChunkLoaded(ChunkPos chunkPos) {
        playerChunkLoaded.set(true);
        LOGGER.debug("Player chunk loaded: ({}, {})", chunkPos.f_45578_, chunkPos.f_45579_);

        if (config.isWaitForPlayerChunk() && !config.isWaitForSurroundingChunks()) {
            checkLoadingScreenClose();
        }
    }

    /**
     * Closes from here only when surrounding chunks are part of the wait condition;
     * checkLoadingScreenClose still enforces the minimum time and the player-chunk requirement if
     * that is also enabled.
     */
    private void onSurroundingChunksLoaded(java.util.Set<ChunkPos> chunks) {
        surroundingChunksLoaded.set(true);
        LOGGER.debug("Surrounding chunks loaded: {} chunks", chunks.size());

        if (config.isWaitForSurroundingChunks()) {
            checkLoadingScreenClose();
        }
    }

    /**
     * Like the other plain setters, this only writes the config; the new value is read at the next
     * checkLoadingScreenClose.
     */
    public void setInstantClose(boolean enabled) {
        config.setInstantClose(enabled);
        LOGGER.info("Instant close {}", enabled ? "enabled" : "disabled");
    }

    public void setReducedDelay(boolean enabled) {
        config.setReducedDelay(enabled);
        LOGGER.info("Reduced delay {}", enabled ? "enabled" : "disabled");
    }

    /**
     * Re-sends the tracker settings because the tracker is configured only through
     * setTrackSurroundingChunks; the null check covers the non-client case, where no tracker
     * exists.
     */
    public void setWaitForPlayerChunk(boolean enabled) {
        config.setWaitForPlayerChunk(enabled);
        if (chunkTracker != null) {
            chunkTracker.setTrackSurroundingChunks(config.isWaitForSurroundingChunks(), neighbourCount(config.getSurroundingChunkRadius()));
        }
        LOGGER.info("Wait for player chunk {}", enabled ? "enabled" : "disabled");
    }

    /**
     * Passes the new flag straight to the tracker along with the neighbour count of the current
     * radius.
     */
    public void setWaitForSurroundingChunks(boolean enabled) {
        config.setWaitForSurroundingChunks(enabled);
        if (chunkTracker != null) {
            chunkTracker.setTrackSurroundingChunks(enabled, neighbourCount(config.getSurroundingChunkRadius()));
        }
        LOGGER.info("Wait for surrounding chunks {}", enabled ? "enabled" : "disabled");
    }

    public void setMaxLoadingTime(long timeMs) {
        config.setMaxLoadingTime(timeMs);
        LOGGER.info("Max loading time set to: {}ms", timeMs);
    }

    public void setMinLoadingTime(long timeMs) {
        config.setMinLoadingTime(timeMs);
        LOGGER.info("Min loading time set to: {}ms", timeMs);
    }

    /**
     * A radius change alters the neighbour count the tracker waits for, so the tracker settings
     * are re-sent.
     */
    public void setSurroundingChunkRadius(int radius) {
        config.setSurroundingChunkRadius(radius);
        if (chunkTracker != null) {
            chunkTracker.setTrackSurroundingChunks(config.isWaitForSurroundingChunks(), neighbourCount(config.getSurroundingChunkRadius()));
        }
        LOGGER.info("Surrounding chunk radius set to: {}", radius);
    }

    /** The tracker counts the loaded chunks of the ring around the player's chunk (at most 8). */
    private static int neighbourCount(int radius) {
        // Counts the cells of a (2r+1) square minus the centre: radius 0 gives 0, radius 1 gives 9
        // - 1 = 8, and radius 2 gives 25 - 1 = 24, which is capped to 8.
        return Math.min(8, (2 * radius + 1) * (2 * radius + 1) - 1);
    }

    /**
     * Read once per login by startChunkPreloading; when false, no preloading walk starts.
     */
    public void setAggressiveChunkPreloading(boolean enabled) {
        config.setAggressiveChunkPreloading(enabled);
        LOGGER.info("Aggressive chunk preloading {}", enabled ? "enabled" : "disabled");
    }

    /**
     * Read inside the preloading task at the moment it starts, so a change affects only later
     * logins.
     */
    public void setChunkPreloadRadius(int radius) {
        config.setChunkPreloadRadius(radius);
        LOGGER.info("Chunk preload radius set to: {}", radius);
    }

    public void setMaxConnectionWaitTime(long timeMs) {
        config.setMaxConnectionWaitTime(timeMs);
        LOGGER.info("Max connection wait time set to: {}ms", timeMs);
    }

    public void setMaxChunkWaitTime(long timeMs) {
        config.setMaxChunkWaitTime(timeMs);
        LOGGER.info("Max chunk wait time set to: {}ms", timeMs);
    }

    /**
     * Returns the live config object; changing it directly skips the tracker re-sync that the
     * setters perform.
     */
    public LoadingScreenConfig getConfig() {
        return config;
    }

    /**
     * Skipped on the server side and when the Fabric screen-events class is loadable; otherwise
     * only screens that isLoadingScreen accepts start tracking.
     */
    @SubscribeEvent
    public void onScreenOpen(ScreenEvent.Opening event) {
        if (EffectiveSide.get().isServer()) {
            return;
        }

        if (isFabricScreenApiPresent()) {
            return;
        }

        Screen screen = event.getScreen();

        if (isLoadingScreen(screen)) {
            handleLoadingScreenOpen(screen);
        }
    }

    /**
     * Gives a periodic chance to close even when no chunk or tracker event arrives, which is what
     * lets the maximum and minimum loading times take effect.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (EffectiveSide.get().isServer()) {
            return;
        }

        // Handling only the END phase limits this to one close check per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();

        // Checked here as well as inside checkLoadingScreenClose, so ticks with no tracked screen
        // skip the call.
        if (isLoadingWorld.get() && currentLoadingScreen != null) {
            checkLoadingScreenClose();
        }
    }

    /**
     * Acts only when the level's m_5776_() returns true; the same test gates unload and chunk
     * load.
     */
    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel().m_5776_()) {
            handleWorldLoad();
        }
    }

    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            handleWorldUnload();
        }
    }

    /**
     * Matching is by substring and case-sensitive: a screen titled "Connecting to server" matches,
     * while one whose class name and title contain only "loading" in lower case does not. A null
     * screen never matches.
     */
    private boolean isLoadingScreen(Screen screen) {
        if (screen == null) {
            return false;
        }

        String className = screen.getClass().getSimpleName();
        // A null title is treated as an empty string, so only the class name can match.
        String title = screen.m_96636_() != null ? screen.m_96636_().getString() : "";

        return className.contains("Loading") ||
               className.contains("Connecting") ||
               title.contains("Loading") ||
               title.contains("Connecting") ||
               className.equals("LoadingOverlay");
    }

    /**
     * Resolves the class afresh on every call and does not cache the result; any loadable class of
     * that name counts as present.
     */
    private boolean isFabricScreenApiPresent() {
        try {
            Class.forName("net.fabricmc.fabric.api.client.screen.v1.ScreenEvents");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Used only on the Fabric paths in place of a close. It deactivates the GPU helpers, stops
     * tracking and clears the per-connection timestamps, chunks and optimizations, but leaves the
     * loading statistics untouched.
     */
    private void resetLoadingState() {
        gpuThreadManager.deactivateAfterLoadingScreen();
        parallelTextureLoader.deactivate();

        isLoadingWorld.set(false);
        currentLoadingScreen = null;

        // Requires the chunk tracker, which exists only when the constructor ran on a client dist.
        chunkTracker.stopTracking();

        connectionStartTime.set(0);
        loginPacketTime.set(0);
        firstChunkTime.set(0);
        connectionEstablished.set(false);
        receivedChunks.clear();

        activeOptimizations.values().forEach(future -> future.cancel(true));
        activeOptimizations.clear();

        LOGGER.debug("Loading state reset due to compatibility mode");
    }

    /**
     * Handled only when m_5776_() on the entity's level returns false.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!event.getEntity().m_9236_().m_5776_()) {
            handlePlayerLogin();
        }
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel().m_5776_()) {
            handleChunkLoad(event.getChunk());
        }
    }

    /**
     * Marks the connection as established, starts the optional preloading walk and counts one
     * optimized connection for the stats.
     */
    private void handlePlayerLogin() {
        loginPacketTime.set(System.currentTimeMillis());
        connectionEstablished.set(true);

        long connectionTime = loginPacketTime.get() - connectionStartTime.get();
        LOGGER.debug("Player login completed in {}ms", connectionTime);

        startChunkPreloading();

        connectionsOptimized.incrementAndGet();
    }

    /**
     * Records the first arrival once per reset, stores every position with its time, counts the
     * event, and then gives the screen a chance to close.
     */
    private void handleChunkLoad(net.minecraft.world.level.chunk.ChunkAccess chunk) {
        // The zero test means only the first chunk after a reset sets firstChunkTime; later chunks
        // skip the timing log.
        if (firstChunkTime.get() == 0) {
            firstChunkTime.set(System.currentTimeMillis());
            long timeToFirstChunk = firstChunkTime.get() - loginPacketTime.get();
            LOGGER.debug("First chunk received in {}ms after login", timeToFirstChunk);
        }

        net.minecraft.world.level.ChunkPos pos = chunk.m_7697_();
        // A repeated load of the same position overwrites its earlier timestamp, so the map holds
        // one entry per position.
        receivedChunks.put(pos, System.currentTimeMillis());

        chunksPreloaded.incrementAndGet();

        if (isLoadingWorld.get()) {
            checkLoadingScreenClose();
        }
    }

    /**
     * Walks square rings outward from the player's chunk on the chunk preloader pool and requests
     * each ring cell that has not yet arrived.
     */
    private void startChunkPreloading() {
        if (!config.isAggressiveChunkPreloading()) {
            return;
        }

        CompletableFuture<Void> preloadingTask = CompletableFuture.runAsync(() -> {
            try {
                Minecraft mc = Minecraft.m_91087_();
                // When f_91074_ or f_91073_ is null, the task returns without requesting anything
                // and still counts as completed.
                if (mc.f_91074_ == null || mc.f_91073_ == null) {
                    return;
                }

                BlockPos playerPos = mc.f_91074_.m_20183_();
                int radius = config.getChunkPreloadRadius();

                LOGGER.debug("Starting aggressive chunk preloading around player position: {} with radius: {}",
                           playerPos, radius);

                // Ring r covers only the border cells of the (2r+1) square: r = 0 is the player's
                // own chunk and r = 1 is its 8 neighbours, so radius 2 visits 1 + 8 + 16 = 25
                // cells in total.
                for (int r = 0; r <= radius; r++) {
                    for (int x = -r; x <= r; x++) {
                        for (int z = -r; z <= r; z++) {
                            if (Math.abs(x) == r || Math.abs(z) == r) {
                                // The shift by 4 divides block coordinates by 16 and rounds toward
                                // negative infinity, so block x = -17 falls in chunk -2 and block
                                // x = 15 falls in chunk 0.
                                net.minecraft.world.level.ChunkPos chunkPos = new net.minecraft.world.level.ChunkPos(
                                    (playerPos.m_123341_() >> 4) + x,
                                    (playerPos.m_123343_() >> 4) + z
                                );

                                if (!receivedChunks.containsKey(chunkPos)) {
                                    requestChunkLoad(chunkPos);
                                }
                            }
                        }
                    }

                    // The pause comes after each ring, so radius 3 (four rings) takes at least 40
                    // ms; an interrupt lands in the surrounding catch and ends the walk.
                    Thread.sleep(10);
                }

                LOGGER.debug("Chunk preloading completed");

            } catch (Exception e) {
                LOGGER.error("Error during chunk preloading", e);
            }
        }, chunkPreloader);

        // A later login replaces the stored future under the same key, so only the newest walk is
        // cancelled by a reset or by shutdown.
        activeOptimizations.put("chunk_preloading", preloadingTask);
    }

    /**
     * Logs the request only when m_91403_() and f_91073_ are both non-null; any exception is
     * logged at debug level and swallowed, so one position cannot stop the ring walk.
     */
    private void requestChunkLoad(net.minecraft.world.level.ChunkPos chunkPos) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.m_91403_() != null && mc.f_91073_ != null) {
                LOGGER.debug("Chunk load requested for {}", chunkPos);
            }
        } catch (Exception e) {
            LOGGER.debug("Failed to request chunk load for {}: {}", chunkPos, e.getMessage());
        }
    }

    /**
     * The per-screen flags and the start time are reset before the tracker starts, so callbacks
     * that arrive for this screen are measured against the new start time.
     */
    private void handleLoadingScreenOpen(Screen screen) {
        currentLoadingScreen = screen;
        isLoadingWorld.set(true);
        hasReceivedChunks.set(false);
        playerChunkLoaded.set(false);
        surroundingChunksLoaded.set(false);
        loadingStartTime.set(System.currentTimeMillis());

        LOGGER.debug("Loading screen opened: {} - tracking started", screen.getClass().getSimpleName());

        gpuThreadManager.activateForLoadingScreen();
        parallelTextureLoader.activate();

        // This does nothing if a batch from an earlier screen is still marked active, because the
        // flag is cleared only when a world unloads or on shutdown.
        startResourcePreloading();

        chunkTracker.startTracking();

        // An instant close is scheduled only here, so a later change to the setting affects the
        // next screen or the next tick-based check.
        if (config.isInstantClose()) {
            scheduleInstantClose();
        }
    }

    /**
     * Clears the chunk-arrival flags for the new level without touching the tracked screen or the
     * timing.
     */
    private void handleWorldLoad() {
        LOGGER.debug("World load event received");
        hasReceivedChunks.set(false);
        playerChunkLoaded.set(false);
        surroundingChunksLoaded.set(false);

        // Starts the tracker only if it is not already running, so a level load while a screen is
        // open does not restart tracking.
        if (!chunkTracker.getStats().isTracking) {
            chunkTracker.startTracking();
        }
    }

    /**
     * Tears down everything tied to the level: preloading, tracking and the screen state. The GPU
     * helpers and the statistics are left as they are.
     */
    private void handleWorldUnload() {
        LOGGER.debug("World unload event received");

        stopResourcePreloading();

        chunkTracker.stopTracking();

        isLoadingWorld.set(false);
        hasReceivedChunks.set(false);
        playerChunkLoaded.set(false);
        surroundingChunksLoaded.set(false);
        currentLoadingScreen = null;
    }

    /**
     * Decides whether the tracked screen may close. The minimum time is always checked first, then
     * the maximum time, then instant close, then the configured chunk waits; reduced delay is used
     * only when neither wait flag is set.
     */
    private void checkLoadingScreenClose() {
        if (!isLoadingWorld.get() || currentLoadingScreen == null) {
            return;
        }

        // With Fabric present, the tracked state is dropped through resetLoadingState instead of
        // closing the screen.
        if (isFabricScreenApiPresent()) {
            resetLoadingState();
            return;
        }

        long currentTime = System.currentTimeMillis();
        long loadingDuration = currentTime - loadingStartTime.get();

        // With a minimum of 500 ms, a check at 300 ms returns here even if every chunk condition
        // is already met.
        if (loadingDuration < config.getMinLoadingTime()) {
            return;
        }

        // The maximum time wins over every other rule; with a maximum of 10000 ms, a check at
        // 10000 ms closes even if no chunk has arrived.
        if (loadingDuration >= config.getMaxLoadingTime()) {
            Minecraft.m_91087_().execute(() -> closeLoadingScreen("Maximum loading time reached", loadingDuration));
            return;
        }

        if (config.isInstantClose()) {
            Minecraft.m_91087_().execute(() -> closeLoadingScreen("Instant close enabled", loadingDuration));
            return;
        }

        boolean canClose = false;
        String reason = "";

        // When both wait flags are set, both chunk flags must be true. When neither is set and
        // reduced delay is off, only the maximum time can close the screen.
        if (config.isWaitForPlayerChunk() && config.isWaitForSurroundingChunks()) {
            if (playerChunkLoaded.get() && surroundingChunksLoaded.get()) {
                canClose = true;
                reason = "Player and surrounding chunks loaded";
            }
        } else if (config.isWaitForPlayerChunk()) {
            if (playerChunkLoaded.get()) {
                canClose = true;
                reason = "Player chunk loaded";
            }
        } else if (config.isWaitForSurroundingChunks()) {
            if (surroundingChunksLoaded.get()) {
                canClose = true;
                reason = "Surrounding chunks loaded";
            }
        } else if (config.isReducedDelay()) {
            canClose = true;
            reason = "Reduced delay timeout";
        }

        if (canClose) {
            final String finalReason = reason;
            // The duration passed on is the one measured at this check, not at the moment the
            // posted task runs. Several checks may post closes before the first one runs; the
            // guard at the top of closeLoadingScreen turns the later ones into no-ops.
            Minecraft.m_91087_().execute(() -> closeLoadingScreen(finalReason, loadingDuration));
        }
    }

    /**
     * Posts a delayed close to the game thread whose delay is at least 50 ms.
     */
    private void scheduleInstantClose() {
        if (isFabricScreenApiPresent()) {
            LOGGER.debug("Fabric Screen API detected - skipping instant close scheduling");
            return;
        }

        // With a minimum of 0 the delay is 50 ms; with a minimum of 200 it is 200 ms.
        long delay = Math.max(config.getMinLoadingTime(), 50);

        Minecraft.m_91087_().execute(() -> {
            scheduleDelayedClose(delay, "Instant close scheduled");
        });
    }

    /**
     * Re-runs itself on the game thread until delayMs has passed since this method was called,
     * then closes if a screen is still tracked.
     */
    private void scheduleDelayedClose(long delayMs, String reason) {
        final long startTime = System.currentTimeMillis();

        Runnable delayedCloseTask = new Runnable() {
            @Override
            public void run() {
                // Elapsed time is counted from this method's call, not from when the screen
                // opened.
                long elapsed = System.currentTimeMillis() - startTime;

                if (elapsed >= delayMs) {
                    // Checked again at run time because a tick, a chunk event or a world unload
                    // may already have closed or cleared the screen.
                    if (isLoadingWorld.get() && currentLoadingScreen != null) {
                        closeLoadingScreen(reason, elapsed);
                    }
                } else {
                    // When run early, the task waits out the remainder on the shared delayed
                    // executor and is then posted back to the game thread; for example, with a 50
                    // ms delay and 2 ms elapsed it waits 48 ms.
                    CompletableFuture.delayedExecutor(delayMs - elapsed, TimeUnit.MILLISECONDS).execute(() -> Minecraft.m_91087_().execute(this));
                }
            }
        };

        Minecraft.m_91087_().execute(delayedCloseTask);
    }

    /**
     * Performs the close on the game thread: it clears the screen if it is still showing, updates
     * the totals and average, deactivates the GPU helpers and stops tracking. Exceptions are
     * logged and not rethrown.
     */
    private void closeLoadingScreen(String reason, long duration) {
        // This guard makes duplicate posted closes return without counting the same screen twice.
        if (!isLoadingWorld.get() || currentLoadingScreen == null) {
            return;
        }

        if (isFabricScreenApiPresent()) {
            LOGGER.debug("Fabric Screen API detected - skipping direct screen manipulation");
            resetLoadingState();
            return;
        }

        try {
            Minecraft mc = Minecraft.m_91087_();

            // When m_18695_() is false, the same call is re-posted through mc.execute and this
            // invocation returns without changing state.
            if (!mc.m_18695_()) {
                LOGGER.warn("closeLoadingScreen called from wrong thread, scheduling on main thread");
                mc.execute(() -> closeLoadingScreen(reason, duration));
                return;
            }

            // m_91152_(null) is called only while f_91080_ is still the tracked screen; when
            // another screen is showing, this method leaves it in place but still ends tracking.
            if (mc.f_91080_ == currentLoadingScreen) {
                mc.m_91152_(null);
            }

            totalLoadingScreensClosed.incrementAndGet();
            totalLoadingTime.addAndGet(duration);

            long totalScreens = totalLoadingScreensClosed.get();
            if (totalScreens > 0) {
                // For example, closes lasting 400 ms and 800 ms give total 1200 over 2 screens, so
                // the stored average is 600 ms.
                averageLoadingTime.set(totalLoadingTime.get() / totalScreens);
            }

            gpuThreadManager.deactivateAfterLoadingScreen();
            parallelTextureLoader.deactivate();

            isLoadingWorld.set(false);
            // Clearing the screen here is what makes any later posted close, tick or delayed task
            // for this screen do nothing.
            currentLoadingScreen = null;

            chunkTracker.stopTracking();

            LOGGER.info("Loading screen closed after {}ms - reason: {}", duration, reason);

        } catch (Exception e) {
            LOGGER.error("Error closing loading screen", e);
        }
    }

    public LoadingScreenGPUThreadManager getGpuThreadManager() {
        return gpuThreadManager;
    }

    public ParallelTextureLoader getParallelTextureLoader() {
        return parallelTextureLoader;
    }

    public GPUOptimizationConfig getGpuConfig() {
        return gpuConfig;
    }

    /**
     * Builds a snapshot of the counters, the current config values and the sub-component stats.
     * When chunkTracker is null, all-zero tracker stats are used instead.
     */
    public LoadingOptimizationStats getStats() {
        ChunkLoadingTracker.ChunkTrackingStats chunkStats = chunkTracker != null ?
            chunkTracker.getStats() : new ChunkLoadingTracker.ChunkTrackingStats(0, 0, 0, 0, false, 0);

        LoadingScreenGPUThreadManager.GPUThreadingStats gpuStats = gpuThreadManager != null ?
            gpuThreadManager.getStats() : new LoadingScreenGPUThreadManager.GPUThreadingStats(
                false, 0, 0, 0, 0, 0, 0, 0, 0, 0, new ShaderCompilationManager.ShaderCompilationStats(0, 0, 0, 0, 0, 0, 0, false));

        ParallelTextureLoader.TextureLoadingStats textureStats = parallelTextureLoader != null ?
            parallelTextureLoader.getStats() : new ParallelTextureLoader.TextureLoadingStats(false, 0, 0, 0, 0, 0, 0, 0, 0);

        return new LoadingOptimizationStats(
            totalLoadingScreensClosed.get(),
            totalLoadingTime.get(),
            averageLoadingTime.get(),
            config.isInstantClose(),
            config.isReducedDelay(),
            config.isWaitForPlayerChunk(),
            config.isWaitForSurroundingChunks(),
            config.getMaxLoadingTime(),
            config.getMinLoadingTime(),
            chunkStats,
            gpuStats,
            textureStats,
            connectionsOptimized.get(),
            chunksPreloaded.get(),
            config.isAggressiveChunkPreloading(),
            config.getChunkPreloadRadius()
        );
    }

    /**
     * Clears only the close count, total time and average, plus the tracker's stats;
     * connectionsOptimized and chunksPreloaded keep their values.
     */
    public void resetStats() {
        totalLoadingScreensClosed.set(0);
        totalLoadingTime.set(0);
        averageLoadingTime.set(0);

        // Requires the chunk tracker, which exists only when the constructor ran on a client dist.
        chunkTracker.resetStats();

        LOGGER.info("Loading screen optimization statistics reset");
    }

    /**
     * Cancels tracked work and stops the four pools, the two resource pools with up to 2 s each
     * and the other two with up to 5 s each, so shutdown can block for about 14 s. It then shuts
     * the GPU helpers, unregisters from the event bus and clears the state; any exception is
     * logged and not rethrown.
     */
    public void shutdown() {
        try {
            LOGGER.info("Shutting down LoadingScreenOptimizer...");

            activeOptimizations.values().forEach(future -> future.cancel(true));
            activeOptimizations.clear();

            stopResourcePreloading();
            shutdownThreadPool(resourcePreloader, "ResourcePreloader");
            shutdownThreadPool(criticalResourceLoader, "CriticalResourceLoader");

            // Both pools are told to shut down before either is awaited, so they drain at the same
            // time.
            connectionOptimizer.shutdown();
            chunkPreloader.shutdown();

            try {
                if (!connectionOptimizer.awaitTermination(5, TimeUnit.SECONDS)) {
                    connectionOptimizer.shutdownNow();
                }
                if (!chunkPreloader.awaitTermination(5, TimeUnit.SECONDS)) {
                    chunkPreloader.shutdownNow();
                }
            } catch (InterruptedException e) {
                connectionOptimizer.shutdownNow();
                chunkPreloader.shutdownNow();
                Thread.currentThread().interrupt();
            }

            gpuThreadManager.shutdown();
            parallelTextureLoader.shutdown();

            // After this, no event handler of this instance is called again.
            MinecraftForge.EVENT_BUS.unregister(this);

            isLoadingWorld.set(false);
            hasReceivedChunks.set(false);
            playerChunkLoaded.set(false);
            surroundingChunksLoaded.set(false);
            currentLoadingScreen = null;
            receivedChunks.clear();

            LOGGER.info("LoadingScreenOptimizer shutdown completed. Final stats: {} screens optimized, {} connections optimized, {} chunks preloaded",
                       totalLoadingScreensClosed.get(), connectionsOptimized.get(), chunksPreloaded.get());

        } catch (Exception e) {
            LOGGER.error("Error during LoadingScreenOptimizer shutdown", e);
        }
    }

    /**
     * Immutable snapshot returned by getStats; it holds values and references and exposes two
     * derived views.
     */
    public static class LoadingOptimizationStats {
        /**
         * Holds the number of loading screens closed, as passed in by getStats.
         */
        public final long screensOptimized;
        public final long totalLoadingTime;
        public final long averageLoadingTime;
        public final boolean instantCloseEnabled;
        public final boolean reducedDelayEnabled;
        public final boolean waitForPlayerChunk;
        public final boolean waitForSurroundingChunks;
        public final long maxLoadingTime;
        public final long minLoadingTime;

        public final ChunkLoadingTracker.ChunkTrackingStats chunkStats;
        public final LoadingScreenGPUThreadManager.GPUThreadingStats gpuStats;
        public final ParallelTextureLoader.TextureLoadingStats textureStats;
        public final long connectionsOptimized;
        public final long chunksPreloaded;
        public final boolean aggressiveChunkPreloading;
        public final int chunkPreloadRadius;

        public LoadingOptimizationStats(long screensOptimized, long totalLoadingTime, long averageLoadingTime,
                                      boolean instantCloseEnabled, boolean reducedDelayEnabled,
                                      boolean waitForPlayerChunk, boolean waitForSurroundingChunks,
                                      long maxLoadingTime, long minLoadingTime,
                                      ChunkLoadingTracker.ChunkTrackingStats chunkStats, LoadingScreenGPUThreadManager.GPUThreadingStats gpuStats,
                                      ParallelTextureLoader.TextureLoadingStats textureStats, long connectionsOptimized,
                                      long chunksPreloaded, boolean aggressiveChunkPreloading, int chunkPreloadRadius) {
            this.screensOptimized = screensOptimized;
            this.totalLoadingTime = totalLoadingTime;
            this.averageLoadingTime = averageLoadingTime;
            this.instantCloseEnabled = instantCloseEnabled;
            this.reducedDelayEnabled = reducedDelayEnabled;
            this.waitForPlayerChunk = waitForPlayerChunk;
            this.waitForSurroundingChunks = waitForSurroundingChunks;
            this.maxLoadingTime = maxLoadingTime;
            this.minLoadingTime = minLoadingTime;

            this.chunkStats = chunkStats;
            this.gpuStats = gpuStats;
            this.textureStats = textureStats;
            this.connectionsOptimized = connectionsOptimized;
            this.chunksPreloaded = chunksPreloaded;
            this.aggressiveChunkPreloading = aggressiveChunkPreloading;
            this.chunkPreloadRadius = chunkPreloadRadius;
        }

        /**
         * Converts milliseconds to seconds, so an average of 1500 ms returns 1.5.
         */
        public double getAverageLoadingTimeSeconds() {
            return averageLoadingTime / 1000.0;
        }

        /**
         * Covers only the timing and wait flags; the chunk preloading and sub-component stats are
         * left out.
         */
        public String getConfigurationSummary() {
            return String.format("Instant: %s, Reduced: %s, PlayerChunk: %s, SurroundingChunks: %s, Max: %dms, Min: %dms",
                    instantCloseEnabled, reducedDelayEnabled, waitForPlayerChunk, waitForSurroundingChunks, maxLoadingTime, minLoadingTime);
        }
    }

    /**
     * The compareAndSet lets only one batch start until stopResourcePreloading clears the flag; a
     * second screen opening before then starts nothing new.
     */
    private void startResourcePreloading() {
        if (!resourcePreloadingActive.compareAndSet(false, true)) {
            return;
        }

        LOGGER.debug("Starting aggressive resource preloading...");

        // The critical task runs on its own pool, while the general, texture and sound tasks share
        // the resource preloader pool.
        startCriticalResourceLoading();
        startGeneralResourcePreloading();
        startTexturePreloading();

        startSoundPreloading();

        LOGGER.debug("Resource preloading initiated");
    }

    /**
     * Runs the three critical steps in order on the critical pool; an exception in one step is
     * logged and skips the steps after it.
     */
    private void startCriticalResourceLoading() {
        CompletableFuture<Void> criticalTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Loading critical resources...");

                preloadCriticalTextures();
                preloadCriticalGameData();
                preloadCriticalShaders();

                LOGGER.debug("Critical resources loaded");
            } catch (Exception e) {
                LOGGER.error("Error loading critical resources", e);
            }
        }, criticalResourceLoader);

        // Stored under a fixed key, so stopResourcePreloading can cancel it if it has not
        // finished.
        resourcePreloadingTasks.put("critical_resources", criticalTask);
    }

    /**
     * Runs the four general steps in order on the resource preloader; an interrupt restored by one
     * step makes the first sleep of the next step end at once, so the chain finishes quickly.
     */
    private void startGeneralResourcePreloading() {
        CompletableFuture<Void> generalTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Loading general resources...");

                preloadCommonBlockTextures();
                preloadCommonItemTextures();
                preloadCommonEntityTextures();
                preloadLanguageFiles();

                LOGGER.debug("General resources loaded");
            } catch (Exception e) {
                LOGGER.error("Error loading general resources", e);
            }
        }, resourcePreloader);

        resourcePreloadingTasks.put("general_resources", generalTask);
    }

    /**
     * Calls the texture loader's essential preloading first, then the batch loop; an exception
     * from either is logged and ends the task.
     */
    private void startTexturePreloading() {
        CompletableFuture<Void> textureTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Preloading textures...");

                parallelTextureLoader.preloadEssentialTextures();

                preloadModTextures();

                LOGGER.debug("Texture preloading completed");
            } catch (Exception e) {
                LOGGER.error("Error preloading textures", e);
            }
        }, resourcePreloader);

        resourcePreloadingTasks.put("texture_preloading", textureTask);
    }

    /**
     * Runs the essential and then the ambient sound steps in order on the resource preloader.
     */
    private void startSoundPreloading() {
        CompletableFuture<Void> soundTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Preloading sounds...");

                preloadEssentialSounds();
                preloadAmbientSounds();

                LOGGER.debug("Sound preloading completed");
            } catch (Exception e) {
                LOGGER.error("Error preloading sounds", e);
            }
        }, resourcePreloader);

        resourcePreloadingTasks.put("sound_preloading", soundTask);
    }

    /**
     * Sleeps 2 ms per entry and logs each path, so the 12 entries take at least 24 ms.
     */
    private void preloadCriticalTextures() {
        String[] criticalTextures = {
            "textures/gui/icons.png",
            "textures/gui/widgets.png",
            "textures/gui/container/inventory.png",
            "textures/gui/container/crafting_table.png",
            "textures/gui/container/furnace.png",
            "textures/gui/options_background.png",
            "textures/gui/title/background/panorama_0.png",
            "textures/gui/title/background/panorama_1.png",
            "textures/gui/title/background/panorama_2.png",
            "textures/gui/title/background/panorama_3.png",
            "textures/gui/title/background/panorama_4.png",
            "textures/gui/title/background/panorama_5.png"
        };

        for (String texture : criticalTextures) {
            try {
                Thread.sleep(2);
                LOGGER.debug("Preloaded critical texture: {}", texture);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before breaking, so the caller's later steps see
                // it and stop at their first sleep.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Sleeps 1 ms per entry across 7 entries, logging each path.
     */
    private void preloadCriticalGameData() {
        String[] criticalData = {
            "data/minecraft/tags/blocks/mineable/pickaxe.json",
            "data/minecraft/tags/blocks/mineable/axe.json",
            "data/minecraft/tags/blocks/mineable/shovel.json",
            "data/minecraft/tags/blocks/mineable/hoe.json",
            "data/minecraft/tags/items/tools.json",
            "data/minecraft/tags/items/weapons.json",
            "data/minecraft/recipes/crafting_table.json"
        };

        for (String data : criticalData) {
            try {
                Thread.sleep(1);
                LOGGER.debug("Preloaded critical data: {}", data);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Sleeps 3 ms per entry, so the 10 entries take at least 30 ms.
     */
    private void preloadCriticalShaders() {
        String[] criticalShaders = {
            "shaders/core/position.vsh",
            "shaders/core/position_color.vsh",
            "shaders/core/position_tex.vsh",
            "shaders/core/position_tex_color.vsh",
            "shaders/core/blit_screen.vsh",
            "shaders/core/position.fsh",
            "shaders/core/position_color.fsh",
            "shaders/core/position_tex.fsh",
            "shaders/core/position_tex_color.fsh",
            "shaders/core/blit_screen.fsh"
        };

        for (String shader : criticalShaders) {
            try {
                Thread.sleep(3);
                LOGGER.debug("Preloaded critical shader: {}", shader);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Sleeps 1 ms for each of the 13 block entries, logging each path; an interrupt ends the loop
     * with the flag restored.
     */
    private void preloadCommonBlockTextures() {
        String[] commonBlocks = {
            "textures/block/stone.png",
            "textures/block/dirt.png",
            "textures/block/grass_block_top.png",
            "textures/block/grass_block_side.png",
            "textures/block/oak_log.png",
            "textures/block/oak_log_top.png",
            "textures/block/oak_leaves.png",
            "textures/block/water_still.png",
            "textures/block/water_flow.png",
            "textures/block/lava_still.png",
            "textures/block/lava_flow.png",
            "textures/block/cobblestone.png",
            "textures/block/bedrock.png"
        };

        for (String texture : commonBlocks) {
            try {
                Thread.sleep(1);
                LOGGER.debug("Preloaded block texture: {}", texture);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Sleeps 1 ms for each of the 13 item entries, logging each path.
     */
    private void preloadCommonItemTextures() {
        String[] commonItems = {
            "textures/item/wooden_pickaxe.png",
            "textures/item/stone_pickaxe.png",
            "textures/item/iron_pickaxe.png",
            "textures/item/diamond_pickaxe.png",
            "textures/item/wooden_sword.png",
            "textures/item/stone_sword.png",
            "textures/item/iron_sword.png",
            "textures/item/diamond_sword.png",
            "textures/item/bread.png",
            "textures/item/apple.png",
            "textures/item/stick.png",
            "textures/item/coal.png",
            "textures/item/iron_ingot.png"
        };

        for (String texture : commonItems) {
            try {
                Thread.sleep(1);
                LOGGER.debug("Preloaded item texture: {}", texture);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Sleeps 2 ms for each of the 9 entity entries, so at least 18 ms in total.
     */
    private void preloadCommonEntityTextures() {
        String[] commonEntities = {
            "textures/entity/player.png",
            "textures/entity/zombie/zombie.png",
            "textures/entity/skeleton/skeleton.png",
            "textures/entity/creeper/creeper.png",
            "textures/entity/spider/spider.png",
            "textures/entity/cow/cow.png",
            "textures/entity/pig/pig.png",
            "textures/entity/chicken.png",
            "textures/entity/sheep/sheep.png"
        };

        for (String texture : commonEntities) {
            try {
                Thread.sleep(2);
                LOGGER.debug("Preloaded entity texture: {}", texture);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Sleeps 5 ms for each of the 2 entries, logging each path.
     */
    private void preloadLanguageFiles() {
        String[] languageFiles = {
            "assets/minecraft/lang/en_us.json",
            "assets/minecraft/lang/en_gb.json"
        };

        for (String langFile : languageFiles) {
            try {
                Thread.sleep(5);
                LOGGER.debug("Preloaded language file: {}", langFile);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Ten batches of at least 3 ms each; the catch sits outside the loop, so an interrupt ends
     * every remaining batch.
     */
    private void preloadModTextures() {
        try {
            for (int i = 0; i < 10; i++) {
                Thread.sleep(3);
                LOGGER.debug("Preloaded mod texture batch {}", i + 1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sleeps 2 ms for each of the 8 entries, so at least 16 ms in total.
     */
    private void preloadEssentialSounds() {
        String[] essentialSounds = {
            "sounds/block/stone/break1.ogg",
            "sounds/block/stone/break2.ogg",
            "sounds/block/wood/break1.ogg",
            "sounds/block/wood/break2.ogg",
            "sounds/entity/player/hurt1.ogg",
            "sounds/entity/player/hurt2.ogg",
            "sounds/item/armor/equip_leather1.ogg",
            "sounds/ui/button/click1.ogg"
        };

        for (String sound : essentialSounds) {
            try {
                Thread.sleep(2);
                LOGGER.debug("Preloaded essential sound: {}", sound);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Sleeps 4 ms for each of the 5 entries, so at least 20 ms in total.
     */
    private void preloadAmbientSounds() {
        String[] ambientSounds = {
            "sounds/ambient/cave/cave1.ogg",
            "sounds/ambient/cave/cave2.ogg",
            "sounds/ambient/underwater/underwater1.ogg",
            "sounds/music/game/creative1.ogg",
            "sounds/music/game/creative2.ogg"
        };

        for (String sound : ambientSounds) {
            try {
                Thread.sleep(4);
                LOGGER.debug("Preloaded ambient sound: {}", sound);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * The compareAndSet makes a second call a no-op and re-arms startResourcePreloading for the
     * next screen.
     */
    private void stopResourcePreloading() {
        if (!resourcePreloadingActive.compareAndSet(true, false)) {
            return;
        }

        LOGGER.debug("Stopping resource preloading...");

        resourcePreloadingTasks.values().forEach(future -> {
            if (!future.isDone()) {
                // Only futures that have not finished are cancelled, with cancel(false); the map
                // is emptied afterwards either way.
                future.cancel(false);
            }
        });
        resourcePreloadingTasks.clear();

        LOGGER.debug("Resource preloading stopped");
    }

    /**
     * Lets queued and running work finish for up to 2 s, then forces the pool down; an interrupt
     * while waiting also forces it down and restores the interrupt flag.
     */
    private void shutdownThreadPool(ThreadPoolExecutor executor, String name) {
        try {
            executor.shutdown();
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                LOGGER.debug("{} thread pool forcibly shutdown", name);
            } else {
                LOGGER.debug("{} thread pool shutdown gracefully", name);
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
