/*
 * Hands out named sync points, each a CountDownLatch that waiting threads block on until the
 * expected number of signals arrive. createSyncPoint returns a generated id, which the caller
 * passes to signalSync, waitForSync, getSyncPointInfo and finally removeSyncPoint. The id map and
 * counter are the only shared state. The fence and barrier helpers keep no state: barriers sleep
 * the calling thread briefly, and fences are named objects reporting completion.
 */
package com.dordato.forge.render.gpu.sync;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages GPU synchronization operations for parallel command execution.
 * Handles memory barriers, fences, and GPU-CPU synchronization.
 */
public class GPUSynchronizationManager {

    /**
     * Keyed by the generated id, not the caller's name, so several points can share a base name.
     */
    private final ConcurrentHashMap<String, SyncPoint> syncPoints;
    /**
     * One counter feeds both sync point ids and fence names, so every id issued by this instance
     * gets a distinct numeric suffix.
     */
    private final AtomicInteger syncIdCounter;

    public GPUSynchronizationManager() {
        this.syncPoints = new ConcurrentHashMap<>();
        this.syncIdCounter = new AtomicInteger(0);
    }

    public void initialize() {
        // Initialization logic for GPU synchronization
    }

    /**
     * expectedThreads is the latch count: 0 makes the point complete at once, and a negative value
     * makes the CountDownLatch constructor throw IllegalArgumentException before anything is
     * stored.
     */
    public String createSyncPoint(String name, int expectedThreads) {
        // E.g. name "shadow" with the counter at 2 yields "shadow_3".
        String syncId = name + "_" + syncIdCounter.incrementAndGet();
        SyncPoint syncPoint = new SyncPoint(syncId, expectedThreads);
        syncPoints.put(syncId, syncPoint);
        return syncId;
    }

    /**
     * An unknown or removed id returns false at once, the same result as a timeout, so callers
     * cannot tell the two apart from the return value.
     */
    public boolean waitForSync(String syncId, long timeoutMs) throws InterruptedException {
        SyncPoint syncPoint = syncPoints.get(syncId);
        if (syncPoint == null) return false;

        // Returns true as soon as the latch reaches zero, or immediately if it already has; throws
        // InterruptedException if the waiting thread is interrupted.
        return syncPoint.latch.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void signalSync(String syncId) {
        SyncPoint syncPoint = syncPoints.get(syncId);
        if (syncPoint != null) {
            // countDown stops at zero, but signalCount keeps growing, so with expectedThreads 2
            // and three signals the info reports 3/2 and completed true.
            syncPoint.latch.countDown();
            syncPoint.signalCount.incrementAndGet();
        }
    }

    /**
     * After removal, signalSync for this id does nothing, so any thread still in waitForSync runs
     * until its timeout; remove only once waiters are done.
     */
    public void removeSyncPoint(String syncId) {
        syncPoints.remove(syncId);
    }

    public void syncGPUWithCPU() {
        // In practice, this would issue GPU synchronization commands
        // For now, just a brief pause to allow GPU to catch up
        try {
            // Sleeps the calling thread for 1 ms; memoryBarrier calls this too, so every barrier
            // blocks its caller for at least that long.
            Thread.sleep(1);
        } catch (InterruptedException e) {
            // Restores the interrupt flag the sleep cleared, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public GPUFence createFence(String name) {
        // Simplified GPU fence simulation
        return new GPUFence(name + "_" + syncIdCounter.incrementAndGet());
    }

    public boolean waitForFence(GPUFence fence, long timeoutMs) {
        // Simplified fence wait
        return true; // Assume completion
    }

    /**
     * Every barrier type, including ALL, is handled the same way.
     */
    public void memoryBarrier(MemoryBarrierType barrierType) {
        // Simulate memory barrier operation
        syncGPUWithCPU();
    }

    public void deleteFence(String fenceName) {
        // Simplified fence deletion
    }

    public SyncPointInfo getSyncPointInfo(String syncId) {
        SyncPoint syncPoint = syncPoints.get(syncId);
        if (syncPoint == null) return null;

        // A point-in-time copy; completed is true once the latch count reaches zero, which for
        // expectedThreads 0 is true from creation.
        return new SyncPointInfo(
            syncId,
            syncPoint.expectedThreads,
            syncPoint.signalCount.get(),
            syncPoint.latch.getCount() == 0
        );
    }

    public void clearAll() {
        syncPoints.clear();
    }

    public void shutdown() {
        clearAll();
    }

    private static class SyncPoint {
        public final String id;
        public final int expectedThreads;
        public final CountDownLatch latch;
        public final AtomicInteger signalCount;
        public final long createdAt;

        public SyncPoint(String id, int expectedThreads) {
            this.id = id;
            this.expectedThreads = expectedThreads;
            this.latch = new CountDownLatch(expectedThreads);
            this.signalCount = new AtomicInteger(0);
            this.createdAt = System.currentTimeMillis();
        }
    }

    /**
     * Immutable snapshot returned by getSyncPointInfo, safe to keep after the sync point is
     * removed.
     */
    public static class SyncPointInfo {
        public final String id;
        public final int expectedThreads;
        public final int currentSignals;
        public final boolean completed;

        public SyncPointInfo(String id, int expectedThreads, int currentSignals, boolean completed) {
            this.id = id;
            this.expectedThreads = expectedThreads;
            this.currentSignals = currentSignals;
            this.completed = completed;
        }

        @Override
        public String toString() {
            return String.format("SyncPointInfo{id='%s', progress=%d/%d, completed=%s}",
                id, currentSignals, expectedThreads, completed);
        }
    }

    /**
     * Simplified GPU Fence representation
     */
    public static class GPUFence {
        private final String name;
        private final long creationTime;

        public GPUFence(String name) {
            this.name = name;
            this.creationTime = System.currentTimeMillis();
        }

        public String getName() {
            return name;
        }

        public long getCreationTime() {
            return creationTime;
        }

        public boolean isCompleted() {
            // Simplified completion check - in reality, query GPU state
            return true;
        }
    }

    /**
     * Memory barrier types for GPU synchronization
     */
    public enum MemoryBarrierType {
        VERTEX_ATTRIB_ARRAY,
        ELEMENT_ARRAY,
        UNIFORM,
        TEXTURE_FETCH,
        SHADER_IMAGE_ACCESS,
        COMMAND,
        PIXEL_BUFFER,
        TEXTURE_UPDATE,
        BUFFER_UPDATE,
        FRAMEBUFFER,
        TRANSFORM_FEEDBACK,
        ATOMIC_COUNTER,
        SHADER_STORAGE,
        ALL
    }
}
