/*
 * Times server startup and runs background work around it, driven by Forge server and level events
 * received through the event bus. The constructor builds three fixed-size pools and five helper
 * components, registers the pools with the load balancer, and then subscribes to events. The
 * about-to-start event opens a window, using the isOptimizing flag, and queues placeholder
 * resource steps and a warm-up task. Level loads are recorded only while that window is open. The
 * started event closes the window and queues spawn and ring chunk preloading. The shared atomic
 * counters feed getStats, and shutdown tears everything down in reverse.
 */
package com.dordato.forge.server;

import com.dordato.forge.server.cpu.EnhancedCPUOptimizer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServerStartupOptimizer - server startup optimization system
 * 
 * Tracks server startup timing and runs background tasks around startup.
 * 
 * Features:
 * - Spawn chunk preloading on a dedicated thread pool
 * - Chunk preloading in rings around spawn
 * - Placeholder steps for resource, registry and data fixer handling
 * - A small JVM warm-up task
 */
public class ServerStartupOptimizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerStartupOptimizer.class);
    
    // Startup optimization state
    private final AtomicBoolean isOptimizing = new AtomicBoolean(false);
    /**
     * Set only by the two server events; getStats and onServerStarted subtract start from end to
     * get the startup duration in milliseconds.
     */
    private final AtomicLong startupStartTime = new AtomicLong(0);
    private final AtomicLong startupEndTime = new AtomicLong(0);
    /**
     * Both counters are atomic because pool threads and the event thread update them concurrently;
     * chunksPreloaded is bumped by both preload paths for each chunk request that returns without
     * throwing.
     */
    private final AtomicInteger worldsLoaded = new AtomicInteger(0);
    private final AtomicInteger chunksPreloaded = new AtomicInteger(0);
    
    // Thread pools for parallel operations
    private final ThreadPoolExecutor worldLoader;
    private final ThreadPoolExecutor chunkPreloader;
    private final ThreadPoolExecutor resourceLoader;
    
    // Advanced CPU optimization components
    private final AdvancedServerCPUManager cpuManager;
    /**
     * These components are only constructed, given the pools, queried for stats and shut down in
     * this class.
     */
    private final ParallelEntityProcessor entityProcessor;
    private final AsyncIOOptimizer ioOptimizer;
    private final AdaptiveCPULoadBalancer loadBalancer;
    private final AdvancedMemoryOptimizer memoryOptimizer;
    
    // Performance tracking
    private final Map<String, Long> worldLoadTimes = new ConcurrentHashMap<>();
    /**
     * Keyed by fixed names, so a later run of the same step replaces the earlier future in the map
     * rather than adding a second entry.
     */
    private final Map<String, CompletableFuture<Void>> activeOptimizations = new ConcurrentHashMap<>();
    
    // Configuration
    private boolean parallelWorldLoading = true;
    /**
     * The flags are read each time an event fires, so a setter call takes effect for the next
     * startup events.
     */
    private boolean aggressiveChunkPreloading = true;
    private boolean parallelResourceLoading = true;
    private boolean optimizeDataFixers = true;
    /**
     * The thread counts are read once, when the constructor sizes the pools; changing them
     * afterwards does not resize a pool.
     */
    private int worldLoadThreads = 2;
    private int chunkPreloadThreads = 4;
    private int resourceLoadThreads = 2;
    private int chunkPreloadRadius = 3;

    
    /**
     * Construction order matters: the components must exist before the pools are handed to the
     * load balancer, and event subscription comes last so no event reaches a half-built instance.
     */
    public ServerStartupOptimizer() {
        // Initialize enhanced CPU optimizer
        EnhancedCPUOptimizer cpuOptimizer = EnhancedCPUOptimizer.getInstance();
        // A failed initialize is only logged; construction continues with the same pool setup
        // either way.
        if (!cpuOptimizer.initialize()) {
            LOGGER.warn("Enhanced CPU Optimizer failed to initialize - using standard thread pools");
        }
        
        // Initialize advanced CPU optimization components
        try {
            this.memoryOptimizer = new AdvancedMemoryOptimizer();
            this.cpuManager = new AdvancedServerCPUManager();
            this.entityProcessor = new ParallelEntityProcessor();
            this.ioOptimizer = new AsyncIOOptimizer();
            this.loadBalancer = new AdaptiveCPULoadBalancer();
            
            LOGGER.info("Advanced CPU optimization components initialized successfully");
        } catch (Exception e) {
            LOGGER.error("Failed to initialize advanced CPU optimization components", e);
            // Any component failure aborts construction, so no pools are created and the instance
            // is never registered on the event bus.
            throw new RuntimeException("Critical server optimization initialization failed", e);
        }
        
        // Initialize thread pools
        this.worldLoader = new ThreadPoolExecutor(worldLoadThreads, worldLoadThreads, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> new Thread(r, "GL-WorldLoader-" + Thread.currentThread().getId()));
        // Each pool has a fixed core and maximum size and an unbounded queue, so submissions queue
        // up instead of being rejected until the pool is shut down; worker names use the id of the
        // thread that creates the worker.
        this.chunkPreloader = new ThreadPoolExecutor(chunkPreloadThreads, chunkPreloadThreads, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> new Thread(r, "GL-ChunkPreloader-" + Thread.currentThread().getId()));
        this.resourceLoader = new ThreadPoolExecutor(resourceLoadThreads, resourceLoadThreads, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> new Thread(r, "GL-ResourceLoader-" + Thread.currentThread().getId()));
        
        // Register thread pools with load balancer
        registerThreadPoolsWithLoadBalancer();
        
        // Register for server events
        MinecraftForge.EVENT_BUS.register(this);
        
        LOGGER.info("ServerStartupOptimizer initialized with {} world threads, {} chunk threads, {} resource threads",
                   worldLoadThreads, chunkPreloadThreads, resourceLoadThreads);
        LOGGER.info("Advanced CPU optimization active: CPU Manager, Entity Processor, I/O Optimizer, Load Balancer, Memory Optimizer");
    }
    
    /**
     * Initialize startup optimization when server begins starting, before its levels load.
     */
    @SubscribeEvent
    public void onServerStarting(ServerAboutToStartEvent event) {
        // compareAndSet lets only one about-to-start event open a run; a second one arriving
        // before onServerStarted clears the flag returns at once.
        if (!isOptimizing.compareAndSet(false, true)) {
            return;
        }
        
        startupStartTime.set(System.currentTimeMillis());
        LOGGER.info("Starting server startup optimization...");
        
        MinecraftServer server = event.getServer();
        
        // Start parallel resource loading
        if (parallelResourceLoading) {
            startParallelResourceLoading(server);
        }
        
        // Optimize data fixers
        if (optimizeDataFixers) {
            // Unlike the other steps, this runs on the event thread and blocks it for about 200 ms
            // before the warm-up task is queued.
            optimizeDataFixers(server);
        }
        
        // Pre-warm JVM
        preWarmJVM();
    }
    
    /**
     * Record startup completion and start spawn and chunk preloading.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Returns when no run is open, for example when this event arrives without a preceding
        // about-to-start event.
        if (!isOptimizing.get()) {
            return;
        }
        
        startupEndTime.set(System.currentTimeMillis());
        // For example, a start of 1000 and an end of 6500 give 5500 ms.
        long totalStartupTime = startupEndTime.get() - startupStartTime.get();
        
        MinecraftServer server = event.getServer();
        
        // Start spawn chunk preloading
        if (parallelWorldLoading) {
            startParallelWorldLoading(server);
        }
        
        // Start aggressive chunk preloading
        if (aggressiveChunkPreloading) {
            startChunkPreloading(server);
        }
        
        // The chunk count is read right after the preload tasks are queued, so it shows only what
        // the pool threads have counted so far.
        LOGGER.info("Server startup optimization completed in {}ms. Worlds loaded: {}, Chunks preloaded: {}",
                   totalStartupTime, worldsLoaded.get(), chunksPreloaded.get());
        
        // Clearing the flag closes the level-load recording window and lets a later about-to-start
        // event begin a new run.
        isOptimizing.set(false);
    }
    
    /**
     * Track world loading for optimization.
     */
    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel().m_5776_()) {
            return; // Skip client-side worlds
        }
        
        // Level loads are recorded only between the two server events; the level's toString is the
        // map key, so two loads with the same string keep only the later timestamp.
        if (isOptimizing.get()) {
            String levelName = event.getLevel().toString();
            long loadTime = System.currentTimeMillis();
            worldLoadTimes.put(levelName, loadTime);
            worldsLoaded.incrementAndGet();
            
            // Logged as an offset from startup, for example a start of 1000 and a load at 1800 log
            // 800 ms.
            LOGGER.debug("World loaded: {} at {}ms", levelName, loadTime - startupStartTime.get());
        }
    }
    
    /**
     * Start parallel resource loading tasks.
     */
    private void startParallelResourceLoading(MinecraftServer server) {
        // Exceptions are caught inside the task, so the future completes normally even when a step
        // fails, and the failure appears only in the log.
        CompletableFuture<Void> resourceTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting parallel resource loading...");
                
                preloadCommonResources();
                
                optimizeRegistryLoading();
                
                LOGGER.debug("Parallel resource loading completed");
            } catch (Exception e) {
                LOGGER.error("Error during parallel resource loading", e);
            }
        }, resourceLoader);
        
        // The future is kept only so shutdown can cancel it.
        activeOptimizations.put("resource_loading", resourceTask);
    }
    
    /**
     * Start spawn chunk preloading for all levels on the world loader pool.
     */
    private void startParallelWorldLoading(MinecraftServer server) {
        CompletableFuture<Void> worldTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting parallel world loading...");
                
                // Preload spawn chunks of each level in turn
                for (ServerLevel level : server.m_129785_()) {
                    // Levels are processed one after another inside a single task, so only one
                    // worldLoader thread does this work per run.
                    preloadSpawnChunks(level);
                }
                
                LOGGER.debug("Parallel world loading completed");
            } catch (Exception e) {
                LOGGER.error("Error during parallel world loading", e);
            }
        }, worldLoader);
        
        activeOptimizations.put("world_loading", worldTask);
    }
    
    /**
     * Start aggressive chunk preloading.
     */
    private void startChunkPreloading(MinecraftServer server) {
        CompletableFuture<Void> chunkTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.debug("Starting aggressive chunk preloading with radius: {}", chunkPreloadRadius);
                
                for (ServerLevel level : server.m_129785_()) {
                    // As above, all levels run in sequence on one chunkPreloader thread, using the
                    // radius value current when the task runs.
                    preloadChunksAroundSpawn(level, chunkPreloadRadius);
                }
                
                LOGGER.debug("Chunk preloading completed. Total chunks: {}", chunksPreloaded.get());
            } catch (Exception e) {
                LOGGER.error("Error during chunk preloading", e);
            }
        }, chunkPreloader);
        
        activeOptimizations.put("chunk_preloading", chunkTask);
    }
    
    /**
     * Preload spawn chunks for a specific level.
     */
    private void preloadSpawnChunks(ServerLevel level) {
        try {
            // The arithmetic shift by 4 floors the block coordinate divided by 16, for example 100
            // gives 6, -1 gives -1 and -17 gives -2.
            int spawnX = level.m_220360_().m_123341_() >> 4;
            int spawnZ = level.m_220360_().m_123343_() >> 4;
            
            // Preload 3x3 chunks around spawn
            for (int x = spawnX - 1; x <= spawnX + 1; x++) {
                // This makes nine m_6325_ calls per level, centred on the computed chunk; an
                // exception from one call skips the remaining calls for that level and is logged
                // only at debug level.
                for (int z = spawnZ - 1; z <= spawnZ + 1; z++) {
                    // Trigger chunk loading
                    level.m_6325_(x, z);
                    chunksPreloaded.incrementAndGet();
                }
            }
            
            LOGGER.debug("Spawn chunks preloaded for level: {}", level.m_46472_().m_135782_());
        } catch (Exception e) {
            LOGGER.debug("Failed to preload spawn chunks for level: {}", 
                        level.m_46472_().m_135782_(), e);
        }
    }
    
    /**
     * Preload chunks around spawn with specified radius.
     */
    private void preloadChunksAroundSpawn(ServerLevel level, int radius) {
        try {
            int spawnX = level.m_220360_().m_123341_() >> 4;
            int spawnZ = level.m_220360_().m_123343_() >> 4;
            
            // Preload chunks in expanding square rings
            for (int r = 0; r <= radius; r++) {
                // Each pass r visits only the border of the (2r+1) by (2r+1) square, which is 1
                // chunk for r = 0 and 8r chunks after that; radius 3 gives 1 + 8 + 16 + 24 = 49
                // chunks, the full 7 by 7 square.
                for (int x = -r; x <= r; x++) {
                    for (int z = -r; z <= r; z++) {
                        // A cell lies on ring r when either offset reaches r in absolute value;
                        // inner cells were already handled by earlier passes.
                        if (Math.abs(x) == r || Math.abs(z) == r) {
                            // Only process chunks at current radius
                            try {
                                level.m_6325_(spawnX + x, spawnZ + z);
                                // Each chunk then sleeps 5 ms, about 245 ms per level at radius 3.
                                // An interrupt during that sleep is caught by the per-chunk
                                // handler below, logged as a chunk failure, and the loop moves on
                                // with the interrupt flag cleared.
                                chunksPreloaded.incrementAndGet();
                                
                                // Add small delay to prevent overwhelming the system
                                Thread.sleep(5);
                            } catch (Exception e) {
                                // Continue with next chunk if one fails
                                LOGGER.debug("Failed to preload chunk at {}, {}",
                                           spawnX + x, spawnZ + z);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached only when the coordinate lookup before the loops throws, since each chunk
            // has its own handler.
            LOGGER.error("Error preloading chunks around spawn", e);
        }
    }
    
    /**
     * Placeholder step for common server resources; only waits briefly.
     */
    private void preloadCommonResources() {
        LOGGER.debug("Preloading common server resources...");
        
        try {
            // Placeholder work: the pause occupies one of the two resourceLoader threads, and an
            // interrupt ends it early with the flag restored for the caller.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Placeholder step for registry loading; only waits briefly.
     */
    private void optimizeRegistryLoading() {
        LOGGER.debug("Optimizing registry loading...");
        
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Placeholder step for data fixers; blocks the calling thread briefly.
     */
    private void optimizeDataFixers(MinecraftServer server) {
        LOGGER.debug("Optimizing data fixers...");
        
        try {
            // Because this runs on the event thread, the restored interrupt flag stays set on that
            // thread.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Pre-warm JVM for better performance.
     */
    private void preWarmJVM() {
        LOGGER.debug("Pre-warming JVM...");
        
        // Small warm-up task on the resource loader pool
        CompletableFuture.runAsync(() -> {
            try {
                // The hash results are discarded. This future is not stored in
                // activeOptimizations, so shutdown's cancel loop never sees it and only the pool
                // shutdown ends it.
                for (int i = 0; i < 1000; i++) {
                    String.valueOf(i).hashCode();
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, resourceLoader);
    }
    
    /**
     * Get comprehensive startup optimization statistics.
     */
    public StartupOptimizationStats getStats() {
        // Before onServerStarted sets the end time this difference is 0 minus the start, a
        // negative number. The last value is the count of distinct level keys, not of load events.
        return new StartupOptimizationStats(
            startupEndTime.get() - startupStartTime.get(),
            worldsLoaded.get(),
            chunksPreloaded.get(),
            worldLoadTimes.size()
        );
    }
    
    /**
     * Configure startup optimization settings.
     */
    public void setParallelWorldLoading(boolean enabled) {
        this.parallelWorldLoading = enabled;
        LOGGER.info("Parallel world loading {}", enabled ? "enabled" : "disabled");
    }
    
    public void setAggressiveChunkPreloading(boolean enabled) {
        this.aggressiveChunkPreloading = enabled;
        LOGGER.info("Aggressive chunk preloading {}", enabled ? "enabled" : "disabled");
    }
    
    public void setChunkPreloadRadius(int radius) {
        // Clamped to 1 through 10, for example 0 becomes 1, 15 becomes 10 and 5 stays 5.
        this.chunkPreloadRadius = Math.max(1, Math.min(radius, 10));
        LOGGER.info("Chunk preload radius set to: {}", this.chunkPreloadRadius);
    }
    
    public void setWorldLoadThreads(int threads) {
        // Clamped to 1 through 8 and logged; the worldLoader pool keeps the size it was built with
        // in the constructor.
        this.worldLoadThreads = Math.max(1, Math.min(threads, 8));
        LOGGER.info("World load threads set to: {}", this.worldLoadThreads);
    }
    
    /**
     * Register thread pools with the adaptive load balancer.
     */
    private void registerThreadPoolsWithLoadBalancer() {
        try {
            // Each pool gets its own strategy; a failure here is logged and leaves the optimizer
            // running with unregistered pools.
            loadBalancer.registerThreadPool("WorldLoader", worldLoader,
                AdaptiveCPULoadBalancer.LoadBalancingStrategy.BALANCED);
            loadBalancer.registerThreadPool("ChunkPreloader", chunkPreloader,
                AdaptiveCPULoadBalancer.LoadBalancingStrategy.QUEUE_ADAPTIVE);
            loadBalancer.registerThreadPool("ResourceLoader", resourceLoader,
                AdaptiveCPULoadBalancer.LoadBalancingStrategy.CPU_ADAPTIVE);
            
            LOGGER.debug("Thread pools registered with adaptive load balancer");
        } catch (Exception e) {
            LOGGER.warn("Failed to register thread pools with load balancer", e);
        }
    }
    
    /**
     * Get comprehensive optimization statistics from all components.
     */
    public ServerOptimizationStats getComprehensiveStats() {
        StartupOptimizationStats startupStats = getStats();
        
        // A null component yields a null entry in place of its stats.
        return new ServerOptimizationStats(
            startupStats,
            cpuManager != null ? cpuManager.getStats() : null,
            entityProcessor != null ? entityProcessor.getStats() : null,
            ioOptimizer != null ? ioOptimizer.getStats() : null,
            loadBalancer != null ? loadBalancer.getStats() : null,
            memoryOptimizer != null ? memoryOptimizer.getStats() : null
        );
    }
    
    /**
     * Shutdown all optimization components and cleanup resources.
     */
    public void shutdown() {
        try {
            // Cancelling a CompletableFuture completes it exceptionally but does not interrupt a
            // task already running; running work stops, if at all, when the pools are shut down
            // below.
            LOGGER.info("Shutting down ServerStartupOptimizer and all optimization components...");
            
            // Cancel active optimizations
            activeOptimizations.values().forEach(future -> future.cancel(true));
            activeOptimizations.clear();
            
            // Shutdown advanced components
            try {
                // Each component shuts down in its own try block, so one failure is logged and
                // does not skip the rest.
                if (loadBalancer != null) {
                    loadBalancer.shutdown();
                    LOGGER.debug("Load balancer shutdown complete");
                }
            } catch (Exception e) {
                LOGGER.warn("Error shutting down load balancer", e);
            }
            
            try {
                if (memoryOptimizer != null) {
                    memoryOptimizer.shutdown();
                    LOGGER.debug("Memory optimizer shutdown complete");
                }
            } catch (Exception e) {
                LOGGER.warn("Error shutting down memory optimizer", e);
            }
            
            try {
                if (ioOptimizer != null) {
                    ioOptimizer.shutdown();
                    LOGGER.debug("I/O optimizer shutdown complete");
                }
            } catch (Exception e) {
                LOGGER.warn("Error shutting down I/O optimizer", e);
            }
            
            try {
                if (entityProcessor != null) {
                    entityProcessor.shutdown();
                    LOGGER.debug("Entity processor shutdown complete");
                }
            } catch (Exception e) {
                LOGGER.warn("Error shutting down entity processor", e);
            }
            
            try {
                if (cpuManager != null) {
                    cpuManager.shutdown();
                    LOGGER.debug("CPU manager shutdown complete");
                }
            } catch (Exception e) {
                LOGGER.warn("Error shutting down CPU manager", e);
            }
            
            // Shutdown thread pools
            shutdownThreadPool(worldLoader, "WorldLoader");
            // Pools are closed one at a time after the components, each waiting up to five
            // seconds, so this stage can take up to fifteen seconds.
            shutdownThreadPool(chunkPreloader, "ChunkPreloader");
            shutdownThreadPool(resourceLoader, "ResourceLoader");
            
            // Unregister from event bus
            MinecraftForge.EVENT_BUS.unregister(this);
            
            // Unregistering last means events can still reach the handlers while the pools close;
            // a queued task submitted then would be rejected by a shut-down pool.
            LOGGER.info("ServerStartupOptimizer shutdown completed");
        } catch (Exception e) {
            // The outer catch keeps shutdown from throwing, but a failure here skips every later
            // step, including unregistering.
            LOGGER.error("Error during ServerStartupOptimizer shutdown", e);
        }
    }
    
    /**
     * Helper method to shutdown a thread pool gracefully.
     */
    private void shutdownThreadPool(ThreadPoolExecutor pool, String name) {
        try {
            // shutdown lets queued tasks finish and refuses new ones; shutdownNow interrupts the
            // workers and drops tasks still queued.
            pool.shutdown();
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.warn("{} pool did not terminate gracefully, forcing shutdown", name);
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted while shutting down {} pool", name);
            // An interrupted wait forces the pool down and restores the interrupt flag so the
            // caller can still see it.
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Statistics class for startup optimization performance monitoring.
     */
    public static class StartupOptimizationStats {
        /**
         * An immutable snapshot; resourcesLoaded holds the number of distinct level keys recorded
         * during startup.
         */
        private final long totalStartupTime;
        private final int worldsLoaded;
        private final int chunksPreloaded;
        private final int resourcesLoaded;
        
        public StartupOptimizationStats(long totalStartupTime, int worldsLoaded, 
                                      int chunksPreloaded, int resourcesLoaded) {
            this.totalStartupTime = totalStartupTime;
            this.worldsLoaded = worldsLoaded;
            this.chunksPreloaded = chunksPreloaded;
            this.resourcesLoaded = resourcesLoaded;
        }
        
        public long getTotalStartupTime() { return totalStartupTime; }
        public int getWorldsLoaded() { return worldsLoaded; }
        public int getChunksPreloaded() { return chunksPreloaded; }
        public int getResourcesLoaded() { return resourcesLoaded; }
        
        public double getStartupTimeSeconds() {
            // Milliseconds to seconds, for example 12340 becomes 12.34.
            return totalStartupTime / 1000.0;
        }
        
        public String getSummary() {
            // Produces, for example, "Startup: 12.34s, Worlds: 3, Chunks: 174, Resources: 3".
            return String.format("Startup: %.2fs, Worlds: %d, Chunks: %d, Resources: %d",
                               getStartupTimeSeconds(), worldsLoaded, chunksPreloaded, resourcesLoaded);
        }
    }
}
