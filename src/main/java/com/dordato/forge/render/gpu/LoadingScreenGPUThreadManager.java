/*
 * Runs three fixed thread pools and a one-thread monitor that accept texture and shader requests
 * while active, de-duplicate them by key in the pending maps, and hand the actual OpenGL calls to
 * the Minecraft executor, completing each caller's future with a GL name or -1.
 * activateForLoadingScreen sets the shared isActive flag, pre-warms GL state and starts a memory
 * loop on the GPU pool. deactivateAfterLoadingScreen waits up to five seconds for activeGPUTasks
 * to reach zero, then cancels and clears what remains. Counters are written from pool threads and
 * read by getStats and the monitor, so they are atomics. The pools are created only in the
 * constructor, so none run again after shutdown.
 */
package com.dordato.forge.render.gpu;

import com.dordato.forge.render.client.GPUOptimizationConfig;
import com.dordato.forge.render.client.ShaderCompilationManager;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Manages GPU multi-threading specifically for loading screen optimization
 * Focuses on GPU workload distribution, texture loading, and shader compilation
 */
public class LoadingScreenGPUThreadManager {
    private static final Logger LOGGER = LogManager.getLogger();
    
    // Thread management
    private static final int DEFAULT_GPU_THREAD_COUNT = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    /**
     * Applied only in configure; the pools themselves are sized from the config getters at
     * construction.
     */
    private static final int MAX_GPU_THREAD_COUNT = 8;
    /**
     * Bounds each task queue; when offer fails at 1000 waiting tasks the request completes at once
     * with -1 rather than blocking the caller.
     */
    private static final int QUEUE_CAPACITY = 1000;
    
    // Thread pools for different GPU operations
    private ExecutorService gpuThreadPool;
    private ExecutorService textureLoadingPool;
    private ExecutorService shaderCompilationPool;
    private ScheduledExecutorService monitoringPool;
    
    // State tracking
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    /**
     * Keeps the loop in startBackgroundOptimizations running; once cleared, that loop ends at its
     * next check, after its current 100 ms sleep.
     */
    private final AtomicBoolean isLoadingScreenActive = new AtomicBoolean(false);
    /**
     * Raised when a task is queued and lowered when its GL work finishes or fails to schedule;
     * completePendingTasks polls it and cleanupResources forces it to zero.
     */
    private final AtomicInteger activeGPUTasks = new AtomicInteger(0);
    private final AtomicLong totalTasksProcessed = new AtomicLong(0);
    /**
     * Milliseconds summed over all tasks, each measured from when its pool job starts to when its
     * bookkeeping runs.
     */
    private final AtomicLong totalProcessingTime = new AtomicLong(0);
    
    // Task queues for different types of GPU work
    private final BlockingQueue<TextureLoadingTask> textureQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * The queues hold only tasks whose pool job has not started yet, because each process method
     * removes its task first; getStats reports their sizes as backlog.
     */
    private final BlockingQueue<ShaderCompilationTask> shaderQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * Repeat requests for a key share one future. Entries stay until deactivation clears them, so
     * asking again for a finished texture returns the same completed future, even one completed
     * with -1 or exceptionally.
     */
    private final Map<ResourceLocation, CompletableFuture<Integer>> pendingTextures = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Integer>> pendingShaders = new ConcurrentHashMap<>();
    
    // Configuration from GPUOptimizationConfig
    private final GPUOptimizationConfig config;
    
    // Performance monitoring
    private static final long taskTimeoutMs = 30000; // 30 seconds
    /**
     * Reported by getStats and set by configure; it does not change the size of gpuThreadPool,
     * which comes from config.getGpuThreadCount().
     */
    private int gpuThreadCount = DEFAULT_GPU_THREAD_COUNT;
    /**
     * These flags are read at submit time or each time the GL work runs, so configure changes take
     * effect without reactivating.
     */
    private boolean enableParallelTextureLoading = true;
    private boolean enableShaderPrecompilation = true;
    private boolean enableGPUMemoryOptimization = true;
    private ShaderCompilationManager shaderManager;
    
    // Statistics
    private final AtomicLong texturesLoaded = new AtomicLong(0);
    private final AtomicLong shadersCompiled = new AtomicLong(0);
    /**
     * Byte total of the preallocated 256x256 RGBA textures; each pre-warm adds 16 * 256 * 256 * 4
     * = 4,194,304.
     */
    private final AtomicLong memoryOptimized = new AtomicLong(0);
    
    /**
     * Pools and the monitor start right away, so monitorGPUTasks ticks every second from
     * construction; it returns early while inactive.
     */
    public LoadingScreenGPUThreadManager(GPUOptimizationConfig config) {
        this.config = config;
        
        // Logs the config value that sizes gpuThreadPool, not the gpuThreadCount field.
        LOGGER.info("Initializing LoadingScreenGPUThreadManager with {} GPU threads", config.getGpuThreadCount());
        
        // Initialize shader compilation manager
        this.shaderManager = new ShaderCompilationManager(config);
        
        // Initialize thread pools
        initializeThreadPools();
    }
    
    /**
     * Initialize thread pools with priority management
     */
    private void initializeThreadPools() {
        // GPU task thread pool - highest priority
        gpuThreadPool = Executors.newFixedThreadPool(config.getGpuThreadCount(), r -> {
            // Names carry the creation time in milliseconds, so threads created in the same
            // millisecond get identical names.
            Thread t = new Thread(r, "Dordato-GPU-Thread-" + System.currentTimeMillis());
            // Daemon threads do not keep the JVM alive if shutdown is never called.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY + 1);
            return t;
        });
        
        // Texture loading pool - parallel processing
        textureLoadingPool = Executors.newFixedThreadPool(config.getTextureThreadCount(), r -> {
            Thread t = new Thread(r, "Dordato-Texture-Thread-" + System.currentTimeMillis());
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        });
        
        // Shader compilation pool - optimized for compilation tasks
        shaderCompilationPool = Executors.newFixedThreadPool(config.getShaderThreadCount(), r -> {
            Thread t = new Thread(r, "Dordato-Shader-Thread-" + System.currentTimeMillis());
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        });
        
        // Monitoring pool for performance tracking
        monitoringPool = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "Dordato-GPU-Monitor");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
        
        // Start monitoring
        monitoringPool.scheduleAtFixedRate(this::monitorGPUTasks, 1, 1, TimeUnit.SECONDS);
    }
    
    /**
     * Activate GPU multi-threading for loading screen
     */
    public void activateForLoadingScreen() {
        // compareAndSet lets exactly one caller activate; further calls while active do nothing.
        if (isActive.compareAndSet(false, true)) {
            // Must be true before startBackgroundOptimizations, whose loop exits as soon as it
            // reads false.
            isLoadingScreenActive.set(true);
            LOGGER.info("GPU multi-threading activated for loading screen");
            
            // Initialize shader manager
            shaderManager.activate();
            
            // Pre-warm GPU context
            preWarmGPUContext();
            
            // Start background optimization
            startBackgroundOptimizations();
            
            // Pre-compile common shaders
            shaderManager.preCompileCommonShaders();
        }
    }
    
    /**
     * Deactivate GPU multi-threading
     */
    public void deactivateAfterLoadingScreen() {
        // Once isActive is false, new submissions get -1 immediately, even while
        // completePendingTasks below is still waiting.
        if (isActive.compareAndSet(true, false)) {
            isLoadingScreenActive.set(false);
            LOGGER.info("GPU multi-threading deactivated after loading screen");
            
            // Deactivate shader manager
            shaderManager.deactivate();
            
            // Complete pending tasks
            completePendingTasks();
            
            // Release resources
            cleanupResources();
        }
    }
    
    /**
     * Submit texture loading task
     */
    public CompletableFuture<Integer> submitTextureLoading(ResourceLocation texture) {
        // Inactive or disabled requests get an already completed -1 future and are never recorded
        // in pendingTextures.
        if (!isActive.get() || !enableParallelTextureLoading) {
            return CompletableFuture.completedFuture(-1);
        }
        
        // ConcurrentHashMap runs the mapping function at most once per absent key, so the offer
        // and pool submit happen once per texture until the map is cleared.
        return pendingTextures.computeIfAbsent(texture, loc -> {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            TextureLoadingTask task = new TextureLoadingTask(loc, future);
            
            if (textureQueue.offer(task)) {
                textureLoadingPool.submit(() -> processTextureLoadingTask(task));
                // Raised only on the queued path, matching the single decrement each processed
                // task performs.
                activeGPUTasks.incrementAndGet();
            } else {
                // The -1 future is still stored in the map, so later requests for this key also
                // get -1 until deactivation clears it.
                future.complete(-1); // Queue full
                LOGGER.warn("Texture loading queue is full, skipping: {}", texture);
            }
            
            return future;
        });
    }
    
    /**
     * Submit shader compilation task
     */
    public CompletableFuture<Integer> submitShaderCompilation(String shaderName, String vertexSource, String fragmentSource) {
        if (!isActive.get() || !enableShaderPrecompilation) {
            return CompletableFuture.completedFuture(-1);
        }
        
        // Keyed by name alone: a second request with the same name but different sources gets the
        // first future, and its sources are ignored.
        return pendingShaders.computeIfAbsent(shaderName, name -> {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            ShaderCompilationTask task = new ShaderCompilationTask(name, vertexSource, fragmentSource, future);
            
            if (shaderQueue.offer(task)) {
                shaderCompilationPool.submit(() -> processShaderCompilationTask(task));
                activeGPUTasks.incrementAndGet();
            } else {
                future.complete(-1); // Queue full
                LOGGER.warn("Shader compilation queue is full, skipping: {}", shaderName);
            }
            
            return future;
        });
    }
    
    /**
     * Pre-warm GPU context for better performance
     */
    private void preWarmGPUContext() {
        // GL calls are made from the Minecraft executor rather than a pool thread; this method
        // returns before they run.
        Minecraft.m_91087_().execute(() -> {
            try {
                long startTime = System.currentTimeMillis();
                
                // Pre-allocate common GPU resources
                if (enableGPUMemoryOptimization) {
                    // The flag is read when the runnable runs, not when pre-warm is requested.
                    preAllocateGPUMemory();
                }
                
                // Set up optimal OpenGL state
                warmUpOpenGLState();
                
                long duration = System.currentTimeMillis() - startTime;
                LOGGER.info("GPU context pre-warming completed in {}ms", duration);
                
            } catch (Exception e) {
                LOGGER.error("Error during GPU context pre-warming", e);
            }
        });
    }
    
    /**
     * Pre-allocate GPU memory for common resources
     */
    private void preAllocateGPUMemory() {
        try {
            // Pre-allocate common texture sizes
            int[] textureIds = new int[16];
            // Fills all 16 slots of the array with new texture names.
            GL11.glGenTextures(textureIds);
            
            // Pre-allocate texture memory
            for (int textureId : textureIds) {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
                // A null pixel buffer allocates 256x256 RGBA storage without uploading any data.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, 256, 256, 0, 
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            }
            
            // Clean up
            GL11.glDeleteTextures(textureIds);
            // 16 * 256 * 256 * 4 is computed in int and equals 4,194,304, well within range,
            // before widening to long.
            memoryOptimized.addAndGet(textureIds.length * 256 * 256 * 4); // RGBA bytes
            
        } catch (Exception e) {
            LOGGER.warn("Failed to pre-allocate GPU memory", e);
        }
    }
    
    /**
     * Warm up OpenGL state
     */
    private void warmUpOpenGLState() {
        try {
            // Set up common render state (GL_TEXTURE_2D is no capability in the core profile the game creates)
            GL11.glEnable(GL11.GL_BLEND);
            // Alpha blending weights the source by its alpha and the destination by one minus it;
            // this state stays set after the method returns.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            
            // Create and discard shader objects to warm up the driver
            int vertexShader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
            int fragmentShader = GL20.glCreateShader(GL20.GL_FRAGMENT_SHADER);
            // Both shader objects are deleted straight away, so no shader names outlive the call.
            GL20.glDeleteShader(vertexShader);
            GL20.glDeleteShader(fragmentShader);
            
        } catch (Exception e) {
            LOGGER.warn("Failed to warm up OpenGL state", e);
        }
    }
    
    /**
     * Start background GPU optimizations
     */
    private void startBackgroundOptimizations() {
        // The loop occupies one gpuThreadPool thread until the flag clears; it only enqueues
        // optimizeGPUMemory, about every 100 ms, whether or not the previous run has happened yet.
        gpuThreadPool.submit(() -> {
            while (isLoadingScreenActive.get()) {
                try {
                    // Monitor GPU memory usage
                    Minecraft.m_91087_().execute(this::optimizeGPUMemory);
                    
                    // Sleep briefly to avoid busy-waiting
                    Thread.sleep(100);
                    
                } catch (InterruptedException e) {
                    // Restores the interrupt status and leaves the loop; shutdownNow on the pool
                    // interrupts this sleep.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    LOGGER.warn("Error in background GPU optimization", e);
                }
            }
        });
    }
    
    /**
     * Optimize GPU memory usage
     */
    private void optimizeGPUMemory() {
        // Checked on each run, so configure can stop the work while the loop keeps scheduling it.
        if (!enableGPUMemoryOptimization) {
            return;
        }
        
        try {
            // glFinish blocks until every previously issued GL command has completed, and this
            // runs on each loop tick while active.
            GL11.glFinish(); // Ensure all GPU work is complete
            
            // Compact texture memory
            compactTextureMemory();
            
        } catch (Exception e) {
            LOGGER.warn("Error optimizing GPU memory", e);
        }
    }
    
    /**
     * Compact texture memory (currently a no-op)
     */
    private void compactTextureMemory() {
    }
    
    /**
     * Process texture loading task
     */
    private void processTextureLoadingTask(TextureLoadingTask task) {
        // Removal uses identity, since the task classes do not override equals, so only this exact
        // task leaves the queue.
        textureQueue.remove(task);
        // Taken on the pool thread, so the recorded time includes waiting for the Minecraft
        // executor to run the runnable.
        long startTime = System.currentTimeMillis();
        
        try {
            // Submit to Minecraft's render thread
            Minecraft.m_91087_().execute(() -> {
                try {
                    Minecraft.m_91087_().m_91097_(); // Access the texture manager
                    
                    // The completed value is a fresh texture name from loadTextureOnGPU.
                    int textureId = loadTextureOnGPU(task.texture);
                    
                    task.future.complete(textureId);
                    texturesLoaded.incrementAndGet();
                    
                } catch (Exception e) {
                    LOGGER.error("Error loading texture: {}", task.texture, e);
                    task.future.completeExceptionally(e);
                } finally {
                    // Bookkeeping sits in the runnable's finally because the pool job returns as
                    // soon as the runnable is handed off.
                    activeGPUTasks.decrementAndGet();
                    totalTasksProcessed.incrementAndGet();
                    totalProcessingTime.addAndGet(System.currentTimeMillis() - startTime);
                }
            });
            
        } catch (Exception e) {
            // Reached only if handing the runnable to the executor throws; the runnable's finally
            // never runs then, so the same bookkeeping is repeated here.
            LOGGER.error("Error scheduling texture loading task: {}", task.texture, e);
            task.future.completeExceptionally(e);
            activeGPUTasks.decrementAndGet();
            totalTasksProcessed.incrementAndGet();
            totalProcessingTime.addAndGet(System.currentTimeMillis() - startTime);
        }
    }
    
    /**
     * Load texture on GPU
     */
    private int loadTextureOnGPU(ResourceLocation texture) {
        // Only allocates a texture name; no image data is uploaded
        return GL11.glGenTextures();
    }
    
    /**
     * Process shader compilation task
     */
    private void processShaderCompilationTask(ShaderCompilationTask task) {
        shaderQueue.remove(task);
        long startTime = System.currentTimeMillis();
        
        // Unlike texture tasks, the pool thread blocks in join until the Minecraft executor has
        // run the compile, so the finally here covers the whole round trip.
        try {
            // Compile shader program
            int programId = CompletableFuture.supplyAsync(
                () -> compileShaderProgram(task.vertexSource, task.fragmentSource), Minecraft.m_91087_()).join();
            
            task.future.complete(programId);
            shadersCompiled.incrementAndGet();
            
        } catch (Exception e) {
            // join wraps a failure in CompletionException, and that wrapper is what the caller's
            // future completes with.
            LOGGER.error("Error compiling shader: {}", task.shaderName, e);
            task.future.completeExceptionally(e);
        } finally {
            activeGPUTasks.decrementAndGet();
            totalTasksProcessed.incrementAndGet();
            totalProcessingTime.addAndGet(System.currentTimeMillis() - startTime);
        }
    }
    
    /**
     * Compile shader program
     */
    private int compileShaderProgram(String vertexSource, String fragmentSource) {
        // Only creates an empty program object; the sources are not compiled
        return GL20.glCreateProgram();
    }
    
    /**
     * Monitor GPU tasks
     */
    private void monitorGPUTasks() {
        // Skipped while inactive, although the monitor keeps ticking.
        if (!isActive.get()) return;
        
        int activeTasks = activeGPUTasks.get();
        long totalTasks = totalTasksProcessed.get();
        
        // Logs only once some task has been queued or finished.
        if (activeTasks > 0 || totalTasks > 0) {
            LOGGER.debug("GPU Tasks - Active: {}, Total: {}, Textures: {}, Shaders: {}", 
                activeTasks, totalTasks, texturesLoaded.get(), shadersCompiled.get());
        }
    }
    
    /**
     * Complete pending tasks before deactivation
     */
    private void completePendingTasks() {
        LOGGER.info("Completing pending GPU tasks...");
        
        // Wait for active tasks to complete with timeout
        long timeout = System.currentTimeMillis() + 5000; // 5 second timeout
        // Polls every 50 ms on the caller's thread for up to five seconds.
        while (activeGPUTasks.get() > 0 && System.currentTimeMillis() < timeout) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and goes straight to cancelling.
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        // Cancel remaining tasks
        pendingTextures.values().forEach(future -> future.cancel(true));
        // Waiting callers see CancellationException; a task that finishes later calls complete on
        // an already cancelled future, which has no effect.
        pendingShaders.values().forEach(future -> future.cancel(true));
        
        // Clearing after cancelling means the next activation starts with empty maps, so earlier
        // -1 results are not reused.
        pendingTextures.clear();
        pendingShaders.clear();
    }
    
    /**
     * Cleanup GPU resources
     */
    private void cleanupResources() {
        // Clear task queues
        textureQueue.clear();
        // Cleared tasks already have pool jobs submitted; those jobs still run, and their remove
        // calls find nothing.
        shaderQueue.clear();
        
        // Reset counters
        activeGPUTasks.set(0);
    }
    
    /**
     * Get shader compilation manager
     */
    public ShaderCompilationManager getShaderManager() {
        return shaderManager;
    }
    
    /**
     * Get GPU optimization configuration
     */
    public GPUOptimizationConfig getConfig() {
        return config;
    }
    
    /**
     * Get GPU threading statistics
     */
    public GPUThreadingStats getStats() {
        // Falls back to an all-zero stats record if shaderManager is null.
        ShaderCompilationManager.ShaderCompilationStats shaderStats = 
            shaderManager != null ? shaderManager.getStats() : new ShaderCompilationManager.ShaderCompilationStats(0L, 0L, 0L, 0L, 0, 0, 0, false);
        
        // Each counter is read separately, so the values may come from slightly different moments.
        return new GPUThreadingStats(
            isActive.get(),
            activeGPUTasks.get(),
            totalTasksProcessed.get(),
            texturesLoaded.get(),
            shadersCompiled.get(),
            memoryOptimized.get(),
            totalProcessingTime.get(),
            gpuThreadCount,
            textureQueue.size(),
            shaderQueue.size(),
            shaderStats
        );
    }
    
    /**
     * Configure GPU threading settings
     */
    public void configure(int threadCount, boolean enableTextures, boolean enableShaders, boolean enableMemoryOpt) {
        // Caps the count at 8 with no lower bound; the flags apply to the next submission or GL
        // run.
        this.gpuThreadCount = Math.min(threadCount, MAX_GPU_THREAD_COUNT);
        this.enableParallelTextureLoading = enableTextures;
        this.enableShaderPrecompilation = enableShaders;
        this.enableGPUMemoryOptimization = enableMemoryOpt;
        
        LOGGER.info("GPU threading configured - Threads: {}, Textures: {}, Shaders: {}, Memory: {}", 
            gpuThreadCount, enableTextures, enableShaders, enableMemoryOpt);
    }
    
    /**
     * Shutdown GPU thread manager and release all resources
     */
    public void shutdown() {
        LOGGER.info("Shutting down LoadingScreenGPUThreadManager...");
        
        // Deactivating first clears the loop flag and cancels pending futures before the pools
        // stop; it does nothing if already inactive.
        deactivateAfterLoadingScreen();
        
        // Shutdown shader manager
        if (shaderManager != null) {
            shaderManager.shutdown();
        }
        
        // Shutdown thread pools
        shutdownThreadPool(gpuThreadPool, "GPU");
        shutdownThreadPool(textureLoadingPool, "Texture");
        shutdownThreadPool(shaderCompilationPool, "Shader");
        shutdownThreadPool(monitoringPool, "Monitoring");
        
        LOGGER.info("LoadingScreenGPUThreadManager shutdown complete");
    }
    
    /**
     * Shutdown a thread pool safely
     */
    private void shutdownThreadPool(ExecutorService pool, String name) {
        // The isShutdown guard makes a second shutdown call do nothing for this pool.
        if (pool != null && !pool.isShutdown()) {
            pool.shutdown();
            try {
                // Waits two seconds, then interrupts; a thread blocked in join or in the
                // background loop's sleep receives that interrupt.
                if (!pool.awaitTermination(2, TimeUnit.SECONDS)) {
                    pool.shutdownNow();
                }
            } catch (InterruptedException e) {
                pool.shutdownNow();
                Thread.currentThread().interrupt();
            }
            LOGGER.debug("{} thread pool shutdown complete", name);
        }
    }
    
    /**
     * Texture loading task
     */
    private static class TextureLoadingTask {
        /**
         * No equals override, so queue removal matches this exact instance.
         */
        final ResourceLocation texture;
        final CompletableFuture<Integer> future;
        
        TextureLoadingTask(ResourceLocation texture, CompletableFuture<Integer> future) {
            this.texture = texture;
            this.future = future;
        }
    }
    
    /**
     * Shader compilation task
     */
    private static class ShaderCompilationTask {
        /**
         * Sources are carried to compileShaderProgram, which takes them as arguments.
         */
        final String shaderName;
        final String vertexSource;
        final String fragmentSource;
        final CompletableFuture<Integer> future;
        
        ShaderCompilationTask(String shaderName, String vertexSource, String fragmentSource, CompletableFuture<Integer> future) {
            this.shaderName = shaderName;
            this.vertexSource = vertexSource;
            this.fragmentSource = fragmentSource;
            this.future = future;
        }
    }
    
    /**
     * GPU threading statistics
     */
    public static class GPUThreadingStats {
        /**
         * Immutable snapshot built by getStats; times are in milliseconds.
         */
        public final boolean isActive;
        public final int activeTasks;
        public final long totalTasksProcessed;
        public final long texturesLoaded;
        public final long shadersCompiled;
        public final long memoryOptimized;
        public final long totalProcessingTime;
        public final int threadCount;
        public final int textureQueueSize;
        public final int shaderQueueSize;
        public final ShaderCompilationManager.ShaderCompilationStats shaderStats;
        
        public GPUThreadingStats(boolean isActive, int activeTasks, long totalTasksProcessed,
                               long texturesLoaded, long shadersCompiled, long memoryOptimized,
                               long totalProcessingTime, int threadCount, int textureQueueSize, int shaderQueueSize,
                               ShaderCompilationManager.ShaderCompilationStats shaderStats) {
            this.isActive = isActive;
            this.activeTasks = activeTasks;
            this.totalTasksProcessed = totalTasksProcessed;
            this.texturesLoaded = texturesLoaded;
            this.shadersCompiled = shadersCompiled;
            this.memoryOptimized = memoryOptimized;
            this.totalProcessingTime = totalProcessingTime;
            this.threadCount = threadCount;
            this.textureQueueSize = textureQueueSize;
            this.shaderQueueSize = shaderQueueSize;
            this.shaderStats = shaderStats;
        }
        
        /**
         * Mean milliseconds per task: 500 ms over 20 tasks gives 25.0; zero tasks gives 0.0,
         * avoiding division by zero.
         */
        public double getAverageProcessingTime() {
            return totalTasksProcessed > 0 ? (double) totalProcessingTime / totalTasksProcessed : 0.0;
        }
        
        public double getTaskThroughput() {
            // Tasks per second of summed processing time, not wall-clock time: 20 tasks over 500
            // ms gives 20 / 0.5 = 40.0.
            return totalProcessingTime > 0 ? (double) totalTasksProcessed / (totalProcessingTime / 1000.0) : 0.0;
        }
    }
}
