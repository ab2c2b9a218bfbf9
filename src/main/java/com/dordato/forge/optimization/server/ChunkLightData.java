package com.dordato.forge.optimization.server;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Specialized data structure for efficient light data storage per chunk
 * Uses 4-bit packed format for light levels (0-15) to minimize memory usage
 * Designed for high-performance light calculations and storage
 */
public class ChunkLightData {
    
    private final int chunkX;
    private final int chunkZ;
    private final byte[] lightData;
    
    // Light data format: 4 bits per voxel (0-15 light level)
    // Two light values are packed into each byte
    // Y range from -64 to 319 = 384 vertical levels
    private static final int CHUNK_SIZE = 16;
    private static final int WORLD_HEIGHT = 384;
    private static final int WORLD_MIN_Y = -64;
    
    // Metadata
    private final AtomicBoolean dirty;
    private final AtomicBoolean finalized;
    private long lastAccessTime;
    private int compressedSize;
    private int originalSize;
    
    /**
     * Create a new light data structure for the given chunk
     */
    public ChunkLightData(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        
        // Calculate required byte array size: 16*16*384 voxels, 4 bits each
        int totalVoxels = CHUNK_SIZE * CHUNK_SIZE * WORLD_HEIGHT;
        int requiredBytes = (totalVoxels + 1) / 2; // Round up for odd numbers
        
        this.lightData = new byte[requiredBytes];
        this.dirty = new AtomicBoolean(false);
        this.finalized = new AtomicBoolean(false);
        this.lastAccessTime = System.currentTimeMillis();
        this.originalSize = totalVoxels;
        this.compressedSize = requiredBytes;
        
        // Initialize with default lighting (all dark)
        initializeDefaultLighting();
    }
    
    /**
     * Initialize with default lighting values
     */
    private void initializeDefaultLighting() {
        // Every position starts as dark (light level 0)
        for (int i = 0; i < lightData.length; i++) {
            lightData[i] = 0;
        }
    }
    
    /**
     * Set the light level for a specific voxel
     */
    public void setLightLevel(int x, int y, int z, int lightLevel) {
        if (finalized.get()) {
            throw new IllegalStateException("Cannot modify finalized light data");
        }
        
        validateCoordinates(x, y, z);
        validateLightLevel(lightLevel);
        
        int index = getIndex(x, y, z);
        int byteIndex = index / 2;
        boolean isUpperNibble = (index % 2) == 1;
        
        byte currentByte = lightData[byteIndex];
        
        if (isUpperNibble) {
            // Upper 4 bits
            lightData[byteIndex] = (byte) ((currentByte & 0x0F) | ((lightLevel & 0x0F) << 4));
        } else {
            // Lower 4 bits
            lightData[byteIndex] = (byte) ((currentByte & 0xF0) | (lightLevel & 0x0F));
        }
        
        updateAccessTime();
    }
    
    /**
     * Get the light level for a specific voxel
     */
    public int getLightLevel(int x, int y, int z) {
        validateCoordinates(x, y, z);
        
        int index = getIndex(x, y, z);
        int byteIndex = index / 2;
        boolean isUpperNibble = (index % 2) == 1;
        
        byte currentByte = lightData[byteIndex];
        updateAccessTime();
        
        if (isUpperNibble) {
            return (currentByte >> 4) & 0x0F;
        } else {
            return currentByte & 0x0F;
        }
    }
    
    /**
     * Get light levels for an entire horizontal slice (all X,Z at specific Y)
     */
    public int[] getLightSlice(int y) {
        if (y < WORLD_MIN_Y || y >= WORLD_MIN_Y + WORLD_HEIGHT) {
            throw new IllegalArgumentException("Y coordinate out of bounds: " + y);
        }
        
        int[] slice = new int[CHUNK_SIZE * CHUNK_SIZE];
        int sliceIndex = 0;
        
        for (int z = 0; z < CHUNK_SIZE; z++) {
            for (int x = 0; x < CHUNK_SIZE; x++) {
                slice[sliceIndex++] = getLightLevel(x, y, z);
            }
        }
        
        updateAccessTime();
        return slice;
    }
    
    /**
     * Set light levels for an entire horizontal slice
     */
    public void setLightSlice(int y, int[] lightLevels) {
        if (finalized.get()) {
            throw new IllegalStateException("Cannot modify finalized light data");
        }
        
        if (lightLevels.length != CHUNK_SIZE * CHUNK_SIZE) {
            throw new IllegalArgumentException("Light levels array must have 256 elements");
        }
        
        int sliceIndex = 0;
        for (int z = 0; z < CHUNK_SIZE; z++) {
            for (int x = 0; x < CHUNK_SIZE; x++) {
                setLightLevel(x, y, z, lightLevels[sliceIndex++]);
            }
        }
        
        updateAccessTime();
    }
    
    /**
     * Get average light level in this chunk
     */
    public float getAverageLightLevel() {
        long totalLight = 0;
        int voxelCount = 0;
        
        for (int x = 0; x < CHUNK_SIZE; x++) {
            for (int y = WORLD_MIN_Y; y < WORLD_MIN_Y + WORLD_HEIGHT; y++) {
                for (int z = 0; z < CHUNK_SIZE; z++) {
                    totalLight += getLightLevel(x, y, z);
                    voxelCount++;
                }
            }
        }
        
        updateAccessTime();
        return voxelCount > 0 ? (float) totalLight / voxelCount : 0.0f;
    }
    
    /**
     * Get maximum light level in this chunk
     */
    public int getMaxLightLevel() {
        int maxLight = 0;
        
        for (int x = 0; x < CHUNK_SIZE; x++) {
            for (int y = WORLD_MIN_Y; y < WORLD_MIN_Y + WORLD_HEIGHT; y++) {
                for (int z = 0; z < CHUNK_SIZE; z++) {
                    maxLight = Math.max(maxLight, getLightLevel(x, y, z));
                }
            }
        }
        
        updateAccessTime();
        return maxLight;
    }
    
    /**
     * Check if this chunk has any non-zero light values
     */
    public boolean hasSignificantLighting() {
        for (int i = 0; i < lightData.length; i++) {
            if (lightData[i] != 0) {
                return true;
            }
        }
        updateAccessTime();
        return false;
    }
    
    /**
     * Convert 3D coordinates to linear array index
     */
    private int getIndex(int x, int y, int z) {
        // Convert Y to array index (y=-64 becomes index 0)
        int adjustedY = y - WORLD_MIN_Y;
        
        // Linear layout: (Y * 16 * 16) + (Z * 16) + X
        return (adjustedY * CHUNK_SIZE * CHUNK_SIZE) + (z * CHUNK_SIZE) + x;
    }
    
    /**
     * Validate coordinate bounds
     */
    private void validateCoordinates(int x, int y, int z) {
        if (x < 0 || x >= CHUNK_SIZE || z < 0 || z >= CHUNK_SIZE) {
            throw new IllegalArgumentException(
                "Coordinates out of chunk bounds: (" + x + ", " + y + ", " + z + ")"
            );
        }
        
        if (y < WORLD_MIN_Y || y >= WORLD_MIN_Y + WORLD_HEIGHT) {
            throw new IllegalArgumentException(
                "Y coordinate out of world bounds: " + y
            );
        }
    }
    
    /**
     * Validate light level bounds (0-15)
     */
    private void validateLightLevel(int lightLevel) {
        if (lightLevel < 0 || lightLevel > 15) {
            throw new IllegalArgumentException("Light level must be between 0 and 15: " + lightLevel);
        }
    }
    
    /**
     * Finalize the light data (no further modifications allowed)
     */
    @Override
    public void finalize() {
        finalized.set(true);
        updateAccessTime();
    }
    
    /**
     * Mark as dirty
     */
    public void markDirty() {
        dirty.set(true);
        updateAccessTime();
    }
    
    /**
     * Check if dirty
     */
    public boolean isDirty() {
        return dirty.get();
    }
    
    /**
     * Clear dirty flag
     */
    public void clearDirty() {
        dirty.set(false);
        updateAccessTime();
    }
    
    /**
     * Check if finalized
     */
    public boolean isFinalized() {
        return finalized.get();
    }
    
    /**
     * Get chunk coordinates
     */
    public int getChunkX() { return chunkX; }
    public int getChunkZ() { return chunkZ; }
    
    /**
     * Get last access time
     */
    public long getLastAccessTime() { return lastAccessTime; }
    
    /**
     * Update access time
     */
    private void updateAccessTime() {
        this.lastAccessTime = System.currentTimeMillis();
    }
    
    /**
     * Get memory usage estimate in bytes
     */
    public long getMemoryUsage() {
        return lightData.length + 64; // Array + object overhead
    }
    
    /**
     * Get compression ratio (compressed/original)
     */
    public float getCompressionRatio() {
        return originalSize > 0 ? (float) compressedSize / originalSize : 1.0f;
    }
    
    /**
     * Create a copy of this light data
     */
    public ChunkLightData copy() {
        ChunkLightData copy = new ChunkLightData(chunkX, chunkZ);
        System.arraycopy(this.lightData, 0, copy.lightData, 0, this.lightData.length);
        
        if (this.finalized.get()) {
            copy.finalize();
        }
        
        return copy;
    }
    
    /**
     * Serialize light data to byte array for storage
     */
    public byte[] serialize() {
        updateAccessTime();
        
        // Format: [chunkX][chunkZ][lightData]
        byte[] serialized = new byte[8 + lightData.length];
        
        // Chunk coordinates (8 bytes)
        serialized[0] = (byte) (chunkX >> 24);
        serialized[1] = (byte) (chunkX >> 16);
        serialized[2] = (byte) (chunkX >> 8);
        serialized[3] = (byte) chunkX;
        serialized[4] = (byte) (chunkZ >> 24);
        serialized[5] = (byte) (chunkZ >> 16);
        serialized[6] = (byte) (chunkZ >> 8);
        serialized[7] = (byte) chunkZ;
        
        // Light data
        System.arraycopy(lightData, 0, serialized, 8, lightData.length);
        
        return serialized;
    }
    
    /**
     * Deserialize light data from byte array
     */
    public static ChunkLightData deserialize(byte[] data) {
        if (data.length < 8) {
            throw new IllegalArgumentException("Invalid serialized data length");
        }
        
        // Extract chunk coordinates
        int chunkX = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | 
                    ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        int chunkZ = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | 
                    ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        
        ChunkLightData lightData = new ChunkLightData(chunkX, chunkZ);
        
        // Copy light data
        int lightDataLength = Math.min(data.length - 8, lightData.lightData.length);
        System.arraycopy(data, 8, lightData.lightData, 0, lightDataLength);
        
        return lightData;
    }
    
    /**
     * Get comprehensive statistics
     */
    public LightDataStats getStats() {
        return new LightDataStats(
            chunkX, chunkZ,
            getMemoryUsage(),
            getCompressionRatio(),
            getAverageLightLevel(),
            getMaxLightLevel(),
            hasSignificantLighting(),
            lastAccessTime,
            dirty.get(),
            finalized.get()
        );
    }
    
    /**
     * Chunk light data statistics
     */
    public static class LightDataStats {
        public final int chunkX;
        public final int chunkZ;
        public final long memoryUsage;
        public final float compressionRatio;
        public final float averageLightLevel;
        public final int maxLightLevel;
        public final boolean hasSignificantLighting;
        public final long lastAccessTime;
        public final boolean dirty;
        public final boolean finalized;
        
        public LightDataStats(int chunkX, int chunkZ, long memoryUsage, float compressionRatio,
                            float averageLightLevel, int maxLightLevel, boolean hasSignificantLighting,
                            long lastAccessTime, boolean dirty, boolean finalized) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.memoryUsage = memoryUsage;
            this.compressionRatio = compressionRatio;
            this.averageLightLevel = averageLightLevel;
            this.maxLightLevel = maxLightLevel;
            this.hasSignificantLighting = hasSignificantLighting;
            this.lastAccessTime = lastAccessTime;
            this.dirty = dirty;
            this.finalized = finalized;
        }
        
        @Override
        public String toString() {
            return String.format("LightDataStats{pos=(%d,%d), memory=%dB, avgLight=%.1f, maxLight=%d}",
                               chunkX, chunkZ, memoryUsage, averageLightLevel, maxLightLevel);
        }
    }
    
    @Override
    public String toString() {
        return String.format("ChunkLightData{pos=(%d,%d), memory=%dB, compression=%.2f, dirty=%s}",
                           chunkX, chunkZ, getMemoryUsage(), getCompressionRatio(), dirty.get());
    }
}
