/*
 * Compiles GLSL vertex and fragment source pairs into GL programs, caches them by name, and trims
 * the cache on a schedule. Callers must call activate() first. compileShaderAsync then does one of
 * three things: it returns a valid cached program, returns the pending future for the same name,
 * or starts a new task. A new task is relayed from a fixed pool to Minecraft.m_91087_()'s
 * executor, where compileShader makes the GL calls and stores the result in shaderCache. A
 * maintenance thread evicts least recently used programs beyond the size limit, and shutdown()
 * deletes every cached program and clears all maps.
 */
package com.dordato.forge.render.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL20;

/**
 * Manages shader compilation and caching using thread pools.
 * Provides asynchronous shader loading.
 */
@OnlyIn(Dist.CLIENT)
public class ShaderCompilationManager {
    private static final Logger LOGGER = LogManager.getLogger(ShaderCompilationManager.class);

    // Thread pools for different shader operations
    private ExecutorService shaderCompilationPool;
    private ExecutorService shaderCachePool;
    /**
     * Runs cleanupCache at the configured interval; it is created and shut down together with the
     * other two pools.
     */
    private ScheduledExecutorService maintenancePool;

    // State management
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    /**
     * Kept apart from isActive so shutdown() runs its cleanup only once, while activate/deactivate
     * may toggle repeatedly.
     */
    private final AtomicBoolean isShutdown = new AtomicBoolean(false);

    // Shader cache with concurrent access
    private final Map<String, CompiledShader> shaderCache = new ConcurrentHashMap<>();
    /**
     * Maps a shader name to its in-flight future so concurrent requests for the same name share
     * one compilation; entries are removed in the task's finally block.
     */
    private final Map<String, CompletableFuture<CompiledShader>> pendingCompilations = new ConcurrentHashMap<>();
    /**
     * Names in this set are skipped by cleanupCache, but only until their compile task finishes,
     * because the finally block removes them.
     */
    private final Set<String> priorityShaders = new ConcurrentSkipListSet<>();

    // Statistics tracking
    private final AtomicLong shadersCompiled = new AtomicLong(0);
    private final AtomicLong cacheHits = new AtomicLong(0);
    private final AtomicLong cacheMisses = new AtomicLong(0);
    /**
     * Sum of compileShader durations in milliseconds, counting only successful compilations.
     */
    private final AtomicLong compilationTime = new AtomicLong(0);
    private final AtomicInteger activeTasks = new AtomicInteger(0);

    // Configuration
    private final GPUOptimizationConfig config;

    /**
     * Stores the config but creates no threads; nothing can compile until activate() builds the
     * pools.
     */
    public ShaderCompilationManager(GPUOptimizationConfig config) {
        this.config = config;
        LOGGER.info("Initializing ShaderCompilationManager with config: {}", config.getConfigurationSummary());
    }

    /**
     * Activate the shader compilation manager
     */
    public void activate() {
        // The compare-and-set makes a second activate() a no-op, so pools are never created twice
        // while active.
        if (isActive.compareAndSet(false, true)) {
            initializeThreadPools();
            startMaintenanceTasks();
            LOGGER.info("ShaderCompilationManager activated with {} shader threads, cache size {}",
                config.getShaderThreadCount(), config.getMaxShaderCacheSize());
        }
    }

    /**
     * Deactivate the shader compilation manager
     */
    public void deactivate() {
        // Shuts the pools down without waiting for queued tasks and leaves cached programs in
        // place; shutdown() is what deletes them.
        if (isActive.compareAndSet(true, false)) {
            shutdownThreadPools();
            LOGGER.info("ShaderCompilationManager deactivated");
        }
    }

    /**
     * Initialize thread pools
     */
    private void initializeThreadPools() {
        // Shader compilation threads
        shaderCompilationPool = Executors.newFixedThreadPool(config.getShaderThreadCount(), r -> {
            // All three factories build daemon threads, so the pools never keep the JVM alive on
            // exit.
            Thread t = new Thread(r, "ShaderCompilation-" + System.currentTimeMillis());
            t.setDaemon(true);
            t.setPriority(4);
            return t;
        });

        // Single thread for cache operations
        shaderCachePool = Executors.newFixedThreadPool(1, r -> {
            Thread t = new Thread(r, "ShaderCache-" + System.currentTimeMillis());
            t.setDaemon(true);
            t.setPriority(3);
            return t;
        });

        // Maintenance thread
        maintenancePool = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ShaderMaintenance-" + System.currentTimeMillis());
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    /**
     * Start maintenance tasks
     */
    private void startMaintenanceTasks() {
        // Schedule cache cleanup
        maintenancePool.scheduleAtFixedRate(
            this::cleanupCache,
            config.getShaderCacheCleanupInterval(),
            config.getShaderCacheCleanupInterval(),
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * Asynchronously compile a shader program
     */
    public CompletableFuture<CompiledShader> compileShaderAsync(String shaderName, String vertexSource, String fragmentSource) {
        // Non-priority form; the new task's name is not added to priorityShaders.
        return compileShaderAsync(shaderName, vertexSource, fragmentSource, false);
    }

    /**
     * Asynchronously compile a shader program with priority
     */
    public CompletableFuture<CompiledShader> compileShaderAsync(String shaderName, String vertexSource, String fragmentSource, boolean priority) {
        // Returns a failed future instead of throwing, so callers see the error through the
        // future's completion.
        if (!isActive.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("ShaderCompilationManager not active"));
        }

        // Check cache first
        CompiledShader cached = shaderCache.get(shaderName);
        // isValid also asks GL whether the program id still exists, so a program deleted elsewhere
        // counts as a miss and is recompiled.
        if (cached != null && cached.isValid()) {
            cacheHits.incrementAndGet();
            return CompletableFuture.completedFuture(cached);
        }

        // A request that joins a pending compilation is still counted as a miss.
        cacheMisses.incrementAndGet();

        // Check pending compilations
        CompletableFuture<CompiledShader> existing = pendingCompilations.get(shaderName);
        // Returning the existing future means the first caller's sources win; sources passed by
        // later callers for the same name are ignored.
        if (existing != null) {
            return existing;
        }

        // Track priority shaders
        if (priority) {
            priorityShaders.add(shaderName);
        }

        // Create compilation task
        CompletableFuture<CompiledShader> future = CompletableFuture.supplyAsync(() -> {
            // activeTasks counts tasks running on the executor that does the GL work, not tasks
            // waiting in the compilation pool.
            activeTasks.incrementAndGet();
            try {
                return compileShader(shaderName, vertexSource, fragmentSource);
            } finally {
                activeTasks.decrementAndGet();
                // Removing the pending entry in finally, on success or failure, lets a later call
                // retry a name whose compilation threw.
                pendingCompilations.remove(shaderName);
                priorityShaders.remove(shaderName);
            }
        }, task -> shaderCompilationPool.execute(() -> Minecraft.m_91087_().execute(task)));

        // The future is registered after the task has been submitted, so the pending check above
        // only sees it once this put has run.
        pendingCompilations.put(shaderName, future);
        return future;
    }

    /**
     * Compile shader synchronously
     */
    private CompiledShader compileShader(String shaderName, String vertexSource, String fragmentSource) {
        // Wall-clock milliseconds; the duration is added to compilationTime only when the program
        // links successfully.
        long startTime = System.currentTimeMillis();

        try {
            // Compile vertex shader
            int vertexShader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
            GL20.glShaderSource(vertexShader, vertexSource);
            GL20.glCompileShader(vertexShader);

            // A status of 0 means compilation failed. The info log is read before deleting the
            // shader object, because the log belongs to that object.
            if (GL20.glGetShaderi(vertexShader, GL20.GL_COMPILE_STATUS) == 0) {
                String error = GL20.glGetShaderInfoLog(vertexShader);
                GL20.glDeleteShader(vertexShader);
                throw new RuntimeException("Vertex shader compilation failed: " + error);
            }

            // Compile fragment shader
            int fragmentShader = GL20.glCreateShader(GL20.GL_FRAGMENT_SHADER);
            GL20.glShaderSource(fragmentShader, fragmentSource);
            GL20.glCompileShader(fragmentShader);

            if (GL20.glGetShaderi(fragmentShader, GL20.GL_COMPILE_STATUS) == 0) {
                String error = GL20.glGetShaderInfoLog(fragmentShader);
                // The vertex shader already compiled, so it is deleted here too, so that no GL
                // object is left behind on this error path.
                GL20.glDeleteShader(vertexShader);
                GL20.glDeleteShader(fragmentShader);
                throw new RuntimeException("Fragment shader compilation failed: " + error);
            }

            // Create shader program
            int program = GL20.glCreateProgram();
            // Both stages must be attached before glLinkProgram; if linking fails, all three
            // objects are deleted before throwing.
            GL20.glAttachShader(program, vertexShader);
            GL20.glAttachShader(program, fragmentShader);
            GL20.glLinkProgram(program);

            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
                String error = GL20.glGetProgramInfoLog(program);
                GL20.glDeleteShader(vertexShader);
                GL20.glDeleteShader(fragmentShader);
                GL20.glDeleteProgram(program);
                throw new RuntimeException("Shader program linking failed: " + error);
            }

            // Clean up individual shaders
            GL20.glDeleteShader(vertexShader);
            // After a successful link the program keeps what it needs, so the separate shader
            // objects can be deleted here.
            GL20.glDeleteShader(fragmentShader);

            // lastUsed starts at this compile time, so a program never fetched through
            // getProgramId ranks by age of compilation in LRU eviction.
            CompiledShader shader = new CompiledShader(shaderName, program, System.currentTimeMillis());
            shaderCache.put(shaderName, shader);

            // Only successful compilations reach this point, so getAverageCompilationTime divides
            // successful time by successful count.
            shadersCompiled.incrementAndGet();
            long duration = System.currentTimeMillis() - startTime;
            compilationTime.addAndGet(duration);

            LOGGER.debug("Compiled shader '{}' in {}ms", shaderName, duration);
            return shader;

        } catch (Exception e) {
            LOGGER.error("Failed to compile shader '{}'", shaderName, e);
            throw new RuntimeException("Shader compilation failed", e);
        }
    }

    /**
     * Pre-compile common loading screen shaders
     */
    public void preCompileCommonShaders() {
        // Does nothing while inactive, instead of queueing four failed futures.
        if (!isActive.get()) return;

        // Queue common shaders for priority compilation
        String[] commonShaders = {
            "loading_background",
            "loading_progress",
            "loading_text",
            "loading_logo"
        };

        // Each name gets the shared vertex source and a fragment source chosen by name. Two names,
        // loading_text and loading_logo, fall through to the textured default.
        for (String shaderName : commonShaders) {
            String vertexSource = getDefaultVertexShader();
            String fragmentSource = getDefaultFragmentShader(shaderName);
            compileShaderAsync(shaderName, vertexSource, fragmentSource, true);
        }
    }

    /**
     * Get cached shader program
     */
    public CompiledShader getCachedShader(String shaderName) {
        // Unlike the async path, a miss here just returns null and starts no compilation; the hit
        // does not refresh lastUsed either.
        CompiledShader shader = shaderCache.get(shaderName);
        if (shader != null && shader.isValid()) {
            cacheHits.incrementAndGet();
            return shader;
        }
        cacheMisses.incrementAndGet();
        return null;
    }

    /**
     * Clean up shader cache
     */
    private void cleanupCache() {
        // Runs on the maintenance thread; nothing is done until the cache exceeds the limit.
        if (shaderCache.size() <= config.getMaxShaderCacheSize()) {
            return;
        }

        // Remove least recently used shaders
        List<Map.Entry<String, CompiledShader>> entries = new ArrayList<>(shaderCache.entrySet());
        // Sorts a snapshot copy by lastUsed ascending, so the oldest-used entries come first.
        entries.sort((a, b) -> Long.compare(a.getValue().getLastUsed(), b.getValue().getLastUsed()));

        // Example: with a limit of 64 and 70 entries, toRemove is 6, so the six oldest snapshot
        // entries are visited and any priority ones among them are kept.
        int toRemove = shaderCache.size() - config.getMaxShaderCacheSize();
        for (int i = 0; i < toRemove && i < entries.size(); i++) {
            Map.Entry<String, CompiledShader> entry = entries.get(i);
            // Don't remove priority shaders
            if (!priorityShaders.contains(entry.getKey())) {
                // Removed from the map here, but the GL program is deleted later on the game
                // executor, since this maintenance thread makes no GL calls.
                shaderCache.remove(entry.getKey());
                // cleanup() checks valid first, so a program already deleted is not deleted a
                // second time.
                Minecraft.m_91087_().execute(entry.getValue()::cleanup);
            }
        }

        LOGGER.debug("Cleaned up shader cache, removed {} entries", toRemove);
    }

    /**
     * Get default vertex shader source
     */
    private String getDefaultVertexShader() {
        // GLSL 1.20 pass-through: position is taken directly as clip-space xy, and texCoord is
        // forwarded to the fragment stage.
        return "#version 120\n" +
               "attribute vec2 position;\n" +
               "attribute vec2 texCoord;\n" +
               "varying vec2 v_texCoord;\n" +
               "void main() {\n" +
               "    gl_Position = vec4(position, 0.0, 1.0);\n" +
               "    v_texCoord = texCoord;\n" +
               "}";
    }

    /**
     * Get default fragment shader source for given type
     */
    private String getDefaultFragmentShader(String type) {
        // Chooses the fragment source by exact name match. The progress shader sets alpha to 1.0
        // left of the progress fraction and 0.3 to the right; for example, progress 0.4 gives full
        // alpha at v_texCoord.x = 0.25.
        switch (type) {
            case "loading_background":
                return "#version 120\n" +
                       "uniform vec3 color;\n" +
                       "void main() {\n" +
                       "    gl_FragColor = vec4(color, 1.0);\n" +
                       "}";
            case "loading_progress":
                return "#version 120\n" +
                       "uniform float progress;\n" +
                       "uniform vec3 color;\n" +
                       "varying vec2 v_texCoord;\n" +
                       "void main() {\n" +
                       "    float alpha = v_texCoord.x < progress ? 1.0 : 0.3;\n" +
                       "    gl_FragColor = vec4(color, alpha);\n" +
                       "}";
            // Any name not matched above gets a plain texture lookup at v_texCoord.
            default:
                return "#version 120\n" +
                       "uniform sampler2D texture;\n" +
                       "varying vec2 v_texCoord;\n" +
                       "void main() {\n" +
                       "    gl_FragColor = texture2D(texture, v_texCoord);\n" +
                       "}";
        }
    }

    /**
     * Shutdown thread pools
     */
    private void shutdownThreadPools() {
        // Null checks cover deactivation before pools were ever built; shutdown() does not
        // interrupt tasks already queued.
        if (shaderCompilationPool != null) {
            shaderCompilationPool.shutdown();
        }
        if (shaderCachePool != null) {
            shaderCachePool.shutdown();
        }
        if (maintenancePool != null) {
            maintenancePool.shutdown();
        }
    }

    /**
     * Shutdown and cleanup manager
     */
    public void shutdown() {
        // Calls deactivate() first so no new maintenance cleanup starts while the cached programs
        // are deleted below.
        if (isShutdown.compareAndSet(false, true)) {
            deactivate();

            // Clean up all cached shaders
            for (CompiledShader shader : shaderCache.values()) {
                // Deletes GL programs on the calling thread, so shutdown() needs the GL context
                // current where it is invoked.
                shader.cleanup();
            }
            // Clearing pendingCompilations drops the map entries but neither cancels nor completes
            // the futures callers already hold.
            shaderCache.clear();
            pendingCompilations.clear();
            priorityShaders.clear();

            LOGGER.info("ShaderCompilationManager shutdown complete");
        }
    }

    /**
     * Get compilation statistics
     */
    public ShaderCompilationStats getStats() {
        // Each counter is read separately, so the snapshot is not atomic across fields while tasks
        // are running.
        return new ShaderCompilationStats(
            shadersCompiled.get(),
            cacheHits.get(),
            cacheMisses.get(),
            compilationTime.get(),
            activeTasks.get(),
            shaderCache.size(),
            pendingCompilations.size(),
            isActive.get()
        );
    }

    /**
     * Compiled shader wrapper class
     */
    public static class CompiledShader {
        /**
         * Holds a linked program id plus timestamps; lastUsed drives LRU eviction in cleanupCache.
         */
        private final String name;
        private final int programId;
        private final long compiledTime;
        /**
         * volatile because getProgramId writes it on caller threads while the maintenance thread
         * reads it for sorting.
         */
        private volatile long lastUsed;
        /**
         * Becomes false only through cleanup(). isValid additionally requires GL to still
         * recognise the id.
         */
        private volatile boolean valid;

        public CompiledShader(String name, int programId, long compiledTime) {
            this.name = name;
            this.programId = programId;
            this.compiledTime = compiledTime;
            this.lastUsed = compiledTime;
            this.valid = true;
        }

        public String getName() { return name; }
        public int getProgramId() {
            // Only this getter refreshes lastUsed, so a shader counts as used only when its id is
            // fetched.
            lastUsed = System.currentTimeMillis();
            return programId;
        }
        public long getCompiledTime() { return compiledTime; }
        public long getLastUsed() { return lastUsed; }
        /**
         * Makes a GL query, so it must run where a GL context is current.
         */
        public boolean isValid() { return valid && GL20.glIsProgram(programId); }

        /**
         * The valid flag makes repeated calls harmless; only the first call issues
         * glDeleteProgram.
         */
        public void cleanup() {
            if (valid) {
                GL20.glDeleteProgram(programId);
                valid = false;
            }
        }
    }

    /**
     * Statistics class
     */
    public static class ShaderCompilationStats {
        public final long shadersCompiled;
        public final long cacheHits;
        public final long cacheMisses;
        public final long totalCompilationTime;
        public final int activeTasks;
        public final int cachedShaders;
        public final int pendingCompilations;
        public final boolean isActive;

        public ShaderCompilationStats(long shadersCompiled, long cacheHits, long cacheMisses,
                                    long totalCompilationTime, int activeTasks, int cachedShaders,
                                    int pendingCompilations, boolean isActive) {
            this.shadersCompiled = shadersCompiled;
            this.cacheHits = cacheHits;
            this.cacheMisses = cacheMisses;
            this.totalCompilationTime = totalCompilationTime;
            this.activeTasks = activeTasks;
            this.cachedShaders = cachedShaders;
            this.pendingCompilations = pendingCompilations;
            this.isActive = isActive;
        }

        /**
         * Ratio of hits to all lookups. For example, 3 hits and 1 miss give 0.75; with no lookups
         * it returns 0.0 instead of dividing by zero.
         */
        public double getCacheHitRate() {
            long total = cacheHits + cacheMisses;
            return total > 0 ? (double) cacheHits / total : 0.0;
        }

        /**
         * Mean milliseconds per successful compile. For example, 120 ms over 4 shaders gives 30.0;
         * with none compiled it returns 0.0.
         */
        public double getAverageCompilationTime() {
            return shadersCompiled > 0 ? (double) totalCompilationTime / shadersCompiled : 0.0;
        }
    }
}
