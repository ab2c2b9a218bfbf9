/*
 * Collects byte totals and load counts for textures, models, ZIP files, animations and sounds
 * reported by callers. It keeps these both globally, in atomic counters, and per pack, in
 * PackMemoryStats entries created on the first load of each pack. Callers report each load through
 * the track methods, and createSnapshot copies the current counters into a timestamped list. Every
 * 50th snapshot runs cleanupCollections, which trims the pack map, the load-time map and the
 * snapshot list back to three quarters of their caps. getMemoryStats and the other getters read
 * the same counters and maps to build reports. The clear methods reset all of this or parts of it.
 */
package com.dordato.forge.tacz;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.render.memory.MemoryManager;
import com.dordato.forge.util.PerformanceMonitor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Memory profiler specifically for TACZ gun packs
 * Tracks memory usage, resource loading, and optimization opportunities
 */
public class TACZMemoryProfiler {
    
    /**
     * Running byte totals per resource type, summed over every matching track call since the last
     * clearStats; each is updated independently, so a total built from all five may mix values
     * from different moments.
     */
    private final AtomicLong textureMemoryUsage = new AtomicLong(0);
    private final AtomicLong modelMemoryUsage = new AtomicLong(0);
    private final AtomicLong zipFileMemoryUsage = new AtomicLong(0);
    private final AtomicLong animationMemoryUsage = new AtomicLong(0);
    private final AtomicLong soundMemoryUsage = new AtomicLong(0);
    
    /**
     * Incremented once per track call regardless of memorySize, so a zero-byte load still raises
     * the count.
     */
    private final AtomicInteger loadedTextures = new AtomicInteger(0);
    private final AtomicInteger loadedModels = new AtomicInteger(0);
    private final AtomicInteger loadedZipFiles = new AtomicInteger(0);
    private final AtomicInteger loadedAnimations = new AtomicInteger(0);
    private final AtomicInteger loadedSounds = new AtomicInteger(0);
    
    /**
     * The two dedup counters count calls, while memoryFreedByOptimization sums the bytes from both
     * texture and model dedup calls into one figure.
     */
    private final AtomicInteger textureDeduplicationSaves = new AtomicInteger(0);
    private final AtomicInteger modelDeduplicationSaves = new AtomicInteger(0);
    private final AtomicLong memoryFreedByOptimization = new AtomicLong(0);
    
    // Per-pack memory tracking - using ConcurrentHashMap for thread safety and bounded size
    private final ConcurrentHashMap<String, PackMemoryStats> packStats = new ConcurrentHashMap<>();
    /**
     * Checked only inside cleanupCollections; once exceeded, entries are trimmed down to three
     * quarters of the cap, e.g. 1001 entries gives 1001 - 750 = 251 removed.
     */
    private static final int MAX_PACK_STATS_SIZE = 1000;

    // Resource loading times - using ConcurrentHashMap for thread safety and bounded size
    private final ConcurrentHashMap<String, ResourceLoadTime> loadTimes = new ConcurrentHashMap<>();
    /**
     * Same trimming rule as the pack cap: above 10000 entries the map is cut back to 7500.
     */
    private static final int MAX_LOAD_TIMES_SIZE = 10000;

    // Memory usage over time - using List with manual synchronization for consistency
    private final List<MemorySnapshot> snapshots = new ArrayList<>();
    /**
     * ArrayList is not thread-safe, so every read, add, trim and clear of snapshots synchronizes
     * on this object.
     */
    private final Object snapshotLock = new Object();
    /**
     * With the every-50th trigger in createSnapshot, the list stays between 750 and 1049 entries
     * once it first passes 1000.
     */
    private static final int MAX_SNAPSHOTS_SIZE = 1000;

    /**
     * Set by the two-argument constructor; the no-argument constructor leaves both null.
     */
    private final MemoryManager memoryManager;
    private final PerformanceMonitor performanceMonitor;

    public TACZMemoryProfiler() {
        this.memoryManager = null;
        this.performanceMonitor = null;
    }

    public TACZMemoryProfiler(MemoryManager memoryManager, PerformanceMonitor performanceMonitor) {
        this.memoryManager = memoryManager;
        this.performanceMonitor = performanceMonitor;
    }

    /**
     * Track texture loading
     */
    public void trackTextureLoad(String packName, String texturePath, long memorySize) {
        // Global totals are raised before the pack entry. ConcurrentHashMap rejects null keys, so
        // a null packName throws at computeIfAbsent after these counters have already changed.
        textureMemoryUsage.addAndGet(memorySize);
        loadedTextures.incrementAndGet();

        // computeIfAbsent creates the entry atomically, so concurrent first loads from one pack
        // share a single PackMemoryStats.
        PackMemoryStats stats = packStats.computeIfAbsent(packName, k -> new PackMemoryStats(k));
        stats.addTextureMemory(memorySize);

        // memorySize / 1024 is integer division, so 1500 bytes logs as 1KB and anything under 1024
        // bytes logs as 0KB.
        DordatoMod.LOGGER.debug("TACZ: Loaded texture {} from pack {} ({}KB)",
                texturePath, packName, memorySize / 1024);
    }

    /**
     * Track model loading
     */
    public void trackModelLoad(String packName, String modelPath, long memorySize) {
        // Same order as texture tracking: global model total and count first, then the pack's
        // model bytes.
        modelMemoryUsage.addAndGet(memorySize);
        loadedModels.incrementAndGet();

        PackMemoryStats stats = packStats.computeIfAbsent(packName, k -> new PackMemoryStats(k));
        stats.addModelMemory(memorySize);

        DordatoMod.LOGGER.debug("TACZ: Loaded model {} from pack {} ({}KB)",
                modelPath, packName, memorySize / 1024);
    }

    /**
     * Track ZIP file loading
     */
    public void trackZipFileLoad(String packName, String zipPath, long memorySize) {
        // ZIP bytes go to a separate total, so getTotalMemoryUsage adds them on top of the other
        // four types.
        zipFileMemoryUsage.addAndGet(memorySize);
        loadedZipFiles.incrementAndGet();

        PackMemoryStats stats = packStats.computeIfAbsent(packName, k -> new PackMemoryStats(k));
        stats.addZipMemory(memorySize);

        DordatoMod.LOGGER.debug("TACZ: Loaded ZIP file {} from pack {} ({}KB)",
                zipPath, packName, memorySize / 1024);
    }

    /**
     * Track animation loading
     */
    public void trackAnimationLoad(String packName, String animationPath, long memorySize) {
        // Animation tracking follows the same global-then-pack sequence as the other track
        // methods.
        animationMemoryUsage.addAndGet(memorySize);
        loadedAnimations.incrementAndGet();
        
        PackMemoryStats stats = packStats.computeIfAbsent(packName, k -> new PackMemoryStats(k));
        stats.addAnimationMemory(memorySize);
        
        DordatoMod.LOGGER.debug("TACZ: Loaded animation {} from pack {} ({}KB)", 
                animationPath, packName, memorySize / 1024);
    }

    /**
     * Track sound loading
     */
    public void trackSoundLoad(String packName, String soundPath, long memorySize) {
        // Sound bytes feed both the global sound total and the pack's sound figure used by
        // getTotalMemory and getResourceCount.
        soundMemoryUsage.addAndGet(memorySize);
        loadedSounds.incrementAndGet();
        
        PackMemoryStats stats = packStats.computeIfAbsent(packName, k -> new PackMemoryStats(k));
        stats.addSoundMemory(memorySize);
        
        DordatoMod.LOGGER.debug("TACZ: Loaded sound {} from pack {} ({}KB)", 
                soundPath, packName, memorySize / 1024);
    }

    /**
     * Track texture deduplication savings
     */
    public void trackTextureDeduplication(long memorySaved) {
        // Dedup tracking touches no pack entry and no load count; it only raises the call count
        // and the shared freed-bytes total.
        textureDeduplicationSaves.incrementAndGet();
        memoryFreedByOptimization.addAndGet(memorySaved);
        
        DordatoMod.LOGGER.debug("TACZ: Texture deduplication saved {}KB", memorySaved / 1024);
    }

    /**
     * Track model deduplication savings
     */
    public void trackModelDeduplication(long memorySaved) {
        // Adds to the same memoryFreedByOptimization total as texture dedup, so the two sources
        // cannot be told apart afterwards.
        modelDeduplicationSaves.incrementAndGet();
        memoryFreedByOptimization.addAndGet(memorySaved);
        
        DordatoMod.LOGGER.debug("TACZ: Model deduplication saved {}KB", memorySaved / 1024);
    }

    /**
     * Track resource loading time
     */
    public void trackLoadTime(String resourceType, String resourcePath, long loadTimeMs) {
        // Keyed by resourcePath alone, so loading the same path again, even under another
        // resourceType, replaces the earlier entry, and only the latest time feeds the averages.
        ResourceLoadTime loadTime = new ResourceLoadTime(resourceType, resourcePath, loadTimeMs, Instant.now());
        loadTimes.put(resourcePath, loadTime);
    }

    /**
     * Create a memory snapshot
     */
    public void createSnapshot() {
        // The lock only orders access to the list. The counters are read without it, so a load
        // arriving mid-construction may be reflected in some fields and not others.
        synchronized (snapshotLock) {
            MemorySnapshot snapshot = new MemorySnapshot(
                Instant.now(),
                getTotalMemoryUsage(),
                textureMemoryUsage.get(),
                modelMemoryUsage.get(),
                zipFileMemoryUsage.get(),
                animationMemoryUsage.get(),
                soundMemoryUsage.get(),
                loadedTextures.get(),
                loadedModels.get(),
                loadedZipFiles.get(),
                loadedAnimations.get(),
                loadedSounds.get()
            );

            // Appended in time order, which is what lets the cleanup treat index 0 as the oldest
            // snapshot.
            snapshots.add(snapshot);

            // Periodically clean up old data
            if (snapshots.size() % 50 == 0) {
                // Runs at sizes 50, 100 and so on. At 1000 nothing is trimmed because the check is
                // strictly greater, and at 1050 it removes 1050 - 750 = 300. The call re-enters
                // snapshotLock, which Java monitors allow.
                cleanupCollections();
            }
        }
    }

    /**
     * Get comprehensive memory statistics
     */
    public TACZMemoryStats getMemoryStats() {
        // Each counter is read separately, and the total is computed from its own fresh reads, so
        // it can differ slightly from the per-type fields under concurrent loads.
        return new TACZMemoryStats(
            getTotalMemoryUsage(),
            textureMemoryUsage.get(),
            modelMemoryUsage.get(),
            zipFileMemoryUsage.get(),
            animationMemoryUsage.get(),
            soundMemoryUsage.get(),
            loadedTextures.get(),
            loadedModels.get(),
            loadedZipFiles.get(),
            loadedAnimations.get(),
            loadedSounds.get(),
            textureDeduplicationSaves.get(),
            modelDeduplicationSaves.get(),
            memoryFreedByOptimization.get(),
            new ConcurrentHashMap<>(packStats), // Return a copy for thread safety
            getAverageLoadTimes()
        );
    }

    /**
     * Get memory usage by pack
     */
    public Map<String, PackMemoryStats> getPackMemoryStats() {
        // Only the map is new; its values are the same live PackMemoryStats objects, so their byte
        // figures keep changing after this returns.
        return new ConcurrentHashMap<>(packStats); // Return a copy for thread safety
    }

    /**
     * Get memory usage trend over time
     */
    public List<MemorySnapshot> getMemoryTrend() {
        synchronized (snapshotLock) {
            // Copied under the lock so callers can iterate without racing createSnapshot or the
            // cleanup.
            return new ArrayList<>(snapshots); // Return a copy for thread safety
        }
    }

    /**
     * Get top memory consuming packs
     */
    public List<PackMemoryStats> getTopMemoryConsumingPacks(int limit) {
        // Sorts by total bytes, largest first, over a weakly consistent view of the live map. A
        // limit of 0 gives an empty list, and a negative limit makes Stream.limit throw
        // IllegalArgumentException.
        return packStats.values().stream()
                .sorted((a, b) -> Long.compare(b.getTotalMemory(), a.getTotalMemory()))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Get resource loading times by resource path
     */
    public Map<String, Long> getResourceLoadTimes() {
        // Keys come from a map and are therefore unique, so toMap cannot hit a duplicate-key
        // error; the values are the milliseconds from each path's latest entry.
        return loadTimes.entrySet().stream()
                .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    entry -> entry.getValue().loadTimeMs
                ));
    }

    /**
     * Clear all memory profiler statistics and collections
     */
    public void clearCache() {
        // Clear all memory tracking statistics
        clearStats();
    }

    /**
     * Shutdown the memory profiler and clear all resources
     */
    public void shutdown() {
        // Leaves the profiler usable, since nothing is closed; later track calls simply start
        // refilling the counters from zero.
        clearStats();
        synchronized (snapshotLock) {
            snapshots.clear();
        }
        loadTimes.clear();
    }

    /**
     * Clear all statistics
     */
    public void clearStats() {
        // Counters are reset one by one rather than as a group, so a track call running at the
        // same moment may land between resets and partly survive.
        textureMemoryUsage.set(0);
        modelMemoryUsage.set(0);
        zipFileMemoryUsage.set(0);
        animationMemoryUsage.set(0);
        soundMemoryUsage.set(0);
        loadedTextures.set(0);
        loadedModels.set(0);
        loadedZipFiles.set(0);
        loadedAnimations.set(0);
        loadedSounds.set(0);
        textureDeduplicationSaves.set(0);
        modelDeduplicationSaves.set(0);
        memoryFreedByOptimization.set(0);
        packStats.clear();
        loadTimes.clear();
        synchronized (snapshotLock) {
            snapshots.clear();
        }
        
        // Logged at info level, unlike the per-load debug messages.
        DordatoMod.LOGGER.info("TACZ memory profiler statistics cleared");
    }

    /**
     * Calculate total memory usage
     */
    private long getTotalMemoryUsage() {
        // Plain long addition of the five type totals, e.g. 2048 + 4096 + 0 + 1024 + 0 = 7168.
        return textureMemoryUsage.get() + modelMemoryUsage.get() + zipFileMemoryUsage.get() +
               animationMemoryUsage.get() + soundMemoryUsage.get();
    }

    /**
     * Calculate average load times by type
     */
    private Map<String, Double> getAverageLoadTimes() {
        // Groups the latest time per path by resourceType. groupingBy throws NullPointerException
        // if any entry has a null type.
        Map<String, List<Long>> timesByType = loadTimes.values().stream()
                .collect(Collectors.groupingBy(
                    ResourceLoadTime::getResourceType,
                    Collectors.mapping(ResourceLoadTime::getLoadTimeMs, Collectors.toList())
                ));
        
        // Averages each group, e.g. texture times 10 and 30 give 20.0. orElse(0.0) is never
        // reached because every group has at least one element.
        return timesByType.entrySet().stream()
                .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    entry -> entry.getValue().stream().mapToLong(Long::longValue).average().orElse(0.0)
                ));
    }

    /**
     * Memory statistics for a specific pack
     */
    public static class PackMemoryStats {
        private final String packName;
        private final AtomicLong textureMemory = new AtomicLong(0);
        private final AtomicLong modelMemory = new AtomicLong(0);
        private final AtomicLong zipMemory = new AtomicLong(0);
        private final AtomicLong animationMemory = new AtomicLong(0);
        private final AtomicLong soundMemory = new AtomicLong(0);
        /**
         * Stamped when the entry is constructed, i.e. on the first tracked load for that pack, or
         * when getPackStats builds its temporary entry.
         */
        private final Instant createdAt = Instant.now();
        
        public PackMemoryStats(String packName) {
            this.packName = packName;
        }
        
        /**
         * Adders are atomic, so concurrent loads into one pack never lose bytes; negative values
         * are accepted and lower the totals.
         */
        public void addTextureMemory(long bytes) { textureMemory.addAndGet(bytes); }
        public void addModelMemory(long bytes) { modelMemory.addAndGet(bytes); }
        public void addZipMemory(long bytes) { zipMemory.addAndGet(bytes); }
        public void addAnimationMemory(long bytes) { animationMemory.addAndGet(bytes); }
        public void addSoundMemory(long bytes) { soundMemory.addAndGet(bytes); }
        
        public String getPackName() { return packName; }
        public long getTextureMemory() { return textureMemory.get(); }
        public long getModelMemory() { return modelMemory.get(); }
        public long getZipMemory() { return zipMemory.get(); }
        public long getAnimationMemory() { return animationMemory.get(); }
        public long getSoundMemory() { return soundMemory.get(); }
        /**
         * Sums five separate atomic reads, e.g. 3 MB of textures plus 1 MB of sounds reports
         * 4194304 bytes.
         */
        public long getTotalMemory() {
            return textureMemory.get() + modelMemory.get() + zipMemory.get() + 
                   animationMemory.get() + soundMemory.get();
        }
        public Instant getCreatedAt() { return createdAt; }
        /**
         * Counts how many of the five categories hold positive bytes, not how many files were
         * loaded, so the result ranges 0 to 5; a pack with 40 textures and 2 sounds gives 2.
         */
        public int getResourceCount() {
            int count = 0;
            if (textureMemory.get() > 0) count++;
            if (modelMemory.get() > 0) count++;
            if (zipMemory.get() > 0) count++;
            if (animationMemory.get() > 0) count++;
            if (soundMemory.get() > 0) count++;
            return count;
        }
        /**
         * Returns 0.0 for every pack, because load times are kept per path and per type only.
         */
        public double getAverageLoadTime() {
            return 0.0; // Load times are not tracked per pack
        }
    }

    /**
     * Resource loading time information
     */
    public static class ResourceLoadTime {
        /**
         * Created by trackLoadTime with Instant.now() as the timestamp, and never changed
         * afterwards.
         */
        private final String resourceType;
        private final String resourcePath;
        private final long loadTimeMs;
        private final Instant timestamp;
        
        public ResourceLoadTime(String resourceType, String resourcePath, long loadTimeMs, Instant timestamp) {
            this.resourceType = resourceType;
            this.resourcePath = resourcePath;
            this.loadTimeMs = loadTimeMs;
            this.timestamp = timestamp;
        }
        
        public String getResourceType() { return resourceType; }
        public String getResourcePath() { return resourcePath; }
        public long getLoadTimeMs() { return loadTimeMs; }
        public Instant getTimestamp() { return timestamp; }
    }

    /**
     * Memory snapshot at a point in time
     */
    public static class MemorySnapshot {
        /**
         * Holds plain copies of the counters at capture time, so later loads or clears do not
         * alter a stored snapshot.
         */
        private final Instant timestamp;
        private final long totalMemory;
        private final long textureMemory;
        private final long modelMemory;
        private final long zipMemory;
        private final long animationMemory;
        private final long soundMemory;
        /**
         * Counts come from the loaded-resource counters, i.e. the number of track calls, not the
         * number of distinct paths.
         */
        private final int textureCount;
        private final int modelCount;
        private final int zipCount;
        private final int animationCount;
        private final int soundCount;
        
        public MemorySnapshot(Instant timestamp, long totalMemory, long textureMemory, long modelMemory,
                            long zipMemory, long animationMemory, long soundMemory,
                            int textureCount, int modelCount, int zipCount, int animationCount, int soundCount) {
            this.timestamp = timestamp;
            this.totalMemory = totalMemory;
            this.textureMemory = textureMemory;
            this.modelMemory = modelMemory;
            this.zipMemory = zipMemory;
            this.animationMemory = animationMemory;
            this.soundMemory = soundMemory;
            this.textureCount = textureCount;
            this.modelCount = modelCount;
            this.zipCount = zipCount;
            this.animationCount = animationCount;
            this.soundCount = soundCount;
        }
        
        public Instant getTimestamp() { return timestamp; }
        public long getTotalMemory() { return totalMemory; }
        public long getTextureMemory() { return textureMemory; }
        public long getModelMemory() { return modelMemory; }
        public long getZipMemory() { return zipMemory; }
        public long getAnimationMemory() { return animationMemory; }
        public long getSoundMemory() { return soundMemory; }
        public int getTextureCount() { return textureCount; }
        public int getModelCount() { return modelCount; }
        public int getZipCount() { return zipCount; }
        public int getAnimationCount() { return animationCount; }
        public int getSoundCount() { return soundCount; }
    }

    /**
     * Comprehensive TACZ memory statistics
     */
    public static class TACZMemoryStats {
        /**
         * Byte and count fields are copies, while packStats holds the copied map whose values are
         * still live per-pack objects.
         */
        private final long totalMemoryUsage;
        private final long textureMemoryUsage;
        private final long modelMemoryUsage;
        private final long zipFileMemoryUsage;
        private final long animationMemoryUsage;
        private final long soundMemoryUsage;
        private final int loadedTextures;
        private final int loadedModels;
        private final int loadedZipFiles;
        private final int loadedAnimations;
        private final int loadedSounds;
        private final int textureDeduplicationSaves;
        private final int modelDeduplicationSaves;
        private final long memoryFreedByOptimization;
        private final Map<String, PackMemoryStats> packStats;
        private final Map<String, Double> averageLoadTimes;
        
        public TACZMemoryStats(long totalMemoryUsage, long textureMemoryUsage, long modelMemoryUsage,
                              long zipFileMemoryUsage, long animationMemoryUsage, long soundMemoryUsage,
                              int loadedTextures, int loadedModels, int loadedZipFiles, int loadedAnimations,
                              int loadedSounds, int textureDeduplicationSaves, int modelDeduplicationSaves,
                              long memoryFreedByOptimization, Map<String, PackMemoryStats> packStats,
                              Map<String, Double> averageLoadTimes) {
            this.totalMemoryUsage = totalMemoryUsage;
            this.textureMemoryUsage = textureMemoryUsage;
            this.modelMemoryUsage = modelMemoryUsage;
            this.zipFileMemoryUsage = zipFileMemoryUsage;
            this.animationMemoryUsage = animationMemoryUsage;
            this.soundMemoryUsage = soundMemoryUsage;
            this.loadedTextures = loadedTextures;
            this.loadedModels = loadedModels;
            this.loadedZipFiles = loadedZipFiles;
            this.loadedAnimations = loadedAnimations;
            this.loadedSounds = loadedSounds;
            this.textureDeduplicationSaves = textureDeduplicationSaves;
            this.modelDeduplicationSaves = modelDeduplicationSaves;
            this.memoryFreedByOptimization = memoryFreedByOptimization;
            this.packStats = packStats;
            this.averageLoadTimes = averageLoadTimes;
        }
        
        public long getTotalMemoryUsage() { return totalMemoryUsage; }
        public long getTextureMemoryUsage() { return textureMemoryUsage; }
        public long getModelMemoryUsage() { return modelMemoryUsage; }
        public long getZipFileMemoryUsage() { return zipFileMemoryUsage; }
        public long getAnimationMemoryUsage() { return animationMemoryUsage; }
        public long getSoundMemoryUsage() { return soundMemoryUsage; }
        public int getLoadedTextures() { return loadedTextures; }
        public int getLoadedModels() { return loadedModels; }
        public int getLoadedZipFiles() { return loadedZipFiles; }
        public int getLoadedAnimations() { return loadedAnimations; }
        public int getLoadedSounds() { return loadedSounds; }
        public int getTextureDeduplicationSaves() { return textureDeduplicationSaves; }
        public int getModelDeduplicationSaves() { return modelDeduplicationSaves; }
        public long getMemoryFreedByOptimization() { return memoryFreedByOptimization; }
        public Map<String, PackMemoryStats> getPackStats() { return packStats; }
        public Map<String, Double> getAverageLoadTimes() { return averageLoadTimes; }
        
        /**
         * Each figure is divided by 1048576 with integer division, so parts are floored separately
         * and may not add up to the total. For example, three types of 1.5 MB each show 1+1+1 =
         * 3MB beside a 4MB total.
         */
        public String getFormattedSummary() {
            return String.format(
                "TACZ Memory Usage: %dMB total (%dMB textures, %dMB models, %dMB ZIP files, %dMB animations, %dMB sounds)\n" +
                "Resources Loaded: %d textures, %d models, %d ZIP files, %d animations, %d sounds\n" +
                "Optimizations: %d texture deduplications, %d model deduplications, %dMB memory saved",
                totalMemoryUsage / (1024 * 1024),
                textureMemoryUsage / (1024 * 1024),
                modelMemoryUsage / (1024 * 1024),
                zipFileMemoryUsage / (1024 * 1024),
                animationMemoryUsage / (1024 * 1024),
                soundMemoryUsage / (1024 * 1024),
                loadedTextures,
                loadedModels,
                loadedZipFiles,
                loadedAnimations,
                loadedSounds,
                textureDeduplicationSaves,
                modelDeduplicationSaves,
                memoryFreedByOptimization / (1024 * 1024)
            );
        }
    }
    
    /**
     * Unlike getPackMemoryStats, this ignores the per-pack map and builds a fresh one-entry map
     * named "TACZ" from the global totals, so it also counts loads whose pack entries were trimmed
     * away.
     */
    public Map<String, PackMemoryStats> getPackStats() {
        Map<String, PackMemoryStats> result = new HashMap<>();
        
        // Create a pack stats entry for TACZ
        PackMemoryStats stats = new PackMemoryStats("TACZ");
        stats.addTextureMemory(textureMemoryUsage.get());
        stats.addModelMemory(modelMemoryUsage.get());
        stats.addZipMemory(zipFileMemoryUsage.get());
        stats.addAnimationMemory(animationMemoryUsage.get());
        stats.addSoundMemory(soundMemoryUsage.get());
        
        result.put("TACZ", stats);
        return result;
    }

    /**
     * Clean up old data in collections to prevent unbounded growth
     */
    public void cleanupCollections() {
        // Clean up pack stats if too large
        if (packStats.size() > MAX_PACK_STATS_SIZE) {
            // Trims to three quarters of the cap rather than to the cap, so the next cleanup does
            // not fire again immediately. For example, 1200 entries gives 1200 - 750 = 450
            // removed.
            int toRemove = packStats.size() - (MAX_PACK_STATS_SIZE * 3 / 4);
            // Which entries go depends on ConcurrentHashMap iteration order, not on age or size.
            // Removing while streaming is allowed because its iterators are weakly consistent.
            packStats.entrySet().stream()
                .limit(toRemove)
                .map(Map.Entry::getKey)
                .forEach(packStats::remove);
            DordatoMod.LOGGER.info("Cleaned up {} entries from pack stats", toRemove);
        }

        // Clean up load times if too large
        if (loadTimes.size() > MAX_LOAD_TIMES_SIZE) {
            // Same rule as the pack map: for example, 10500 entries gives 10500 - 7500 = 3000
            // removed.
            int toRemove = loadTimes.size() - (MAX_LOAD_TIMES_SIZE * 3 / 4);
            loadTimes.entrySet().stream()
                .limit(toRemove)
                .map(Map.Entry::getKey)
                .forEach(loadTimes::remove);
            DordatoMod.LOGGER.info("Cleaned up {} entries from load times", toRemove);
        }

        // Clean up old snapshots if too large
        synchronized (snapshotLock) {
            if (snapshots.size() > MAX_SNAPSHOTS_SIZE) {
                // Computed before the loop so the count stays fixed while removals shrink the
                // list.
                int toRemove = snapshots.size() - (MAX_SNAPSHOTS_SIZE * 3 / 4);
                for (int i = 0; i < toRemove; i++) {
                    // Each remove(0) shifts the remaining elements left, so index 0 is always the
                    // next-oldest snapshot.
                    snapshots.remove(0); // Remove oldest first
                }
                DordatoMod.LOGGER.info("Cleaned up {} old memory snapshots", toRemove);
            }
        }
    }

    /**
     * Clear all collections
     */
    public void clearAllCollections() {
        // Leaves the global counters untouched, unlike clearStats, so totals and counts still
        // report earlier loads while the pack map, load times and snapshots start empty.
        packStats.clear();
        loadTimes.clear();
        synchronized (snapshotLock) {
            snapshots.clear();
        }
        DordatoMod.LOGGER.info("Cleared all TACZ memory profiler collections");
    }
}
