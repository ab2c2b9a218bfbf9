package com.dordato.forge.optimization.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Highly optimized chunk data structure that stores only non-air voxels
 * Uses sparse storage technique to minimize memory usage for mostly empty chunks
 * Designed for efficient serialization and compression of world data
 */
public class OptimizedChunk {
    
    // Sparse voxel storage - only store non-air blocks
    private final Map<Integer, VoxelData> voxels;
    private final int chunkX;
    private final int chunkZ;
    private final AtomicLong lastAccessTime;
    
    // Chunk statistics for optimization
    private int totalVoxels;
    private int nonAirVoxels;
    private static final int CHUNK_SIZE = 16;
    private static final int WORLD_HEIGHT = 384; // From y=-64 to y=319
    
    // Base memory estimate for a chunk in bytes
    public static final int ESTIMATED_SIZE_BYTES = 4096;
    
    public OptimizedChunk(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.voxels = new ConcurrentHashMap<>();
        this.lastAccessTime = new AtomicLong(System.currentTimeMillis());
        this.totalVoxels = 0;
        this.nonAirVoxels = 0;
    }
    
    /**
     * Get voxel at local coordinates within this chunk
     * Returns an air voxel (block id 0) for missing entries, null if out of chunk bounds
     */
    public VoxelData getVoxel(int localX, int y, int localZ) {
        updateAccessTime();
        
        if (localX < 0 || localX >= CHUNK_SIZE || localZ < 0 || localZ >= CHUNK_SIZE) {
            return null;
        }
        
        int key = getVoxelKey(localX, y, localZ);
        VoxelData voxel = voxels.get(key);
        
        if (voxel == null) {
            // Return air block for missing entries
            return new VoxelData(
                chunkX * CHUNK_SIZE + localX,
                y,
                chunkZ * CHUNK_SIZE + localZ,
                (short) 0 // Air block ID
            );
        }
        
        return voxel;
    }
    
    /**
     * Set voxel at local coordinates within this chunk
     */
    public void setVoxel(int localX, int y, int localZ, VoxelData voxel) {
        updateAccessTime();
        
        if (localX < 0 || localX >= CHUNK_SIZE || localZ < 0 || localZ >= CHUNK_SIZE) {
            return;
        }
        
        int key = getVoxelKey(localX, y, localZ);
        VoxelData oldVoxel = voxels.get(key);
        
        if (voxel == null || voxel.isAir()) {
            // Remove air blocks to save memory
            if (oldVoxel != null) {
                voxels.remove(key);
                nonAirVoxels--;
            }
        } else {
            // Store non-air voxel
            voxels.put(key, voxel);
            if (oldVoxel == null || oldVoxel.isAir()) {
                nonAirVoxels++;
            }
        }
        
        // Update total voxel count
        if (oldVoxel == null && voxel != null) {
            totalVoxels++;
        } else if (oldVoxel != null && voxel == null) {
            totalVoxels--;
        }
    }
    
    /**
     * Get all non-air voxels in this chunk
     */
    public List<VoxelData> getAllVoxels() {
        updateAccessTime();
        return new ArrayList<>(voxels.values());
    }
    
    /**
     * Get voxels in a specific area within this chunk
     */
    public List<VoxelData> getVoxelsInArea(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        updateAccessTime();
        
        List<VoxelData> result = new ArrayList<>();
        
        for (int x = Math.max(0, minX); x <= Math.min(CHUNK_SIZE - 1, maxX); x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = Math.max(0, minZ); z <= Math.min(CHUNK_SIZE - 1, maxZ); z++) {
                    VoxelData voxel = getVoxel(x, y, z);
                    if (voxel != null && !voxel.isAir()) {
                        result.add(voxel);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Get voxels of a specific block type
     */
    public List<VoxelData> getVoxelsByType(short blockTypeId) {
        updateAccessTime();
        
        List<VoxelData> result = new ArrayList<>();
        
        for (VoxelData voxel : voxels.values()) {
            if (voxel.getBlockTypeId() == blockTypeId) {
                result.add(voxel);
            }
        }
        
        return result;
    }
    
    /**
     * Get only solid blocks
     */
    public List<VoxelData> getSolidVoxels() {
        updateAccessTime();
        
        List<VoxelData> result = new ArrayList<>();
        
        for (VoxelData voxel : voxels.values()) {
            if (voxel.isSolid()) {
                result.add(voxel);
            }
        }
        
        return result;
    }
    
    /**
     * Check if chunk is empty (only air blocks)
     */
    public boolean isEmpty() {
        return nonAirVoxels == 0;
    }
    
    /**
     * Get compression ratio: fraction of chunk positions not stored (1.0 = empty chunk)
     */
    public double getCompressionRatio() {
        int maxPossibleVoxels = CHUNK_SIZE * CHUNK_SIZE * WORLD_HEIGHT;
        return maxPossibleVoxels > 0 ? (1.0 - (double) nonAirVoxels / maxPossibleVoxels) : 0.0;
    }
    
    /**
     * Get memory usage estimate in bytes
     */
    public long getEstimatedMemoryUsage() {
        return ESTIMATED_SIZE_BYTES + (nonAirVoxels * VoxelData.getMemoryUsage()) + (voxels.size() * 16);
    }
    
    /**
     * Generate unique key for voxel coordinates
     */
    private int getVoxelKey(int localX, int y, int localZ) {
        // Pack coordinates into single integer
        // X: 8 bits (0-255), Z: 8 bits (0-255), Y: 16 bits (-32768 to 32767)
        return (y << 16) | ((localZ & 0xFF) << 8) | (localX & 0xFF);
    }
    
    /**
     * Extract coordinates from key
     */
    private int[] getCoordinatesFromKey(int key) {
        int x = key & 0xFF;
        int z = (key >> 8) & 0xFF;
        int y = (key >> 16) & 0xFFFF;
        return new int[]{x, y, z};
    }
    
    /**
     * Update last access time
     */
    private void updateAccessTime() {
        lastAccessTime.set(System.currentTimeMillis());
    }
    
    /**
     * Get chunk coordinates
     */
    public int getChunkX() { return chunkX; }
    public int getChunkZ() { return chunkZ; }
    
    /**
     * Get last access time
     */
    public long getLastAccessTime() { return lastAccessTime.get(); }
    
    /**
     * Get total voxel count (including air)
     */
    public int getTotalVoxels() { return totalVoxels; }
    
    /**
     * Get non-air voxel count
     */
    public int getVoxelCount() { return nonAirVoxels; }
    
    /**
     * Get air block count
     */
    public int getAirVoxelCount() { return totalVoxels - nonAirVoxels; }
    
    /**
     * Clear all voxels (mark chunk as empty)
     */
    public void clear() {
        voxels.clear();
        totalVoxels = 0;
        nonAirVoxels = 0;
        updateAccessTime();
    }
    
    /**
     * Optimize chunk by removing stored air voxels and recounting
     */
    public void optimize() {
        // Remove voxels that are actually air (should not happen with our storage)
        voxels.entrySet().removeIf(entry -> entry.getValue().isAir());
        
        // Update counts
        nonAirVoxels = voxels.size();
        
        updateAccessTime();
    }
    
    /**
     * Serialize chunk to compact byte array
     */
    public byte[] serialize() {
        // Convert voxels to compact format
        List<byte[]> voxelData = new ArrayList<>();
        int totalSize = 4; // 4 bytes for voxel count
        
        for (VoxelData voxel : voxels.values()) {
            byte[] data = voxel.serialize();
            voxelData.add(data);
            totalSize += data.length;
        }
        
        byte[] result = new byte[totalSize];
        int offset = 0;
        
        // Write voxel count
        result[offset++] = (byte) (nonAirVoxels & 0xFF);
        result[offset++] = (byte) ((nonAirVoxels >> 8) & 0xFF);
        result[offset++] = (byte) ((nonAirVoxels >> 16) & 0xFF);
        result[offset++] = (byte) ((nonAirVoxels >> 24) & 0xFF);
        
        // Write voxel data
        for (byte[] data : voxelData) {
            System.arraycopy(data, 0, result, offset, data.length);
            offset += data.length;
        }
        
        return result;
    }
    
    /**
     * Deserialize chunk from byte array
     */
    public static OptimizedChunk deserialize(byte[] data, int chunkX, int chunkZ) {
        if (data.length < 4) {
            throw new IllegalArgumentException("Invalid chunk data length");
        }
        
        OptimizedChunk chunk = new OptimizedChunk(chunkX, chunkZ);
        
        // Read voxel count
        int voxelCount = (data[0] & 0xFF) | 
                        ((data[1] & 0xFF) << 8) | 
                        ((data[2] & 0xFF) << 16) | 
                        ((data[3] & 0xFF) << 24);
        
        int offset = 4;
        
        // Read voxels
        for (int i = 0; i < voxelCount && offset + 15 <= data.length; i++) {
            byte[] voxelData = new byte[15]; // Standard voxel data size
            System.arraycopy(data, offset, voxelData, 0, 15);
            offset += 15;
            
            VoxelData voxel = VoxelData.deserialize(voxelData);
            chunk.setVoxel(voxel.getX() & 0xF, voxel.getY(), voxel.getZ() & 0xF, voxel);
        }
        
        return chunk;
    }
    
    /**
     * Get comprehensive statistics
     */
    public ChunkStats getStats() {
        return new ChunkStats(
            chunkX,
            chunkZ,
            totalVoxels,
            nonAirVoxels,
            getCompressionRatio(),
            getEstimatedMemoryUsage(),
            lastAccessTime.get()
        );
    }
    
    /**
     * Chunk statistics
     */
    public static class ChunkStats {
        public final int chunkX;
        public final int chunkZ;
        public final int totalVoxels;
        public final int nonAirVoxels;
        public final double compressionRatio;
        public final long memoryUsage;
        public final long lastAccessTime;
        
        public ChunkStats(int chunkX, int chunkZ, int totalVoxels, int nonAirVoxels,
                         double compressionRatio, long memoryUsage, long lastAccessTime) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.totalVoxels = totalVoxels;
            this.nonAirVoxels = nonAirVoxels;
            this.compressionRatio = compressionRatio;
            this.memoryUsage = memoryUsage;
            this.lastAccessTime = lastAccessTime;
        }
        
        @Override
        public String toString() {
            return String.format("ChunkStats{pos=(%d,%d), voxels=%d/%d, compression=%.1f%%, memory=%dB}",
                               chunkX, chunkZ, nonAirVoxels, totalVoxels,
                               compressionRatio * 100, memoryUsage);
        }
    }
    
    @Override
    public String toString() {
        return String.format("OptimizedChunk{pos=(%d,%d), voxels=%d/%d, compression=%.1f%%, memory=%dB}",
                           chunkX, chunkZ, nonAirVoxels, totalVoxels,
                           getCompressionRatio() * 100, getEstimatedMemoryUsage());
    }
}
