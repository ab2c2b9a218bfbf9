/*
 * Sits between resource loading and its callers for the "tacz" mod, keeping three Guava caches
 * keyed by path: texture byte buffers bounded by total bytes, model objects bounded by count, and
 * open ZipFile handles bounded by count. A shared instance comes from getInstance, and initialize
 * must run first, because until it finds the mod loaded every optimize method just delegates to
 * its direct loader. Texture lookups go cache, then direct load, then an MD5 content hash that
 * lets a second path reuse a buffer already cached under another path. Byte counters rise on
 * insert and fall in removal listeners, and getMemoryUsage copies them with the cache sizes into a
 * MemoryUsageStats snapshot.
 */
package com.dordato.forge.integration;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.dordato.forge.tacz.TACZMemoryProfiler;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TACZOptimizer {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-TACZ");

    // Memory management constants
    private static final long MAX_CACHE_SIZE_MB = 512; // 512MB max cache
    /**
     * Applies to the texture and model caches only; the ZIP cache uses its own 10-minute expiry.
     */
    private static final int CACHE_EXPIRE_MINUTES = 30;
    private static final boolean ENABLE_TEXTURE_COMPRESSION = true;
    /**
     * Both flags are constant true, so compression always runs on the texture path and model calls
     * are gated only by optimizationsEnabled.
     */
    private static final boolean ENABLE_MODEL_SHARING = true;

    /**
     * Filled lazily by getInstance through the private constructor, so the singleton never has a
     * profiler.
     */
    private static TACZOptimizer instance;

    // Caches with size limits
    private final Cache<String, ByteBuffer> textureCache;
    private final Cache<String, Object> modelCache; // Generic model cache
    private final Cache<String, ZipFile> zipFileCache;
    /**
     * Maps a 32-character MD5 hex digest to the path most recently cached with that content. Only
     * cleanup clears it, so an entry can name a path whose texture has since been evicted.
     */
    private final ConcurrentHashMap<String, String> textureHashMap;
    /**
     * Per-path count of cache hits and inserts. Nothing here reads it back, and only cleanup
     * clears it.
     */
    private final ConcurrentHashMap<String, AtomicLong> resourceUsageCount;

    /**
     * Each texture or model change also updates this counter, and cleanup zeroes all three, so it
     * tracks textureMemoryUsed plus modelMemoryUsed.
     */
    private final AtomicLong totalMemoryUsed = new AtomicLong(0);
    private final AtomicLong textureMemoryUsed = new AtomicLong(0);
    private final AtomicLong modelMemoryUsed = new AtomicLong(0);
    private TACZMemoryProfiler memoryProfiler;

    private boolean taczDetected = false;
    /**
     * Starts false, so every optimize method bypasses its cache until initialize sees the mod.
     */
    private boolean optimizationsEnabled = false;

    /**
     * Leaves memoryProfiler null, so getMemoryManager on the singleton returns null.
     */
    private TACZOptimizer() {
        this(null);
    }

    /**
     * Builds an instance separate from the singleton. The texture cache weighs each buffer by
     * remaining(), against a cap of 512 * 1024 * 1024 = 536,870,912 bytes, so a 4096-byte texture
     * uses 4096 of that budget.
     */
    public TACZOptimizer(TACZMemoryProfiler memoryProfiler) {
        this.textureHashMap = new ConcurrentHashMap<>();
        this.resourceUsageCount = new ConcurrentHashMap<>();
        this.memoryProfiler = memoryProfiler;

        // Initialize caches with size-based eviction
        this.textureCache = CacheBuilder.newBuilder()
                .maximumWeight(MAX_CACHE_SIZE_MB * 1024 * 1024) // Convert MB to bytes
                .weigher((String key, ByteBuffer value) -> value.remaining())
                .expireAfterAccess(CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES)
                .removalListener(new TextureRemovalListener())
                .build();

        // Limits by entry count alone, since models have no byte weigher.
        this.modelCache = CacheBuilder.newBuilder()
                .maximumSize(1000) // Limit number of cached models
                .expireAfterAccess(CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES)
                .removalListener(new ModelRemovalListener())
                .build();

        // Handles expire 10 minutes after last access, sooner than the other caches.
        this.zipFileCache = CacheBuilder.newBuilder()
                .maximumSize(50) // Limit number of zip files
                .expireAfterAccess(10, TimeUnit.MINUTES)
                .removalListener(new ZipFileRemovalListener())
                .build();
    }

    /**
     * The null check outside the lock skips synchronization once the instance exists; the second
     * check inside stops two racing threads from both constructing one.
     */
    public static TACZOptimizer getInstance() {
        if (instance == null) {
            synchronized (TACZOptimizer.class) {
                if (instance == null) {
                    instance = new TACZOptimizer();
                }
            }
        }
        return instance;
    }

    /**
     * Initialize TACZ detection
     */
    public void initialize() {
        // Looks up the mod id "tacz" in Forge's loaded-mod list, so it must run after mod loading
        // has populated that list.
        taczDetected = ModList.get().isLoaded("tacz");

        if (taczDetected) {
            LOGGER.info("TACZ mod detected, enabling optimizations...");
            optimizationsEnabled = true;

            // Memory tracking is handled by TACZMemoryProfiler
            LOGGER.debug("TACZ memory tracking delegated to TACZMemoryProfiler");

            LOGGER.info("TACZ optimizations initialized successfully");
        } else {
            LOGGER.debug("TACZ mod not detected, optimizations disabled");
        }
    }

    /**
     * Texture loading with caching and deduplication
     */
    @OnlyIn(Dist.CLIENT)
    public ByteBuffer optimizeTextureLoading(String resourcePath, IoSupplier<InputStream> originalSupplier) {
        if (!optimizationsEnabled) {
            return loadTextureDirectly(originalSupplier);
        }

        try {
            // Check cache first
            ByteBuffer cached = textureCache.getIfPresent(resourcePath);
            // A hit returns before any hashing, so repeated requests for one path cost one map
            // lookup.
            if (cached != null) {
                LOGGER.debug("Cache hit for texture: {}", resourcePath);
                incrementUsageCount(resourcePath);
                return cached.duplicate(); // Return a duplicate so callers don't share the buffer position
            }

            // Load texture
            ByteBuffer textureData = loadTextureDirectly(originalSupplier);
            // Nothing is cached or counted for a null load, so the next call for this path tries
            // the supplier again.
            if (textureData == null) {
                return null;
            }

            // Calculate texture hash for deduplication
            String hash = calculateHash(textureData);
            String existingPath = textureHashMap.get(hash);

            // The equality check skips aliasing when the hash already points at this same path,
            // which happens when this path's own entry was evicted; the code then falls through
            // and caches it afresh.
            if (existingPath != null && !existingPath.equals(resourcePath)) {
                // Reuse existing texture for deduplication
                LOGGER.debug("Deduplicated texture: {} -> {}", resourcePath, existingPath);
                ByteBuffer existing = textureCache.getIfPresent(existingPath);
                // The older path may have expired since its hash was recorded; then this falls
                // through, and the put below repoints the hash at resourcePath.
                if (existing != null) {
                    // Stores the same buffer object under a second key, so the weigher charges its
                    // remaining() once per key. The byte counters are not raised on this path.
                    textureCache.put(resourcePath, existing);
                    incrementUsageCount(existingPath);
                    return existing.duplicate();
                }
            }

            // Apply compression if enabled
            if (ENABLE_TEXTURE_COMPRESSION) {
                textureData = compressTexture(textureData);
            }

            // Cache the texture
            textureCache.put(resourcePath, textureData);
            // Recorded only after the cache put, so any later path with identical bytes can alias
            // this one.
            textureHashMap.put(hash, resourcePath);
            incrementUsageCount(resourcePath);

            // Update memory usage
            textureMemoryUsed.addAndGet(textureData.remaining());
            totalMemoryUsed.addAndGet(textureData.remaining());

            LOGGER.debug("Cached texture: {} ({} bytes)", resourcePath, textureData.remaining());
            return textureData.duplicate();

        } catch (Exception e) {
            LOGGER.error("Failed to optimize texture loading for: {}", resourcePath, e);
            // The direct loader is called again here, opening the supplier a second time. A null
            // resourcePath also lands here, since Guava caches reject null keys.
            return loadTextureDirectly(originalSupplier);
        }
    }

    /**
     * Model loading with caching
     */
    public Object optimizeModelLoading(String resourcePath, IoSupplier<InputStream> originalSupplier) {
        if (!optimizationsEnabled || !ENABLE_MODEL_SHARING) {
            return loadModelDirectly(originalSupplier);
        }

        try {
            // Check cache first
            Object cached = modelCache.getIfPresent(resourcePath);
            // Returns the cached object itself rather than a copy, so all callers for one path
            // share it.
            if (cached != null) {
                LOGGER.debug("Cache hit for model: {}", resourcePath);
                incrementUsageCount(resourcePath);
                return cached;
            }

            // Load model
            Object modelData = loadModelDirectly(originalSupplier);
            if (modelData == null) {
                return null;
            }

            // Cache the model
            modelCache.put(resourcePath, modelData);
            incrementUsageCount(resourcePath);

            // Estimate model memory usage (rough calculation)
            long estimatedSize = estimateModelSize(modelData);
            // Adds the fixed per-model estimate; three cached models give 3 × 1024 = 3072 bytes,
            // and evicting one returns the counter to 2048.
            modelMemoryUsed.addAndGet(estimatedSize);
            totalMemoryUsed.addAndGet(estimatedSize);

            LOGGER.debug("Cached model: {} (~{} bytes)", resourcePath, estimatedSize);
            return modelData;

        } catch (Exception e) {
            LOGGER.error("Failed to optimize model loading for: {}", resourcePath, e);
            return loadModelDirectly(originalSupplier);
        }
    }

    /**
     * Cached ZIP file access
     */
    public ZipFile optimizeZipFileAccess(String zipPath) {
        if (!optimizationsEnabled) {
            return openZipFileDirectly(zipPath);
        }

        try {
            // Check cache first
            ZipFile cached = zipFileCache.getIfPresent(zipPath);
            // Every caller for this path receives the same ZipFile until eviction, so a caller
            // that closes it also closes it for later callers.
            if (cached != null) {
                LOGGER.debug("Cache hit for ZIP file: {}", zipPath);
                return cached;
            }

            // Open ZIP file
            ZipFile zipFile = openZipFileDirectly(zipPath);
            // A failed open yields null, which is not cached, so the next request retries the
            // open.
            if (zipFile != null) {
                zipFileCache.put(zipPath, zipFile);
                LOGGER.debug("Cached ZIP file: {}", zipPath);
            }

            return zipFile;

        } catch (Exception e) {
            LOGGER.error("Failed to optimize ZIP file access for: {}", zipPath, e);
            // openZipFileDirectly catches its own exceptions, so this catch handles cache failures
            // and then opens a second, uncached handle.
            return openZipFileDirectly(zipPath);
        }
    }

    /**
     * Get memory usage statistics
     */
    public MemoryUsageStats getMemoryUsage() {
        // Each counter and size is read separately, so under concurrent loads the fields may come
        // from slightly different moments.
        return new MemoryUsageStats(
                totalMemoryUsed.get(),
                textureMemoryUsed.get(),
                modelMemoryUsed.get(),
                textureCache.size(),
                modelCache.size(),
                zipFileCache.size()
        );
    }

    /**
     * Clear all caches and reset memory usage
     */
    public void cleanup() {
        LOGGER.info("Cleaning up TACZ optimizer caches...");

        // Invalidation fires the removal listeners, which subtract from the counters before the
        // counters are reset below.
        textureCache.invalidateAll();
        modelCache.invalidateAll();
        zipFileCache.invalidateAll();

        textureHashMap.clear();
        resourceUsageCount.clear();

        // Zeroing after invalidation leaves all counters at exactly zero, whatever the listeners
        // subtracted.
        totalMemoryUsed.set(0);
        textureMemoryUsed.set(0);
        modelMemoryUsed.set(0);

        LOGGER.info("TACZ optimizer cleanup completed");
    }

    private ByteBuffer loadTextureDirectly(IoSupplier<InputStream> supplier) {
        try (InputStream stream = supplier.m_247737_()) {
            // The stream is opened and closed; no data is read
            return null;
        } catch (Exception e) {
            LOGGER.error("Failed to load texture directly", e);
            return null;
        }
    }

    private Object loadModelDirectly(IoSupplier<InputStream> supplier) {
        try (InputStream stream = supplier.m_247737_()) {
            // The stream is opened and closed; no data is read
            return null;
        } catch (Exception e) {
            LOGGER.error("Failed to load model directly", e);
            return null;
        }
    }

    /**
     * Any failure, such as a missing file or an unreadable archive, is logged and becomes null
     * rather than an exception.
     */
    private ZipFile openZipFileDirectly(String zipPath) {
        try {
            return new ZipFile(zipPath);
        } catch (Exception e) {
            LOGGER.error("Failed to open ZIP file: {}", zipPath, e);
            return null;
        }
    }

    private String calculateHash(ByteBuffer data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashing a duplicate consumes the copy's position, not the caller's; hashing the
            // original directly would leave remaining() at 0, so it would then be cached and
            // counted as an empty buffer.
            md.update(data.duplicate());
            byte[] hash = md.digest();

            StringBuilder sb = new StringBuilder();
            // Each of MD5's 16 bytes becomes two lowercase hex digits, and a negative byte prints
            // unsigned, so (byte) -1 gives "ff" and the whole digest is 32 characters.
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Failed to calculate hash", e);
            // Falls back to ByteBuffer.hashCode, which depends on the remaining bytes, so equal
            // content still yields equal keys, with collisions more likely.
            return String.valueOf(data.hashCode());
        }
    }

    private ByteBuffer compressTexture(ByteBuffer textureData) {
        // Placeholder: returns the texture unchanged
        return textureData;
    }

    private long estimateModelSize(Object modelData) {
        // Rough fixed estimate per model
        return 1024; // Placeholder
    }

    private void incrementUsageCount(String resourcePath) {
        // computeIfAbsent creates the counter at 0 atomically, so the first call for a path leaves
        // it at 1 even when threads race.
        resourceUsageCount.computeIfAbsent(resourcePath, k -> new AtomicLong(0)).incrementAndGet();
    }

    // Removal listeners for cache management
    private class TextureRemovalListener implements RemovalListener<String, ByteBuffer> {
        @Override
        public void onRemoval(RemovalNotification<String, ByteBuffer> notification) {
            ByteBuffer value = notification.getValue();
            if (value != null) {
                // Reads remaining() at eviction; this equals the amount added on insert only
                // because the cached buffer's position is never moved.
                long size = value.remaining();
                textureMemoryUsed.addAndGet(-size);
                totalMemoryUsed.addAndGet(-size);
                LOGGER.debug("Evicted texture: {} ({} bytes)", notification.getKey(), size);
            }
        }
    }

    private class ModelRemovalListener implements RemovalListener<String, Object> {
        @Override
        public void onRemoval(RemovalNotification<String, Object> notification) {
            Object value = notification.getValue();
            if (value != null) {
                // Uses the same fixed estimate as insertion, so each eviction exactly undoes one
                // insert's contribution.
                long estimatedSize = estimateModelSize(value);
                modelMemoryUsed.addAndGet(-estimatedSize);
                totalMemoryUsed.addAndGet(-estimatedSize);
                LOGGER.debug("Evicted model: {} (~{} bytes)", notification.getKey(), estimatedSize);
            }
        }
    }

    private class ZipFileRemovalListener implements RemovalListener<String, ZipFile> {
        @Override
        public void onRemoval(RemovalNotification<String, ZipFile> notification) {
            ZipFile zipFile = notification.getValue();
            if (zipFile != null) {
                // Callers may still hold this instance; its native resources are released once it becomes unreachable
                LOGGER.debug("Released ZIP file from cache: {}", notification.getKey());
            }
        }
    }

    // Memory usage statistics class
    public static class MemoryUsageStats {
        public final long totalMemoryBytes;
        public final long textureMemoryBytes;
        public final long modelMemoryBytes;
        /**
         * The counts come from Guava's Cache.size(), which is approximate and can include expired
         * entries not yet cleaned up.
         */
        public final long textureCount;
        public final long modelCount;
        public final long zipFileCount;

        public MemoryUsageStats(long totalMemoryBytes, long textureMemoryBytes, long modelMemoryBytes,
                                long textureCount, long modelCount, long zipFileCount) {
            this.totalMemoryBytes = totalMemoryBytes;
            this.textureMemoryBytes = textureMemoryBytes;
            this.modelMemoryBytes = modelMemoryBytes;
            this.textureCount = textureCount;
            this.modelCount = modelCount;
            this.zipFileCount = zipFileCount;
        }

        /**
         * Divides by 1,048,576, so 1,572,864 bytes reports as 1.5 MB.
         */
        public double getTotalMemoryMB() {
            return totalMemoryBytes / (1024.0 * 1024.0);
        }

        public double getTextureMemoryMB() {
            return textureMemoryBytes / (1024.0 * 1024.0);
        }

        public double getModelMemoryMB() {
            return modelMemoryBytes / (1024.0 * 1024.0);
        }
    }

    /**
     * Get memory manager for external use
     */
    public Object getMemoryManager() {
        // Returns the profiler given to the public constructor, or null for the getInstance
        // singleton. The declared type is Object, so callers must cast it.
        return memoryProfiler;
    }
}
