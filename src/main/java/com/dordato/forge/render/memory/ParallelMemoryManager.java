/*
 * Pools off-heap ByteBuffer blocks in eight power-of-four size classes and recycles OpenGL buffer
 * names per binding target, tracking byte and buffer counts in atomics that any thread can read.
 * Callers construct the manager and call initialize to start the scheduled cleanup and monitoring
 * tasks. They then allocate and deallocate blocks and create and delete buffers, either directly
 * or through the async wrappers. Released blocks and names go back to bounded queues rather than
 * being freed, and the periodic tasks trim those queues according to how many bytes are held.
 * shutdown stops both executors and releases everything still pooled.
 */
package com.dordato.forge.render.memory;

import com.dordato.forge.DordatoMod;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

/**
 * Parallel Memory Manager - Handles memory allocation and buffer management in parallel threads
 * Features:
 * - Parallel memory allocation/deallocation
 * - Buffer pool management
 * - Memory usage tracking
 * - Automatic garbage collection
 * - Thread-safe operations
 */
public class ParallelMemoryManager {

    // Thread safety
    private final ExecutorService memoryExecutor;
    /**
     * A single thread runs both periodic tasks, so performCleanup and monitorMemory never overlap
     * each other, though monitorMemory may call performCleanup itself.
     */
    private final ScheduledExecutorService cleanupExecutor;
    
    // Memory pools
    private final Map<Integer, ConcurrentLinkedQueue<MemoryBlock>> memoryPools;
    /**
     * For each size class, this holds the count of idle blocks in the matching memoryPools queue,
     * so the limit checks need not traverse the queue.
     */
    private final Map<Integer, AtomicInteger> poolSizes;
    
    // Buffer management
    private final ConcurrentLinkedQueue<Integer> vertexBufferPool;
    /**
     * Idle OpenGL buffer names, one queue per target; a name here keeps whatever data store it
     * last had until createBuffer respecifies it.
     */
    private final ConcurrentLinkedQueue<Integer> indexBufferPool;
    private final ConcurrentLinkedQueue<Integer> uniformBufferPool;
    private final ConcurrentLinkedQueue<Integer> textureBufferPool;
    
    // Memory tracking
    private final AtomicLong totalAllocatedMemory;
    private final AtomicLong totalDeallocatedMemory;
    private final AtomicLong peakMemoryUsage;
    /**
     * Bytes obtained from memAlloc and not yet freed, counting blocks idle in the pools as well as
     * those handed out; the cleanup thresholds compare against this value.
     */
    private final AtomicLong currentMemoryUsage;
    
    // Performance tracking
    private final AtomicInteger totalBuffersCreated;
    private final AtomicInteger totalBuffersDestroyed;
    /**
     * Incremented by every createBuffer and decremented by every deleteBuffer with a positive id,
     * whether the name came from or went to a pool.
     */
    private final AtomicInteger activeBuffers;
    
    // Configuration
    private final int maxPoolSize;
    /**
     * Period of performCleanup only; monitorMemory runs on its own fixed 10 second period.
     */
    private final int cleanupIntervalMs;
    /**
     * Base threshold of 67108864 bytes; performCleanup compares against it and half of it,
     * monitorMemory against it, twice it and four times it.
     */
    private final long maxMemoryThreshold;
    
    // Status
    private volatile boolean initialized = false;
    /**
     * Set once by shutdown and never cleared; allocate and createBuffer reject calls afterwards,
     * and the periodic tasks return early.
     */
    private volatile boolean shutdown = false;
    
    // Memory block sizes (in bytes)
    private static final int[] POOL_SIZES = {
        1024,      // 1KB
        4096,      // 4KB
        16384,     // 16KB
        65536,     // 64KB
        262144,    // 256KB
        1048576,   // 1MB
        4194304,   // 4MB
        16777216   // 16MB
    };
    
    /**
     * Builds the executors, queues and counters and fills the size-class map, but schedules
     * nothing, so allocate and createBuffer throw until initialize has run. The worker count is a
     * quarter of the processors with a floor of two: 16 cores give 4 threads and 4 cores give 2.
     */
    public ParallelMemoryManager() {
        // Initialize executors
        this.memoryExecutor = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 4),
            r -> {
                Thread t = new Thread(r, "PMM-Worker");
                // Daemon threads, so pending pool work does not keep the JVM running on exit.
                t.setDaemon(true);
                t.setPriority(4);
                return t;
            }
        );
        
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PMM-Cleanup");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
        
        // Initialize memory pools
        this.memoryPools = new ConcurrentHashMap<>();
        this.poolSizes = new ConcurrentHashMap<>();
        
        // Initialize buffer pools
        this.vertexBufferPool = new ConcurrentLinkedQueue<>();
        this.indexBufferPool = new ConcurrentLinkedQueue<>();
        this.uniformBufferPool = new ConcurrentLinkedQueue<>();
        this.textureBufferPool = new ConcurrentLinkedQueue<>();
        
        // Initialize tracking
        this.totalAllocatedMemory = new AtomicLong(0);
        this.totalDeallocatedMemory = new AtomicLong(0);
        this.peakMemoryUsage = new AtomicLong(0);
        this.currentMemoryUsage = new AtomicLong(0);
        this.totalBuffersCreated = new AtomicInteger(0);
        this.totalBuffersDestroyed = new AtomicInteger(0);
        this.activeBuffers = new AtomicInteger(0);
        
        // Configuration
        this.maxPoolSize = 10; // Max 10 blocks per size
        this.cleanupIntervalMs = 1000; // Cleanup every second
        this.maxMemoryThreshold = 64 * 1024 * 1024; // 64MB threshold
        
        // Initialize pools
        initializePools();
    }
    
    /**
     * Initialize the memory manager
     */
    public void initialize() {
        // Guards against scheduling the periodic tasks a second time.
        if (initialized) {
            DordatoMod.LOGGER.warn("Parallel Memory Manager already initialized!");
            return;
        }
        
        DordatoMod.LOGGER.info("Initializing Parallel Memory Manager...");
        
        // If scheduling throws, the manager is shut down and the error is rethrown wrapped in a
        // RuntimeException.
        try {
            // Start cleanup task
            cleanupExecutor.scheduleAtFixedRate(
                this::performCleanup,
                cleanupIntervalMs,
                cleanupIntervalMs,
                TimeUnit.MILLISECONDS
            );
            
            // Start memory monitoring
            cleanupExecutor.scheduleAtFixedRate(
                this::monitorMemory,
                10000,  // Start after 10 seconds
                10000,  // Monitor every 10 seconds
                TimeUnit.MILLISECONDS
            );
            
            // Set only after both tasks are scheduled, so allocate stays unavailable if scheduling
            // fails.
            initialized = true;
            DordatoMod.LOGGER.info("Parallel Memory Manager initialized successfully");
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to initialize Parallel Memory Manager", e);
            shutdown();
            throw new RuntimeException("PMM initialization failed", e);
        }
    }
    
    /**
     * Initialize memory pools
     */
    private void initializePools() {
        // Creates an empty queue and a zero counter for each of the eight sizes; any other size
        // has no entry, and allocate and deallocate treat such sizes as unpooled.
        for (int size : POOL_SIZES) {
            memoryPools.put(size, new ConcurrentLinkedQueue<>());
            poolSizes.put(size, new AtomicInteger(0));
        }
    }
    
    /**
     * Allocate memory block in parallel
     */
    public CompletableFuture<MemoryBlock> allocateAsync(int size) {
        // Runs allocate on a worker thread; a failure is logged and rethrown wrapped, so the
        // future completes exceptionally rather than yielding null.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return allocate(size);
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Failed to allocate memory block of size {}", size, e);
                throw new RuntimeException(e);
            }
        }, memoryExecutor);
    }
    
    /**
     * Allocate memory block
     */
    public MemoryBlock allocate(int size) {
        // Checked on every call, so using the manager before initialize or after shutdown throws
        // instead of allocating.
        if (!initialized || shutdown) {
            throw new IllegalStateException("PMM not available");
        }
        
        // Find best fit pool
        int poolSize = findBestPoolSize(size);
        // Requests above 16 MB map to their own exact size, which has no queue, so pool is null
        // and each such call allocates fresh memory; for example, 20971520 bytes never comes from
        // a pool or goes back to one.
        ConcurrentLinkedQueue<MemoryBlock> pool = memoryPools.get(poolSize);
        
        // poll takes an idle block of the same class if one exists; the pool is null only for
        // oversized requests.
        MemoryBlock block = pool != null ? pool.poll() : null;
        if (block == null) {
            // Create new block
            ByteBuffer buffer = MemoryUtil.memAlloc(poolSize);
            // The block records its rounded size class, not the requested size, so deallocate can
            // find the right queue; for example, a request of 5000 bytes gets a 16384-byte block.
            block = new MemoryBlock(buffer, poolSize, System.nanoTime());
            
            // Update tracking
            totalAllocatedMemory.addAndGet(poolSize);
            // Byte totals change only when memory is really obtained; a reused block was already
            // counted when it was first allocated.
            currentMemoryUsage.addAndGet(poolSize);
            updatePeakMemory();
            
        } else {
            // Reuse existing block
            poolSizes.get(poolSize).decrementAndGet();
        }
        
        // Both new and reused blocks are marked, so deallocate will accept the block back.
        block.markInUse();
        return block;
    }
    
    /**
     * Allocate memory block (alias of allocate)
     */
    public MemoryBlock allocateMemory(int size) {
        return allocate(size);
    }
    
    /**
     * Deallocate memory block in parallel
     */
    public CompletableFuture<Void> deallocateAsync(MemoryBlock block) {
        return CompletableFuture.runAsync(() -> {
            deallocate(block);
        }, memoryExecutor);
    }
    
    /**
     * Deallocate memory block
     */
    public void deallocate(MemoryBlock block) {
        // Null blocks and blocks that isInUse does not report as in use are ignored, so only
        // blocks marked by allocate are pooled or freed.
        if (block == null || !block.isInUse()) {
            return;
        }
        
        block.markFree();
        
        int size = block.getSize();
        // Oversized blocks have neither a queue nor a counter; the null check on pool comes first,
        // so the missing counter is never read.
        ConcurrentLinkedQueue<MemoryBlock> pool = memoryPools.get(size);
        AtomicInteger poolSize = poolSizes.get(size);
        
        // A block is pooled only while its class holds fewer than 10 idle blocks; otherwise its
        // memory is released and the byte counters drop by its size class.
        if (pool != null && poolSize.get() < maxPoolSize) {
            // Return to pool
            pool.offer(block);
            poolSize.incrementAndGet();
        } else {
            // Free memory
            MemoryUtil.memFree(block.getBuffer());
            totalDeallocatedMemory.addAndGet(size);
            currentMemoryUsage.addAndGet(-size);
        }
    }
    
    /**
     * Create OpenGL buffer in parallel
     */
    public CompletableFuture<Integer> createBufferAsync(int target, int size, int usage) {
        // Unlike the block methods, these GL wrappers do not use memoryExecutor; the task is
        // queued on Minecraft.m_91087_(), and the id arrives through the future.
        return CompletableFuture.supplyAsync(() -> {
            return createBuffer(target, size, usage);
        }, Minecraft.m_91087_()); // GL calls need the render thread's context
    }
    
    /**
     * Create OpenGL buffer
     */
    public int createBuffer(int target, int size, int usage) {
        if (!initialized || shutdown) {
            throw new IllegalStateException("PMM not available");
        }
        
        // Reuses an idle name for the same target when one is available; unknown targets always
        // get a fresh name from glGenBuffers.
        Integer bufferId = getBufferFromPool(target);
        if (bufferId == null) {
            bufferId = GL15.glGenBuffers();
            totalBuffersCreated.incrementAndGet();
        }
        
        // Initialize buffer
        GL15.glBindBuffer(target, bufferId);
        // The data store is always respecified, so a reused name gets a new store of the requested
        // size and usage rather than its old contents.
        GL15.glBufferData(target, size, usage);
        // Binding 0 afterwards leaves the target with no buffer bound, replacing whatever binding
        // the caller had.
        GL15.glBindBuffer(target, 0);
        
        activeBuffers.incrementAndGet();
        return bufferId;
    }
    
    /**
     * Delete OpenGL buffer in parallel
     */
    public CompletableFuture<Void> deleteBufferAsync(int bufferId, int target) {
        return CompletableFuture.runAsync(() -> {
            deleteBuffer(bufferId, target);
        }, Minecraft.m_91087_()); // GL calls need the render thread's context
    }
    
    /**
     * Delete OpenGL buffer
     */
    public void deleteBuffer(int bufferId, int target) {
        // Zero and negative ids are ignored without touching any counter, and glGenBuffers never
        // returns 0 as a name.
        if (bufferId <= 0) {
            return;
        }
        
        // Try to return to pool, otherwise delete buffer
        if (!returnBufferToPool(bufferId, target)) {
            // A name is deleted and counted as destroyed only when the pool refuses it, either
            // because its queue is full or because the target is not one of the four pooled ones.
            GL15.glDeleteBuffers(bufferId);
            totalBuffersDestroyed.incrementAndGet();
        }
        
        activeBuffers.decrementAndGet();
    }
    
    /**
     * Get buffer from pool
     */
    private Integer getBufferFromPool(int target) {
        // Only these four targets are pooled; each has its own queue, so a name is handed back
        // only for the target it was released with.
        switch (target) {
            case GL15.GL_ARRAY_BUFFER:
                return vertexBufferPool.poll();
            case GL15.GL_ELEMENT_ARRAY_BUFFER:
                return indexBufferPool.poll();
            case GL31.GL_UNIFORM_BUFFER:
                return uniformBufferPool.poll();
            case GL31.GL_TEXTURE_BUFFER:
                return textureBufferPool.poll();
            default:
                return null;
        }
    }
    
    /**
     * Return buffer to pool
     */
    private boolean returnBufferToPool(int bufferId, int target) {
        ConcurrentLinkedQueue<Integer> pool = null;
        
        switch (target) {
            case GL15.GL_ARRAY_BUFFER:
                pool = vertexBufferPool;
                break;
            case GL15.GL_ELEMENT_ARRAY_BUFFER:
                pool = indexBufferPool;
                break;
            case GL31.GL_UNIFORM_BUFFER:
                pool = uniformBufferPool;
                break;
            case GL31.GL_TEXTURE_BUFFER:
                pool = textureBufferPool;
                break;
        }
        
        // Each queue keeps at most 10 names; size() walks the queue, which stays cheap at this
        // bound.
        if (pool != null && pool.size() < maxPoolSize) {
            pool.offer(bufferId);
            return true;
        }
        
        return false;
    }
    
    /**
     * Find best pool size for requested size
     */
    private int findBestPoolSize(int requestedSize) {
        // POOL_SIZES is ascending, so the first class not smaller than the request is the tightest
        // fit; for example, 4097 skips 1024 and 4096 and returns 16384, while 0 or a negative size
        // returns 1024.
        for (int poolSize : POOL_SIZES) {
            if (poolSize >= requestedSize) {
                return poolSize;
            }
        }
        // Sizes above 16777216 come back unchanged and so match no pool key.
        return requestedSize; // Return exact size if none fit
    }
    
    /**
     * Update peak memory usage
     */
    private void updatePeakMemory() {
        // Reads the latest total rather than the amount just added, so the peak also reflects
        // concurrent allocations.
        long current = currentMemoryUsage.get();
        long peak = peakMemoryUsage.get();
        
        // Compare-and-set retry: if another thread raised the peak in between, the peak is
        // re-read, and the loop stops once it is already at least current.
        while (current > peak) {
            if (peakMemoryUsage.compareAndSet(peak, current)) {
                break;
            }
            peak = peakMemoryUsage.get();
        }
    }
    
    /**
     * Perform cleanup operations (adaptive based on memory usage)
     */
    private void performCleanup() {
        // Returns at once after shutdown, so a run that is already queued leaves the pools to
        // freeAllMemory.
        if (shutdown) return;
        
        try {
            long currentUsage = currentMemoryUsage.get();
            
            // Three tiers on current bytes: above 64 MB both pool kinds are trimmed and GC is
            // requested, above 32 MB both are trimmed, and otherwise only the buffer queues are
            // trimmed; for example, 40 MB held trims blocks and buffers without the GC request.
            if (currentUsage > maxMemoryThreshold) {
                DordatoMod.LOGGER.warn("High memory usage detected ({}MB), performing aggressive cleanup", 
                    currentUsage / (1024 * 1024));
                
                // Aggressive cleanup
                cleanupMemoryPools();
                cleanupBufferPools();
                
                // Suggest garbage collection
                System.gc();
                
            } else if (currentUsage > maxMemoryThreshold / 2) {
                // Normal cleanup
                cleanupMemoryPools();
                cleanupBufferPools();
                
            } else {
                // Light cleanup - only buffers
                cleanupBufferPools();
            }
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error during PMM cleanup", e);
        }
    }
    
    /**
     * Cleanup memory pools
     */
    private void cleanupMemoryPools() {
        // Trims each size class down to 5 idle blocks, half of maxPoolSize, freeing the surplus
        // and lowering the byte counters by the class size.
        for (Map.Entry<Integer, ConcurrentLinkedQueue<MemoryBlock>> entry : memoryPools.entrySet()) {
            int size = entry.getKey();
            ConcurrentLinkedQueue<MemoryBlock> pool = entry.getValue();
            AtomicInteger poolSize = poolSizes.get(size);
            
            // Keep only half the max size
            int targetSize = maxPoolSize / 2;
            // The loop follows the counter but stops if the queue runs dry first, so a counter
            // ahead of the queue cannot make it spin forever.
            while (poolSize.get() > targetSize) {
                MemoryBlock block = pool.poll();
                if (block == null) break;
                
                MemoryUtil.memFree(block.getBuffer());
                poolSize.decrementAndGet();
                totalDeallocatedMemory.addAndGet(size);
                currentMemoryUsage.addAndGet(-size);
            }
        }
    }
    
    /**
     * Cleanup buffer pools
     */
    private void cleanupBufferPools() {
        // Cleanup each buffer pool
        cleanupBufferPool(vertexBufferPool, "Vertex");
        cleanupBufferPool(indexBufferPool, "Index");
        cleanupBufferPool(uniformBufferPool, "Uniform");
        cleanupBufferPool(textureBufferPool, "Texture");
    }
    
    /**
     * Cleanup specific buffer pool
     */
    private void cleanupBufferPool(ConcurrentLinkedQueue<Integer> pool, String name) {
        // Keep only half the max size
        int targetSize = maxPoolSize / 2;
        // Uses the same target of 5 as the block pools; for example, a queue of 9 names loses 4.
        int removed = 0;
        
        while (pool.size() > targetSize) {
            Integer bufferId = pool.poll();
            if (bufferId == null) break;
            
            // Only the deletion is queued on Minecraft.m_91087_(); the destroyed counter is raised
            // immediately, before the GL call has run.
            Minecraft.m_91087_().execute(() -> GL15.glDeleteBuffers(bufferId)); // GL calls need the render thread's context
            totalBuffersDestroyed.incrementAndGet();
            removed++;
        }
        
        if (removed > 0) {
            DordatoMod.LOGGER.debug("Cleaned up {} {} buffers", removed, name);
        }
    }
    
    /**
     * Monitor memory usage and enforce limits
     */
    private void monitorMemory() {
        if (shutdown) return;
        
        // The byte total is read once, so each tier below is chosen from the same snapshot even
        // though the cleanup it triggers changes the live value.
        long currentUsage = currentMemoryUsage.get();
        long peakUsage = peakMemoryUsage.get();
        long currentUsageMB = currentUsage / (1024 * 1024);
        
        // Define memory thresholds
        long emergencyThreshold = maxMemoryThreshold * 4; // 256MB by default
        // With the 64 MB base, usage above 256 MB drains every pool, above 128 MB runs the tiered
        // cleanup plus a GC request, and above 64 MB runs the tiered cleanup alone; for example,
        // 150 MB lands in the critical branch.
        long criticalThreshold = maxMemoryThreshold * 2;  // 128MB by default
        
        // Check memory usage and trigger appropriate cleanup
        if (currentUsage > emergencyThreshold) {
            DordatoMod.LOGGER.error("EMERGENCY: Memory usage at {}MB! Performing immediate cleanup", 
                currentUsageMB);
            performEmergencyCleanup();
            
        } else if (currentUsage > criticalThreshold) {
            DordatoMod.LOGGER.warn("CRITICAL: Memory usage at {}MB! Performing aggressive cleanup", 
                currentUsageMB);
            performCleanup();
            System.gc(); // Suggest garbage collection
            
        } else if (currentUsage > maxMemoryThreshold) {
            DordatoMod.LOGGER.warn("HIGH: Memory usage at {}MB! Performing cleanup", 
                currentUsageMB);
            performCleanup();
        }
        
        // Log current memory statistics
        DordatoMod.LOGGER.debug("PMM Memory Usage: Current={}MB, Peak={}MB, Active Buffers={}", 
            currentUsageMB, 
            peakUsage / (1024 * 1024),
            activeBuffers.get());
        
        // Log pool statistics for debugging
        if (DordatoMod.LOGGER.isDebugEnabled()) {
            // Lists only size classes that currently hold idle blocks, and only when debug logging
            // is on.
            for (Map.Entry<Integer, AtomicInteger> entry : poolSizes.entrySet()) {
                int size = entry.getKey();
                int count = entry.getValue().get();
                if (count > 0) {
                    DordatoMod.LOGGER.debug("  Pool {}KB: {} blocks", size / 1024, count);
                }
            }
        }
    }
    
    /**
     * Trigger immediate cleanup (can be called externally)
     */
    public void triggerImmediateCleanup() {
        // Runs on the calling thread rather than on the cleanup scheduler.
        if (shutdown) return;
        
        DordatoMod.LOGGER.info("Immediate cleanup triggered externally");
        
        // Perform normal cleanup first
        performCleanup();
        
        // If still high, do emergency cleanup
        long currentUsage = currentMemoryUsage.get();
        // Usage is re-read after the first pass, and only if it is still above 128 MB are the
        // pools drained entirely.
        if (currentUsage > maxMemoryThreshold * 2) {
            DordatoMod.LOGGER.warn("Memory still high after cleanup, triggering emergency cleanup");
            performEmergencyCleanup();
        }
    }
    
    /**
     * Perform emergency cleanup - free all unused memory
     */
    private void performEmergencyCleanup() {
        if (shutdown) return;
        
        try {
            DordatoMod.LOGGER.error("Performing EMERGENCY memory cleanup - freeing ALL pools");
            // Captured before draining so the log can report the megabytes this pass released,
            // integer-divided; for example, 3.5 MB freed is reported as 3.
            long usageBefore = currentMemoryUsage.get();
            
            // Free all memory blocks immediately
            for (Map.Entry<Integer, ConcurrentLinkedQueue<MemoryBlock>> entry : memoryPools.entrySet()) {
                int size = entry.getKey();
                ConcurrentLinkedQueue<MemoryBlock> pool = entry.getValue();
                AtomicInteger poolSize = poolSizes.get(size);
                
                MemoryBlock block;
                // Drains every idle block regardless of maxPoolSize; blocks held by callers are
                // not in any queue and stay untouched.
                while ((block = pool.poll()) != null) {
                    MemoryUtil.memFree(block.getBuffer());
                    poolSize.decrementAndGet();
                    totalDeallocatedMemory.addAndGet(size);
                    currentMemoryUsage.addAndGet(-size);
                }
            }
            
            // Delete all buffers
            clearBufferPool(vertexBufferPool, "Vertex");
            clearBufferPool(indexBufferPool, "Index");
            clearBufferPool(uniformBufferPool, "Uniform");
            clearBufferPool(textureBufferPool, "Texture");
            
            // Force garbage collection
            System.gc();
            // The GC and finalization requests affect only heap objects; the off-heap blocks were
            // already released by memFree above.
            System.runFinalization();
            System.gc();
            
            DordatoMod.LOGGER.error("Emergency cleanup completed. Memory freed: {}MB",
                (usageBefore - currentMemoryUsage.get()) / (1024 * 1024));
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error during emergency cleanup", e);
        }
    }
    
    /**
     * Clear a buffer pool completely
     */
    private void clearBufferPool(ConcurrentLinkedQueue<Integer> pool, String name) {
        int cleared = 0;
        Integer bufferId;
        
        while ((bufferId = pool.poll()) != null) {
            // bufferId is reassigned in the while condition, so it is not effectively final; this
            // copy lets the lambda capture the id.
            Integer deleted = bufferId;
            Minecraft.m_91087_().execute(() -> GL15.glDeleteBuffers(deleted)); // GL calls need the render thread's context
            totalBuffersDestroyed.incrementAndGet();
            cleared++;
        }
        
        if (cleared > 0) {
            DordatoMod.LOGGER.warn("Emergency cleared {} {} buffers", cleared, name);
        }
    }
    
    /**
     * Shutdown the memory manager
     */
    public void shutdown() {
        // Guards against repeating the teardown; the flag is set before the executors stop, so a
        // task still running sees it and returns early.
        if (shutdown) return;
        
        DordatoMod.LOGGER.info("Shutting down Parallel Memory Manager...");
        shutdown = true;
        
        // Shutdown executors
        cleanupExecutor.shutdown();
        memoryExecutor.shutdown();
        
        try {
            // Waits up to 5 seconds for each executor, then interrupts whatever remains; an
            // interrupt during the wait forces both executors down and restores the thread's
            // interrupt status.
            if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupExecutor.shutdownNow();
            }
            if (!memoryExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                memoryExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            cleanupExecutor.shutdownNow();
            memoryExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        // Free all memory
        freeAllMemory();
        
        DordatoMod.LOGGER.info("Parallel Memory Manager shut down");
    }
    
    /**
     * Free all allocated memory
     */
    private void freeAllMemory() {
        // Free memory pools
        for (ConcurrentLinkedQueue<MemoryBlock> pool : memoryPools.values()) {
            // Releases idle blocks only; blocks still held by callers are not in the queues, and
            // the byte counters are left unchanged.
            MemoryBlock block;
            while ((block = pool.poll()) != null) {
                MemoryUtil.memFree(block.getBuffer());
            }
        }
        
        // Delete buffer pools
        deleteBufferPool(vertexBufferPool);
        deleteBufferPool(indexBufferPool);
        deleteBufferPool(uniformBufferPool);
        deleteBufferPool(textureBufferPool);
    }
    
    /**
     * Delete all buffers in pool
     */
    private void deleteBufferPool(ConcurrentLinkedQueue<Integer> pool) {
        Integer bufferId;
        while ((bufferId = pool.poll()) != null) {
            // Deletes on the thread that called shutdown instead of queueing the deletion on
            // Minecraft.m_91087_().
            GL15.glDeleteBuffers(bufferId);
        }
    }
    
    // Getters for statistics
    public PMMemoryStats getStats() {
        // Each counter is read separately, so the values in the snapshot can come from slightly
        // different moments.
        return new PMMemoryStats(
            totalAllocatedMemory.get(),
            totalDeallocatedMemory.get(),
            currentMemoryUsage.get(),
            peakMemoryUsage.get(),
            totalBuffersCreated.get(),
            totalBuffersDestroyed.get(),
            activeBuffers.get(),
            getPoolStats()
        );
    }
    
    private Map<Integer, Integer> getPoolStats() {
        // A fresh copy of the idle count for each size class, so later pool changes do not alter a
        // snapshot already returned.
        Map<Integer, Integer> stats = new ConcurrentHashMap<>();
        for (Map.Entry<Integer, AtomicInteger> entry : poolSizes.entrySet()) {
            stats.put(entry.getKey(), entry.getValue().get());
        }
        return stats;
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    public boolean isShutdown() {
        return shutdown;
    }
    
    /**
     * Memory manager statistics
     */
    public static class PMMemoryStats {
        public final long totalAllocated;
        public final long totalDeallocated;
        public final long currentUsage;
        public final long peakUsage;
        public final int buffersCreated;
        public final int buffersDestroyed;
        public final int activeBuffers;
        /**
         * The sum of idle block counts across the pools, meaning blocks waiting for reuse, not
         * blocks handed out.
         */
        public final int activeBlocks;
        /**
         * Current bytes in whole megabytes, truncated; for example, 67108863 bytes gives 63.
         */
        public final long poolSizeMB;
        public final Map<Integer, Integer> poolStats;
        
        public PMMemoryStats(long totalAllocated, long totalDeallocated, long currentUsage, 
                           long peakUsage, int buffersCreated, int buffersDestroyed, 
                           int activeBuffers, Map<Integer, Integer> poolStats) {
            this.totalAllocated = totalAllocated;
            this.totalDeallocated = totalDeallocated;
            this.currentUsage = currentUsage;
            this.peakUsage = peakUsage;
            this.buffersCreated = buffersCreated;
            this.buffersDestroyed = buffersDestroyed;
            this.activeBuffers = activeBuffers;
            this.activeBlocks = calculateActiveBlocks(poolStats);
            this.poolSizeMB = currentUsage / (1024 * 1024);
            // A read-only view over the map copied by getPoolStats.
            this.poolStats = Collections.unmodifiableMap(poolStats);
        }
        
        private static int calculateActiveBlocks(Map<Integer, Integer> poolStats) {
            return poolStats.values().stream().mapToInt(Integer::intValue).sum();
        }
        
        @Override
        public String toString() {
            // pools= prints the number of size classes in the map, which is eight for stats from
            // getStats, not the number of idle blocks.
            return String.format("PMMemoryStats{current=%dMB, peak=%dMB, buffers=%d, pools=%d}",
                currentUsage / (1024 * 1024), peakUsage / (1024 * 1024), 
                activeBuffers, poolStats.size());
        }
    }
}
