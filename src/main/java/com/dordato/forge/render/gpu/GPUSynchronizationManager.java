/*
 * Coordinates OpenGL sync objects, memory barriers and CPU-side thread rendezvous for a renderer.
 * initialize() must run first on a thread whose GL context is current, because the capability
 * flags it sets gate later GL calls. Without it, createFence returns only invalid placeholder
 * fences and memoryBarrier does nothing. Fences are stored by name, waited on through
 * glClientWaitSync, and deleted one at a time or at shutdown; fence creations and wait time feed
 * the counters that getSyncStats snapshots. Thread coordination comes in two forms: named
 * SynchronizationPoints, where each arriving caller counts down a latch and waits for the rest,
 * and globalSync, which hands one latch to every registered ThreadSyncState and blocks until each
 * thread reports in through checkAndSync.
 */
package com.dordato.forge.render.gpu;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

/**
 * GPU Memory Synchronization Manager
 * 
 * Provides GPU memory synchronization, fence-based resource management,
 * and thread coordination mechanisms.
 * 
 * Features:
 * - GPU fence synchronization
 * - Memory barriers for different resource types
 * - Thread synchronization points and global sync
 */
public class GPUSynchronizationManager {
    private static final Logger LOGGER = LogManager.getLogger();
    
    // Configuration
    private static final long DEFAULT_TIMEOUT_MS = 5000; // 5 second timeout
    private static final int MAX_FENCE_OBJECTS = 1000;
    private static final int MAX_SYNC_POINTS = 100;
    
    // Synchronization objects
    private final Map<String, GPUFence> activeFences = new ConcurrentHashMap<>();
    /**
     * Holds sync handles pre-created by initializeFencePool. createFence takes one handle per call
     * and deletes it instead of reusing it, so after initialization the queue only shrinks, and
     * shutdown deletes whatever remains.
     */
    private final Queue<Long> fencePool = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by name. Creating a point under an existing name replaces the mapping, so later
     * waitAtSyncPoint calls reach the new point while threads already blocked stay on the old
     * latch.
     */
    private final Map<String, SynchronizationPoint> syncPoints = new ConcurrentHashMap<>();
    /**
     * Keyed by the id of the registering thread, so each thread has at most one entry. The map
     * size is the number of arrivals globalSync waits for.
     */
    private final Map<Long, ThreadSyncState> threadStates = new ConcurrentHashMap<>();
    
    // Threading coordination
    private final ReentrantLock globalSyncLock = new ReentrantLock();
    private final Condition globalSyncCondition = globalSyncLock.newCondition();
    /**
     * Counts barriers issued since the last resetStats. It is not incremented when barriers are
     * unsupported or when glMemoryBarrier throws, because the increment follows the call inside
     * the try.
     */
    private final AtomicLong memoryBarrierCounter = new AtomicLong(0);
    /**
     * Holds the latest barrier type per thread name; entries here are only overwritten.
     */
    private final Map<String, MemoryBarrierType> activeBarriers = new ConcurrentHashMap<>();
    
    // Statistics
    private final AtomicLong totalSyncOperations = new AtomicLong(0);
    /**
     * Sum in nanoseconds of every completed glClientWaitSync call, including those that returned a
     * timeout or error code.
     */
    private final AtomicLong totalWaitTime = new AtomicLong(0);
    /**
     * Number of fence waits in progress. It is raised before the wait and lowered in a finally
     * block, so an exception cannot leave it raised.
     */
    private final AtomicInteger activeSyncOperations = new AtomicInteger(0);
    
    // Capabilities
    private boolean fenceSyncSupported = false;
    /**
     * Written by detectSyncCapabilities; they stay false if initialize is never called or fails
     * before detection.
     */
    private boolean memoryBarrierSupported = false;
    private boolean shaderStorageBarrierSupported = false;
    private boolean textureBarrierSupported = false;
    
    // Thread pools
    private final ExecutorService syncExecutor = Executors.newCachedThreadPool(r -> 
        new Thread(r, "GPU-Sync-Manager"));
    
    /**
     * Memory barrier types for different GPU operations
     */
    public enum MemoryBarrierType {
        /**
         * Each constant maps to one glMemoryBarrier bit in getBarrierBits; SHADER_STORAGE maps to
         * 0 when SSBO barriers are unsupported.
         */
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
    
    /**
     * GPU fence object for synchronization
     */
    public static class GPUFence {
        /**
         * name is the activeFences key. fenceId is the GLsync handle, or 0 with valid false for
         * placeholders returned when fence sync is unavailable or creation fails.
         */
        private final String name;
        private final long fenceId;
        private final boolean valid;
        /**
         * Set only after a successful wait and never reset, since a GL fence sync object stays
         * signaled once signaled.
         */
        private final AtomicBoolean completed = new AtomicBoolean(false);
        /**
         * A System.nanoTime reading, meaningful only when compared with another nanoTime value.
         */
        private final long creationTime;
        
        public GPUFence(String name, long fenceId, boolean valid) {
            this.name = name;
            this.fenceId = fenceId;
            this.valid = valid;
            this.creationTime = System.nanoTime();
        }
        
        public String getName() { return name; }
        public long getFenceId() { return fenceId; }
        public boolean isValid() { return valid; }
        public boolean isCompleted() { return completed.get(); }
        public long getCreationTime() { return creationTime; }
        
        public void markCompleted() { completed.set(true); }
    }
    
    /**
     * Synchronization point for thread coordination
     */
    public static class SynchronizationPoint {
        private final String name;
        /**
         * Starts at threadCount, and each await call removes one count, so the latch opens once
         * threadCount calls have arrived. Example: with threadCount 3, the first two callers block
         * until the third brings the count to zero.
         */
        private final CountDownLatch latch;
        private final AtomicBoolean released = new AtomicBoolean(false);
        
        public SynchronizationPoint(String name, int threadCount) {
            this.name = name;
            this.latch = new CountDownLatch(threadCount);
        }
        
        /**
         * Counts the caller's arrival before waiting, so an arrival that times out still counts
         * toward later ones, and a thread that calls twice counts twice. After release it returns
         * true without touching the latch. With threadCount 0 the latch is already open and every
         * call returns true at once.
         */
        public boolean await(long timeoutMs) {
            if (released.get()) {
                return true;
            }
            
            try {
                latch.countDown();
                return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by latch.await so the caller can still
                // observe it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        
        /**
         * Sets released first so later await calls skip the latch. It then drains the count to
         * zero, which wakes every thread blocked in await with a true result.
         */
        public void release() {
            released.set(true);
            // Release any waiting threads
            while (latch.getCount() > 0) {
                latch.countDown();
            }
        }
        
        public String getName() { return name; }
        /**
         * Remaining arrivals needed to open the latch, not the number of threads currently
         * blocked.
         */
        public long getWaitingCount() { return latch.getCount(); }
    }
    
    /**
     * Thread synchronization state
     */
    public static class ThreadSyncState {
        private final long threadId;
        private final String name;
        /**
         * syncLatch is volatile because globalSync writes it from the coordinating thread while
         * the registered thread reads it in checkAndSync.
         */
        private volatile CountDownLatch syncLatch;
        private final AtomicBoolean syncRequested = new AtomicBoolean(false);
        
        public ThreadSyncState(long threadId, String name) {
            this.threadId = threadId;
            this.name = name;
        }
        
        /**
         * Stores the latch before setting the flag, so a thread that sees syncRequested true also
         * sees this latch.
         */
        public void requestSync(CountDownLatch latch) {
            this.syncLatch = latch;
            syncRequested.set(true);
        }
        
        /**
         * Answers at most one request: it counts the latch down once and clears the flag, so
         * repeated calls before the next requestSync return false.
         */
        public boolean checkAndSync() {
            if (syncRequested.get() && syncLatch != null) {
                syncLatch.countDown();
                syncRequested.set(false);
                return true;
            }
            return false;
        }
        
        public long getThreadId() { return threadId; }
        public String getName() { return name; }
    }
    
    /**
     * Initialize GPU synchronization manager
     */
    public void initialize() {
        // Both steps call into GL, so the calling thread needs a current context; LWJGL's
        // GL.getCapabilities throws without one. Any exception is logged and swallowed, leaving
        // unset capability flags false.
        try {
            // Detect GPU capabilities
            detectSyncCapabilities();
            
            // Initialize fence pool
            initializeFencePool();
            
            LOGGER.info("GPU Synchronization Manager initialized - Fence sync: {}, Memory barriers: {}, " +
                "SSBO barriers: {}, Texture barriers: {}", 
                fenceSyncSupported, memoryBarrierSupported, shaderStorageBarrierSupported, textureBarrierSupported);
                
        } catch (Exception e) {
            LOGGER.error("Failed to initialize GPU Synchronization Manager", e);
        }
    }
    
    /**
     * Detect GPU synchronization capabilities
     */
    private void detectSyncCapabilities() {
        // Detect ARB_sync extension
        fenceSyncSupported = GL.getCapabilities().GL_ARB_sync;
        
        // Detect memory barriers (GL 4.2+)
        memoryBarrierSupported = GL.getCapabilities().GL_ARB_shader_image_load_store ||
                                 GL.getCapabilities().OpenGL42;
        
        // Detect shader storage buffer barriers (GL 4.3+)
        shaderStorageBarrierSupported = GL.getCapabilities().GL_ARB_shader_storage_buffer_object ||
                                       GL.getCapabilities().OpenGL43;
        
        // Detect texture barriers (GL 4.5+)
        textureBarrierSupported = GL.getCapabilities().GL_ARB_texture_barrier ||
                                 GL.getCapabilities().OpenGL45;
        
        // Each flag is true if either the extension or the core version that contains it is
        // present. For example, a GL 4.3 context enables SSBO barriers even without the
        // ARB_shader_storage_buffer_object extension string.
        LOGGER.info("GPU sync capabilities detected - Fence: {}, Memory: {}, SSBO: {}, Texture: {}",
            fenceSyncSupported, memoryBarrierSupported, shaderStorageBarrierSupported, textureBarrierSupported);
    }
    
    /**
     * Initialize fence object pool
     */
    private void initializeFencePool() {
        // Inserts up to 50 fences into the current command stream; a zero return is skipped, so
        // the pool may hold fewer.
        if (fenceSyncSupported) {
            // Pre-allocate some fence objects
            for (int i = 0; i < 50; i++) {
                long fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                if (fence != 0) {
                    fencePool.offer(fence);
                }
            }
            LOGGER.info("Initialized fence pool with {} fence objects", fencePool.size());
        }
    }
    
    /**
     * Create GPU fence for synchronization
     */
    public GPUFence createFence(String name) {
        // The placeholder fence is not stored in activeFences, so waitForFence(name) reports it as
        // not found, while waitForFence(fence) returns true at once.
        if (!fenceSyncSupported) {
            LOGGER.warn("Fence synchronization not supported, creating dummy fence for {}", name);
            return new GPUFence(name, 0, false);
        }
        
        try {
            // Try to get fence from pool
            Long fence = fencePool.poll();
            // The pooled handle is deleted because a GL sync object cannot be re-armed; only a
            // fresh glFenceSync marks the current point in the command stream.
            if (fence != null) {
                GL32.glDeleteSync(fence);
            }
            fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            
            // glFenceSync returns 0 on failure; the resulting invalid fence is returned to the
            // caller but not stored.
            if (fence != 0) {
                GPUFence gpuFence = new GPUFence(name, fence, true);
                // Reusing a name deletes the older GL sync object, so it is not left allocated
                // after its entry is overwritten.
                GPUFence previous = activeFences.put(name, gpuFence);
                if (previous != null && previous.isValid()) {
                    GL32.glDeleteSync(previous.getFenceId());
                }
                // Counts fence creations only, yet getAverageWaitTimeMs divides total wait time by
                // this number.
                totalSyncOperations.incrementAndGet();
                
                LOGGER.debug("Created GPU fence '{}' with ID {}", name, fence);
                return gpuFence;
            } else {
                LOGGER.error("Failed to create GPU fence for {}", name);
                return new GPUFence(name, 0, false);
            }
        } catch (Exception e) {
            LOGGER.error("Error creating GPU fence for {}", name, e);
            return new GPUFence(name, 0, false);
        }
    }
    
    /**
     * Wait for GPU fence completion with timeout
     */
    public boolean waitForFence(String name, long timeoutMs) {
        // Unknown names return false, including placeholder fences that were never stored.
        GPUFence fence = activeFences.get(name);
        if (fence == null) {
            LOGGER.warn("Fence '{}' not found", name);
            return false;
        }
        
        return waitForFence(fence, timeoutMs);
    }
    
    /**
     * Wait for GPU fence completion
     */
    public boolean waitForFence(GPUFence fence, long timeoutMs) {
        if (!fence.isValid()) {
            return true; // Dummy fences are always completed
        }
        
        // Start time in nanoseconds so the measured wait can be added to totalWaitTime.
        long startTime = System.nanoTime();
        activeSyncOperations.incrementAndGet();
        
        try {
            // GL_SYNC_FLUSH_COMMANDS_BIT flushes pending commands first, so the wait cannot stall
            // until timeout on commands that were never submitted. The timeout is scaled from
            // milliseconds to nanoseconds: 5 ms becomes 5,000,000.
            int result = GL32.glClientWaitSync(fence.getFenceId(), 
                GL32.GL_SYNC_FLUSH_COMMANDS_BIT, timeoutMs * 1_000_000); // Convert to nanoseconds
            
            long waitTime = System.nanoTime() - startTime;
            totalWaitTime.addAndGet(waitTime);
            
            // GL_ALREADY_SIGNALED means the fence finished before the call and
            // GL_CONDITION_SATISFIED means it finished during the wait; both count as success.
            // GL_TIMEOUT_EXPIRED and GL_WAIT_FAILED return false.
            boolean completed = result == GL32.GL_ALREADY_SIGNALED || result == GL32.GL_CONDITION_SATISFIED;
            
            if (completed) {
                LOGGER.debug("Fence '{}' completed in {} ms", fence.getName(), waitTime / 1_000_000.0);
                fence.markCompleted();
            } else if (result == GL32.GL_TIMEOUT_EXPIRED) {
                LOGGER.warn("Fence '{}' timed out after {} ms", fence.getName(), timeoutMs);
            } else {
                LOGGER.error("Fence '{}' wait failed with result {}", fence.getName(), result);
            }
            
            return completed;
            
        } catch (Exception e) {
            LOGGER.error("Error waiting for fence '{}'", fence.getName(), e);
            return false;
        } finally {
            activeSyncOperations.decrementAndGet();
        }
    }
    
    /**
     * Wait for multiple fences
     */
    public boolean waitForAllFences(List<String> fenceNames, long timeoutMs) {
        // Waits in list order against one shared budget instead of giving each fence the full
        // timeout. Example: with timeoutMs 100 and a first wait of 40 ms, the second fence gets
        // about 60 ms. An empty list returns true, and the loop stops at the first fence that is
        // missing, times out or fails.
        long startTime = System.currentTimeMillis();
        
        for (String name : fenceNames) {
            long remainingTime = timeoutMs - (System.currentTimeMillis() - startTime);
            if (remainingTime <= 0) {
                LOGGER.warn("Timeout waiting for all fences, remaining: {}", 
                    fenceNames.subList(fenceNames.indexOf(name), fenceNames.size()));
                return false;
            }
            
            if (!waitForFence(name, remainingTime)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Delete fence
     */
    public void deleteFence(String name) {
        // Removes the entry before deleting the handle, so a later waitForFence(name) reports it
        // as not found. Placeholder fences are only removed from the map.
        GPUFence fence = activeFences.remove(name);
        if (fence != null && fence.isValid()) {
            try {
                GL32.glDeleteSync(fence.getFenceId());
                LOGGER.debug("Deleted GPU fence '{}'", name);
            } catch (Exception e) {
                LOGGER.error("Error deleting fence '{}'", name, e);
            }
        }
    }
    
    /**
     * Issue memory barrier for specific resource type
     */
    public void memoryBarrier(MemoryBarrierType barrierType) {
        // Without GL 4.2 barrier support the call is a logged no-op, and neither the counter nor
        // the per-thread record changes.
        if (!memoryBarrierSupported) {
            LOGGER.debug("Memory barriers not supported, skipping {}", barrierType);
            return;
        }
        
        try {
            // For SHADER_STORAGE without SSBO barrier support this yields 0, so glMemoryBarrier
            // receives no bits.
            int barriers = getBarrierBits(barrierType);
            
            // Issue the memory barrier
            GL42.glMemoryBarrier(barriers);
            
            // Update statistics
            memoryBarrierCounter.incrementAndGet();
            // Keyed by thread name, so threads that share a name overwrite each other's entry.
            activeBarriers.put(Thread.currentThread().getName(), barrierType);
            
            LOGGER.debug("Issued memory barrier: {}", barrierType);
            
        } catch (Exception e) {
            LOGGER.error("Error issuing memory barrier {}", barrierType, e);
        }
    }
    
    /**
     * Get OpenGL barrier bits for barrier type
     */
    private int getBarrierBits(MemoryBarrierType barrierType) {
        // Maps each enum constant to its GL bit. The default branch is reached only by a constant
        // without a case here, and then requests every barrier.
        switch (barrierType) {
            case VERTEX_ATTRIB_ARRAY:
                return GL42.GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT;
            case ELEMENT_ARRAY:
                return GL42.GL_ELEMENT_ARRAY_BARRIER_BIT;
            case UNIFORM:
                return GL42.GL_UNIFORM_BARRIER_BIT;
            case TEXTURE_FETCH:
                return GL42.GL_TEXTURE_FETCH_BARRIER_BIT;
            case SHADER_IMAGE_ACCESS:
                return GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT;
            case COMMAND:
                return GL42.GL_COMMAND_BARRIER_BIT;
            case PIXEL_BUFFER:
                return GL42.GL_PIXEL_BUFFER_BARRIER_BIT;
            case TEXTURE_UPDATE:
                return GL42.GL_TEXTURE_UPDATE_BARRIER_BIT;
            case BUFFER_UPDATE:
                return GL42.GL_BUFFER_UPDATE_BARRIER_BIT;
            case FRAMEBUFFER:
                return GL42.GL_FRAMEBUFFER_BARRIER_BIT;
            case TRANSFORM_FEEDBACK:
                return GL42.GL_TRANSFORM_FEEDBACK_BARRIER_BIT;
            case ATOMIC_COUNTER:
                return GL42.GL_ATOMIC_COUNTER_BARRIER_BIT;
            case SHADER_STORAGE:
                return shaderStorageBarrierSupported ? GL43.GL_SHADER_STORAGE_BARRIER_BIT : 0;
            case ALL:
                return GL42.GL_ALL_BARRIER_BITS;
            default:
                return GL42.GL_ALL_BARRIER_BITS;
        }
    }
    
    /**
     * Create synchronization point for thread coordination
     */
    public SynchronizationPoint createSyncPoint(String name, int threadCount) {
        // threadCount is the number of await calls needed to open the point; CountDownLatch
        // rejects a negative count with IllegalArgumentException.
        SynchronizationPoint syncPoint = new SynchronizationPoint(name, threadCount);
        syncPoints.put(name, syncPoint);
        
        LOGGER.debug("Created synchronization point '{}' for {} threads", name, threadCount);
        return syncPoint;
    }
    
    /**
     * Wait at synchronization point
     */
    public boolean waitAtSyncPoint(String name, long timeoutMs) {
        // Each call counts as one arrival at the named point; see SynchronizationPoint.await for
        // how a timed-out arrival still counts.
        SynchronizationPoint syncPoint = syncPoints.get(name);
        if (syncPoint == null) {
            LOGGER.warn("Synchronization point '{}' not found", name);
            return false;
        }
        
        return syncPoint.await(timeoutMs);
    }
    
    /**
     * Register thread for synchronization
     */
    public void registerThread(String threadName) {
        // Registers the calling thread, not a thread called threadName; the name serves only as a
        // label in logs.
        long threadId = Thread.currentThread().getId();
        ThreadSyncState state = new ThreadSyncState(threadId, threadName);
        // A second registration from the same thread replaces its state. A thread that exits
        // without unregistering stays in the map and is counted by every later globalSync.
        threadStates.put(threadId, state);
        
        LOGGER.debug("Registered thread '{}' (ID: {}) for synchronization", threadName, threadId);
    }
    
    /**
     * Unregister thread from synchronization
     */
    public void unregisterThread() {
        long threadId = Thread.currentThread().getId();
        // Must be called on the thread that registered, since the key is the current thread's id.
        ThreadSyncState state = threadStates.remove(threadId);
        if (state != null) {
            LOGGER.debug("Unregistered thread '{}' (ID: {}) from synchronization", state.getName(), threadId);
        }
    }
    
    /**
     * Called by a registered thread: counts it down if a global synchronization waits for it
     */
    public boolean checkAndSync() {
        // Returns true only when a pending request was answered; unregistered callers and threads
        // with no pending request get false.
        ThreadSyncState state = threadStates.get(Thread.currentThread().getId());
        return state != null && state.checkAndSync();
    }
    
    /**
     * Coordinate global synchronization across all registered threads
     */
    public boolean globalSync(long timeoutMs) {
        // The lock lets only one global sync run at a time. threadCount is read once, so the latch
        // needs one checkAndSync from each thread registered at that moment. If any of them never
        // calls it, this call waits the full timeout and returns false. After a timeout, threads
        // that had not answered keep their request and count down the old latch on their next
        // checkAndSync.
        globalSyncLock.lock();
        try {
            int threadCount = threadStates.size();
            // With no registered threads it returns true without waiting.
            if (threadCount == 0) {
                return true; // No threads to synchronize
            }
            
            CountDownLatch latch = new CountDownLatch(threadCount);
            
            // Request sync from all threads
            for (ThreadSyncState state : threadStates.values()) {
                state.requestSync(latch);
            }
            
            // Wait for all threads to sync
            boolean completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            
            if (completed) {
                LOGGER.debug("Global synchronization completed for {} threads", threadCount);
            } else {
                LOGGER.warn("Global synchronization timed out after {} ms", timeoutMs);
            }
            
            return completed;
            
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.error("Global synchronization interrupted", e);
            return false;
        } finally {
            globalSyncLock.unlock();
        }
    }
    
    /**
     * Get synchronization statistics
     */
    public SyncStats getSyncStats() {
        // Counters are read one at a time without the lock, so a snapshot can mix values from
        // before and after a concurrent operation.
        return new SyncStats(
            totalSyncOperations.get(),
            totalWaitTime.get(),
            activeSyncOperations.get(),
            memoryBarrierCounter.get(),
            activeFences.size(),
            syncPoints.size(),
            threadStates.size()
        );
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        // activeSyncOperations is left unchanged because it tracks waits still in progress; the
        // map sizes reflect live objects rather than totals.
        totalSyncOperations.set(0);
        totalWaitTime.set(0);
        memoryBarrierCounter.set(0);
        LOGGER.info("GPU synchronization statistics reset");
    }
    
    /**
     * Shutdown synchronization manager
     */
    public void shutdown() {
        // Deletes GL sync objects, so it needs the context current on this thread. A failed delete
        // is logged at debug level and does not stop the rest of shutdown.
        LOGGER.info("Shutting down GPU Synchronization Manager...");
        
        // Delete all active fences
        for (GPUFence fence : activeFences.values()) {
            if (fence.isValid()) {
                try {
                    GL32.glDeleteSync(fence.getFenceId());
                } catch (Exception e) {
                    LOGGER.debug("Error deleting fence during shutdown", e);
                }
            }
        }
        activeFences.clear();
        
        // Clear fence pool
        while (!fencePool.isEmpty()) {
            // The null check covers another thread draining the queue between isEmpty and poll.
            Long fence = fencePool.poll();
            if (fence != null && fence != 0) {
                try {
                    GL32.glDeleteSync(fence);
                } catch (Exception e) {
                    LOGGER.debug("Error deleting pooled fence during shutdown", e);
                }
            }
        }
        
        // Release all synchronization points
        for (SynchronizationPoint syncPoint : syncPoints.values()) {
            // Each release wakes threads blocked at that point with a true result before the map
            // is cleared, so none stays blocked on a point that can no longer be reached by name.
            syncPoint.release();
        }
        syncPoints.clear();
        
        // Shutdown executor
        syncExecutor.shutdown();
        try {
            // Gives running tasks up to five seconds before interrupting them with shutdownNow.
            if (!syncExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                syncExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            syncExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        // Clear thread states
        threadStates.clear();
        
        LOGGER.info("GPU Synchronization Manager shutdown complete");
    }
    
    /**
     * Synchronization statistics
     */
    public static class SyncStats {
        /**
         * Immutable snapshot built by getSyncStats. The operation, wait and barrier figures are
         * totals since the last resetStats; the remaining fields are live values at the time of
         * the call.
         */
        public final long totalSyncOperations;
        public final long totalWaitTimeNanos;
        public final int activeSyncOperations;
        public final long memoryBarrierCount;
        public final int activeFenceCount;
        public final int syncPointCount;
        public final int registeredThreadCount;
        
        public SyncStats(long totalSyncOperations, long totalWaitTimeNanos, int activeSyncOperations,
                        long memoryBarrierCount, int activeFenceCount, int syncPointCount,
                        int registeredThreadCount) {
            this.totalSyncOperations = totalSyncOperations;
            this.totalWaitTimeNanos = totalWaitTimeNanos;
            this.activeSyncOperations = activeSyncOperations;
            this.memoryBarrierCount = memoryBarrierCount;
            this.activeFenceCount = activeFenceCount;
            this.syncPointCount = syncPointCount;
            this.registeredThreadCount = registeredThreadCount;
        }
        
        /**
         * Divides total wait by fence creations. Example: 4 fences and 8,000,000 ns of waiting
         * give 8.0 ms / 4 = 2.0 ms. With no fences created it returns 0.0.
         */
        public double getAverageWaitTimeMs() {
            return totalSyncOperations > 0 ? 
                (totalWaitTimeNanos / 1_000_000.0) / totalSyncOperations : 0.0;
        }
    }
}
