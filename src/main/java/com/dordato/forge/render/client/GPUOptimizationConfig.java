/*
 * Holds the GPU renderer's tuning values (thread counts, queue and cache sizes, cleanup intervals,
 * memory limit and profiling flags) in memory only. The constructor fills every field from
 * built-in defaults and then clamps them into fixed ranges, so a new instance is ready to read at
 * once. The setters apply some of the same clamps at runtime, and saving only writes a log line.
 */
package com.dordato.forge.render.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration manager for GPU optimization settings
 *
 * <p>Provides configurable parameters for GPU multi-threading, texture loading,
 * shader compilation, and memory management.</p>
 *
 */
public class GPUOptimizationConfig {
    private static final Logger LOGGER = LogManager.getLogger(GPUOptimizationConfig.class);

    // Default GPU thread pool sizes based on available processors
    private static final int DEFAULT_GPU_THREAD_COUNT = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    /**
     * Texture and shader defaults derive from the GPU default; with 8 processors the GPU default
     * is max(2, 8/2) = 4, textures get max(1, 4/2) = 2 and shaders max(1, 4/4) = 1.
     */
    private static final int DEFAULT_TEXTURE_THREAD_COUNT = Math.max(1, DEFAULT_GPU_THREAD_COUNT / 2);
    /**
     * The floor of 1 matters on small machines: with 2 processors the GPU default is 2, and 2/4 =
     * 0 is raised to 1 here.
     */
    private static final int DEFAULT_SHADER_THREAD_COUNT = Math.max(1, DEFAULT_GPU_THREAD_COUNT / 4);

    // Default cache sizes and timeouts
    private static final int DEFAULT_MAX_CACHE_SIZE = 100;
    /**
     * Milliseconds; the texture and shader caches share this default, and validation never lets
     * either interval drop below one minute.
     */
    private static final long DEFAULT_CACHE_CLEANUP_INTERVAL = 300000L; // 5 minutes
    private static final int DEFAULT_QUEUE_CAPACITY = 1000;

    // Default memory limits
    private static final long DEFAULT_GPU_MEMORY_LIMIT = 512 * 1024 * 1024; // 512MB

    // Configuration values
    private int gpuThreadCount = DEFAULT_GPU_THREAD_COUNT;
    /**
     * The texture and shader counts are kept at or below gpuThreadCount by both validation and
     * their setters.
     */
    private int textureThreadCount = DEFAULT_TEXTURE_THREAD_COUNT;
    private int shaderThreadCount = DEFAULT_SHADER_THREAD_COUNT;
    private boolean enableGPUMultiThreading = true;
    private boolean enableParallelTextureLoading = true;

    // Queue and cache settings
    private int textureQueueCapacity = DEFAULT_QUEUE_CAPACITY;
    private int maxTextureCacheSize = DEFAULT_MAX_CACHE_SIZE;
    private long textureCacheCleanupInterval = DEFAULT_CACHE_CLEANUP_INTERVAL;

    // Shader settings
    private boolean enableShaderPrecompilation = true;
    private int shaderQueueCapacity = DEFAULT_QUEUE_CAPACITY;
    private int maxShaderCacheSize = DEFAULT_MAX_CACHE_SIZE;
    private long shaderCacheCleanupInterval = DEFAULT_CACHE_CLEANUP_INTERVAL;

    // Memory settings
    private boolean enableGPUMemoryOptimization = true;
    /**
     * Bytes; the 512 MB default is 536870912, and 64 MB (67108864) is the lowest value accepted
     * anywhere in this class.
     */
    private long gpuMemoryLimit = DEFAULT_GPU_MEMORY_LIMIT;
    private boolean enableMemoryProfiling = false;
    /**
     * Percentage, clamped to the range 50 to 95.
     */
    private int memoryCleanupThreshold = 80;

    // Performance settings
    private boolean enablePerformanceProfiling = false;
    private long performanceMonitoringInterval = 5000L; // 5 seconds
    private boolean enableAdaptiveThreading = true;
    /**
     * Upper bound for gpuThreadCount; no setter changes it, and only setDefaults writes it.
     */
    private int maxThreadPoolSize = 16;

    /**
     * The instance is fully initialised here, because there is no file or other store to read
     * values from.
     */
    public GPUOptimizationConfig() {
        loadConfiguration();
    }

    /**
     * Load default configuration values and validate them
     */
    private void loadConfiguration() {
        // Defaults must be set before validation, since validation only clamps whatever the fields
        // already hold; on a 64-processor machine the GPU default of 32 is cut to 16 here, and the
        // texture count of 16 stays at 16.
        try {
            // Use defaults since there is no persistent config storage
            setDefaults();

            // Validate and adjust configuration
            validateAndAdjustConfiguration();

            LOGGER.info("GPU optimization configuration loaded with defaults");

        } catch (Exception e) {
            // The fallback puts every field back to its raw default, so the object is usable even
            // if the steps above fail.
            LOGGER.error("Failed to load GPU optimization configuration, using defaults", e);
            setDefaults();
        }
    }

    /**
     * Validate and adjust configuration values
     */
    private void validateAndAdjustConfiguration() {
        // Ensure thread counts are reasonable
        gpuThreadCount = Math.max(1, Math.min(gpuThreadCount, maxThreadPoolSize));
        // This runs after the GPU count is clamped, so it is bounded by the final GPU count and
        // not the default.
        textureThreadCount = Math.max(1, Math.min(textureThreadCount, gpuThreadCount));
        shaderThreadCount = Math.max(1, Math.min(shaderThreadCount, gpuThreadCount));

        // Ensure cache sizes are reasonable
        maxTextureCacheSize = Math.max(10, maxTextureCacheSize);
        // Only a lower bound of 10 entries applies; larger cache sizes pass unchanged.
        maxShaderCacheSize = Math.max(10, maxShaderCacheSize);

        // Ensure queue capacities are reasonable
        textureQueueCapacity = Math.max(100, Math.min(textureQueueCapacity, 10000));
        // Queue capacities are clamped into the range 100 to 10000, so the default 1000 is kept
        // and 50000 would become 10000.
        shaderQueueCapacity = Math.max(100, Math.min(shaderQueueCapacity, 10000));

        // Ensure memory limits are reasonable
        gpuMemoryLimit = Math.max(64 * 1024 * 1024, gpuMemoryLimit); // Minimum 64MB
        // With the default of 80 nothing changes; 99 would become 95 and 10 would become 50.
        memoryCleanupThreshold = Math.max(50, Math.min(memoryCleanupThreshold, 95));

        // Ensure cleanup intervals are reasonable
        textureCacheCleanupInterval = Math.max(60000, textureCacheCleanupInterval); // Minimum 1 minute
        // With the default of 300000 ms nothing changes; 30000 would be raised to 60000.
        shaderCacheCleanupInterval = Math.max(60000, shaderCacheCleanupInterval);

        // Ensure monitoring interval is reasonable
        performanceMonitoringInterval = Math.max(1000, performanceMonitoringInterval); // Minimum 1 second
    }

    /**
     * Set default configuration values
     */
    private void setDefaults() {
        // Every field is overwritten, including maxThreadPoolSize and the profiling flags, and
        // this method does not clamp anything itself.
        gpuThreadCount = DEFAULT_GPU_THREAD_COUNT;
        textureThreadCount = DEFAULT_TEXTURE_THREAD_COUNT;
        shaderThreadCount = DEFAULT_SHADER_THREAD_COUNT;
        enableGPUMultiThreading = true;
        enableParallelTextureLoading = true;
        enableShaderPrecompilation = true;
        enableGPUMemoryOptimization = true;

        // Queue and cache defaults
        textureQueueCapacity = DEFAULT_QUEUE_CAPACITY;
        shaderQueueCapacity = DEFAULT_QUEUE_CAPACITY;
        maxTextureCacheSize = DEFAULT_MAX_CACHE_SIZE;
        maxShaderCacheSize = DEFAULT_MAX_CACHE_SIZE;

        // Cache cleanup defaults
        textureCacheCleanupInterval = DEFAULT_CACHE_CLEANUP_INTERVAL;
        shaderCacheCleanupInterval = DEFAULT_CACHE_CLEANUP_INTERVAL;

        // Memory defaults
        gpuMemoryLimit = DEFAULT_GPU_MEMORY_LIMIT;
        enableMemoryProfiling = false;
        memoryCleanupThreshold = 80;

        // Performance defaults
        enablePerformanceProfiling = false;
        performanceMonitoringInterval = 5000L;
        enableAdaptiveThreading = true;
        maxThreadPoolSize = 16;
    }

    /**
     * Save configuration; there is no persistent storage, so this only logs the request
     */
    public void saveConfiguration() {
        // Nothing is written anywhere, so runtime changes last only as long as this instance.
        LOGGER.info("GPU optimization configuration save requested (no persistent storage available)");
    }

    // Getters for all configuration values
    public int getGpuThreadCount() { return gpuThreadCount; }
    /**
     * The getters return the values as they were last set, clamped or validated; none of them
     * recomputes anything.
     */
    public int getTextureThreadCount() { return textureThreadCount; }
    public int getShaderThreadCount() { return shaderThreadCount; }
    public boolean isGPUMultiThreadingEnabled() { return enableGPUMultiThreading; }
    public boolean isParallelTextureLoadingEnabled() { return enableParallelTextureLoading; }
    public int getTextureQueueCapacity() { return textureQueueCapacity; }
    public int getMaxTextureCacheSize() { return maxTextureCacheSize; }
    public long getTextureCacheCleanupInterval() { return textureCacheCleanupInterval; }
    public boolean isShaderPrecompilationEnabled() { return enableShaderPrecompilation; }
    public int getShaderQueueCapacity() { return shaderQueueCapacity; }
    public int getMaxShaderCacheSize() { return maxShaderCacheSize; }
    public long getShaderCacheCleanupInterval() { return shaderCacheCleanupInterval; }
    public boolean isGPUMemoryOptimizationEnabled() { return enableGPUMemoryOptimization; }
    public long getGpuMemoryLimit() { return gpuMemoryLimit; }
    public boolean isMemoryProfilingEnabled() { return enableMemoryProfiling; }
    public int getMemoryCleanupThreshold() { return memoryCleanupThreshold; }
    public boolean isPerformanceProfilingEnabled() { return enablePerformanceProfiling; }
    public long getPerformanceMonitoringInterval() { return performanceMonitoringInterval; }
    public boolean isAdaptiveThreadingEnabled() { return enableAdaptiveThreading; }
    public int getMaxThreadPoolSize() { return maxThreadPoolSize; }

    /**
     * Update configuration values (for runtime reconfiguration)
     */
    public void setGpuThreadCount(int count) { this.gpuThreadCount = Math.max(1, Math.min(count, maxThreadPoolSize)); }
    /**
     * The cap is the gpuThreadCount in effect at the time of the call, so the GPU count should be
     * set first; with a GPU count of 4, a request for 8 texture threads gives 4.
     */
    public void setTextureThreadCount(int count) { this.textureThreadCount = Math.max(1, Math.min(count, gpuThreadCount)); }
    public void setShaderThreadCount(int count) { this.shaderThreadCount = Math.max(1, Math.min(count, gpuThreadCount)); }
    /**
     * The boolean setters store the flag exactly as given and do no checks.
     */
    public void setGPUMultiThreadingEnabled(boolean enabled) { this.enableGPUMultiThreading = enabled; }
    public void setParallelTextureLoadingEnabled(boolean enabled) { this.enableParallelTextureLoading = enabled; }
    public void setShaderPrecompilationEnabled(boolean enabled) { this.enableShaderPrecompilation = enabled; }
    public void setGPUMemoryOptimizationEnabled(boolean enabled) { this.enableGPUMemoryOptimization = enabled; }
    /**
     * Only a floor applies: a request for 10 MB is stored as 67108864 bytes, and larger limits are
     * kept as given.
     */
    public void setGpuMemoryLimit(long limit) { this.gpuMemoryLimit = Math.max(64 * 1024 * 1024, limit); }
    public void setMemoryProfilingEnabled(boolean enabled) { this.enableMemoryProfiling = enabled; }
    public void setPerformanceProfilingEnabled(boolean enabled) { this.enablePerformanceProfiling = enabled; }
    public void setAdaptiveThreadingEnabled(boolean enabled) { this.enableAdaptiveThreading = enabled; }

    /**
     * Get configuration summary for debugging
     */
    public String getConfigurationSummary() {
        // Memory is shown in whole megabytes by integer division (536870912 / 1048576 = 512);
        // queue, cache, interval, threshold and adaptive-threading values are left out of the
        // text.
        return String.format(
            "GPU Config: Threads=%d (Texture=%d, Shader=%d), MultiThreading=%s, TextureLoading=%s, ShaderPrecomp=%s, MemoryOpt=%s, MemoryLimit=%dMB, Profiling=%s",
            gpuThreadCount, textureThreadCount, shaderThreadCount,
            enableGPUMultiThreading, enableParallelTextureLoading, enableShaderPrecompilation,
            enableGPUMemoryOptimization, gpuMemoryLimit / (1024 * 1024), enablePerformanceProfiling
        );
    }

    /**
     * Reset to default configuration
     */
    public void resetToDefaults() {
        // Any runtime changes are overwritten, and the call to saveConfiguration only logs, so the
        // reset is not stored anywhere.
        setDefaults();
        saveConfiguration();
        LOGGER.info("GPU optimization configuration reset to defaults");
    }
}
