/*
 * Creates OpenGL array buffers and fence syncs and tracks them, so vertex data can be written to
 * the GPU either directly or through a queue. A buffer is persistently mapped with glBufferStorage
 * and glMapBufferRange when buffer storage is available, the usage allows it and the cap is not
 * reached. Otherwise it is a plain glBufferData buffer, and both kinds come back as the same
 * PersistentBuffer record. Writes either run at once through updateBufferSync or are queued and
 * applied later by processPendingUpdates, which completes each task's future. Fence syncs stay in
 * a map until deleted, and atomic counters feed AsyncGPUStats.
 */
package com.dordato.forge.client;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL44;

/**
 * Asynchronous GPU operations manager for reduced stalls and improved performance.
 * Implements persistent mapped buffers, async transfers, and sync object management.
 */
public class AsyncGPUManager {
    
    private static final Logger LOGGER = LogManager.getLogger("Dordato-AsyncGPU");
    
    // Buffer management
    private final Map<String, PersistentBuffer> persistentBuffers = new ConcurrentHashMap<>();
    /**
     * Filled by updateBufferAsync and drained by processPendingUpdates, at most ten tasks per
     * drain; tasks are applied in the order they were offered.
     */
    private final Queue<BufferUpdateTask> bufferUpdateQueue = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by the fence handle cast to int; createSync, deleteSync and shutdown all use that same
     * truncated key.
     */
    private final Map<Integer, SyncObject> activeSyncs = new ConcurrentHashMap<>();
    
    // Thread pools for async operations
    private final ExecutorService bufferWorkerPool;
    private final ExecutorService uploadWorkerPool;
    
    // Performance tracking
    private final AtomicInteger buffersCreated = new AtomicInteger(0);
    /**
     * Counts every completed write, whether it came through the queue or a direct updateBufferSync
     * call.
     */
    private final AtomicInteger asyncUploads = new AtomicInteger(0);
    private final AtomicInteger syncWaits = new AtomicInteger(0);
    /**
     * Counts waits that ended signaled or satisfied; it is the numerator of the stall avoidance
     * ratio.
     */
    private final AtomicInteger stallsAvoided = new AtomicInteger(0);
    private final AtomicLong totalBytesStreamed = new AtomicLong(0);
    /**
     * Summed nanoseconds spent inside updateBufferSync, used with totalBytesStreamed for the
     * average upload speed.
     */
    private final AtomicLong totalUploadTime = new AtomicLong(0);
    
    // Configuration
    private int maxPersistentBuffers = 32;
    /**
     * Read once by the constructor to size the fixed pool; changing it later has no effect on the
     * pool.
     */
    private int bufferWorkerThreads = 2;
    private int uploadWorkerThreads = 1;
    private long maxSyncWaitTime = 1000000; // 1ms in nanoseconds
    /**
     * Starts true, but checkGLExtensions clears it during construction when GL_ARB_buffer_storage
     * is missing.
     */
    private boolean enablePersistentMapping = true;
    private boolean enableAsyncUploads = true;
    
    // Buffer usage patterns
    public enum BufferUsage {
        /**
         * The first three constants carry glBufferData usage hints. The persistent ones carry
         * glBufferStorage flag sets. STATIC is the only one with supportsPersistent false, so it
         * always takes the regular path.
         */
        STATIC(GL15.GL_STATIC_DRAW, false),          // Infrequent updates
        DYNAMIC(GL15.GL_DYNAMIC_DRAW, true),         // Frequent updates
        STREAM(GL15.GL_STREAM_DRAW, true),           // Every frame updates
        PERSISTENT_READ(GL44.GL_DYNAMIC_STORAGE_BIT | GL44.GL_MAP_PERSISTENT_BIT | GL30.GL_MAP_READ_BIT, true), // CPU read, GPU write
        PERSISTENT_WRITE(GL44.GL_DYNAMIC_STORAGE_BIT | GL44.GL_MAP_PERSISTENT_BIT | GL30.GL_MAP_WRITE_BIT, true), // CPU write, GPU read
        PERSISTENT_COHERENT(GL44.GL_DYNAMIC_STORAGE_BIT | GL44.GL_MAP_COHERENT_BIT | GL44.GL_MAP_PERSISTENT_BIT | GL30.GL_MAP_WRITE_BIT, true); // No explicit flushes needed
        
        public final int glUsage;
        public final boolean supportsPersistent;
        
        BufferUsage(int glUsage, boolean supportsPersistent) {
            this.glUsage = glUsage;
            this.supportsPersistent = supportsPersistent;
        }
    }
    
    /**
     * GL.getCapabilities is called through checkGLExtensions, so an OpenGL context must be current
     * on the constructing thread, or LWJGL throws.
     */
    public AsyncGPUManager() {
        // Create thread pools for async operations
        this.bufferWorkerPool = Executors.newFixedThreadPool(bufferWorkerThreads, new NamedThreadFactory("Dordato-BufferWorker"));
        this.uploadWorkerPool = Executors.newFixedThreadPool(uploadWorkerThreads, new NamedThreadFactory("Dordato-UploadWorker"));
        
        // Check OpenGL extensions
        checkGLExtensions();
        
        LOGGER.info("AsyncGPUManager initialized with {} buffer workers and {} upload workers",
                   bufferWorkerThreads, uploadWorkerThreads);
    }
    
    /**
     * Check for required OpenGL extensions
     */
    private void checkGLExtensions() {
        // Both flags come from the capabilities of the context current on this thread; the
        // persistent mapping flag reads the same buffer storage extension.
        boolean hasBufferStorage = org.lwjgl.opengl.GL.getCapabilities().GL_ARB_buffer_storage;
        boolean hasSync = org.lwjgl.opengl.GL.getCapabilities().GL_ARB_sync;
        boolean hasPersistentMapping = org.lwjgl.opengl.GL.getCapabilities().GL_ARB_buffer_storage;
        
        if (!hasBufferStorage) {
            LOGGER.warn("GL_ARB_buffer_storage not available, disabling persistent mapping");
            enablePersistentMapping = false;
        }
        
        if (!hasSync) {
            LOGGER.warn("GL_ARB_sync not available, async operations may be less efficient");
        }
        
        LOGGER.info("OpenGL extensions - Buffer Storage: {}, Sync: {}, Persistent Mapping: {}",
                   hasBufferStorage, hasSync, hasPersistentMapping);
    }
    
    /**
     * Create a persistent mapped buffer for zero-overhead GPU communication
     */
    public PersistentBuffer createPersistentBuffer(String name, int size, BufferUsage usage) {
        // STATIC usage, or a disabled mapping flag, returns an unregistered regular buffer.
        // getBuffer cannot find such a buffer, and it does not count toward maxPersistentBuffers.
        if (!enablePersistentMapping || !usage.supportsPersistent) {
            return createRegularBuffer(name, size, usage);
        }
        
        // Only mapped buffers in the map count. A name that is already present is replaced by put
        // further down, so the size does not grow for a repeated name.
        if (persistentBuffers.size() >= maxPersistentBuffers) {
            LOGGER.warn("Maximum persistent buffers reached, creating regular buffer instead");
            return createRegularBuffer(name, size, usage);
        }
        
        int bufferId = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bufferId);
        
        // Allocate buffer with persistent mapping flags
        GL44.glBufferStorage(GL15.GL_ARRAY_BUFFER, size, usage.glUsage);
        
        // Map buffer persistently
        int mapFlags = (usage.glUsage & (GL30.GL_MAP_READ_BIT | GL30.GL_MAP_WRITE_BIT)) | GL44.GL_MAP_PERSISTENT_BIT;
        if (usage == BufferUsage.PERSISTENT_COHERENT) {
            mapFlags |= GL44.GL_MAP_COHERENT_BIT;
        } else if ((mapFlags & GL30.GL_MAP_WRITE_BIT) != 0) {
            mapFlags |= GL30.GL_MAP_FLUSH_EXPLICIT_BIT;
        }
        
        // The whole range, from 0 to size, stays mapped for the buffer's lifetime; shutdown is
        // where it is unmapped.
        ByteBuffer mappedBuffer = GL30.glMapBufferRange(GL15.GL_ARRAY_BUFFER, 0, size, mapFlags);
        
        // On a failed map the freshly generated buffer is deleted, and the regular fallback
        // generates a new one.
        if (mappedBuffer == null) {
            LOGGER.error("Failed to map buffer {} persistently", name);
            GL15.glDeleteBuffers(bufferId);
            return createRegularBuffer(name, size, usage);
        }
        
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        
        PersistentBuffer persistentBuffer = new PersistentBuffer(name, bufferId, mappedBuffer, 
                                                               size, usage, true);
        persistentBuffers.put(name, persistentBuffer);
        
        buffersCreated.incrementAndGet();
        LOGGER.debug("Created persistent buffer {} ({} bytes)", name, size);
        
        return persistentBuffer;
    }
    
    /**
     * Create a regular (non-persistent) buffer
     */
    private PersistentBuffer createRegularBuffer(String name, int size, BufferUsage usage) {
        int bufferId = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bufferId);
        // Persistent usages hold storage bit sets, not valid glBufferData hints, so they fall back
        // to GL_DYNAMIC_DRAW.
        int glUsage = (usage == BufferUsage.STATIC || usage == BufferUsage.DYNAMIC || usage == BufferUsage.STREAM)
                ? usage.glUsage : GL15.GL_DYNAMIC_DRAW;
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, size, glUsage);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        
        PersistentBuffer regularBuffer = new PersistentBuffer(name, bufferId, null, 
                                                            size, usage, false);
        
        buffersCreated.incrementAndGet();
        LOGGER.debug("Created regular buffer {} ({} bytes)", name, size);
        
        return regularBuffer;
    }
    
    /**
     * Update buffer data asynchronously
     */
    public CompletableFuture<Void> updateBufferAsync(PersistentBuffer buffer, ByteBuffer data, int offset) {
        // With async uploads off, the write runs on the calling thread and the returned future is
        // already complete.
        if (!enableAsyncUploads) {
            updateBufferSync(buffer, data, offset);
            return CompletableFuture.completedFuture(null);
        }
        
        // The task keeps a reference to the caller's ByteBuffer and reads it only when drained.
        // The bytes written are whatever lies between its position and limit at that moment.
        BufferUpdateTask task = new BufferUpdateTask(buffer, data, offset);
        bufferUpdateQueue.offer(task);
        
        return task.future;
    }
    
    /**
     * Update buffer data synchronously (fallback)
     */
    public void updateBufferSync(PersistentBuffer buffer, ByteBuffer data, int offset) {
        long startTime = System.nanoTime();
        // Captured before the write, which consumes the source buffer
        int length = data.remaining();
        
        // The mapped path writes through the mapping at offset and moves the shared mapping's
        // position. The regular path uploads the data's remaining bytes with glBufferSubData.
        if (buffer.isPersistent && buffer.mappedBuffer != null) {
            // Direct write to mapped buffer
            buffer.mappedBuffer.position(offset);
            buffer.mappedBuffer.put(data);
            
            // Flush if not coherent
            if (buffer.usage != BufferUsage.PERSISTENT_COHERENT) {
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer.bufferId);
                GL30.glFlushMappedBufferRange(GL15.GL_ARRAY_BUFFER, offset, length);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            }
        } else {
            // Regular buffer update
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer.bufferId);
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, offset, data);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        }
        
        totalBytesStreamed.addAndGet(length);
        totalUploadTime.addAndGet(System.nanoTime() - startTime);
        asyncUploads.incrementAndGet();
    }
    
    /**
     * Apply a queued buffer update
     */
    private void processBufferUpdate(BufferUpdateTask task) {
        try {
            // Any RuntimeException from the GL write fails the task's future instead of escaping,
            // so the drain loop keeps going with the next task.
            updateBufferSync(task.buffer, task.data, task.offset);
            task.future.complete(null);
        } catch (RuntimeException e) {
            task.future.completeExceptionally(e);
        }
    }
    
    /**
     * Create sync object for GPU synchronization
     */
    public SyncObject createSync() {
        // Without GL_ARB_sync, an invalid SyncObject with handle 0 is returned. The wait and
        // delete methods treat it as already complete and skip all GL calls.
        if (!GL.getCapabilities().GL_ARB_sync) {
            return new SyncObject(0, false);
        }
        
        // The fence signals once all GL commands issued before it have finished on the GPU.
        long sync = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        SyncObject syncObject = new SyncObject(sync, true);
        activeSyncs.put((int)sync, syncObject);
        
        return syncObject;
    }
    
    /**
     * Wait for sync object, up to the given timeout
     */
    public boolean waitForSync(SyncObject syncObject, long timeoutNanos) {
        if (!syncObject.isValid) {
            return true; // Assume completed if sync not available
        }
        
        syncWaits.incrementAndGet();
        
        // GL_SYNC_FLUSH_COMMANDS_BIT flushes the command stream, so a fence that has not been
        // submitted yet can still signal within the timeout.
        int result = GL32.glClientWaitSync(syncObject.sync, GL32.GL_SYNC_FLUSH_COMMANDS_BIT, timeoutNanos);
        
        if (result == GL32.GL_ALREADY_SIGNALED || result == GL32.GL_CONDITION_SATISFIED) {
            stallsAvoided.incrementAndGet();
            return true;
        } else if (result == GL32.GL_TIMEOUT_EXPIRED) {
            return false;
        } else {
            LOGGER.warn("Sync wait failed with result: {}", result);
            return false;
        }
    }
    
    /**
     * Check if sync object is ready (non-blocking)
     */
    public boolean isSyncReady(SyncObject syncObject) {
        if (!syncObject.isValid) {
            return true;
        }
        
        // A zero timeout polls without blocking. This still increments syncWaits, and also
        // stallsAvoided when the fence has signaled.
        return waitForSync(syncObject, 0);
    }
    
    /**
     * Delete sync object
     */
    public void deleteSync(SyncObject syncObject) {
        if (!syncObject.isValid) {
            return;
        }
        
        // After deletion the handle must not be passed to waitForSync again; the map entry goes
        // too, so shutdown will not delete it a second time.
        GL32.glDeleteSync(syncObject.sync);
        activeSyncs.remove((int)syncObject.sync);
    }
    
    /**
     * Process pending buffer updates (call from render thread)
     */
    public void processPendingUpdates() {
        int processed = 0;
        BufferUpdateTask task;
        
        // The cap of ten bounds the work per call; any further tasks stay queued for the next
        // call. The GL calls run on the calling thread, so that thread needs the current context.
        while (processed < 10 && (task = bufferUpdateQueue.poll()) != null) {
            processBufferUpdate(task);
            processed++;
        }
        
        if (processed > 0) {
            LOGGER.debug("Processed {} pending buffer updates", processed);
        }
    }
    
    /**
     * Create a streaming buffer for frequent updates
     */
    public StreamingBuffer createStreamingBuffer(String name, int size) {
        List<PersistentBuffer> buffers = new ArrayList<>();
        
        // Create multiple buffers for triple buffering
        for (int i = 0; i < 3; i++) {
            // Each of the three buffers goes through the normal creation rules. Any of them can
            // come back as a regular buffer if mapping is off or the cap is reached, for example
            // when only one slot is left.
            PersistentBuffer buffer = createPersistentBuffer(name + "_" + i, size, BufferUsage.PERSISTENT_WRITE);
            buffers.add(buffer);
        }
        
        return new StreamingBuffer(name, buffers);
    }
    
    /**
     * Get a persistent buffer by name
     */
    public PersistentBuffer getBuffer(String name) {
        return persistentBuffers.get(name);
    }
    
    /**
     * Set configuration parameters
     */
    public void setMaxPersistentBuffers(int max) {
        // Only later creations are checked against the new limit; buffers already registered are
        // kept.
        this.maxPersistentBuffers = max;
    }
    
    public void setPersistentMappingEnabled(boolean enabled) {
        // Enabling only takes effect when the current context supports buffer storage, so this
        // needs a current context.
        this.enablePersistentMapping = enabled && GL.getCapabilities().GL_ARB_buffer_storage;
    }
    
    public void setAsyncUploadsEnabled(boolean enabled) {
        this.enableAsyncUploads = enabled;
    }
    
    public void setMaxSyncWaitTime(long nanos) {
        this.maxSyncWaitTime = nanos;
    }
    
    /**
     * Get comprehensive performance statistics
     */
    public AsyncGPUStats getStats() {
        // Each counter is read separately, so the values are a near snapshot rather than one
        // atomic view.
        return new AsyncGPUStats(
            buffersCreated.get(),
            asyncUploads.get(),
            syncWaits.get(),
            stallsAvoided.get(),
            totalBytesStreamed.get(),
            totalUploadTime.get(),
            persistentBuffers.size(),
            bufferUpdateQueue.size(),
            activeSyncs.size(),
            enablePersistentMapping,
            enableAsyncUploads
        );
    }
    
    /**
     * Shutdown the manager and cleanup resources
     */
    public void shutdown() {
        // Shutdown thread pools
        bufferWorkerPool.shutdown();
        // Daemon worker threads would not keep the JVM alive, but the pools are still shut down
        // here.
        uploadWorkerPool.shutdown();
        
        // Cleanup buffers
        for (PersistentBuffer buffer : persistentBuffers.values()) {
            // Mapped buffers are unmapped before deletion; only buffers registered in the map are
            // released here.
            if (buffer.mappedBuffer != null) {
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer.bufferId);
                GL15.glUnmapBuffer(GL15.GL_ARRAY_BUFFER);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            }
            GL15.glDeleteBuffers(buffer.bufferId);
        }
        persistentBuffers.clear();
        
        // Cleanup sync objects
        for (SyncObject sync : activeSyncs.values()) {
            if (sync.isValid) {
                GL32.glDeleteSync(sync.sync);
            }
        }
        activeSyncs.clear();
        
        bufferUpdateQueue.clear();
        
        LOGGER.info("AsyncGPUManager shut down");
    }
    
    /**
     * Persistent buffer representation
     */
    public static class PersistentBuffer {
        public final String name;
        public final int bufferId;
        /**
         * Null for regular buffers; isPersistent is true only for buffers that came from a
         * successful mapping.
         */
        public final ByteBuffer mappedBuffer;
        public final int size;
        public final BufferUsage usage;
        public final boolean isPersistent;
        
        PersistentBuffer(String name, int bufferId, ByteBuffer mappedBuffer, int size, 
                        BufferUsage usage, boolean isPersistent) {
            this.name = name;
            this.bufferId = bufferId;
            this.mappedBuffer = mappedBuffer;
            this.size = size;
            this.usage = usage;
            this.isPersistent = isPersistent;
        }
    }
    
    /**
     * Streaming buffer with multiple buffers for triple buffering
     */
    public static class StreamingBuffer {
        public final String name;
        public final List<PersistentBuffer> buffers;
        private int currentBuffer = 0;
        
        StreamingBuffer(String name, List<PersistentBuffer> buffers) {
            this.name = name;
            this.buffers = buffers;
        }
        
        public PersistentBuffer getCurrentBuffer() {
            // Returns the slot that getNextBuffer selected last, or index 0 before any call.
            return buffers.get(currentBuffer);
        }
        
        public PersistentBuffer getNextBuffer() {
            // Round robin over the list: with three buffers the index goes 1, 2, 0, 1. No fence is
            // checked before a slot is handed out again.
            currentBuffer = (currentBuffer + 1) % buffers.size();
            return buffers.get(currentBuffer);
        }
    }
    
    /**
     * Sync object wrapper
     */
    public static class SyncObject {
        /**
         * The GL fence handle, or 0 when isValid is false.
         */
        public final long sync;
        public final boolean isValid;
        
        SyncObject(long sync, boolean isValid) {
            this.sync = sync;
            this.isValid = isValid;
        }
    }
    
    /**
     * Buffer update task
     */
    private static class BufferUpdateTask {
        final PersistentBuffer buffer;
        final ByteBuffer data;
        final int offset;
        final CompletableFuture<Void> future = new CompletableFuture<>();
        
        BufferUpdateTask(PersistentBuffer buffer, ByteBuffer data, int offset) {
            this.buffer = buffer;
            this.data = data;
            this.offset = offset;
        }
    }
    
    /**
     * Custom thread factory for naming threads
     */
    private static class NamedThreadFactory implements ThreadFactory {
        private final String namePrefix;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        
        NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }
        
        @Override
        public Thread newThread(Runnable r) {
            // Threads are named prefix-1, prefix-2 and so on, one number per created thread.
            Thread t = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
            // Daemon threads do not keep the JVM running once other threads end.
            t.setDaemon(true);
            return t;
        }
    }
    
    /**
     * Performance statistics data class
     */
    public static class AsyncGPUStats {
        public final int buffersCreated;
        public final int asyncUploads;
        public final int syncWaits;
        public final int stallsAvoided;
        public final long totalBytesStreamed;
        public final long totalUploadTime;
        public final int activePersistentBuffers;
        public final int pendingUpdates;
        public final int activeSyncs;
        public final boolean persistentMappingEnabled;
        public final boolean asyncUploadsEnabled;
        
        AsyncGPUStats(int buffersCreated, int asyncUploads, int syncWaits, int stallsAvoided,
                     long totalBytesStreamed, long totalUploadTime, int activePersistentBuffers,
                     int pendingUpdates, int activeSyncs, boolean persistentMappingEnabled,
                     boolean asyncUploadsEnabled) {
            this.buffersCreated = buffersCreated;
            this.asyncUploads = asyncUploads;
            this.syncWaits = syncWaits;
            this.stallsAvoided = stallsAvoided;
            this.totalBytesStreamed = totalBytesStreamed;
            this.totalUploadTime = totalUploadTime;
            this.activePersistentBuffers = activePersistentBuffers;
            this.pendingUpdates = pendingUpdates;
            this.activeSyncs = activeSyncs;
            this.persistentMappingEnabled = persistentMappingEnabled;
            this.asyncUploadsEnabled = asyncUploadsEnabled;
        }
        
        public double getStallAvoidanceRatio() {
            // Fraction of waits that found the fence done; for example, 8 successes in 10 waits
            // gives 0.8, and no waits gives 0.0.
            return syncWaits > 0 ? (double) stallsAvoided / syncWaits : 0.0;
        }
        
        public double getAverageUploadSpeed() {
            // Bytes per millisecond. For example, 2,000,000 bytes over 4,000,000 ns is 4 ms,
            // giving 500,000; zero time gives 0.0.
            return totalUploadTime > 0 ? (double) totalBytesStreamed / (totalUploadTime / 1_000_000.0) : 0.0;
        }
        
        public double getTotalDataStreamedMB() {
            // Binary megabytes: 1,048,576 bytes gives 1.0.
            return totalBytesStreamed / (1024.0 * 1024.0);
        }
    }
}
