/*
 * Generates chunk byte data on a thread pool and hands each caller a CompletableFuture that
 * completes with a GenerationResult. requestGeneration returns the existing future while a
 * coordinate is still in activeGenerations; otherwise submitGenerationTask registers a task and
 * runs performGeneration on the pool. performGeneration gets biome data from an 8x8-region cache
 * and structure data from a per-chunk cache, then builds the chunk bytes and records timing
 * counters. A single scheduler thread periodically logs statistics, expires cache entries and
 * resubmits requests parked in generationQueue. The constructor starts everything, and shutdown
 * stops it once, guarded by isActive.
 */
package com.dordato.forge.server;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * World generation optimization system for enhanced chunk generation.
 * Provides parallel chunk generation and caching.
 */
public class WorldGenerationOptimizer {
    
    private static final Logger LOGGER = LogManager.getLogger("Dordato-WorldGen");
    
    // Configuration
    private final int maxParallelGenerations;
    /**
     * Core pool size, half of maxParallelGenerations but at least one thread.
     */
    private final int generationThreads;
    private final boolean enableParallelGeneration;
    private final boolean enableGenerationCaching;
    /**
     * Capacity of the executor's own work queue, not of generationQueue.
     */
    private final int generationQueueSize;
    
    // Thread pool for parallel generation
    private final ThreadPoolExecutor generationExecutor;
    /**
     * One daemon thread runs all three periodic tasks, so a slow task delays the other two.
     */
    private final ScheduledExecutorService maintenanceScheduler;
    
    // Generation state tracking
    private final Map<ChunkCoordinate, GenerationTask> activeGenerations = new ConcurrentHashMap<>();
    /**
     * Holds requests whose submission threw RejectedExecutionException; processGenerationQueue
     * drains it in batches of at most ten.
     */
    private final ConcurrentLinkedQueue<GenerationRequest> generationQueue = new ConcurrentLinkedQueue<>();
    /**
     * Last measured generation duration in milliseconds for each coordinate, overwritten when a
     * chunk is generated again.
     */
    private final Map<ChunkCoordinate, Long> generationTimes = new ConcurrentHashMap<>();
    /**
     * Coordinates requested with high priority; entries are removed when their task ends and are
     * only reported through getStats.
     */
    private final Set<ChunkCoordinate> priorityGeneration = ConcurrentHashMap.newKeySet();
    
    // Performance metrics
    private final AtomicLong totalChunksGenerated = new AtomicLong(0);
    private final AtomicLong totalGenerationTime = new AtomicLong(0);
    private final AtomicInteger activeGenerationTasks = new AtomicInteger(0);
    private final AtomicLong parallelGenerations = new AtomicLong(0);
    /**
     * Incremented when a request enters generationQueue and decremented when it is polled back
     * out.
     */
    private final AtomicLong queuedGenerations = new AtomicLong(0);
    
    // State management
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    
    // Caching system
    private final Map<String, BiomeGenerationCache> biomeCache = new ConcurrentHashMap<>();
    /**
     * Keyed by exact chunk coordinate, while biomeCache is keyed by an 8x8 chunk region string.
     */
    private final Map<ChunkCoordinate, StructureCache> structureCache = new ConcurrentHashMap<>();
    
    public WorldGenerationOptimizer() {
        // Half the processors with a floor of two: 8 processors give 4 maximum threads and 2 core
        // threads, while 2 processors give 2 and 1.
        this.maxParallelGenerations = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        this.generationThreads = Math.max(1, maxParallelGenerations / 2);
        this.enableParallelGeneration = true;
        this.enableGenerationCaching = true;
        this.generationQueueSize = 1000;
        
        // Create thread pool
        this.generationExecutor = new ThreadPoolExecutor(
            generationThreads,
            maxParallelGenerations,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(generationQueueSize),
            r -> {
                // Each worker name carries the millisecond time it was created, so two threads
                // made in the same millisecond share a name.
                Thread thread = new Thread(r, "WorldGen-Optimizer-" + System.currentTimeMillis());
                // Daemon workers do not keep the JVM running if shutdown is never called.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            },
            new ThreadPoolExecutor.CallerRunsPolicy()
        );
        
        // Create maintenance scheduler
        this.maintenanceScheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread thread = new Thread(r, "WorldGen-Maintenance");
            thread.setDaemon(true);
            return thread;
        });
        
        // Start maintenance tasks
        startMaintenanceTasks();
        
        // Activate the optimizer
        isActive.set(true);
        
        LOGGER.info("World generation optimizer initialized - Parallel generations: {}, Threads: {}, Queue size: {}",
            maxParallelGenerations, generationThreads, generationQueueSize);
    }
    
    /**
     * Start maintenance tasks for the generation optimizer
     */
    private void startMaintenanceTasks() {
        // Performance logging every 30 seconds
        maintenanceScheduler.scheduleAtFixedRate(
            this::logPerformanceStats, 30, 30, TimeUnit.SECONDS);
        
        // Cache cleanup every 5 minutes
        maintenanceScheduler.scheduleAtFixedRate(
            this::cleanupCaches, 300, 300, TimeUnit.SECONDS);
        
        // Queue processing every 10 seconds
        maintenanceScheduler.scheduleAtFixedRate(
            this::processGenerationQueue, 10, 10, TimeUnit.SECONDS);
    }
    
    /**
     * Request chunk generation with priority
     */
    public CompletableFuture<GenerationResult> requestGeneration(ChunkCoordinate coordinate, boolean highPriority) {
        // After shutdown, or before activation, callers get an already completed future holding
        // null rather than a GenerationResult.
        if (!isActive.get()) {
            return CompletableFuture.completedFuture(null);
        }
        
        // Check if already generating
        GenerationTask existing = activeGenerations.get(coordinate);
        // A second request for a coordinate already being generated shares the first task's future
        // instead of starting new work.
        if (existing != null) {
            return existing.getFuture();
        }
        
        // Create generation request
        GenerationRequest request = new GenerationRequest(coordinate, highPriority);
        
        // Add to priority set if high priority
        if (highPriority) {
            // Only marks the coordinate for statistics; the request is submitted the same way as a
            // normal one.
            priorityGeneration.add(coordinate);
        }
        
        // Submit for generation
        return submitGenerationTask(request);
    }
    
    /**
     * Submit a generation task to the executor
     */
    private CompletableFuture<GenerationResult> submitGenerationTask(GenerationRequest request) {
        // The future is completed by the worker, so callers can chain on it before generation
        // finishes.
        CompletableFuture<GenerationResult> future = new CompletableFuture<>();
        GenerationTask task = new GenerationTask(request, future);
        
        // Add to active generations
        activeGenerations.put(request.coordinate, task);
        // Counted before submission so the active count includes tasks still waiting in the
        // executor's queue.
        activeGenerationTasks.incrementAndGet();
        
        try {
            // Submit to executor
            generationExecutor.submit(() -> {
                // Whether generation succeeds or throws, the finally block removes the coordinate
                // from both tracking maps and the counter, so a later request for it starts fresh
                // work.
                try {
                    GenerationResult result = performGeneration(request);
                    future.complete(result);
                } catch (Exception e) {
                    LOGGER.error("Generation failed for chunk {}", request.coordinate, e);
                    future.completeExceptionally(e);
                } finally {
                    // Clean up
                    activeGenerations.remove(request.coordinate);
                    activeGenerationTasks.decrementAndGet();
                    priorityGeneration.remove(request.coordinate);
                }
            });
        } catch (RejectedExecutionException e) {
            // Queue if executor rejects the task
            generationQueue.offer(request);
            // With CallerRunsPolicy, a saturated pool with a full work queue runs the task on the
            // submitting thread instead of rejecting it.
            queuedGenerations.incrementAndGet();
            LOGGER.debug("Generation queued for chunk {} (queue full)", request.coordinate);
        }
        
        // Returned immediately, before the task has run; for a parked request it is not completed
        // here.
        return future;
    }
    
    /**
     * Perform actual chunk generation
     */
    private GenerationResult performGeneration(GenerationRequest request) {
        // Wall-clock milliseconds, so the recorded duration includes any time spent waiting on
        // cache locks.
        long startTime = System.currentTimeMillis();
        
        try {
            ChunkCoordinate coord = request.coordinate;
            
            // Check biome cache
            BiomeGenerationCache biomeData = getBiomeData(coord);
            
            // Check structure cache
            StructureCache structureData = getStructureData(coord);
            
            // Generate chunk data (simplified)
            byte[] chunkData = generateOptimizedChunk(coord, biomeData, structureData);
            
            // Record performance
            long generationTime = System.currentTimeMillis() - startTime;
            // Counters are updated only on the successful path; failed generations add nothing to
            // the totals or the average.
            generationTimes.put(coord, generationTime);
            totalChunksGenerated.incrementAndGet();
            totalGenerationTime.addAndGet(generationTime);
            
            // The constructor always sets this flag to true, so every successful generation also
            // counts as a parallel one.
            if (enableParallelGeneration) {
                parallelGenerations.incrementAndGet();
            }
            
            LOGGER.debug("Generated chunk {} in {}ms", coord, generationTime);
            
            // Returns success true with the full 65536-byte array.
            return new GenerationResult(coord, chunkData, generationTime, true);
            
        } catch (Exception e) {
            long generationTime = System.currentTimeMillis() - startTime;
            LOGGER.error("Failed to generate chunk {} after {}ms", request.coordinate, generationTime, e);
            // Exceptions are turned into a result with success false and null chunkData, so the
            // caller's future still completes normally.
            return new GenerationResult(request.coordinate, null, generationTime, false);
        }
    }
    
    /**
     * Get or generate biome data for a chunk
     */
    private BiomeGenerationCache getBiomeData(ChunkCoordinate coord) {
        String biomeKey = getBiomeKey(coord);
        // The first chunk to touch a region generates its biome bytes from its own coordinate, and
        // every other chunk in that region reuses those bytes until cleanup removes the entry.
        return biomeCache.computeIfAbsent(biomeKey, k -> 
            new BiomeGenerationCache(k, generateBiomeData(coord)));
    }
    
    /**
     * Get or generate structure data for a chunk
     */
    private StructureCache getStructureData(ChunkCoordinate coord) {
        // computeIfAbsent on the ConcurrentHashMap runs the generator at most once per absent key,
        // even when several workers ask at the same moment.
        return structureCache.computeIfAbsent(coord, k -> 
            new StructureCache(k, generateStructureData(coord)));
    }
    
    /**
     * Generate optimized chunk data
     */
    private byte[] generateOptimizedChunk(ChunkCoordinate coord, BiomeGenerationCache biomeData, StructureCache structureData) {
        // Simplified chunk generation seeded from the coordinate
        Random random = new Random(coord.x * 31L + coord.z * 17L);
        
        // 16 by 16 columns by 256 blocks gives 65536 bytes.
        byte[] data = new byte[65536]; // 16x16x256 chunk
        
        // Fill with some basic pattern
        for (int i = 0; i < data.length; i++) {
            // Seeded from the coordinate, so the same chunk always yields the same bytes; for (2,
            // 3) the seed is 2*31 + 3*17 = 113.
            data[i] = (byte) (random.nextInt(256) & 0xFF);
        }
        
        return data;
    }
    
    /**
     * Generate biome data for a chunk
     */
    private byte[] generateBiomeData(ChunkCoordinate coord) {
        // Simplified biome generation
        Random random = new Random(coord.x * 13L + coord.z * 7L);
        // One byte for each of the 16 by 16 columns.
        byte[] biomeData = new byte[256]; // 16x16 biome chunk
        
        for (int i = 0; i < biomeData.length; i++) {
            // Values run from 0 to 19 inclusive.
            biomeData[i] = (byte) random.nextInt(20); // 0-19 biome IDs
        }
        
        return biomeData;
    }
    
    /**
     * Generate structure data for a chunk
     */
    private byte[] generateStructureData(ChunkCoordinate coord) {
        // Simplified structure generation
        Random random = new Random(coord.x * 23L + coord.z * 11L);
        
        // 10% chance of structure
        if (random.nextFloat() < 0.1f) {
            // Generate simple structure data
            return new byte[]{1, (byte) random.nextInt(5)}; // Type and variant
        }
        
        // An empty array marks a chunk with no structure; otherwise two bytes, type 1 and a
        // variant from 0 to 4, produced for roughly one seed in ten.
        return new byte[0]; // No structure
    }
    
    /**
     * Get biome key for caching
     */
    private String getBiomeKey(ChunkCoordinate coord) {
        // floorDiv rounds toward negative infinity so negative coordinates group correctly: chunk
        // (-1, 17) maps to region "-1,2", while plain division would give "0,2".
        int regionX = Math.floorDiv(coord.x, 8); // 8x8 chunk regions
        int regionZ = Math.floorDiv(coord.z, 8);
        return regionX + "," + regionZ;
    }
    
    /**
     * Process queued generation requests
     */
    private void processGenerationQueue() {
        if (!isActive.get() || generationQueue.isEmpty()) {
            return;
        }
        
        int processed = 0;
        // The batch size is fixed from the size seen at the start, so requests added during the
        // loop wait for the next ten-second cycle.
        int maxProcess = Math.min(10, generationQueue.size()); // Process up to 10 per cycle
        
        while (processed < maxProcess && !generationQueue.isEmpty()) {
            GenerationRequest request = generationQueue.poll();
            if (request != null) {
                queuedGenerations.decrementAndGet();
                // Resubmitting goes through the same path as a new request and may park the
                // request in the queue again.
                submitGenerationTask(request);
                processed++;
            }
        }
        
        if (processed > 0) {
            LOGGER.debug("Processed {} queued generation requests", processed);
        }
    }
    
    /**
     * Clean up caches and expired data
     */
    private void cleanupCaches() {
        if (!isActive.get()) {
            return;
        }
        
        // One timestamp is taken for the whole pass so every entry is judged against the same
        // instant.
        long currentTime = System.currentTimeMillis();
        int biomeCleanup = 0;
        int structureCleanup = 0;
        
        // Clean up old biome cache entries
        biomeCache.entrySet().removeIf(entry -> {
            // Biome regions expire 600000 ms (10 minutes) after creation, whether or not they were
            // used since.
            if (currentTime - entry.getValue().creationTime > 600000) { // 10 minutes
                return true;
            }
            return false;
        });
        
        // Clean up old structure cache entries
        structureCache.entrySet().removeIf(entry -> {
            // Structure entries expire after 300000 ms (5 minutes), half the biome lifetime.
            if (currentTime - entry.getValue().creationTime > 300000) { // 5 minutes
                return true;
            }
            return false;
        });
        
        // Clean up old generation time records
        generationTimes.entrySet().removeIf(entry -> {
            return currentTime - entry.getValue() > 1800000; // 30 minutes
        });
        
        LOGGER.debug("Cache cleanup completed - Biome entries: {}, Structure entries: {}",
            biomeCache.size(), structureCache.size());
    }
    
    /**
     * Log performance statistics
     */
    private void logPerformanceStats() {
        if (!isActive.get()) {
            return;
        }
        
        long totalGenerated = totalChunksGenerated.get();
        long totalTime = totalGenerationTime.get();
        // Average in milliseconds over successful generations only; with no generations it reports
        // 0.0 instead of dividing by zero.
        double avgTime = totalGenerated > 0 ? (double) totalTime / totalGenerated : 0.0;
        
        LOGGER.info("WorldGen Stats - Generated: {}, Avg time: {}ms, Active: {}, Queued: {}, Parallel: {}",
            totalGenerated, String.format("%.2f", avgTime), activeGenerationTasks.get(), generationQueue.size(), parallelGenerations.get());
    }
    
    /**
     * Get generation statistics
     */
    public WorldGenStats getStats() {
        long totalGenerated = totalChunksGenerated.get();
        long totalTime = totalGenerationTime.get();
        double avgTime = totalGenerated > 0 ? (double) totalTime / totalGenerated : 0.0;
        
        return new WorldGenStats(
            isActive.get(),
            activeGenerationTasks.get(),
            generationQueue.size(),
            totalGenerated,
            avgTime,
            parallelGenerations.get(),
            biomeCache.size(),
            structureCache.size(),
            priorityGeneration.size()
        );
    }
    
    /**
     * Shutdown the generation optimizer
     */
    public void shutdown() {
        // compareAndSet lets only one caller pass, so repeated or concurrent shutdown calls return
        // without doing anything.
        if (!isActive.compareAndSet(true, false)) {
            return; // Already shutdown
        }
        
        LOGGER.info("Shutting down world generation optimizer...");
        
        try {
            // Cancel active generations
            activeGenerations.values().forEach(task -> task.getFuture().cancel(true));
            // Cancelling completes waiting callers with a CancellationException;
            // CompletableFuture.cancel does not interrupt a worker, and that worker's later
            // complete call has no effect.
            activeGenerations.clear();
            
            // Shutdown executors
            generationExecutor.shutdown();
            maintenanceScheduler.shutdown();
            
            // Wait for termination
            if (!generationExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                // Tasks still running after five seconds are interrupted and any still queued in
                // the executor are dropped.
                generationExecutor.shutdownNow();
            }
            // The scheduler gets a shorter two-second wait before being forced down.
            if (!maintenanceScheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                maintenanceScheduler.shutdownNow();
            }
            
            // Clear caches
            biomeCache.clear();
            // Caches are cleared only after both executors have stopped or been forced down.
            structureCache.clear();
            generationTimes.clear();
            priorityGeneration.clear();
            generationQueue.clear();
            
            LOGGER.info("World generation optimizer shutdown completed");
        } catch (Exception e) {
            LOGGER.error("Error during world generation optimizer shutdown", e);
        }
    }
    
    /**
     * Represents a chunk coordinate
     */
    public static class ChunkCoordinate {
        public final int x;
        public final int z;
        
        public ChunkCoordinate(int x, int z) {
            this.x = x;
            this.z = z;
        }
        
        @Override
        public boolean equals(Object obj) {
            // Equality uses only x and z, which lets the coordinate serve as a key in the maps and
            // the set.
            if (this == obj) return true;
            if (!(obj instanceof ChunkCoordinate)) return false;
            ChunkCoordinate other = (ChunkCoordinate) obj;
            return x == other.x && z == other.z;
        }
        
        @Override
        public int hashCode() {
            // Combines the two values, for example (1, 2) gives 1*31 + 2 = 33.
            return x * 31 + z;
        }
        
        @Override
        public String toString() {
            return "(" + x + ", " + z + ")";
        }
    }
    
    /**
     * Represents a chunk generation request
     */
    public static class GenerationRequest {
        public final ChunkCoordinate coordinate;
        public final boolean highPriority;
        public final long requestTime;
        
        public GenerationRequest(ChunkCoordinate coordinate, boolean highPriority) {
            this.coordinate = coordinate;
            this.highPriority = highPriority;
            this.requestTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Represents an active generation task
     */
    public static class GenerationTask {
        private final GenerationRequest request;
        private final CompletableFuture<GenerationResult> future;
        
        public GenerationTask(GenerationRequest request, CompletableFuture<GenerationResult> future) {
            this.request = request;
            this.future = future;
        }
        
        public GenerationRequest getRequest() { return request; }
        public CompletableFuture<GenerationResult> getFuture() { return future; }
    }
    
    /**
     * Represents the result of a generation task
     */
    public static class GenerationResult {
        public final ChunkCoordinate coordinate;
        public final byte[] chunkData;
        /**
         * Milliseconds measured inside performGeneration.
         */
        public final long generationTime;
        /**
         * When false, chunkData is null.
         */
        public final boolean success;
        
        public GenerationResult(ChunkCoordinate coordinate, byte[] chunkData, long generationTime, boolean success) {
            this.coordinate = coordinate;
            this.chunkData = chunkData;
            this.generationTime = generationTime;
            this.success = success;
        }
    }
    
    /**
     * Cache for biome generation data
     */
    private static class BiomeGenerationCache {
        public final String key;
        public final byte[] biomeData;
        /**
         * Read by cleanupCaches to expire the region after ten minutes.
         */
        public final long creationTime;
        
        public BiomeGenerationCache(String key, byte[] biomeData) {
            this.key = key;
            this.biomeData = biomeData;
            this.creationTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Cache for structure generation data
     */
    private static class StructureCache {
        public final ChunkCoordinate coordinate;
        public final byte[] structureData;
        /**
         * Read by cleanupCaches to expire the entry after five minutes.
         */
        public final long creationTime;
        
        public StructureCache(ChunkCoordinate coordinate, byte[] structureData) {
            this.coordinate = coordinate;
            this.structureData = structureData;
            this.creationTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Statistics snapshot for world generation
     */
    public static class WorldGenStats {
        public final boolean isActive;
        public final int activeGenerations;
        /**
         * Size of generationQueue when the snapshot was taken, not the executor's internal queue.
         */
        public final int queuedGenerations;
        public final long totalGenerated;
        /**
         * Milliseconds, computed the same way as in the periodic log.
         */
        public final double avgGenerationTime;
        public final long parallelGenerations;
        public final int biomeCacheSize;
        public final int structureCacheSize;
        public final int priorityGenerations;
        
        /**
         * Every value is read separately from a live counter, so the fields may not describe a
         * single instant.
         */
        public WorldGenStats(boolean isActive, int activeGenerations, int queuedGenerations,
                           long totalGenerated, double avgGenerationTime, long parallelGenerations,
                           int biomeCacheSize, int structureCacheSize, int priorityGenerations) {
            this.isActive = isActive;
            this.activeGenerations = activeGenerations;
            this.queuedGenerations = queuedGenerations;
            this.totalGenerated = totalGenerated;
            this.avgGenerationTime = avgGenerationTime;
            this.parallelGenerations = parallelGenerations;
            this.biomeCacheSize = biomeCacheSize;
            this.structureCacheSize = structureCacheSize;
            this.priorityGenerations = priorityGenerations;
        }
    }
}
