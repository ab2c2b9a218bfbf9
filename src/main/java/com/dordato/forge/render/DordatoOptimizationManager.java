/*
 * Builds, holds and tears down a set of OpenGL rendering, streaming, threading and memory
 * components, along with optional client-side shader and TACZ helpers. `initialize` reads the
 * current GL capabilities and constructs each component in dependency order, passing earlier
 * objects into later constructors. `shutdown` releases them in roughly the reverse order. On the
 * client, a daemon scheduler periodically trims TACZ caches and can clear them when heap use is
 * high. The `initialized` flag links the two lifecycle calls, and the public getters expose
 * whatever the fields currently hold.
 */
package com.dordato.forge.render;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.client.EmbeddiumShaderOptimizer;
import com.dordato.forge.client.EmbeddiumTranslucencyManager;
import com.dordato.forge.client.OculusCompatibilityLayer;
import com.dordato.forge.render.async.AsyncUploadManager;
import com.dordato.forge.render.buffer.BufferManager;
import com.dordato.forge.render.client.LoadingScreenOptimizer;
import com.dordato.forge.render.cpu.CPUThreadManager;
import com.dordato.forge.render.gpu.GPUThreadManager;
import com.dordato.forge.render.gpu.MultiThreadedWorldRenderer;
import com.dordato.forge.render.memory.AsynchronousMemoryOptimizer;
import com.dordato.forge.render.memory.ConcurrentMemoryOptimizer;
import com.dordato.forge.render.memory.ContinuousMemoryOptimizer;
import com.dordato.forge.render.memory.MemoryManager;
import com.dordato.forge.render.memory.MultiThreadedGarbageHandler;
import com.dordato.forge.render.memory.ParallelMemoryManager;
import com.dordato.forge.render.memory.ThreadAwareMemoryOptimizer;
import com.dordato.forge.render.shader.ShaderCacheManager;
import com.dordato.forge.render.streaming.StreamingManager;
import com.dordato.forge.render.streaming.WorldStreamer;
import com.dordato.forge.render.texture.TextureAtlasManager;
import com.dordato.forge.tacz.TACZMemoryProfiler;
import com.dordato.forge.tacz.TACZOptimizer;
import com.dordato.forge.tacz.TACZPerformanceDashboard;
import com.dordato.forge.tacz.TACZResourceInterceptor;
import com.dordato.forge.util.PerformanceMonitor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.fml.loading.FMLEnvironment;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Manages OpenGL optimization systems
 */
public class DordatoOptimizationManager {
    
    // Core optimization components
    private TextureAtlasManager textureAtlasManager;
    /**
     * Like `memoryManager`, this is built from the queried GL capabilities, so it can only be
     * created after `GL.getCapabilities()` has run in `initialize`.
     */
    private BufferManager bufferManager;
    private ShaderCacheManager shaderCacheManager;
    private AsyncUploadManager asyncUploadManager;
    private MemoryManager memoryManager;
    
    // Streaming components
    private StreamingManager streamingManager;
    /**
     * Wraps `streamingManager`, and both are later passed to `LoadingScreenOptimizer`, so the
     * streaming manager has to exist first.
     */
    private WorldStreamer worldStreamer;
    
    // GPU thread management
    private GPUThreadManager gpuThreadManager;
    /**
     * Built from `gpuThreadManager`, `bufferManager`, `shaderCacheManager` and
     * `performanceMonitor`, so all four must be assigned before this is constructed.
     */
    private MultiThreadedWorldRenderer multiThreadedWorldRenderer;
    
    // CPU thread management
    private CPUThreadManager cpuThreadManager;
    /**
     * This and the next four memory components are each initialized on their own and then passed
     * together into `continuousMemoryOptimizer.initialize`.
     */
    private ParallelMemoryManager parallelMemoryManager;
    private ThreadAwareMemoryOptimizer threadAwareMemoryOptimizer;
    private ConcurrentMemoryOptimizer concurrentMemoryOptimizer;
    private MultiThreadedGarbageHandler multiThreadedGarbageHandler;
    private AsynchronousMemoryOptimizer asynchronousMemoryOptimizer;
    private ContinuousMemoryOptimizer continuousMemoryOptimizer;
    
    // Loading screen optimization
    private LoadingScreenOptimizer loadingScreenOptimizer;
    
    // Performance monitoring
    private PerformanceMonitor performanceMonitor;
    
    // Advanced shader optimization components
    private EmbeddiumShaderOptimizer embeddiumShaderOptimizer;
    /**
     * The shader fields are only assigned on the client and stay null on a dedicated server, or
     * when one of their constructors throws inside the guarded block.
     */
    private EmbeddiumTranslucencyManager embeddiumTranslucencyManager;
    private OculusCompatibilityLayer oculusCompatibilityLayer;
    
    // TACZ optimization components
    private TACZOptimizer taczOptimizer;
    /**
     * The TACZ fields are client-only, and construction can stop partway. For example, if the
     * `TACZOptimizer` constructor throws, `taczMemoryProfiler` is set but the other three stay
     * null and no cleanup is scheduled.
     */
    private TACZResourceInterceptor taczResourceInterceptor;
    private TACZMemoryProfiler taczMemoryProfiler;
    private TACZPerformanceDashboard taczPerformanceDashboard;
    
    /**
     * Becomes true only after every step of `initialize` has finished, and goes back to false at
     * the end of `shutdown`, which allows a later re-initialization.
     */
    private boolean initialized = false;
    
    /**
     * Holds the LWJGL capabilities for the GL context that is current on the thread calling
     * `initialize`. It stays null until then.
     */
    private GLCapabilities capabilities;
    
    // Memory cleanup scheduler
    private ScheduledExecutorService memoryCleanupScheduler;
    
    /**
     * Initialize optimization systems
     */
    public void initialize() {
        // A second call logs a warning and returns, so no component is built twice while the
        // manager is live.
        if (initialized) {
            DordatoMod.LOGGER.warn("GL Optimization Manager already initialized!");
            return;
        }
        
        DordatoMod.LOGGER.info("Initializing GL Optimization Manager...");
        
        // Query GL capabilities
        capabilities = GL.getCapabilities();
        
        // Log available capabilities
        logGLCapabilities();
        
        // Initialize core optimization systems
        textureAtlasManager = new TextureAtlasManager();
        // The texture atlas is created this early because the TACZ optimizer below takes it as a
        // constructor argument.
        textureAtlasManager.initialize();
        
        bufferManager = new BufferManager(capabilities);
        bufferManager.initialize();
        
        shaderCacheManager = new ShaderCacheManager();
        shaderCacheManager.initialize();
        
        asyncUploadManager = new AsyncUploadManager();
        asyncUploadManager.initialize();
        
        // This instance is shared with the TACZ optimizer and is also the source of the CPU
        // figures in `getComprehensiveMemoryStats`.
        memoryManager = new MemoryManager(capabilities);
        
        // Initialize streaming systems
        streamingManager = new StreamingManager();
        streamingManager.initialize();
        
        // Must come after `streamingManager`, which it receives in its constructor.
        worldStreamer = new WorldStreamer(streamingManager);
        
        // Initialize GPU thread management
        gpuThreadManager = new GPUThreadManager();
        // The GPU thread manager is initialized before the world renderer that depends on it and
        // before `integrateMemoryManagementSystems` queries it.
        gpuThreadManager.initialize();
        
        performanceMonitor = new PerformanceMonitor();
        
        // Initialize loading screen optimization (client-only)
        if (net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()) {
            // Only the client distribution reaches this block, so server runs leave the loading
            // screen, shader and TACZ fields null.
            loadingScreenOptimizer = new LoadingScreenOptimizer(streamingManager, worldStreamer);
            
            // Initialize advanced shader optimization components (client-only)
            try {
                // These three constructors run under one try block, so a failure in any of them is
                // logged and the rest of `initialize` still proceeds.
                embeddiumShaderOptimizer = new EmbeddiumShaderOptimizer();
                embeddiumTranslucencyManager = new EmbeddiumTranslucencyManager();
                oculusCompatibilityLayer = new OculusCompatibilityLayer();
                DordatoMod.LOGGER.info("Advanced shader optimization components initialized successfully");
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Failed to initialize advanced shader optimization components", e);
            }
            
            // Initialize TACZ optimization components (client-only)
            try {
                // The profiler comes first because the optimizer takes it. The interceptor takes
                // the optimizer, and the dashboard takes all three, so this order cannot be
                // rearranged.
                taczMemoryProfiler = new TACZMemoryProfiler();
                taczOptimizer = new TACZOptimizer(textureAtlasManager, memoryManager, taczMemoryProfiler);
                taczResourceInterceptor = new TACZResourceInterceptor(taczOptimizer);
                taczPerformanceDashboard = new TACZPerformanceDashboard(taczOptimizer, taczMemoryProfiler, taczResourceInterceptor);
                
                // Schedule automatic memory cleanup every 5 minutes
                scheduleMemoryCleanup();
                
                DordatoMod.LOGGER.info("TACZ optimization components initialized successfully");
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Failed to initialize TACZ optimization components", e);
            }
        }
        
        // Initialize multi-threaded world renderer
        multiThreadedWorldRenderer = new MultiThreadedWorldRenderer(gpuThreadManager, bufferManager, 
                                                                  shaderCacheManager, performanceMonitor);
        // This runs on both sides after the client block. Its four inputs were all assigned
        // unconditionally above.
        multiThreadedWorldRenderer.initialize();
        
        // Initialize CPU thread management
        cpuThreadManager = new CPUThreadManager();
        cpuThreadManager.initialize();
        
        // Initialize advanced memory optimization systems
        parallelMemoryManager = new ParallelMemoryManager();
        // Any exception thrown from this point onward is not caught, so it escapes `initialize`
        // with `initialized` still false.
        parallelMemoryManager.initialize();
        
        threadAwareMemoryOptimizer = new ThreadAwareMemoryOptimizer();
        threadAwareMemoryOptimizer.initialize();
        
        concurrentMemoryOptimizer = new ConcurrentMemoryOptimizer();
        concurrentMemoryOptimizer.initialize();
        
        multiThreadedGarbageHandler = new MultiThreadedGarbageHandler();
        multiThreadedGarbageHandler.initialize();
        
        asynchronousMemoryOptimizer = new AsynchronousMemoryOptimizer();
        asynchronousMemoryOptimizer.initialize();
        
        continuousMemoryOptimizer = new ContinuousMemoryOptimizer();
        // `continuousMemoryOptimizer` receives the five memory components constructed and
        // initialized just above, so it must come last among them.
        continuousMemoryOptimizer.initialize(
            parallelMemoryManager,
            threadAwareMemoryOptimizer,
            concurrentMemoryOptimizer,
            asynchronousMemoryOptimizer,
            multiThreadedGarbageHandler
        );
        
        // Integrate GPU/CPU memory management
        integrateMemoryManagementSystems();
        
        // This is reached only if nothing above threw uncaught; the client blocks and the
        // integration step swallow their own exceptions.
        initialized = true;
        
        DordatoMod.LOGGER.info("GL Optimization Manager initialized successfully with integrated GPU/CPU memory management");
    }
    
    /**
     * Reads `capabilities`, so it must run after the field is assigned. Each line logs whether one
     * extension is reported as supported.
     */
    private void logGLCapabilities() {
        DordatoMod.LOGGER.info("OpenGL Capabilities:");
        DordatoMod.LOGGER.info("  ARB_buffer_storage: {}", capabilities.GL_ARB_buffer_storage);
        DordatoMod.LOGGER.info("  ARB_multi_draw_indirect: {}", capabilities.GL_ARB_multi_draw_indirect);
        DordatoMod.LOGGER.info("  ARB_bindless_texture: {}", capabilities.GL_ARB_bindless_texture);
        DordatoMod.LOGGER.info("  EXT_texture_compression_s3tc: {}", capabilities.GL_EXT_texture_compression_s3tc);
        DordatoMod.LOGGER.info("  ARB_texture_compression_bptc: {}", capabilities.GL_ARB_texture_compression_bptc);
        DordatoMod.LOGGER.info("  NVX_gpu_memory_info: {}", capabilities.GL_NVX_gpu_memory_info);
        DordatoMod.LOGGER.info("  ATI_meminfo: {}", capabilities.GL_ATI_meminfo);
    }
    
    /**
     * Integrate GPU/CPU memory management systems for unified operation
     */
    private void integrateMemoryManagementSystems() {
        try {
            // Any exception is caught below, so a failure here is logged and does not stop
            // `initialize` from marking the manager initialized.
            if (gpuThreadManager != null && gpuThreadManager.isEnhancedGPUManagementAvailable()) {
                DordatoMod.LOGGER.info("Integrating enhanced GPU memory management with CPU systems...");
                
                // Set up memory coordination between GPU and CPU systems
                setupMemoryCoordination();
                
                // Configure cross-system performance monitoring
                configureCrossSystemMonitoring();
                
                DordatoMod.LOGGER.info("GPU/CPU memory management integration completed successfully");
            } else {
                DordatoMod.LOGGER.info("Enhanced GPU management not available, using legacy integration");
            }
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to integrate memory management systems", e);
        }
    }
    
    /**
     * Set up memory coordination between GPU and CPU systems
     */
    private void setupMemoryCoordination() {
        // This only emits debug lines, and only when the GPU side has a memory manager and the
        // matching CPU optimizer exists.
        if (gpuThreadManager != null && gpuThreadManager.getMemoryManager() != null) {
            if (threadAwareMemoryOptimizer != null) {
                DordatoMod.LOGGER.debug("Coordinating GPU memory with ThreadAwareMemoryOptimizer");
            }
            
            if (asynchronousMemoryOptimizer != null) {
                DordatoMod.LOGGER.debug("Coordinating GPU memory with AsynchronousMemoryOptimizer");
            }
        }
    }
    
    /**
     * Configure cross-system performance monitoring
     */
    private void configureCrossSystemMonitoring() {
        if (performanceMonitor != null && gpuThreadManager != null) {
            DordatoMod.LOGGER.debug("Configuring cross-system memory monitoring");
        }
    }
    
    /**
     * Get comprehensive memory statistics from all systems
     */
    public MemorySystemStats getComprehensiveMemoryStats() {
        // Each field of the result stays null when its source is missing. Called before
        // `initialize`, all three are null.
        MemorySystemStats stats = new MemorySystemStats();
        
        // GPU memory stats
        if (gpuThreadManager != null && gpuThreadManager.getMemoryManager() != null) {
            // Typed as `Object`, so callers must check the runtime type before reading GPU memory
            // figures.
            stats.gpuMemoryStats = gpuThreadManager.getMemoryManager().getMemoryStats();
        }
        
        // CPU memory stats from legacy system
        if (memoryManager != null) {
            stats.cpuMemoryStats = memoryManager.getMemoryStats();
        }
        
        // Thread management stats
        if (gpuThreadManager != null) {
            stats.gpuThreadStats = gpuThreadManager.getStats();
        }
        
        return stats;
    }
    
    /**
     * Comprehensive memory statistics from all systems
     */
    public static class MemorySystemStats {
        /**
         * The fields are public and mutable, and a fresh instance is built on every
         * `getComprehensiveMemoryStats` call.
         */
        public Object gpuMemoryStats;  // Enhanced GPU memory stats
        public MemoryManager.MemoryStats cpuMemoryStats;  // Legacy CPU memory stats
        public GPUThreadManager.GPUThreadStats gpuThreadStats;  // GPU thread stats
        
        /**
         * Callers should use these presence checks before dereferencing, because any of the three
         * fields may be null.
         */
        public boolean hasGPUStats() {
            return gpuMemoryStats != null;
        }
        
        public boolean hasCPUStats() {
            return cpuMemoryStats != null;
        }
        
        public boolean hasThreadStats() {
            return gpuThreadStats != null;
        }
    }
    
    /**
     * Shutdown optimization systems
     */
    public void shutdown() {
        // Returns immediately when `initialize` never completed, so a failed or absent
        // initialization skips every component shutdown.
        if (!initialized) {
            return;
        }
        
        DordatoMod.LOGGER.info("Shutting down GL Optimization Manager...");
        
        // Shutdown advanced memory optimization systems first
        if (continuousMemoryOptimizer != null) {
            // The continuous optimizer goes first because it was initialized with references to
            // the five components shut down after it.
            continuousMemoryOptimizer.shutdown();
        }
        if (asynchronousMemoryOptimizer != null) {
            asynchronousMemoryOptimizer.shutdown();
        }
        if (multiThreadedGarbageHandler != null) {
            multiThreadedGarbageHandler.shutdown();
        }
        if (concurrentMemoryOptimizer != null) {
            concurrentMemoryOptimizer.shutdown();
        }
        if (threadAwareMemoryOptimizer != null) {
            threadAwareMemoryOptimizer.shutdown();
        }
        if (parallelMemoryManager != null) {
            parallelMemoryManager.shutdown();
        }
        
        // Shutdown multi-threaded world renderer
        if (multiThreadedWorldRenderer != null) {
            // The renderer is stopped before `gpuThreadManager`, since it was built on top of that
            // manager.
            multiThreadedWorldRenderer.shutdown();
        }
        
        // Shutdown GPU thread management
        if (gpuThreadManager != null) {
            gpuThreadManager.shutdown();
        }
        
        // Shutdown CPU thread management
        if (cpuThreadManager != null) {
            cpuThreadManager.shutdown();
        }
        
        // Shutdown loading screen optimizer
        if (loadingScreenOptimizer != null) {
            // This is null on a server, so the check skips it there.
            loadingScreenOptimizer.shutdown();
        }
        
        // Shutdown advanced shader optimization components (client-only)
        if (net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()) {
            // One try block covers all three cleanups, so an exception in an earlier one skips the
            // later ones and is only logged.
            try {
                if (embeddiumShaderOptimizer != null) {
                    embeddiumShaderOptimizer.cleanup();
                }
                if (embeddiumTranslucencyManager != null) {
                    embeddiumTranslucencyManager.cleanup();
                }
                if (oculusCompatibilityLayer != null) {
                    oculusCompatibilityLayer.cleanup();
                }
                DordatoMod.LOGGER.info("Advanced shader optimization components cleaned up successfully");
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Failed to cleanup advanced shader optimization components", e);
            }
        }
        
        // Shutdown TACZ optimization components (client-only)
        if (net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()) {
            try {
                // The dashboard goes first because it references the optimizer, profiler and
                // interceptor. The optimizer, which the interceptor and dashboard wrap, goes last.
                if (taczPerformanceDashboard != null) {
                    taczPerformanceDashboard.shutdown();
                }
                if (taczMemoryProfiler != null) {
                    taczMemoryProfiler.shutdown();
                }
                if (taczResourceInterceptor != null) {
                    taczResourceInterceptor.shutdown();
                }
                if (taczOptimizer != null) {
                    taczOptimizer.shutdown();
                }
                // Stops the periodic task and clears the TACZ caches. It is skipped if an earlier
                // call in this try block throws; the scheduler thread is a daemon, so it does not
                // keep the JVM running.
                shutdownMemoryCleanup();
                DordatoMod.LOGGER.info("TACZ optimization components cleaned up successfully");
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Failed to cleanup TACZ optimization components", e);
            }
        }
        
        // Shutdown streaming systems
        if (worldStreamer != null) {
            // `worldStreamer` wraps `streamingManager`, so it stops first.
            worldStreamer.shutdown();
        }
        if (streamingManager != null) {
            streamingManager.shutdown();
        }
        
        // Cleanup optimization systems
        if (memoryManager != null) {
            // The core systems stop last, in roughly the reverse of their creation order.
            memoryManager.shutdown();
        }
        if (asyncUploadManager != null) {
            asyncUploadManager.shutdown();
        }
        if (shaderCacheManager != null) {
            shaderCacheManager.shutdown();
        }
        if (bufferManager != null) {
            bufferManager.shutdown();
        }
        if (textureAtlasManager != null) {
            textureAtlasManager.shutdown();
        }
        
        // The fields are not cleared, so getters called after this still return the shut-down
        // instances until `initialize` replaces them.
        initialized = false;
        
        DordatoMod.LOGGER.info("GL Optimization Manager shut down");
    }
    
    // Getters
    public TextureAtlasManager getTextureAtlasManager() {
        // Each getter returns the current field as is: null before `initialize`, or when the
        // component is client-only or failed to construct.
        return textureAtlasManager;
    }
    
    public BufferManager getBufferManager() {
        return bufferManager;
    }
    
    public ShaderCacheManager getShaderCacheManager() {
        return shaderCacheManager;
    }
    
    public AsyncUploadManager getAsyncUploadManager() {
        return asyncUploadManager;
    }
    
    public MemoryManager getMemoryManager() {
        return memoryManager;
    }
    
    public StreamingManager getStreamingManager() {
        return streamingManager;
    }
    
    public WorldStreamer getWorldStreamer() {
        return worldStreamer;
    }
    
    public GPUThreadManager getGPUThreadManager() {
        return gpuThreadManager;
    }
    
    public MultiThreadedWorldRenderer getMultiThreadedWorldRenderer() {
        return multiThreadedWorldRenderer;
    }
    
    public CPUThreadManager getCPUThreadManager() {
        return cpuThreadManager;
    }
    
    public ParallelMemoryManager getParallelMemoryManager() {
        return parallelMemoryManager;
    }
    
    public ThreadAwareMemoryOptimizer getThreadAwareMemoryOptimizer() {
        return threadAwareMemoryOptimizer;
    }
    
    public ConcurrentMemoryOptimizer getConcurrentMemoryOptimizer() {
        return concurrentMemoryOptimizer;
    }
    
    public MultiThreadedGarbageHandler getMultiThreadedGarbageHandler() {
        return multiThreadedGarbageHandler;
    }
    
    public AsynchronousMemoryOptimizer getAsynchronousMemoryOptimizer() {
        return asynchronousMemoryOptimizer;
    }
    
    public ContinuousMemoryOptimizer getContinuousMemoryOptimizer() {
        return continuousMemoryOptimizer;
    }
    
    public LoadingScreenOptimizer getLoadingScreenOptimizer() {
        return loadingScreenOptimizer;
    }
    
    /**
     * Returns the same monitor that was passed into the multi-threaded world renderer.
     */
    public com.dordato.forge.util.PerformanceMonitor getPerformanceMonitor() {
        return performanceMonitor;
    }
    
    public EmbeddiumShaderOptimizer getEmbeddiumShaderOptimizer() {
        return embeddiumShaderOptimizer;
    }
    
    public EmbeddiumTranslucencyManager getEmbeddiumTranslucencyManager() {
        return embeddiumTranslucencyManager;
    }
    
    public OculusCompatibilityLayer getOculusCompatibilityLayer() {
        return oculusCompatibilityLayer;
    }
    
    public TACZOptimizer getTACZOptimizer() {
        return taczOptimizer;
    }
    
    public TACZResourceInterceptor getTACZResourceInterceptor() {
        return taczResourceInterceptor;
    }
    
    public TACZMemoryProfiler getTACZMemoryProfiler() {
        return taczMemoryProfiler;
    }
    
    public TACZPerformanceDashboard getTACZPerformanceDashboard() {
        return taczPerformanceDashboard;
    }
    
    /**
     * Reports false both before the first `initialize` and after `shutdown`.
     */
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Null until `initialize` runs, and it keeps its last value after `shutdown`.
     */
    public GLCapabilities getCapabilities() {
        return capabilities;
    }
    
    /**
     * Schedule automatic memory cleanup for TACZ components
     */
    private void scheduleMemoryCleanup() {
        // Stops any earlier scheduler without waiting for it, so a repeated call does not leave
        // two cleanup threads running tasks.
        if (memoryCleanupScheduler != null) {
            memoryCleanupScheduler.shutdown();
        }
        
        // A custom factory names the single worker thread and marks it as a daemon.
        memoryCleanupScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "TACZ-Memory-Cleanup");
            t.setDaemon(true);
            return t;
        });
        
        // Schedule cleanup every 5 minutes
        memoryCleanupScheduler.scheduleAtFixedRate(() -> {
            // Everything runs inside the try because a `scheduleAtFixedRate` task that throws has
            // all its later runs suppressed; catching keeps the five-minute cycle alive.
            try {
                // Clean up TACZ caches
                if (taczResourceInterceptor != null) {
                    taczResourceInterceptor.cleanupCaches();
                }
                
                // Clean up memory profiler collections
                if (taczMemoryProfiler != null) {
                    taczMemoryProfiler.cleanupCollections();
                }
                
                // Force garbage collection if memory usage is high
                Runtime runtime = Runtime.getRuntime();
                long totalMemory = runtime.totalMemory();
                long freeMemory = runtime.freeMemory();
                long usedMemory = totalMemory - freeMemory;
                // The percentage is measured against the maximum heap, not the currently allocated
                // heap. With a total of 6 GiB and 1 GiB free, used is 5 GiB; a max of 8 GiB gives
                // 62.5%, while a max of 6 GiB gives about 83.3%.
                double memoryUsagePercent = (double) usedMemory / runtime.maxMemory() * 100;
                
                // Only above 80% are the full caches dropped. The routine trims above run on every
                // tick.
                if (memoryUsagePercent > 80.0) {
                    DordatoMod.LOGGER.warn("High memory usage detected ({}%), forcing cleanup", 
                                         String.format("%.1f", memoryUsagePercent));
                    
                    if (taczResourceInterceptor != null) {
                        taczResourceInterceptor.clearAllCaches();
                    }
                    
                    if (taczMemoryProfiler != null) {
                        taczMemoryProfiler.clearAllCollections();
                    }
                    
                    // `System.gc()` only requests a collection; the JVM may ignore it.
                    System.gc();
                }
                
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error during scheduled memory cleanup", e);
            }
        }, 5, 5, TimeUnit.MINUTES);
        
        DordatoMod.LOGGER.info("Scheduled automatic memory cleanup every 5 minutes");
    }
    
    /**
     * Shutdown memory cleanup scheduler
     */
    public void shutdownMemoryCleanup() {
        // The null and `isShutdown` checks make repeated calls harmless for the scheduler part.
        if (memoryCleanupScheduler != null && !memoryCleanupScheduler.isShutdown()) {
            memoryCleanupScheduler.shutdown();
            try {
                // Allows up to 5 seconds for an in-progress cleanup run to finish before
                // interrupting it with `shutdownNow`.
                if (!memoryCleanupScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    memoryCleanupScheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                // If the wait itself is interrupted, the scheduler is forced down and the thread's
                // interrupt flag is restored for the caller.
                memoryCleanupScheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        
        // Final cleanup of TACZ components
        if (taczResourceInterceptor != null) {
            // These clears run even when no scheduler was ever created, provided the TACZ
            // components exist.
            taczResourceInterceptor.clearAllCaches();
        }
        
        if (taczMemoryProfiler != null) {
            taczMemoryProfiler.clearAllCollections();
        }
        
        DordatoMod.LOGGER.info("GL Optimization Manager shutdown complete");
    }
}
