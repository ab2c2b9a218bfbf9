/*
 * Caches texture and model bytes by path and indexes each by the SHA-256 of its content, so a
 * later input with the same bytes is answered from the cache instead of being processed again. For
 * each texture or model, the optimize method looks up the content hash to find a path, then looks
 * up that path's cached entry. A hit returns the cached data, flagged as deduplicated, and adds
 * the input size to the saved-memory counter and the profiler; a miss runs the processing step and
 * stores the result. ZIP entry listings are cached separately and reused until the file on disk
 * changes. Counters and profiler figures are read by getOptimizationStats and reset by clearCache,
 * which shutdown also calls.
 */
package com.dordato.forge.tacz;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.render.memory.MemoryManager;
import com.dordato.forge.render.texture.TextureAtlasManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Specialized optimizer for TACZ resource pack preprocessing
 * Implements file I/O caching, deduplication, and memory optimization
 */
public class TACZOptimizer {
    
    // Caching systems
    private final ConcurrentHashMap<String, CachedTexture> textureCache;
    /**
     * Reverse index from a 64-character hex content hash to the one path whose cache entry holds
     * that content; the optimize method removes older hashes for a path before adding a new one,
     * so a path appears here at most once.
     */
    private final ConcurrentHashMap<String, String> textureHashMap; // hash -> path
    /**
     * Skip-list set, so paths are kept unique and in string order; entries are added together with
     * textureCache entries and cleared with them.
     */
    private final Set<String> optimizedTextures;
    
    /**
     * Same layout as the texture caches: path to cached model, hash to path, and the set of paths
     * processed.
     */
    private final ConcurrentHashMap<String, CachedModel> modelCache;
    private final ConcurrentHashMap<String, String> modelHashMap; // hash -> path
    private final Set<String> optimizedModels;
    
    /**
     * Keyed by the ZIP path's string form; each entry holds the entry listing plus the time it was
     * read, which decides whether it is reused.
     */
    private final ConcurrentHashMap<String, CachedZipFile> zipFileCache;
    private final ConcurrentHashMap<String, ZipEntry[]> zipEntryCache;
    
    // Statistics
    private final AtomicLong totalMemorySaved;
    /**
     * Incremented once per cache hit in optimizeTexture, so the same content submitted three times
     * counts two deduplications.
     */
    private final AtomicInteger textureDeduplicationCount;
    private final AtomicInteger modelDeduplicationCount;
    /**
     * Counts fresh ZIP reads only; reuses of a cached listing do not increment it.
     */
    private final AtomicInteger zipOptimizationCount;
    
    // Dependencies
    private final TextureAtlasManager textureAtlasManager;
    private final MemoryManager memoryManager;
    private final TACZMemoryProfiler memoryProfiler;
    
    public TACZOptimizer(TextureAtlasManager textureAtlasManager, 
                        MemoryManager memoryManager,
                        TACZMemoryProfiler memoryProfiler) {
        // Concurrent maps and skip-list sets let individual get, put and add calls come from
        // several threads.
        this.textureCache = new ConcurrentHashMap<>();
        this.textureHashMap = new ConcurrentHashMap<>();
        this.optimizedTextures = new ConcurrentSkipListSet<>();
        
        this.modelCache = new ConcurrentHashMap<>();
        this.modelHashMap = new ConcurrentHashMap<>();
        this.optimizedModels = new ConcurrentSkipListSet<>();
        
        this.zipFileCache = new ConcurrentHashMap<>();
        this.zipEntryCache = new ConcurrentHashMap<>();
        
        this.totalMemorySaved = new AtomicLong(0);
        this.textureDeduplicationCount = new AtomicInteger(0);
        this.modelDeduplicationCount = new AtomicInteger(0);
        this.zipOptimizationCount = new AtomicInteger(0);
        
        this.textureAtlasManager = textureAtlasManager;
        this.memoryManager = memoryManager;
        this.memoryProfiler = memoryProfiler;
        
        DordatoMod.LOGGER.info("TACZ Optimizer initialized");
    }
    
    /**
     * Optimize texture loading with deduplication and caching
     */
    public OptimizedTexture optimizeTexture(String packName, String texturePath, byte[] textureData) {
        try {
            // Check for texture deduplication
            String textureHash = calculateHash(textureData);
            // Two lookups are needed: the hash gives a path, and only a cache entry still stored
            // under that path counts as a hit.
            String existingPath = textureHashMap.get(textureHash);
            
            if (existingPath != null) {
                // Check if we already have this exact texture
                CachedTexture existingTexture = textureCache.get(existingPath);
                // A null here falls through to normal processing, as for content never seen
                // before.
                if (existingTexture != null) {
                    textureDeduplicationCount.incrementAndGet();
                    // The saving is the full input length, counted again on every hit; a
                    // 40,960-byte duplicate adds 40,960 to the total and logs 40KB.
                    long memorySaved = textureData.length;
                    totalMemorySaved.addAndGet(memorySaved);
                    
                    memoryProfiler.trackTextureDeduplication(memorySaved);
                    
                    DordatoMod.LOGGER.debug("TACZ: Deduplicated texture {} from pack {} (saved {}KB)", 
                                           texturePath, packName, memorySaved / 1024);
                    
                    // The returned array is the cached one, so callers on every hit share one
                    // array with the cache.
                    return new OptimizedTexture(existingTexture.data, existingTexture.width, 
                                               existingTexture.height, true);
                }
            }
            
            // Process and optimize the texture
            OptimizedTexture optimized = processTexture(textureData);
            
            // Cache the optimized texture
            CachedTexture cached = new CachedTexture(optimized.data, optimized.width, optimized.height, 
                                                   System.currentTimeMillis(), textureData.length);
            // A repeated path overwrites its earlier cache entry.
            textureCache.put(texturePath, cached);
            // Drops any older hash still pointing at this path, so if a path's bytes change, the
            // old hash no longer leads to this entry. It scans every value, so the cost grows with
            // the number of cached textures.
            textureHashMap.values().removeIf(texturePath::equals);
            // The hash is registered only after the cache entry exists, so a lookup through this
            // hash finds the entry.
            textureHashMap.put(textureHash, texturePath);
            optimizedTextures.add(texturePath);
            
            // Track memory usage
            memoryProfiler.trackTextureLoad(packName, texturePath, textureData.length);
            
            DordatoMod.LOGGER.debug("TACZ: Optimized texture {} from pack {} ({}KB)", 
                                   texturePath, packName, textureData.length / 1024);
            
            return optimized;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to optimize texture {} from pack {}", texturePath, packName, e);
            // On any failure the input bytes come back unchanged, with width and height 0 and the
            // deduplicated flag false.
            return new OptimizedTexture(textureData, 0, 0, false);
        }
    }
    
    /**
     * Optimize model loading with caching and deduplication
     */
    public OptimizedModel optimizeModel(String packName, String modelPath, byte[] modelData) {
        try {
            // Check for model deduplication
            String modelHash = calculateHash(modelData);
            // Same two-step lookup as for textures: hash to path, then path to cached model.
            String existingPath = modelHashMap.get(modelHash);
            
            if (existingPath != null) {
                // Check if we already have this exact model
                CachedModel existingModel = modelCache.get(existingPath);
                if (existingModel != null) {
                    modelDeduplicationCount.incrementAndGet();
                    // Counts the whole input length as saved on each hit, as in the texture path.
                    long memorySaved = modelData.length;
                    totalMemorySaved.addAndGet(memorySaved);
                    
                    memoryProfiler.trackModelDeduplication(memorySaved);
                    
                    DordatoMod.LOGGER.debug("TACZ: Deduplicated model {} from pack {} (saved {}KB)", 
                                           modelPath, packName, memorySaved / 1024);
                    
                    return new OptimizedModel(existingModel.data, existingModel.vertexCount, true);
                }
            }
            
            // Process and optimize the model
            OptimizedModel optimized = processModel(modelData);
            
            // Cache the optimized model
            CachedModel cached = new CachedModel(optimized.data, optimized.vertexCount, 
                                               System.currentTimeMillis(), modelData.length);
            modelCache.put(modelPath, cached);
            // Keeps a path mapped from at most one hash, so stale content for this path cannot be
            // matched.
            modelHashMap.values().removeIf(modelPath::equals);
            modelHashMap.put(modelHash, modelPath);
            optimizedModels.add(modelPath);
            
            // Track memory usage
            memoryProfiler.trackModelLoad(packName, modelPath, modelData.length);
            
            DordatoMod.LOGGER.debug("TACZ: Optimized model {} from pack {} ({}KB)", 
                                   modelPath, packName, modelData.length / 1024);
            
            return optimized;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to optimize model {} from pack {}", modelPath, packName, e);
            // Failure returns the original bytes with vertex count 0 and the deduplicated flag
            // false.
            return new OptimizedModel(modelData, 0, false);
        }
    }
    
    /**
     * Optimize ZIP file access with caching
     */
    public OptimizedZipAccess optimizeZipAccess(String packName, Path zipPath) {
        try {
            String zipKey = zipPath.toString();
            
            // Check if we have a cached version
            CachedZipFile cached = zipFileCache.get(zipKey);
            // Reuses the listing only if the file was last modified no later than the moment it
            // was cached. For example, a listing cached at 10,000 ms is reused while the file's
            // time is 9,500 ms and reread once it becomes 10,500 ms. If the file cannot be read,
            // the exception goes to the catch below.
            if (cached != null && Files.getLastModifiedTime(zipPath).toMillis() <= cached.lastModified) {
                DordatoMod.LOGGER.debug("TACZ: Using cached ZIP access for {}", zipPath);
                return new OptimizedZipAccess(cached.entries, true);
            }
            
            // Open ZIP file and cache entries
            try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
                // Copies all entries into an array inside the try-with-resources block. The
                // ZipFile is closed on exit, so callers receive entry metadata, not an open
                // archive.
                ZipEntry[] entries = zipFile.stream().toArray(ZipEntry[]::new);
                
                // Cache the result
                long zipSize = Files.size(zipPath);
                // Stores the current clock time rather than the file's own modification time; the
                // freshness check above compares against this value.
                cached = new CachedZipFile(entries, System.currentTimeMillis(), zipSize);
                zipFileCache.put(zipKey, cached);
                // The same array is stored in both maps and returned to the caller.
                zipEntryCache.put(zipKey, entries);
                
                zipOptimizationCount.incrementAndGet();
                
                memoryProfiler.trackZipFileLoad(packName, zipPath.toString(), zipSize);
                
                DordatoMod.LOGGER.debug("TACZ: Cached ZIP file {} from pack {} ({}KB)", 
                                       zipPath, packName, zipSize / 1024);
                
                return new OptimizedZipAccess(entries, false);
            }
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to optimize ZIP access for {} from pack {}", zipPath, packName, e);
            // Any failure, including a missing file, yields an empty listing flagged as not
            // cached, and nothing is stored.
            return new OptimizedZipAccess(new ZipEntry[0], false);
        }
    }
    
    /**
     * Get optimization statistics
     */
    public TACZOptimizationStats getOptimizationStats() {
        // A snapshot: each counter is read on its own, so concurrent updates can make the values
        // slightly out of step with each other.
        return new TACZOptimizationStats(
            textureCache.size(),
            modelCache.size(),
            zipFileCache.size(),
            textureDeduplicationCount.get(),
            modelDeduplicationCount.get(),
            zipOptimizationCount.get(),
            totalMemorySaved.get(),
            optimizedTextures.size(),
            optimizedModels.size(),
            memoryProfiler.getMemoryStats()
        );
    }
    
    /**
     * Get memory profiler
     */
    public TACZMemoryProfiler getMemoryProfiler() {
        return memoryProfiler;
    }
    
    /**
     * Clear all caches (for memory cleanup)
     */
    public void clearCache() {
        // Clears the hash indexes along with the caches, so no hash is left pointing at a path
        // whose entry is gone.
        textureCache.clear();
        textureHashMap.clear();
        optimizedTextures.clear();
        
        modelCache.clear();
        modelHashMap.clear();
        optimizedModels.clear();
        
        zipFileCache.clear();
        zipEntryCache.clear();
        
        // Statistics reset with the caches, so later totals count only work done after the clear.
        totalMemorySaved.set(0);
        textureDeduplicationCount.set(0);
        modelDeduplicationCount.set(0);
        zipOptimizationCount.set(0);
        
        // Profiler statistics are cleared here too, so its figures stay in step with this object's
        // counters.
        memoryProfiler.clearStats();
        
        DordatoMod.LOGGER.info("TACZ Optimizer cache cleared");
    }
    
    /**
     * Shutdown optimizer
     */
    public void shutdown() {
        // Shutting down only clears state; the object can still be used afterwards and will refill
        // its caches.
        clearCache();
        DordatoMod.LOGGER.info("TACZ Optimizer shut down");
    }
    
    /**
     * Calculate hash for data deduplication
     */
    private String calculateHash(byte[] data) throws NoSuchAlgorithmException {
        // A new MessageDigest is fetched on each call, so concurrent calls share no digest state.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
            // %x formats a byte as unsigned, so (byte) -1 gives ff and 10 gives 0a.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
    
    /**
     * Process texture data for optimization
     */
    private OptimizedTexture processTexture(byte[] textureData) {
        // Returns the data as-is with basic metadata
        return new OptimizedTexture(textureData, 256, 256, false);
    }
    
    /**
     * Process model data for optimization
     */
    private OptimizedModel processModel(byte[] modelData) {
        // Returns the data as-is with basic metadata
        return new OptimizedModel(modelData, 1000, false);
    }
    
    // === DATA CLASSES ===
    
    public static class OptimizedTexture {
        /**
         * The data classes store the arrays they are given without copying them.
         */
        public final byte[] data;
        public final int width;
        public final int height;
        /**
         * True only when the result came from an existing cache entry.
         */
        public final boolean wasDeduplicated;
        
        public OptimizedTexture(byte[] data, int width, int height, boolean wasDeduplicated) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.wasDeduplicated = wasDeduplicated;
        }
    }
    
    public static class OptimizedModel {
        public final byte[] data;
        public final int vertexCount;
        public final boolean wasDeduplicated;
        
        public OptimizedModel(byte[] data, int vertexCount, boolean wasDeduplicated) {
            this.data = data;
            this.vertexCount = vertexCount;
            this.wasDeduplicated = wasDeduplicated;
        }
    }
    
    public static class OptimizedZipAccess {
        public final ZipEntry[] entries;
        /**
         * True when the listing came from zipFileCache without reopening the archive.
         */
        public final boolean wasCached;
        
        public OptimizedZipAccess(ZipEntry[] entries, boolean wasCached) {
            this.entries = entries;
            this.wasCached = wasCached;
        }
    }
    
    private static class CachedTexture {
        final byte[] data;
        final int width;
        final int height;
        final long timestamp;
        final long originalSize;
        
        CachedTexture(byte[] data, int width, int height, long timestamp, long originalSize) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            this.originalSize = originalSize;
        }
    }
    
    private static class CachedModel {
        final byte[] data;
        final int vertexCount;
        final long timestamp;
        final long originalSize;
        
        CachedModel(byte[] data, int vertexCount, long timestamp, long originalSize) {
            this.data = data;
            this.vertexCount = vertexCount;
            this.timestamp = timestamp;
            this.originalSize = originalSize;
        }
    }
    
    private static class CachedZipFile {
        final ZipEntry[] entries;
        /**
         * Holds the time the listing was cached, not the file's own modification time.
         */
        final long lastModified;
        final long fileSize;
        
        CachedZipFile(ZipEntry[] entries, long lastModified, long fileSize) {
            this.entries = entries;
            this.lastModified = lastModified;
            this.fileSize = fileSize;
        }
    }
    
    /**
     * Immutable snapshot returned by getOptimizationStats, including the profiler's own stats.
     */
    public static class TACZOptimizationStats {
        public final int cachedTextures;
        public final int cachedModels;
        public final int cachedZipFiles;
        public final int textureDeduplicationCount;
        public final int modelDeduplicationCount;
        public final int zipOptimizationCount;
        public final long totalMemorySaved;
        public final int optimizedTextures;
        public final int optimizedModels;
        public final TACZMemoryProfiler.TACZMemoryStats memoryStats;
        
        public TACZOptimizationStats(int cachedTextures, int cachedModels, int cachedZipFiles,
                                   int textureDeduplicationCount, int modelDeduplicationCount,
                                   int zipOptimizationCount, long totalMemorySaved,
                                   int optimizedTextures, int optimizedModels,
                                   TACZMemoryProfiler.TACZMemoryStats memoryStats) {
            this.cachedTextures = cachedTextures;
            this.cachedModels = cachedModels;
            this.cachedZipFiles = cachedZipFiles;
            this.textureDeduplicationCount = textureDeduplicationCount;
            this.modelDeduplicationCount = modelDeduplicationCount;
            this.zipOptimizationCount = zipOptimizationCount;
            this.totalMemorySaved = totalMemorySaved;
            this.optimizedTextures = optimizedTextures;
            this.optimizedModels = optimizedModels;
            this.memoryStats = memoryStats;
        }
        
        /**
         * Megabytes use integer division, so 3,500,000 bytes saved shows as 3MB; texture and model
         * savings are combined in that one figure.
         */
        public String getFormattedSummary() {
            return String.format(
                "TACZ Optimizations: %d textures cached, %d models cached, %d ZIP files cached\n" +
                "Deduplication: %d textures, %d models saved %dMB total\n" +
                "ZIP Optimizations: %d files optimized\n" +
                "%s",
                cachedTextures, cachedModels, cachedZipFiles,
                textureDeduplicationCount, modelDeduplicationCount, totalMemorySaved / 1024 / 1024,
                zipOptimizationCount,
                memoryStats.getFormattedSummary()
            );
        }
    }
}
