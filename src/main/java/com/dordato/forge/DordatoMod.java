package com.dordato.forge;

import com.dordato.forge.command.TestCommand;
import com.dordato.forge.compatibility.ModCompatibilityManager;
import com.dordato.forge.compatibility.AggressiveModListReplacement;
import com.dordato.forge.compatibility.EarlyModListPatch;
import com.dordato.forge.compatibility.ModCompatibilityPatcher;
import com.dordato.forge.compatibility.StaticModListInitializer;
import com.dordato.forge.render.DordatoOptimizationManager;
import com.dordato.forge.render.server.ServerChunkOptimizer;
import com.dordato.forge.render.server.ServerMemoryManager;
import com.dordato.forge.render.server.ServerPerformanceMonitor;
import com.dordato.forge.render.server.ServerThreadManager;
import com.dordato.forge.server.ServerStartupOptimizer;
import com.dordato.forge.server.ServerVoxelOptimizer;
import com.dordato.forge.server.WorldGenerationOptimizer;
import com.dordato.server.ServerOptimizationConfig;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Forge mod entry point. Its state is static, and the client/server split is decided at runtime by
 * FMLEnvironment.dist, so this class loads on both sides and touches client classes only behind
 * dist checks.
 */
@Mod("dordato")
public class DordatoMod {
    public static final String MODID = "dordato";
    public static final Logger LOGGER = LogManager.getLogger();

    // Core optimization systems - only initialized on client side
    private static DordatoOptimizationManager optimizationManager;
    /**
     * Typed as Object so the client optimizer's class is never linked on a dedicated server; every
     * call to it goes through reflection.
     */
    private static Object clientStartupOptimizer;

    // Server-side optimization systems
    private static ServerMemoryManager serverMemoryManager;
    private static ServerThreadManager serverThreadManager;
    private static ServerChunkOptimizer serverChunkOptimizer;
    private static ServerPerformanceMonitor serverPerformanceMonitor;
    private static ServerStartupOptimizer serverStartupOptimizer;
    private static WorldGenerationOptimizer worldGenerationOptimizer;
    private static ServerVoxelOptimizer serverVoxelOptimizer;

    // Window state tracking for immediate memory cleanup
    private static boolean wasFullscreen = false;
    /**
     * A width or height of 0 means no size has been recorded yet, and checkWindowStateChanges then
     * stores the size without triggering a cleanup.
     */
    private static int lastWindowWidth = 0;
    private static int lastWindowHeight = 0;
    private static long lastWindowStateChange = 0;

    // Execute immediately upon class loading with compatibility layer
    static {
        // Install aggressive ModList replacement, then ensure the ModList is ready
        try {
            // Runs once on class load, before the constructor. The replacement is installed before
            // the initializer runs. Any exception is caught here because one escaping a static
            // initializer would fail loading of the whole mod class.
            AggressiveModListReplacement.ensureInstalled();
            LOGGER.info("Aggressive ModList replacement installed");
            StaticModListInitializer.ensureInitialized();
            LOGGER.info("Static ModList initializer executed successfully");
        } catch (Exception e) {
            LOGGER.error("Failed to execute static ModList initializer: {}", e.getMessage());
        }
    }

    public DordatoMod() {
        // Apply early ModList patch to prevent null pointer exceptions
        try {
            // Each early step has its own try, so a failure is only logged and the event bus
            // registration below still happens.
            EarlyModListPatch.forceEarlyInit();
            LOGGER.info("Early ModList patch applied");
        } catch (Exception e) {
            LOGGER.error("Failed to apply early patch: {}", e.getMessage());
        }

        // Initialize compatibility layer to prevent crashes with other mods
        try {
            ModCompatibilityManager.getInstance().initializeEarly();
            LOGGER.info("GL Optimizer compatibility layer initialized successfully");
        } catch (Exception e) {
            LOGGER.warn("Could not initialize compatibility layer: {}", e.getMessage());
        }

        // Load the client startup optimizer reflectively so its class is never loaded on servers
        if (FMLEnvironment.dist == Dist.CLIENT) {
            try {
                // Looked up by name so the client class stays unreferenced on servers. getInstance
                // is static, hence invoke(null). On failure the field stays null and all later
                // reflective calls are skipped.
                Class<?> clientOptimizerClass = Class.forName("com.dordato.forge.render.client.ClientStartupOptimizer");
                Method getInstance = clientOptimizerClass.getMethod("getInstance");
                clientStartupOptimizer = getInstance.invoke(null);
                LOGGER.info("Client startup optimizer initialized");
            } catch (Exception e) {
                LOGGER.error("Failed to initialize client startup optimizer", e);
            }
        }

        // Get mod event bus and register setup event listeners
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        // clientSetup and serverSetup each fire only on their own dist; commonSetup fires on both.
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::clientSetup);
        modEventBus.addListener(this::serverSetup);

        // Start the compatibility patcher for other mods; its setup handlers listen on the mod bus
        ModCompatibilityPatcher.getInstance();

        // Register config
        ServerOptimizationConfig.register();

        // Register this class to the Forge event bus
        MinecraftForge.EVENT_BUS.register(this);

        // Register the client startup optimizer (client-side only)
        if (FMLEnvironment.dist == Dist.CLIENT && clientStartupOptimizer != null) {
            MinecraftForge.EVENT_BUS.register(clientStartupOptimizer);
        }

        LOGGER.info("GL Optimizer initializing...");
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("GL Optimizer common setup");

        // Call startup optimizer common setup if available (client only)
        if (FMLEnvironment.dist == Dist.CLIENT && clientStartupOptimizer != null) {
            try {
                // Looked up with the exact event parameter type; a missing method is logged, not
                // thrown.
                java.lang.reflect.Method onCommonSetup = clientStartupOptimizer.getClass()
                        .getMethod("onCommonSetup", FMLCommonSetupEvent.class);
                onCommonSetup.invoke(clientStartupOptimizer, event);
            } catch (Exception e) {
                LOGGER.error("Failed to call onCommonSetup on client startup optimizer", e);
            }
        }

        // Common setup for both client and server
        event.enqueueWork(() -> {
            // enqueueWork runs the task on the main thread after the parallel setup phase.
            LOGGER.info("GL Optimizer common setup completed");
        });
    }

    private void clientSetup(final FMLClientSetupEvent event) {
        // Only run client setup on client side
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }

        LOGGER.info("GL Optimizer client setup - initializing client-side optimizations");

        // Call startup optimizer client setup if available
        if (clientStartupOptimizer != null) {
            try {
                java.lang.reflect.Method onClientSetup = clientStartupOptimizer.getClass()
                        .getMethod("onClientSetup", FMLClientSetupEvent.class);
                onClientSetup.invoke(clientStartupOptimizer, event);
            } catch (Exception e) {
                LOGGER.error("Failed to call onClientSetup on client startup optimizer", e);
            }
        }

        // Defer initialization of optimization systems to the main thread
        event.enqueueWork(() -> {
            // Prevent fullscreen on startup to reduce memory usage
            preventFullscreenOnStartup();

            // Initialize optimization manager - only on client
            optimizationManager = new DordatoOptimizationManager();
            // Runs inside enqueueWork, on the main thread, where the window can be read and
            // toggled.
            optimizationManager.initialize();

            // Continuous memory optimization is started by ContinuousMemoryOptimizer.initialize()
            if (optimizationManager.getContinuousMemoryOptimizer() != null) {
                LOGGER.info("Continuous in-game memory optimization started");
            }

            // Initialize client-only shader optimization components
            initializeClientOnlyShaderComponents();

            // Register shutdown hook to ensure proper cleanup
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // Runs on its own thread at JVM exit, usually after onGameShuttingDown has already
                // nulled the client optimizer; both calls are null-guarded, so a second run does
                // nothing.
                LOGGER.info("JVM shutdown detected - cleaning up GL Optimizer resources");
                // The optimization manager is shut down on GameShuttingDownEvent: its OpenGL objects need the render thread
                shutdownClientStartupOptimizer();
                shutdownServerSystems();
            }, "GL-Optimizer-Shutdown"));

            LOGGER.info("GL Optimizer systems initialized successfully with shutdown hook registered");
        });
    }

    private void serverSetup(final FMLDedicatedServerSetupEvent event) {
        LOGGER.info("GL Optimizer server setup - initializing server-side optimizations");

        // Defer initialization of server systems to the main thread
        event.enqueueWork(() -> {
            initializeServerSystems();
            LOGGER.info("GL Optimizer server systems initialized successfully");
        });
    }

    // Server event handlers
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("Server starting - initializing server-side optimizations");

        // Server systems may already be initialized in serverSetup, just ensure they're
        // running
        if (serverThreadManager == null) {
            // A null thread manager is the "not initialized" marker. On a client's integrated
            // server serverSetup never fires, so the systems are created here. After
            // onServerStopping nulls them, the next world start creates them again.
            initializeServerSystems();
        }

        // Start the voxel optimizer: initialize(server) and start(); it then registers its own handlers
        if (serverVoxelOptimizer != null) {
            // Null if initializeServerSystems threw before reaching the voxel optimizer, since
            // that method only logs.
            serverVoxelOptimizer.onServerStarting(event);
        }

        // Report that performance monitoring is active
        if (serverPerformanceMonitor != null) {
            LOGGER.info("Server performance monitoring started");
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("Server stopping - shutting down server-side optimizations");
        shutdownServerSystems();
    }

    // On the render thread with the OpenGL context current, before the window is closed (and before log4j stops,
    // which the JVM shutdown hook's lines may come after)
    @SubscribeEvent
    public void onGameShuttingDown(GameShuttingDownEvent event) {
        shutdownOptimizationManager();
        shutdownClientStartupOptimizer();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Register commands only on client side
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // On a dedicated server these commands are never registered. On a client they go to
            // the integrated server's dispatcher.
            TestCommand.register(event.getDispatcher());
            LOGGER.info("GL Optimizer test commands registered (client-side only)");
        }
    }

    /**
     * Monitor client game ticks for window state changes
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Window checks start only once optimizationManager is set. That happens in the same
        // enqueued task, just after preventFullscreenOnStartup has seeded the tracking fields, so
        // the first tick does not see a false change. END limits the check to once per tick.
        if (FMLEnvironment.dist == Dist.CLIENT && event.phase == TickEvent.Phase.END &&
                optimizationManager != null) {

            // Check for window resize or fullscreen state changes
            checkWindowStateChanges();
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Monitor server performance on every tick
        if (event.phase == TickEvent.Phase.END && serverPerformanceMonitor != null) {
            // Record tick and monitor performance
            serverPerformanceMonitor.recordTick();
        }
    }

    /**
     * Check for window state changes and trigger immediate memory cleanup
     */
    private void checkWindowStateChanges() {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Null before the window exists; the check is then retried next tick.
        if (mc.m_91268_() == null) {
            return;
        }

        // Get current window state
        boolean isFullscreen = mc.m_91268_().m_85440_(); // isFullscreen() = m_85440_()
        int currentWidth = mc.m_91268_().m_85441_(); // getWidth() = m_85441_()
        int currentHeight = mc.m_91268_().m_85442_(); // getHeight() = m_85442_()

        // Check for fullscreen state change
        if (isFullscreen != wasFullscreen) {
            LOGGER.warn("Fullscreen state changed: {} -> {} - triggering EMERGENCY memory cleanup",
                    wasFullscreen, isFullscreen);
            // Tracking is updated before the cleanup, so the same change is reported once, not on
            // every tick.
            wasFullscreen = isFullscreen;
            lastWindowStateChange = System.currentTimeMillis();

            // Immediate memory cleanup on fullscreen change
            triggerImmediateMemoryCleanup("Fullscreen state change");
        }

        // Check for window size change (significant resize)
        if (Math.abs(currentWidth - lastWindowWidth) > 100 ||
                Math.abs(currentHeight - lastWindowHeight) > 100) {

            // Only trigger if this isn't the initial setup
            if (lastWindowWidth > 0 && lastWindowHeight > 0) {
                // Fires only when the change exceeds 100 px on either axis, and the baseline moves
                // only then. Small steps add up: 1000 → 1050 (50) and → 1100 (100, not > 100) do
                // nothing, → 1150 (150) triggers. A fullscreen toggle that also changes the size,
                // e.g. 854x480 → 1920x1080, can fire both cleanups in one tick.
                LOGGER.info("Significant window resize detected: {}x{} -> {}x{} - triggering memory cleanup",
                        lastWindowWidth, lastWindowHeight, currentWidth, currentHeight);
                triggerImmediateMemoryCleanup("Window resize");
            }

            lastWindowWidth = currentWidth;
            lastWindowHeight = currentHeight;
            lastWindowStateChange = System.currentTimeMillis();
        }
    }

    /**
     * Trigger immediate memory cleanup for window state changes (client-side only)
     */
    private void triggerImmediateMemoryCleanup(String reason) {
        // Safety check: Only perform client-side operations on client
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }

        // Skipped until the manager reports itself initialized, and after shutdown has nulled it.
        if (optimizationManager != null && optimizationManager.isInitialized()) {
            try {
                // Trigger parallel memory cleanup
                if (optimizationManager.getParallelMemoryManager() != null) {
                    optimizationManager.getParallelMemoryManager().triggerImmediateCleanup();
                    LOGGER.info("Immediate memory cleanup triggered due to: {}", reason);
                }

                // Force garbage collection after cleanup
                System.gc();
                System.runFinalization();
            } catch (Exception e) {
                LOGGER.error("Error during immediate memory cleanup for reason: {}", reason, e);
            }
        }
    }

    /**
     * Initialize client-only shader optimization components
     * This method ensures proper initialization of shader-related systems only on
     * client side
     */
    private void initializeClientOnlyShaderComponents() {
        // Safety check: Only perform client-side operations on client
        if (FMLEnvironment.dist != Dist.CLIENT) {
            LOGGER.debug("Skipping client-only shader component initialization on server side");
            return;
        }

        if (optimizationManager == null) {
            LOGGER.warn("Cannot initialize client-only shader components: DordatoOptimizationManager is null");
            return;
        }

        try {
            LOGGER.info("Initializing client-only shader optimization components...");

            // Initialize EmbeddiumShaderOptimizer (client-only)
            try {
                // Nothing is created here: each component only gets a null check from the
                // manager's getter. Each check has its own try, so one throwing getter does not
                // skip the others.
                if (optimizationManager.getEmbeddiumShaderOptimizer() != null) {
                    LOGGER.info("EmbeddiumShaderOptimizer initialized successfully");
                } else {
                    LOGGER.debug("EmbeddiumShaderOptimizer not available (expected on servers)");
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to initialize EmbeddiumShaderOptimizer: {}", e.getMessage());
            }

            // Initialize EmbeddiumTranslucencyManager (client-only)
            try {
                if (optimizationManager.getEmbeddiumTranslucencyManager() != null) {
                    LOGGER.info("EmbeddiumTranslucencyManager initialized successfully");
                } else {
                    LOGGER.debug("EmbeddiumTranslucencyManager not available (expected on servers)");
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to initialize EmbeddiumTranslucencyManager: {}", e.getMessage());
            }

            // Initialize OculusCompatibilityLayer (client-only)
            try {
                if (optimizationManager.getOculusCompatibilityLayer() != null) {
                    LOGGER.info("OculusCompatibilityLayer initialized successfully");
                } else {
                    LOGGER.debug("OculusCompatibilityLayer not available (expected on servers)");
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to initialize OculusCompatibilityLayer: {}", e.getMessage());
            }

            LOGGER.info("Client-only shader optimization components initialization completed");
        } catch (Exception e) {
            LOGGER.error("Error during client-only shader components initialization", e);
        }
    }

    /**
     * Prevent fullscreen mode on startup to reduce memory usage
     */
    private void preventFullscreenOnStartup() {
        // Safety check: Only perform client-side operations on client
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }

        try {
            Minecraft mc = Minecraft.m_91087_();
            // The toggle switches fullscreen off. The size is read after it, so the baseline is
            // the windowed size.
            if (mc.m_91268_() != null && mc.m_91268_().m_85440_()) {
                LOGGER.warn("Fullscreen mode detected on startup - switching to windowed mode to reduce memory usage");

                // Switch to windowed mode
                mc.m_91268_().m_85438_(); // toggleFullScreen() = m_85438_()

                // Update tracking variables
                wasFullscreen = false;
                lastWindowWidth = mc.m_91268_().m_85441_();
                lastWindowHeight = mc.m_91268_().m_85442_();
                lastWindowStateChange = System.currentTimeMillis();

                LOGGER.info("Switched to windowed mode: {}x{}", lastWindowWidth, lastWindowHeight);
            } else {
                // Already in windowed mode, update tracking variables
                if (mc.m_91268_() != null) {
                    wasFullscreen = false;
                    lastWindowWidth = mc.m_91268_().m_85441_();
                    lastWindowHeight = mc.m_91268_().m_85442_();
                    lastWindowStateChange = System.currentTimeMillis();
                    LOGGER.info("Starting in windowed mode: {}x{}", lastWindowWidth, lastWindowHeight);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error preventing fullscreen on startup", e);
        }
    }

    /**
     * Properly shutdown optimization manager to prevent memory leaks (client-side
     * only)
     */
    private void shutdownOptimizationManager() {
        // Safety check: Only perform client-side operations on client
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }

        // The field is nulled after shutdown, so later calls, including one from the shutdown
        // hook, do nothing.
        if (optimizationManager != null && optimizationManager.isInitialized()) {
            LOGGER.info("Shutting down GL Optimization Manager to prevent memory leaks");
            optimizationManager.shutdown();
            optimizationManager = null;

            // Request garbage collection after releasing the manager
            System.gc();

            LOGGER.info("GL Optimization Manager shutdown completed");
        }
    }

    /**
     * Properly shutdown client startup optimizer to prevent memory leaks
     */
    private void shutdownClientStartupOptimizer() {
        // Safety check: Only perform client-side operations on client
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }

        if (clientStartupOptimizer != null) {
            LOGGER.info("Shutting down Client Startup Optimizer");
            try {
                java.lang.reflect.Method shutdown = clientStartupOptimizer.getClass().getMethod("shutdown");
                shutdown.invoke(clientStartupOptimizer);
            } catch (Exception e) {
                LOGGER.error("Failed to shutdown client startup optimizer", e);
            }

            // Cleared even when the reflective shutdown failed, so it is never retried.
            clientStartupOptimizer = null;

            LOGGER.info("Client Startup Optimizer shutdown completed");
        }
    }

    /**
     * Initialize server-side optimization systems
     */
    private void initializeServerSystems() {
        // The thread manager must exist before the chunk optimizer, which takes it in its
        // constructor. The voxel optimizer comes from getInstance, so re-initialization reuses
        // that instance while the others are created anew. An exception leaves the later fields
        // null; every user here null-checks them.
        try {
            LOGGER.info("Initializing server-side optimization systems...");

            // Initialize server thread manager
            serverThreadManager = new ServerThreadManager();
            LOGGER.info("Server thread manager initialized");

            // Initialize server memory manager
            serverMemoryManager = new ServerMemoryManager();
            LOGGER.info("Server memory manager initialized");

            // Initialize server chunk optimizer
            serverChunkOptimizer = new ServerChunkOptimizer(serverThreadManager);
            LOGGER.info("Server chunk optimizer initialized");

            // Initialize server performance monitor
            serverPerformanceMonitor = new ServerPerformanceMonitor();
            LOGGER.info("Server performance monitor initialized");

            // Initialize server startup optimizer
            serverStartupOptimizer = new ServerStartupOptimizer();
            LOGGER.info("Server startup optimizer initialized");

            // Initialize world generation optimizer
            worldGenerationOptimizer = new WorldGenerationOptimizer();
            LOGGER.info("World generation optimizer initialized");

            // Initialize server voxel optimizer
            serverVoxelOptimizer = ServerVoxelOptimizer.getInstance();
            LOGGER.info("Server voxel optimizer initialized");

            LOGGER.info("All server-side optimization systems initialized successfully");

        } catch (Exception e) {
            LOGGER.error("Failed to initialize server systems", e);
        }
    }

    /**
     * Properly shutdown server systems to prevent memory leaks
     */
    private void shutdownServerSystems() {
        try {
            LOGGER.info("Shutting down server-side optimization systems...");

            // Each field is nulled right after its own shutdown. One try covers all of them, so an
            // exception skips the shutdowns after it. Those fields stay set, and a later call (the
            // shutdown hook) tries them again. The chunk optimizer is stopped before the thread
            // manager it was given.
            if (serverPerformanceMonitor != null) {
                serverPerformanceMonitor.shutdown();
                serverPerformanceMonitor = null;
                LOGGER.info("Server performance monitor shutdown");
            }

            if (serverChunkOptimizer != null) {
                serverChunkOptimizer.shutdown();
                serverChunkOptimizer = null;
                LOGGER.info("Server chunk optimizer shutdown");
            }

            if (serverMemoryManager != null) {
                serverMemoryManager.shutdown();
                serverMemoryManager = null;
                LOGGER.info("Server memory manager shutdown");
            }

            if (serverThreadManager != null) {
                serverThreadManager.shutdown();
                serverThreadManager = null;
                LOGGER.info("Server thread manager shutdown");
            }

            if (serverStartupOptimizer != null) {
                serverStartupOptimizer.shutdown();
                serverStartupOptimizer = null;
                LOGGER.info("Server startup optimizer shutdown");
            }

            if (worldGenerationOptimizer != null) {
                worldGenerationOptimizer.shutdown();
                worldGenerationOptimizer = null;
                LOGGER.info("World generation optimizer shutdown");
            }

            if (serverVoxelOptimizer != null) {
                serverVoxelOptimizer.shutdown();
                serverVoxelOptimizer = null;
                LOGGER.info("Server voxel optimizer shutdown");
            }

            LOGGER.info("All server-side optimization systems shutdown successfully");

        } catch (Exception e) {
            LOGGER.error("Error during server systems shutdown", e);
        }
    }

    /**
     * Get the optimization manager instance (client-side only)
     */
    public static DordatoOptimizationManager getOptimizationManager() {
        // Null on a dedicated server, before the client setup task has run, and after game
        // shutdown.
        return optimizationManager;
    }

    /**
     * Get the client startup optimizer instance (client-side only)
     */
    public static Object getClientStartupOptimizer() {
        // Null on servers, if reflective loading failed, and after shutdown. Callers must use
        // reflection on it.
        return clientStartupOptimizer;
    }

    // Server-side optimization system getters
    public static ServerMemoryManager getServerMemoryManager() {
        // These return null before server systems are initialized and after the server stops.
        return serverMemoryManager;
    }

    public static ServerThreadManager getServerThreadManager() {
        return serverThreadManager;
    }

    public static ServerChunkOptimizer getServerChunkOptimizer() {
        return serverChunkOptimizer;
    }

    public static ServerPerformanceMonitor getServerPerformanceMonitor() {
        return serverPerformanceMonitor;
    }

    public static ServerStartupOptimizer getServerStartupOptimizer() {
        return serverStartupOptimizer;
    }

    public static WorldGenerationOptimizer getWorldGenerationOptimizer() {
        return worldGenerationOptimizer;
    }

    public static ServerVoxelOptimizer getServerVoxelOptimizer() {
        return serverVoxelOptimizer;
    }
}
