/*
 * Keeps bookkeeping for GPU memory reservations. allocateMemory records a MemoryBlock under a
 * fresh id and adds its size to a running allocated total. freeMemory removes the block and adds
 * its size to a separate freed total. Current usage is the difference of the two counters, and
 * getMemoryStats bundles them with the live block count. The map and counters are concurrent
 * types, so calls may come from several threads.
 */
package com.dordato.forge.render.gpu.memory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manages GPU memory allocation and tracking for parallel rendering.
 * Provides allocation statistics.
 */
public class GPUMemoryManager {

    private final ConcurrentHashMap<Integer, MemoryBlock> allocatedBlocks;
    private final AtomicLong totalAllocated;
    private final AtomicLong totalFreed;
    private final AtomicLong nextBlockId = new AtomicLong(0);

    public GPUMemoryManager() {
        this.allocatedBlocks = new ConcurrentHashMap<>();
        this.totalAllocated = new AtomicLong(0);
        this.totalFreed = new AtomicLong(0);
    }

    public void initialize() {
        // GPU memory manager initialization
        // In a full implementation, this would query GPU capabilities
    }

    public boolean canAllocate(long size) {
        // Check if we have enough GPU memory for allocation
        // This is a simplified check - real implementation would query GPU
        return true; // Assume allocation is possible
    }

    public int allocateMemory(long size, String purpose) {
        // The timestamp is wall-clock milliseconds, later used by MemoryBlock.toString to report
        // the block's age.
        int blockId = generateBlockId();
        MemoryBlock block = new MemoryBlock(blockId, size, purpose, System.currentTimeMillis());

        // The block is put in the map before its size is added to the total, so a concurrent
        // reader can briefly see the block without its size counted.
        allocatedBlocks.put(blockId, block);
        totalAllocated.addAndGet(size);

        return blockId;
    }

    public boolean freeMemory(int blockId) {
        // remove returns null for an unknown or already freed id, so a second free of the same id
        // returns false and does not add the size to the freed total twice.
        MemoryBlock block = allocatedBlocks.remove(blockId);
        if (block != null) {
            totalFreed.addAndGet(block.size);
            return true;
        }
        return false;
    }

    public long getTotalAllocated() {
        return totalAllocated.get();
    }

    public long getTotalFreed() {
        return totalFreed.get();
    }

    public long getCurrentUsage() {
        // The two counters are read one after the other, not as one snapshot; for example,
        // allocating 100 and 50 and then freeing the 100 gives 150 - 100 = 50.
        return totalAllocated.get() - totalFreed.get();
    }

    public MemoryBlock getBlockInfo(int blockId) {
        return allocatedBlocks.get(blockId);
    }

    public MemoryStats getMemoryStats() {
        return new MemoryStats(
            getTotalAllocated(),
            getTotalFreed(),
            getCurrentUsage(),
            allocatedBlocks.size()
        );
    }

    public void shutdown() {
        // Free all remaining allocations
        for (MemoryBlock block : allocatedBlocks.values()) {
            // Each remaining size is counted as freed before the map is cleared, so current usage
            // drops by exactly those sizes.
            totalFreed.addAndGet(block.size);
        }
        allocatedBlocks.clear();
    }

    private int generateBlockId() {
        // The first id is 1; the cast keeps the low 32 bits and the mask clears the sign bit, so a
        // counter of 2^31 gives id 0.
        return (int)(nextBlockId.incrementAndGet() & 0x7FFFFFFF);
    }

    /**
     * Represents an allocated block of GPU memory
     */
    public static class MemoryBlock {
        public final int id;
        public final long size;
        public final String purpose;
        public final long allocatedAt;

        public MemoryBlock(int id, long size, String purpose, long allocatedAt) {
            this.id = id;
            this.size = size;
            this.purpose = purpose;
            this.allocatedAt = allocatedAt;
        }

        @Override
        public String toString() {
            return String.format("MemoryBlock{id=%d, size=%d, purpose='%s', age=%dms}",
                id, size, purpose, System.currentTimeMillis() - allocatedAt);
        }
    }

    /**
     * Memory usage statistics
     */
    public static class MemoryStats {
        public final long totalAllocated;
        public final long totalFreed;
        public final long currentUsage;
        public final int activeBlocks;

        public MemoryStats(long totalAllocated, long totalFreed, long currentUsage, int activeBlocks) {
            this.totalAllocated = totalAllocated;
            this.totalFreed = totalFreed;
            this.currentUsage = currentUsage;
            this.activeBlocks = activeBlocks;
        }

        @Override
        public String toString() {
            return String.format("MemoryStats{allocated=%d, freed=%d, current=%d, blocks=%d}",
                totalAllocated, totalFreed, currentUsage, activeBlocks);
        }
    }
}
