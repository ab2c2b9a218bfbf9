/*
 * Keeps voxel data in memory per 16x16 chunk column, keyed by a long packed from the chunk's X and
 * Z, with one read/write lock per chunk guarding access to its contents. World coordinates are
 * split into a chunk index (shift by 4) and a local offset (mask with 15) before reaching
 * OptimizedChunk. Writes create chunks on demand and mark them dirty, and each mutation updates an
 * estimated byte total held in atomic counters. checkMemoryUsage compares that estimate with a cap
 * and, when it is exceeded, unloads idle chunks, saving dirty ones first. shutdown saves dirty
 * chunks, logs a stats snapshot and clears every map.
 */
package com.dordato.forge.optimization.server;

import com.dordato.forge.DordatoMod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.world.level.ChunkPos;

import org.apache.logging.log4j.Logger;

/**
 * Optimized chunk storage system for voxel data with memory efficiency
 */
public class OptimizedChunkStorage {
    
    private static final Logger LOGGER = DordatoMod.LOGGER;
    
    // Chunk storage
    private final Map<Long, OptimizedChunk> chunks;
    /**
     * One ReentrantReadWriteLock per chunk key, created lazily by getChunkLock, dropped by
     * unloadChunk and cleared by shutdown.
     */
    private final Map<Long, ReadWriteLock> chunkLocks;
    /**
     * Holds a key only between the add and remove in loadChunk or loadChunkAsync; both check it,
     * with chunks, to skip a second load of the same key.
     */
    private final Set<Long> loadingChunks;
    /**
     * Keys written through setVoxel since the chunk was loaded; unloadChunk saves and removes its
     * key, and shutdown saves all of them.
     */
    private final Set<Long> dirtyChunks;
    
    // Memory management
    private final AtomicLong totalMemoryUsage;
    /**
     * Raised when getOrCreateChunk or a load puts a new chunk in the map, lowered when unloadChunk
     * removes one.
     */
    private final AtomicInteger loadedChunkCount;
    /**
     * Cap compared against the estimated total in totalMemoryUsage, not against measured heap use.
     */
    private final long maxMemoryUsage;
    
    // Performance tracking
    private final AtomicLong cacheHits;
    private final AtomicLong cacheMisses;
    private final AtomicLong compressionSavings;
    
    public OptimizedChunkStorage() {
        this.chunks = new ConcurrentHashMap<>();
        this.chunkLocks = new ConcurrentHashMap<>();
        this.loadingChunks = ConcurrentHashMap.newKeySet();
        this.dirtyChunks = ConcurrentHashMap.newKeySet();
        
        this.totalMemoryUsage = new AtomicLong(0);
        this.loadedChunkCount = new AtomicInteger(0);
        // A quarter of the JVM heap limit, e.g. a 4096 MB maximum heap gives a 1024 MB cap.
        this.maxMemoryUsage = Runtime.getRuntime().maxMemory() / 4; // Use 25% of max memory
        
        this.cacheHits = new AtomicLong(0);
        this.cacheMisses = new AtomicLong(0);
        this.compressionSavings = new AtomicLong(0);
        
        LOGGER.info("OptimizedChunkStorage initialized with max memory: {}MB", 
            maxMemoryUsage / (1024 * 1024));
    }
    
    /**
     * Gets voxel data at the specified coordinates
     */
    public VoxelData getVoxel(int x, int y, int z) {
        // Arithmetic shift floors toward negative infinity, so x = -1 lands in chunk -1 at local
        // 15, and x = 37 in chunk 2 at local 5.
        long chunkKey = getChunkKey(x >> 4, z >> 4);
        OptimizedChunk chunk = chunks.get(chunkKey);
        
        // A missing chunk counts as a miss and yields null without creating it, so reads never
        // allocate chunks.
        if (chunk == null) {
            cacheMisses.incrementAndGet();
            return null;
        }
        
        cacheHits.incrementAndGet();
        
        ReadWriteLock lock = getChunkLock(chunkKey);
        lock.readLock().lock();
        try {
            return chunk.getVoxel(x & 15, y, z & 15);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Sets voxel data at the specified coordinates
     */
    public void setVoxel(int x, int y, int z, VoxelData voxel) {
        long chunkKey = getChunkKey(x >> 4, z >> 4);
        // Writes create the chunk if absent, so any write into an unloaded column loads it.
        OptimizedChunk chunk = getOrCreateChunk(chunkKey, x >> 4, z >> 4);
        
        ReadWriteLock lock = getChunkLock(chunkKey);
        lock.writeLock().lock();
        try {
            // The old voxel is read under the same write lock, so the accounting below compares
            // against the value actually replaced.
            VoxelData oldVoxel = chunk.getVoxel(x & 15, y, z & 15);
            chunk.setVoxel(x & 15, y, z & 15, voxel);
            
            // Update memory usage
            if ((oldVoxel == null || oldVoxel.isAir()) && voxel != null && !voxel.isAir()) {
                totalMemoryUsage.addAndGet(VoxelData.getMemoryUsage());
            } else if (oldVoxel != null && !oldVoxel.isAir() && (voxel == null || voxel.isAir())) {
                totalMemoryUsage.addAndGet(-VoxelData.getMemoryUsage());
            }
            
            // Mark chunk as dirty
            dirtyChunks.add(chunkKey);
            
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Gets or creates a chunk
     */
    private OptimizedChunk getOrCreateChunk(long chunkKey, int chunkX, int chunkZ) {
        // Lock-free fast path; putIfAbsent settles a race where two threads build the same chunk,
        // so only the winner's instance is kept, counted and charged the 4096-byte base overhead.
        OptimizedChunk chunk = chunks.get(chunkKey);
        if (chunk == null) {
            chunk = new OptimizedChunk(chunkX, chunkZ);
            OptimizedChunk existing = chunks.putIfAbsent(chunkKey, chunk);
            if (existing != null) {
                chunk = existing;
            } else {
                loadedChunkCount.incrementAndGet();
                totalMemoryUsage.addAndGet(4096); // Base chunk overhead
            }
        }
        return chunk;
    }
    
    /**
     * Loads a chunk synchronously
     */
    public void loadChunk(int chunkX, int chunkZ) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        // Returns early when the chunk is already present or a load of that key is in progress.
        if (chunks.containsKey(chunkKey) || loadingChunks.contains(chunkKey)) {
            return;
        }
        
        loadingChunks.add(chunkKey);
        
        // Create the chunk synchronously
        OptimizedChunk chunk = new OptimizedChunk(chunkX, chunkZ);
        chunks.put(chunkKey, chunk);
        loadedChunkCount.incrementAndGet();
        // Same 4096-byte base overhead that getOrCreateChunk charges.
        totalMemoryUsage.addAndGet(4096);
        
        loadingChunks.remove(chunkKey);
        LOGGER.debug("Loaded chunk ({}, {})", chunkX, chunkZ);
    }
    
    /**
     * Loads a chunk; despite the name, this runs synchronously
     */
    public void loadChunkAsync(int chunkX, int chunkZ) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        if (chunks.containsKey(chunkKey) || loadingChunks.contains(chunkKey)) {
            return;
        }
        
        loadingChunks.add(chunkKey);
        
        // Create the chunk synchronously
        OptimizedChunk chunk = new OptimizedChunk(chunkX, chunkZ);
        chunks.put(chunkKey, chunk);
        loadedChunkCount.incrementAndGet();
        totalMemoryUsage.addAndGet(4096);
        
        loadingChunks.remove(chunkKey);
        LOGGER.debug("Loaded chunk ({}, {})", chunkX, chunkZ);
    }
    
    /**
     * Unloads a chunk
     */
    public void unloadChunk(int chunkX, int chunkZ) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        // Holding the write lock means no reader or writer using this chunk's lock is
        // mid-operation while it is removed.
        ReadWriteLock lock = getChunkLock(chunkKey);
        lock.writeLock().lock();
        try {
            OptimizedChunk chunk = chunks.remove(chunkKey);
            if (chunk != null) {
                loadedChunkCount.decrementAndGet();
                // Subtracts the chunk's own estimate from OptimizedChunk.getEstimatedMemoryUsage.
                totalMemoryUsage.addAndGet(-chunk.getEstimatedMemoryUsage());
                
                // Save chunk if dirty
                if (dirtyChunks.contains(chunkKey)) {
                    saveChunk(chunk);
                    dirtyChunks.remove(chunkKey);
                }
                
                LOGGER.debug("Unloaded chunk ({}, {})", chunkX, chunkZ);
            }
        } finally {
            lock.writeLock().unlock();
            // The lock entry is removed after release; the next access to this key gets a fresh
            // lock from getChunkLock.
            chunkLocks.remove(chunkKey);
        }
    }
    
    /**
     * Gets all voxels in a chunk
     */
    public List<VoxelData> getChunkVoxels(int chunkX, int chunkZ) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        OptimizedChunk chunk = chunks.get(chunkKey);
        // An absent chunk gives a new empty list rather than null, so callers can iterate
        // directly.
        if (chunk == null) {
            return new ArrayList<>();
        }
        
        ReadWriteLock lock = getChunkLock(chunkKey);
        lock.readLock().lock();
        try {
            return chunk.getAllVoxels();
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Gets voxels in a region
     */
    public List<VoxelData> getVoxelsInArea(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        List<VoxelData> voxels = new ArrayList<>();
        
        // Bounds are inclusive; every chunk column the box overlaps is visited, e.g. minX = 10 and
        // maxX = 40 visit chunk X 0 through 2.
        int minChunkX = minX >> 4;
        int maxChunkX = maxX >> 4;
        int minChunkZ = minZ >> 4;
        int maxChunkZ = maxZ >> 4;
        
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                long chunkKey = getChunkKey(chunkX, chunkZ);
                OptimizedChunk chunk = chunks.get(chunkKey);
                if (chunk != null) {
                    ReadWriteLock lock = getChunkLock(chunkKey);
                    lock.readLock().lock();
                    try {
                        // Clamps the box to this chunk's 16-block span, then masks to local
                        // coordinates; y passes through. For chunkX = 2 with minX = 10, maxX = 40:
                        // max(10, 32) = 32 becomes 0 and min(40, 47) = 40 becomes 8, so local X
                        // 0..8.
                        voxels.addAll(chunk.getVoxelsInArea(
                            Math.max(minX, chunkX << 4) & 15, minY, Math.max(minZ, chunkZ << 4) & 15,
                            Math.min(maxX, (chunkX << 4) + 15) & 15, maxY, Math.min(maxZ, (chunkZ << 4) + 15) & 15
                        ));
                    } finally {
                        lock.readLock().unlock();
                    }
                }
            }
        }
        
        return voxels;
    }
    
    /**
     * Performs memory cleanup if needed
     */
    public void checkMemoryUsage() {
        // Cleanup runs only when the estimate is strictly above the cap.
        if (totalMemoryUsage.get() > maxMemoryUsage) {
            LOGGER.warn("Memory usage too high: {}MB, triggering cleanup", 
                totalMemoryUsage.get() / (1024 * 1024));
            performMemoryCleanup();
        }
    }
    
    /**
     * Performs memory cleanup by unloading chunks not accessed recently
     */
    private void performMemoryCleanup() {
        List<Long> chunksToUnload = new ArrayList<>();
        
        // Find chunks to unload (simplified LRU)
        for (Map.Entry<Long, OptimizedChunk> entry : chunks.entrySet()) {
            OptimizedChunk chunk = entry.getValue();
            // 300000 ms is five minutes since OptimizedChunk.getLastAccessTime.
            if (System.currentTimeMillis() - chunk.getLastAccessTime() > 300000) { // 5 minutes
                chunksToUnload.add(entry.getKey());
            }
        }
        
        // Unload the chunks
        for (Long chunkKey : chunksToUnload) {
            // Reverses getChunkKey: the high 32 bits are chunk X, and the low 32 bits cast to int
            // restore a signed Z, e.g. 0xFFFFFFFE becomes -2.
            int chunkX = (int) (chunkKey >> 32);
            int chunkZ = (int) (chunkKey & 0xFFFFFFFFL);
            unloadChunk(chunkX, chunkZ);
            
            // Stop if we've freed enough memory
            if (totalMemoryUsage.get() <= maxMemoryUsage * 0.8) {
                break;
            }
        }
        
        LOGGER.info("Memory cleanup complete. Unloaded {} chunks. Current usage: {}MB", 
            chunksToUnload.size(), totalMemoryUsage.get() / (1024 * 1024));
    }
    
    /**
     * Records a chunk save; currently this only logs it
     */
    private void saveChunk(OptimizedChunk chunk) {
        LOGGER.debug("Saving chunk ({}, {}) with {} voxels", 
            chunk.getChunkX(), chunk.getChunkZ(), chunk.getVoxelCount());
    }
    
    /**
     * Gets the lock for a chunk
     */
    private ReadWriteLock getChunkLock(long chunkKey) {
        // computeIfAbsent on a ConcurrentHashMap gives every caller for one key the same lock
        // instance while the entry exists.
        return chunkLocks.computeIfAbsent(chunkKey, k -> new ReentrantReadWriteLock());
    }
    
    /**
     * Generates a unique key for a chunk position
     */
    private long getChunkKey(int x, int z) {
        // Masking z stops sign extension from overwriting X: (3, -2) packs to 0x00000003FFFFFFFE
        // rather than all ones.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
    
    /**
     * Gets storage statistics
     */
    public StorageStats getStats() {
        // Each counter is read separately, so the snapshot may mix values from slightly different
        // moments.
        return new StorageStats(
            loadedChunkCount.get(),
            totalMemoryUsage.get(),
            maxMemoryUsage,
            cacheHits.get(),
            cacheMisses.get(),
            dirtyChunks.size(),
            compressionSavings.get()
        );
    }
    
    /**
     * Gets all loaded chunk positions
     */
    public Set<ChunkPos> getLoadedChunks() {
        Set<ChunkPos> positions = new HashSet<>();
        // Iterates the live ConcurrentHashMap key set, whose iterator is weakly consistent with
        // concurrent loads and unloads.
        for (Long chunkKey : chunks.keySet()) {
            int x = (int) (chunkKey >> 32);
            int z = (int) (chunkKey & 0xFFFFFFFFL);
            positions.add(new ChunkPos(x, z));
        }
        return positions;
    }
    
    /**
     * Shuts down the storage system
     */
    public void shutdown() {
        LOGGER.info("Shutting down OptimizedChunkStorage...");
        
        // Save all dirty chunks
        for (Long chunkKey : dirtyChunks) {
            OptimizedChunk chunk = chunks.get(chunkKey);
            if (chunk != null) {
                saveChunk(chunk);
            }
        }
        
        // Taken before the maps are cleared so the log describes the final loaded state.
        StorageStats stats = getStats();
        LOGGER.info("Storage statistics: {}", stats);
        
        // Clear all data
        chunks.clear();
        chunkLocks.clear();
        loadingChunks.clear();
        dirtyChunks.clear();
        
        LOGGER.info("OptimizedChunkStorage shutdown complete");
    }
    
    /**
     * Storage statistics
     */
    public static class StorageStats {
        public final int loadedChunks;
        public final long memoryUsage;
        public final long maxMemoryUsage;
        public final long cacheHits;
        public final long cacheMisses;
        public final int dirtyChunks;
        public final long compressionSavings;
        
        public StorageStats(int loadedChunks, long memoryUsage, long maxMemoryUsage,
                          long cacheHits, long cacheMisses, int dirtyChunks, long compressionSavings) {
            this.loadedChunks = loadedChunks;
            this.memoryUsage = memoryUsage;
            this.maxMemoryUsage = maxMemoryUsage;
            this.cacheHits = cacheHits;
            this.cacheMisses = cacheMisses;
            this.dirtyChunks = dirtyChunks;
            this.compressionSavings = compressionSavings;
        }
        
        /**
         * Fraction of lookups that hit, e.g. 30 hits and 10 misses give 0.75; with no lookups it
         * returns 0.0 instead of dividing by zero.
         */
        public double getCacheHitRate() {
            long total = cacheHits + cacheMisses;
            return total > 0 ? (double) cacheHits / total : 0.0;
        }
        
        /**
         * A fraction rather than a percent, e.g. 512 MB of 1024 MB gives 0.5; a cap of zero gives
         * 0.0.
         */
        public double getMemoryUsagePercent() {
            return maxMemoryUsage > 0 ? (double) memoryUsage / maxMemoryUsage : 0.0;
        }
        
        @Override
        public String toString() {
            // Converts bytes to MB and fractions to percents; compressionSavings and the raw hit
            // and miss counts are left out.
            return String.format("StorageStats{chunks=%d, memory=%.1fMB/%.1fMB (%.1f%%), cache=%.1f%%, dirty=%d}",
                loadedChunks, 
                memoryUsage / (1024.0 * 1024.0),
                maxMemoryUsage / (1024.0 * 1024.0),
                getMemoryUsagePercent() * 100.0,
                getCacheHitRate() * 100.0,
                dirtyChunks);
        }
    }
}
