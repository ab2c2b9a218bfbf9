package com.dordato.forge.optimization.server;

import com.dordato.forge.DordatoMod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;

/**
 * Optimized lighting system using async computation and caching
 */
public class OptimizedLightingSystem {
    
    private static final Logger LOGGER = DordatoMod.LOGGER;
    
    // Lighting constants
    private static final int MAX_LIGHT_LEVEL = 15;
    private static final int MIN_LIGHT_LEVEL = 0;
    private static final int SKY_LIGHT_LEVEL = 15;
    
    // Optimized chunk storage reference
    private final OptimizedChunkStorage chunkStorage;
    
    // Lighting cache
    private final Map<Long, ChunkLightData> lightCache;
    private final ExecutorService lightingExecutor;
    
    // Performance tracking
    private final AtomicLong totalLightingTime;
    private final AtomicInteger lightingCalculations;
    private final AtomicLong cacheHits;
    private final AtomicLong cacheMisses;
    
    public OptimizedLightingSystem(OptimizedChunkStorage chunkStorage) {
        this.chunkStorage = chunkStorage;
        this.lightCache = new ConcurrentHashMap<>();
        // One thread per eight processors, and never fewer than one: 16 cores give 2 threads, and
        // 4 cores give 1.
        this.lightingExecutor = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() / 8));
        
        this.totalLightingTime = new AtomicLong(0);
        this.lightingCalculations = new AtomicInteger(0);
        this.cacheHits = new AtomicLong(0);
        this.cacheMisses = new AtomicLong(0);
        
        // newFixedThreadPool returns a ThreadPoolExecutor, so this cast holds.
        LOGGER.info("OptimizedLightingSystem initialized with {} lighting threads", 
            ((java.util.concurrent.ThreadPoolExecutor) lightingExecutor).getCorePoolSize());
    }
    
    /**
     * Starts the lighting system
     */
    public void start() {
        LOGGER.info("OptimizedLightingSystem started");
    }
    
    /**
     * Gets light level at the specified coordinates
     */
    public int getLightLevel(int x, int y, int z) {
        long startTime = System.nanoTime();
        try {
            // Check cache first
            int chunkX = x >> 4;
            int chunkZ = z >> 4;
            long chunkKey = getChunkKey(chunkX, chunkZ);
            
            ChunkLightData lightData = lightCache.get(chunkKey);
            // A dirty entry is neither used nor removed here. The lookup falls back to the
            // per-block estimate until calculateChunkLighting stores a fresh entry.
            if (lightData != null && !lightData.isDirty()) {
                cacheHits.incrementAndGet();
                // The mask gives the local 0..15 offset even for negative coordinates: x=-1 gives
                // 15, the last column of chunk -1.
                return lightData.getLightLevel(x & 15, y, z & 15);
            }
            
            cacheMisses.incrementAndGet();
            
            // Calculate lighting using simplified method
            return calculateSimplifiedLightLevel(x, y, z);
        } finally {
            // This runs for hits, misses and exceptions alike, so the average in getStats mixes
            // cheap cache hits with full calculations.
            long endTime = System.nanoTime();
            updateLightingMetrics(endTime - startTime);
        }
    }
    
    /**
     * Calculates simplified light level using local calculations
     */
    private int calculateSimplifiedLightLevel(int x, int y, int z) {
        // Get voxel data at the position
        VoxelData voxel = chunkStorage.getVoxel(x, y, z);
        if (voxel == null || voxel.isAir()) {
            return calculateAirLightLevel(x, y, z);
        }
        
        // Transparent blocks dim the light, opaque blocks block it
        if (voxel.isTransparent()) {
            // A transparent block gets two levels less than open air, but never less than 1.
            return Math.max(1, calculateAirLightLevel(x, y, z) - 2);
        } else {
            return MIN_LIGHT_LEVEL;
        }
    }
    
    /**
     * Calculates light level for air blocks
     */
    private int calculateAirLightLevel(int x, int y, int z) {
        // Check for sky exposure
        if (isExposedToSky(x, y, z)) {
            // Sky light falls by one level per 25 blocks below y=320, using integer division. For
            // example, y=64 gives 256/25=10, so 15-10=5; y=-64 gives 384/25=15, so 0. The inner
            // max keeps y above 320 at full light, and the outer max keeps the result from going
            // below zero.
            return Math.max(0, SKY_LIGHT_LEVEL - Math.max(0, (320 - y) / 25));
        }
        
        // Check surrounding blocks for light sources
        return calculateSurroundingLight(x, y, z);
    }
    
    /**
     * Checks if position is exposed to sky
     */
    private boolean isExposedToSky(int x, int y, int z) {
        // Simplified sky exposure check
        if (y >= 319) return true;
        
        // Check if there are any solid blocks above
        for (int checkY = y + 1; checkY <= 319; checkY++) {
            // A null voxel counts as letting light through. Each call can read up to 319-y voxels.
            VoxelData above = chunkStorage.getVoxel(x, checkY, z);
            if (above != null && !above.isTransparent()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Calculates light from surrounding blocks
     */
    private int calculateSurroundingLight(int x, int y, int z) {
        int maxSurroundingLight = 0;
        
        // Check adjacent positions for light sources
        int[][] directions = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, 
            {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
        };
        
        for (int[] dir : directions) {
            int checkX = x + dir[0];
            int checkY = y + dir[1];
            int checkZ = z + dir[2];
            
            VoxelData neighbor = chunkStorage.getVoxel(checkX, checkY, checkZ);
            if (neighbor == null || neighbor.isAir()) {
                // Check neighbour light level with depth limit
                int neighborLight = getLightLevelWithDepthLimit(checkX, checkY, checkZ, 3);
                // Only air or missing neighbours contribute. Solid neighbours are skipped, so a
                // fully enclosed position gets 0.
                maxSurroundingLight = Math.max(maxSurroundingLight, neighborLight - 1);
            }
        }
        
        return Math.max(0, maxSurroundingLight);
    }
    
    /**
     * Gets light level with a depth limit; returns 0 when the limit is exhausted
     */
    private int getLightLevelWithDepthLimit(int x, int y, int z, int depthLimit) {
        if (depthLimit <= 0) return 0;
        
        VoxelData voxel = chunkStorage.getVoxel(x, y, z);
        if (voxel != null && !voxel.isAir()) return 0;
        
        if (isExposedToSky(x, y, z)) {
            return Math.max(0, SKY_LIGHT_LEVEL - Math.max(0, (320 - y) / 25));
        }
        
        // An enclosed air neighbour contributes 1 after the one-level falloff in
        // calculateSurroundingLight.
        return 2; // Minimal ambient light
    }
    
    /**
     * Calculates lighting for a chunk asynchronously
     */
    public Future<ChunkLightData> calculateChunkLighting(int chunkX, int chunkZ) {
        return lightingExecutor.submit(() -> {
            long startTime = System.nanoTime();
            try {
                ChunkLightData lightData = new ChunkLightData(chunkX, chunkZ);
                
                // Calculate lighting for each block in the chunk
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // This covers 384 layers, y=-64..319, which is 16*16*384 = 98,304
                        // estimates per chunk.
                        for (int y = -64; y < 320; y++) { // Full Y range
                            int worldX = (chunkX << 4) + x;
                            int worldZ = (chunkZ << 4) + z;
                            
                            int lightLevel = calculateSimplifiedLightLevel(worldX, y, worldZ);
                            // Stored by chunk-local x and z, matching the x & 15 and z & 15 lookup
                            // in getLightLevel.
                            lightData.setLightLevel(x, y, z, lightLevel);
                        }
                    }
                }
                
                lightData.finalize();
                
                // Cache the result
                long chunkKey = getChunkKey(chunkX, chunkZ);
                // This replaces any dirty entry for the chunk, which is the only path that brings
                // a chunk back to cache hits.
                lightCache.put(chunkKey, lightData);
                
                return lightData;
            } finally {
                long endTime = System.nanoTime();
                updateLightingMetrics(endTime - startTime);
            }
        });
    }
    
    /**
     * Updates lighting for an area
     */
    public void updateLightingInArea(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        int minChunkX = minX >> 4;
        int maxChunkX = maxX >> 4;
        int minChunkZ = minZ >> 4;
        int maxChunkZ = maxZ >> 4;
        
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Mark chunk lighting as dirty
                markChunkLightingDirty(chunkX, chunkZ);
            }
        }
    }
    
    /**
     * Marks a chunk's lighting as dirty
     */
    public void markChunkLightingDirty(int chunkX, int chunkZ) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        ChunkLightData lightData = lightCache.get(chunkKey);
        // Chunks without a cache entry are left alone and produce no new entry.
        if (lightData != null) {
            lightData.markDirty();
        }
    }
    
    /**
     * Removes chunk lighting data
     */
    public void removeChunkLighting(int chunkX, int chunkZ) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        lightCache.remove(chunkKey);
    }
    
    /**
     * Gets shadow information for a position
     */
    public boolean isInShadow(int x, int y, int z) {
        // Levels 0..7 count as shadow.
        return getLightLevel(x, y, z) < 8;
    }
    
    /**
     * Gets lighting attenuation for a position
     */
    public float getLightAttenuation(int x, int y, int z) {
        int lightLevel = getLightLevel(x, y, z);
        // Maps 0..15 onto 0.0..1.0; for example, level 15 gives 1.0.
        return lightLevel / (float) MAX_LIGHT_LEVEL;
    }
    
    /**
     * Performs periodic lighting cleanup
     */
    public void performLightingCleanup() {
        long currentTime = System.currentTimeMillis();
        int sizeBefore = lightCache.size();
        
        // Remove old lighting cache entries (older than 5 minutes)
        lightCache.entrySet().removeIf(entry -> {
            ChunkLightData data = entry.getValue();
            return (currentTime - data.getLastAccessTime()) > 300000; // 5 minutes
        });
        
        // Concurrent puts during removeIf can make the size grow, so the count is clamped at zero.
        int removed = Math.max(0, sizeBefore - lightCache.size());
        LOGGER.debug("Lighting cleanup removed {} old light data entries", removed);
    }
    
    /**
     * Updates lighting performance metrics
     */
    private void updateLightingMetrics(long calculationTime) {
        totalLightingTime.addAndGet(calculationTime);
        lightingCalculations.incrementAndGet();
    }
    
    /**
     * Gets lighting system statistics
     */
    public LightingStats getStats() {
        // The counters are read separately, so the average may be off by an in-flight calculation.
        // The counter only increases, so the second read is still positive and the division cannot
        // be by zero.
        return new LightingStats(
            lightingCalculations.get(),
            lightingCalculations.get() > 0 ? 
                (totalLightingTime.get() / lightingCalculations.get()) : 0,
            cacheHits.get(),
            cacheMisses.get(),
            lightCache.size()
        );
    }
    
    /**
     * Generates chunk key for cache operations
     */
    private long getChunkKey(int x, int z) {
        // Packs chunk X into the high 32 bits and Z into the low 32. The mask stops a negative Z
        // from sign-extending over X: x=1, z=-1 gives 0x00000001FFFFFFFF, while without the mask
        // it would give -1.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
    
    /**
     * Shuts down the lighting system
     */
    public void shutdown() {
        LOGGER.info("Shutting down OptimizedLightingSystem...");
        
        lightingExecutor.shutdownNow(); // queued chunk lighting is dropped, not run after the server stops
        
        LightingStats stats = getStats();
        LOGGER.info("Lighting statistics: {}", stats);
        
        lightCache.clear();
        
        LOGGER.info("OptimizedLightingSystem shutdown complete");
    }
    
    /**
     * Lighting statistics
     */
    public static class LightingStats {
        public final int totalCalculations;
        public final long averageCalculationTime;
        public final long cacheHits;
        public final long cacheMisses;
        public final int cachedChunks;
        
        public LightingStats(int totalCalculations, long averageCalculationTime,
                           long cacheHits, long cacheMisses, int cachedChunks) {
            this.totalCalculations = totalCalculations;
            this.averageCalculationTime = averageCalculationTime;
            this.cacheHits = cacheHits;
            this.cacheMisses = cacheMisses;
            this.cachedChunks = cachedChunks;
        }
        
        public double getCacheHitRatio() {
            long total = cacheHits + cacheMisses;
            // With no lookups yet, this returns 0.0 instead of NaN.
            return total > 0 ? (double) cacheHits / total : 0.0;
        }
        
        @Override
        public String toString() {
            return String.format("LightingStats{calculations=%d (avg %dns), cache=%d/%d (%.1f%%), cached=%d}",
                totalCalculations, averageCalculationTime, cacheHits, cacheHits + cacheMisses,
                getCacheHitRatio() * 100.0, cachedChunks);
        }
    }
}
