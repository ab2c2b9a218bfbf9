/*
 * Keeps entities in a registry keyed by id and in a grid of 16-by-16 horizontal cells, and spreads
 * their per-tick work across fixed-size thread pools. Callers register, move and unregister
 * entities. A move that crosses a cell boundary shifts the entity's cell membership, so the grid
 * always matches the stored coordinates. processAllEntities starts one task per non-empty cell,
 * and each task splits its entities into batches on the update pool; each entity may then hand AI
 * and collision work to two further pools without waiting for it. A scheduler drops empty cells
 * and logs density every second, and shutdown stops every pool and clears the maps.
 */
package com.dordato.forge.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parallel entity processing system.
 * Distributes entity updates, AI processing, and collision detection across multiple threads.
 */
public class ParallelEntityProcessor {
    
    /**
     * Shared by every thread in this class; the pools, the scheduler and the per-entity tasks all
     * log through it.
     */
    private static final Logger LOGGER = LogManager.getLogger("Dordato-EntityProcessor");
    
    // Entity tracking and processing
    private final Map<SpatialRegion, Set<EntityData>> spatialGrid = new ConcurrentHashMap<>();
    /**
     * Id-to-entity lookup. The same EntityData instance is also stored in exactly one grid cell
     * set, so the registry and the grid must be updated together.
     */
    private final Map<String, EntityData> entityRegistry = new ConcurrentHashMap<>();
    /**
     * Holds the futures of the current processAllEntities round so that shutdown can cancel them.
     * It is emptied when the round finishes, so its size reports how many region tasks are in
     * flight.
     */
    private final Map<SpatialRegion, CompletableFuture<Void>> regionProcessingTasks = new ConcurrentHashMap<>();
    
    // Thread pools for different types of processing
    private final ThreadPoolExecutor entityUpdatePool;
    /**
     * Receives fire-and-forget AI tasks from processEntityAI; nothing waits on their completion.
     */
    private final ThreadPoolExecutor aiProcessingPool;
    /**
     * Receives fire-and-forget collision scans, which read the shared grid concurrently with
     * moves.
     */
    private final ThreadPoolExecutor collisionPool;
    /**
     * Single thread that runs optimizeSpatialGrid periodically.
     */
    private final ScheduledExecutorService spatialUpdateScheduler;
    
    // Performance tracking
    private final AtomicLong totalEntitiesProcessed = new AtomicLong(0);
    /**
     * Sum, in milliseconds, of each region task's wall time, added in its finally block.
     */
    private final AtomicLong totalProcessingTime = new AtomicLong(0);
    /**
     * Incremented on entry and decremented in finally by processRegion, so it counts region tasks
     * currently executing.
     */
    private final AtomicInteger activeRegions = new AtomicInteger(0);
    /**
     * Adjusted only by registerEntity and unregisterEntity; it is not recomputed from the
     * registry.
     */
    private final AtomicInteger totalEntities = new AtomicInteger(0);
    
    // Configuration
    private static final int REGION_SIZE = 16; // 16x16 block regions
    /**
     * Used only as the threshold for the density warning in optimizeSpatialGrid; cells are never
     * capped.
     */
    private static final int MAX_ENTITIES_PER_REGION = 50;
    /**
     * Thread counts scale with the processor count but have floors. For example, with 8 processors
     * this gives 4 update threads, 2 AI threads (8/4) and 2 collision threads (8/3 is 2, the floor
     * is also 2).
     */
    private static final int ENTITY_UPDATE_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    private static final int AI_PROCESSING_THREADS = Math.max(1, Runtime.getRuntime().availableProcessors() / 4);
    private static final int COLLISION_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors() / 3);
    /**
     * Milliseconds; used both as the scheduler's initial delay and as its period.
     */
    private static final long SPATIAL_UPDATE_INTERVAL = 1000; // 1 second
    /**
     * Starts false and becomes true only at the end of construction; shutdown flips it back once
     * and never again.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    
    /**
     * Each pool has core size equal to max size and an unbounded LinkedBlockingQueue, so it never
     * grows beyond its fixed thread count and queues excess tasks instead of rejecting them.
     */
    public ParallelEntityProcessor() {
        // Create thread pools
        this.entityUpdatePool = new ThreadPoolExecutor(ENTITY_UPDATE_THREADS, ENTITY_UPDATE_THREADS,
                60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                createThreadFactory("EntityUpdate"));

        // The 60-second keep-alive has no effect here, because core threads are not allowed to
        // time out and the pool never exceeds its core size.
        this.aiProcessingPool = new ThreadPoolExecutor(AI_PROCESSING_THREADS, AI_PROCESSING_THREADS,
                60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                createThreadFactory("EntityAI"));

        this.collisionPool = new ThreadPoolExecutor(COLLISION_THREADS, COLLISION_THREADS,
                60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                createThreadFactory("EntityCollision"));
        
        // Single-threaded, so consecutive optimizeSpatialGrid runs never overlap each other.
        this.spatialUpdateScheduler = Executors.newScheduledThreadPool(1, 
                createThreadFactory("SpatialUpdate"));
        
        // Start spatial update scheduler
        startSpatialUpdates();
        // Set after the scheduler is started; processAllEntities returns an already completed
        // future until this flag is true.
        isActive.set(true);
        
        LOGGER.info("Parallel entity processor initialized - Update: {}, AI: {}, Collision: {} threads",
                   ENTITY_UPDATE_THREADS, AI_PROCESSING_THREADS, COLLISION_THREADS);
    }
    
    /**
     * Register an entity for parallel processing.
     */
    public void registerEntity(String entityId, double x, double y, double z, EntityType type) {
        // Coordinates are stored as given; y is kept for the 3D collision distance but plays no
        // part in choosing the cell.
        EntityData entity = new EntityData(entityId, x, y, z, type);
        // put replaces any previous entry with the same id.
        entityRegistry.put(entityId, entity);
        
        // Only x and z choose the cell; see getSpatialRegion for the floor division.
        SpatialRegion region = getSpatialRegion(x, z);
        addToRegion(region, entity);
        
        // Incremented on every call, including one whose id was already present.
        totalEntities.incrementAndGet();
        LOGGER.debug("Registered entity {} at region {}", entityId, region);
    }
    
    /**
     * Unregister an entity from parallel processing.
     */
    public void unregisterEntity(String entityId) {
        // remove returns null for an unknown id, which makes the call a no-op that leaves the
        // counter unchanged.
        EntityData entity = entityRegistry.remove(entityId);
        if (entity != null) {
            // The cell is derived from the entity's stored position, which is correct because
            // updateEntityPosition moves set membership whenever the cell changes.
            SpatialRegion region = getSpatialRegion(entity.x, entity.z);
            Set<EntityData> regionEntities = spatialGrid.get(region);
            if (regionEntities != null) {
                regionEntities.remove(entity);
                // Returning null from computeIfPresent deletes the key. The emptiness check runs
                // atomically for that key, so it cannot race with addToRegion's compute on the
                // same cell.
                spatialGrid.computeIfPresent(region, (key, entities) -> entities.isEmpty() ? null : entities);
            }
            
            totalEntities.decrementAndGet();
            LOGGER.debug("Unregistered entity {}", entityId);
        }
    }
    
    /**
     * Update entity position for spatial processing.
     */
    public void updateEntityPosition(String entityId, double x, double y, double z) {
        // Unknown ids are ignored silently.
        EntityData entity = entityRegistry.get(entityId);
        if (entity != null) {
            // The old cell must be computed before updatePosition overwrites x and z; otherwise
            // both cells would be equal and the entity would stay in the stale set.
            SpatialRegion oldRegion = getSpatialRegion(entity.x, entity.z);
            SpatialRegion newRegion = getSpatialRegion(x, z);
            
            // Coordinates change before membership moves, so a collision scan running concurrently
            // may briefly see the entity in its old cell with its new position.
            entity.updatePosition(x, y, z);
            
            // Moves that stay inside one 16-block cell skip all set and map work. For example, x
            // going from 3.0 to 15.9 keeps cell 0.
            if (!oldRegion.equals(newRegion)) {
                // Move entity to new spatial region
                Set<EntityData> oldRegionEntities = spatialGrid.get(oldRegion);
                if (oldRegionEntities != null) {
                    oldRegionEntities.remove(entity);
                    // Drops the old cell's key once its set is empty, in the same way as
                    // unregisterEntity.
                    spatialGrid.computeIfPresent(oldRegion, (key, entities) -> entities.isEmpty() ? null : entities);
                }
                
                addToRegion(newRegion, entity);
                LOGGER.debug("Moved entity {} from region {} to {}", entityId, oldRegion, newRegion);
            }
        }
    }
    
    /**
     * compute runs atomically per key: it creates a concurrent key set on the first entity in a
     * cell and otherwise adds to the existing set. Because of this, two threads adding to a new
     * cell cannot each install a separate set.
     */
    private void addToRegion(SpatialRegion region, EntityData entity) {
        spatialGrid.compute(region, (k, v) -> {
            Set<EntityData> set = v != null ? v : ConcurrentHashMap.newKeySet();
            set.add(entity);
            return set;
        });
    }
    
    /**
     * Process all entities in parallel.
     */
    public CompletableFuture<Void> processAllEntities() {
        // Once shut down, or before construction finishes, callers get an already completed future
        // and no work is scheduled.
        if (!isActive.get()) {
            return CompletableFuture.completedFuture(null);
        }
        
        List<CompletableFuture<Void>> regionTasks = new ArrayList<>();
        
        // Iterating a ConcurrentHashMap is weakly consistent, so cells added or removed during the
        // loop may or may not be included in this round.
        for (Map.Entry<SpatialRegion, Set<EntityData>> entry : spatialGrid.entrySet()) {
            SpatialRegion region = entry.getKey();
            Set<EntityData> entities = entry.getValue();
            
            // Skips cells that have become empty but have not yet been removed by the scheduler or
            // by a computeIfPresent cleanup.
            if (!entities.isEmpty()) {
                CompletableFuture<Void> regionTask = processRegion(region, entities);
                regionTasks.add(regionTask);
                // A later round, or an overlapping one, overwrites the entry for the same cell.
                regionProcessingTasks.put(region, regionTask);
            }
        }
        
        // The returned future completes when every region task finishes. The whenComplete hook
        // clears the tracking map and logs a failure, while still passing the original result or
        // exception on to the caller.
        return CompletableFuture.allOf(regionTasks.toArray(new CompletableFuture[0]))
                .whenComplete((result, throwable) -> {
                    // Clears the map for every cell, including any that a concurrently started
                    // round has just registered.
                    regionProcessingTasks.clear();
                    if (throwable != null) {
                        LOGGER.error("Error processing entities", throwable);
                    }
                });
    }
    
    /**
     * Process entities in a specific region.
     */
    private CompletableFuture<Void> processRegion(SpatialRegion region, Set<EntityData> entities) {
        // startTime is taken inside the task, so the measured time excludes any wait in the
        // executor queue.
        return CompletableFuture.runAsync(() -> {
            long startTime = System.nanoTime();
            activeRegions.incrementAndGet();
            
            try {
                // Process entities in batches
                List<EntityData> entityList = new ArrayList<>(entities);
                // Splits the cell into about ENTITY_UPDATE_THREADS batches, with at least one
                // entity per batch. For example, with 4 update threads, 10 entities give a size of
                // 2 and 5 batches, while 3 entities give 3/4 = 0, raised to 1, so 3 batches.
                int batchSize = Math.max(1, entityList.size() / ENTITY_UPDATE_THREADS);
                
                List<CompletableFuture<Void>> batchTasks = new ArrayList<>();
                
                // The last batch takes whatever remains. For example, 9 entities with a size of 2
                // end with a batch holding the single entity at index 8.
                for (int i = 0; i < entityList.size(); i += batchSize) {
                    int endIndex = Math.min(i + batchSize, entityList.size());
                    // subList is a view of entityList, which is a snapshot copy made above, so
                    // later changes to the live cell set do not affect it.
                    List<EntityData> batch = entityList.subList(i, endIndex);
                    
                    // Batches run on the update pool; region tasks use the default async pool so they never wait on their own pool
                    CompletableFuture<Void> batchTask = processBatch(batch);
                    // join blocks this region task until its batches finish; an exception in a
                    // batch propagates from join and fails the region task.
                    batchTasks.add(batchTask);
                }
                
                // Wait for all batches to complete
                CompletableFuture.allOf(batchTasks.toArray(new CompletableFuture[0])).join();
                
                // Counts the size of the live set at this point, which can differ from the
                // snapshot that was actually processed if entities were added or removed
                // meanwhile.
                totalEntitiesProcessed.addAndGet(entities.size());
                
            } finally {
                long endTime = System.nanoTime();
                // Integer division truncates to whole milliseconds, so regions that finish in
                // under 1 ms add 0.
                totalProcessingTime.addAndGet((endTime - startTime) / 1_000_000); // Convert to ms
                activeRegions.decrementAndGet();
            }
        });
    }
    
    /**
     * Process a batch of entities.
     */
    private CompletableFuture<Void> processBatch(List<EntityData> entities) {
        // Each entity is wrapped in its own try/catch, so one failing entity is logged and the
        // rest of the batch still runs.
        return CompletableFuture.runAsync(() -> {
            for (EntityData entity : entities) {
                try {
                    // Simulate entity processing
                    processEntity(entity);
                    
                } catch (Exception e) {
                    // The Throwable passed as the last argument makes Log4j print its stack trace
                    // after the formatted message.
                    LOGGER.debug("Error processing entity {}", entity.id, e);
                }
            }
        }, entityUpdatePool);
    }
    
    /**
     * Process a single entity.
     */
    private void processEntity(EntityData entity) {
        // Simulate entity update logic
        entity.lastUpdateTime = System.currentTimeMillis();
        
        // AI processing (if applicable)
        if (entity.type.hasAI()) {
            // Only queues the AI task; processEntity returns before it runs, so a completed batch
            // does not mean AI work is done.
            processEntityAI(entity);
        }
        
        // Collision detection (if applicable)
        if (entity.type.hasCollision()) {
            // Also only queued, with the same consequence for collision work.
            processEntityCollision(entity);
        }
    }
    
    /**
     * Process AI for an entity.
     */
    private void processEntityAI(EntityData entity) {
        // Throws RejectedExecutionException once the pool is shut down; in that case
        // processBatch's catch logs it.
        aiProcessingPool.execute(() -> {
            try {
                // Simulate AI processing
                entity.aiProcessingTime = System.currentTimeMillis();
                // Thread.sleep can throw InterruptedException, for example when shutdownNow
                // interrupts the worker; the catch block logs it.
                Thread.sleep(1); // Simulate some processing time
                
            } catch (Exception e) {
                LOGGER.debug("Error processing AI for entity {}", entity.id, e);
            }
        });
    }
    
    /**
     * Process collision detection for an entity.
     */
    private void processEntityCollision(EntityData entity) {
        collisionPool.execute(() -> {
            try {
                // Get nearby entities for collision detection
                SpatialRegion region = getSpatialRegion(entity.x, entity.z);
                Set<EntityData> nearbyEntities = spatialGrid.get(region);
                
                if (nearbyEntities != null) {
                    for (EntityData other : nearbyEntities) {
                        // The id check excludes the entity itself. Each pair can be reported
                        // twice, once from each side, when both entities have collision enabled.
                        if (!other.id.equals(entity.id) && isColliding(entity, other)) {
                            // Handle collision
                            handleCollision(entity, other);
                        }
                    }
                }
                
            } catch (Exception e) {
                LOGGER.debug("Error processing collision for entity {}", entity.id, e);
            }
        });
    }
    
    /**
     * Check if two entities are colliding.
     */
    private boolean isColliding(EntityData entity1, EntityData entity2) {
        // Differences are taken on all three axes, including y, even though cells are chosen only
        // by x and z.
        double dx = entity1.x - entity2.x;
        double dy = entity1.y - entity2.y;
        double dz = entity1.z - entity2.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        
        // Strict less-than, so touching spheres do not count. For example, a PLAYER and a MOB have
        // radii 0.6 + 0.5 = 1.1, so a distance of 1.0 collides and 1.1 does not.
        return distance < (entity1.type.getCollisionRadius() + entity2.type.getCollisionRadius());
    }
    
    /**
     * Handle collision between two entities.
     */
    private void handleCollision(EntityData entity1, EntityData entity2) {
        // Simulate collision handling
        LOGGER.debug("Collision detected between {} and {}", entity1.id, entity2.id);
    }
    
    /**
     * Get spatial region for given coordinates.
     */
    private SpatialRegion getSpatialRegion(double x, double z) {
        // Math.floor makes negative coordinates fall into negative cells. For example, x = -1
        // gives floor(-0.0625) = -1, x = 17 gives 1 and x = 15.9 gives 0; plain integer truncation
        // would put -1 into cell 0.
        int regionX = (int) Math.floor(x / REGION_SIZE);
        int regionZ = (int) Math.floor(z / REGION_SIZE);
        return new SpatialRegion(regionX, regionZ);
    }
    
    /**
     * Start spatial update scheduler.
     */
    private void startSpatialUpdates() {
        // The catch inside optimizeSpatialGrid matters here: if a run threw, scheduleAtFixedRate
        // would suppress every later run.
        spatialUpdateScheduler.scheduleAtFixedRate(
                this::optimizeSpatialGrid,
                SPATIAL_UPDATE_INTERVAL, SPATIAL_UPDATE_INTERVAL, TimeUnit.MILLISECONDS
        );
    }
    
    /**
     * Optimize spatial grid by removing empty regions and logging load distribution.
     */
    private void optimizeSpatialGrid() {
        // Catches everything so that one failure does not end the periodic schedule.
        try {
            // Remove empty regions
            for (SpatialRegion region : spatialGrid.keySet()) {
                // Iterating keySet is weakly consistent, so removing keys during the loop is
                // allowed; computeIfPresent re-checks emptiness atomically at removal time.
                spatialGrid.computeIfPresent(region, (k, v) -> v.isEmpty() ? null : v);
            }
            
            // Calculate load distribution
            int totalRegions = spatialGrid.size();
            int totalEntitiesCount = totalEntities.get();
            // Uses the counter rather than summing the cell sets; zero cells gives 0.0 instead of
            // dividing by zero.
            double avgEntitiesPerRegion = totalRegions > 0 ? (double) totalEntitiesCount / totalRegions : 0.0;
            
            LOGGER.debug("Spatial grid stats - Regions: {}, Entities: {}, Avg per region: {}",
                        totalRegions, totalEntitiesCount, String.format("%.1f", avgEntitiesPerRegion));
            
            // Log high-density regions
            for (Map.Entry<SpatialRegion, Set<EntityData>> entry : spatialGrid.entrySet()) {
                // Strictly more than 50 triggers the warning; a cell with exactly 50 does not.
                if (entry.getValue().size() > MAX_ENTITIES_PER_REGION) {
                    LOGGER.warn("Region {} has {} entities (max recommended: {})",
                               entry.getKey(), entry.getValue().size(), MAX_ENTITIES_PER_REGION);
                }
            }
            
        } catch (Exception e) {
            LOGGER.debug("Error optimizing spatial grid", e);
        }
    }
    
    /**
     * Create a named thread factory.
     */
    private ThreadFactory createThreadFactory(String namePrefix) {
        return new ThreadFactory() {
            // Each factory has its own counter, so the names restart at 1 for every pool, for
            // example EntityUpdate-1 and EntityAI-1.
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
                // Daemon threads do not keep the JVM alive if shutdown is never called.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        };
    }
    
    /**
     * Get entity processing statistics.
     */
    public EntityProcessingStats getStats() {
        // Each counter is read separately, so the snapshot is not atomic across its fields.
        return new EntityProcessingStats(
                isActive.get(),
                totalEntities.get(),
                spatialGrid.size(),
                activeRegions.get(),
                totalEntitiesProcessed.get(),
                totalProcessingTime.get(),
                regionProcessingTasks.size()
        );
    }
    
    /**
     * Shutdown the parallel entity processor.
     */
    public void shutdown() {
        // compareAndSet ensures that only the first call performs the shutdown; later calls, or
        // concurrent ones, return immediately.
        if (!isActive.compareAndSet(true, false)) {
            return;
        }
        
        LOGGER.info("Shutting down parallel entity processor...");
        
        // Cancel ongoing region tasks
        regionProcessingTasks.values().forEach(future -> future.cancel(true));
        // Cleared here as well, because a round's own whenComplete hook may not have run yet.
        regionProcessingTasks.clear();
        
        // Shutdown thread pools
        shutdownPool(entityUpdatePool, "EntityUpdate");
        // Pools are shut down one after another, each waiting up to 5 seconds, so the full
        // shutdown can take up to about 20 seconds.
        shutdownPool(aiProcessingPool, "EntityAI");
        shutdownPool(collisionPool, "EntityCollision");
        shutdownPool(spatialUpdateScheduler, "SpatialUpdate");
        
        // Clear data structures
        spatialGrid.clear();
        entityRegistry.clear();
        
        LOGGER.info("Parallel entity processor shutdown complete");
    }
    
    private void shutdownPool(ExecutorService pool, String poolName) {
        try {
            pool.shutdown();
            // awaitTermination returns false on timeout; shutdownNow then interrupts running
            // workers and discards tasks still waiting in the queue.
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.warn("{} pool did not terminate gracefully, forcing shutdown", poolName);
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted while shutting down {} pool", poolName);
            pool.shutdownNow();
            // Restores the interrupt status that awaitTermination cleared, so the caller can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Spatial region key for grid-based partitioning.
     */
    private static class SpatialRegion {
        /**
         * Cell indices, not block coordinates; multiplying by REGION_SIZE gives the cell's minimum
         * corner.
         */
        final int x, z;
        
        SpatialRegion(int x, int z) {
            this.x = x;
            this.z = z;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof SpatialRegion)) return false;
            SpatialRegion other = (SpatialRegion) obj;
            return x == other.x && z == other.z;
        }
        
        @Override
        public int hashCode() {
            // Different cells can share a hash, for example (1,0) and (0,31) both give 31; equals
            // still tells them apart, so only bucket placement is affected.
            return 31 * x + z;
        }
        
        @Override
        public String toString() {
            return "(" + x + "," + z + ")";
        }
    }
    
    /**
     * Entity data for processing.
     */
    private static class EntityData {
        final String id;
        /**
         * volatile makes each coordinate written by updateEntityPosition visible to collision
         * threads, but x, y and z are written separately, so a reader may see a mix of old and new
         * values.
         */
        volatile double x, y, z;
        final EntityType type;
        volatile long lastUpdateTime;
        /**
         * Written by the AI task each time it runs and read by no code shown here.
         */
        volatile long aiProcessingTime;
        
        EntityData(String id, double x, double y, double z, EntityType type) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.type = type;
            this.lastUpdateTime = System.currentTimeMillis();
        }
        
        void updatePosition(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
        
        /**
         * Equality uses the id alone, so set removal and registry lookups match any instance that
         * has the same id.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof EntityData)) return false;
            EntityData other = (EntityData) obj;
            return id.equals(other.id);
        }
        
        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
    
    /**
     * Entity types for different processing requirements.
     */
    public enum EntityType {
        /**
         * Constructor arguments: whether AI work is queued, whether collision work is queued, and
         * the radius used by isColliding.
         */
        PLAYER(true, true, 0.6),
        MOB(true, true, 0.5),
        ITEM(false, true, 0.25),
        PROJECTILE(false, true, 0.1),
        /**
         * BLOCK_ENTITY queues neither AI nor collision work, so for it processEntity only sets
         * lastUpdateTime; its radius still counts when another entity checks against it.
         */
        BLOCK_ENTITY(false, false, 1.0);
        
        private final boolean hasAI;
        private final boolean hasCollision;
        private final double collisionRadius;
        
        EntityType(boolean hasAI, boolean hasCollision, double collisionRadius) {
            this.hasAI = hasAI;
            this.hasCollision = hasCollision;
            this.collisionRadius = collisionRadius;
        }
        
        public boolean hasAI() { return hasAI; }
        public boolean hasCollision() { return hasCollision; }
        public double getCollisionRadius() { return collisionRadius; }
    }
    
    /**
     * Entity processing statistics.
     */
    public static class EntityProcessingStats {
        public final boolean isActive;
        public final int totalEntities;
        public final int totalRegions;
        public final int activeRegions;
        public final long entitiesProcessed;
        public final long totalProcessingTime;
        public final int activeRegionTasks;
        
        public EntityProcessingStats(boolean isActive, int totalEntities, int totalRegions, 
                                   int activeRegions, long entitiesProcessed, 
                                   long totalProcessingTime, int activeRegionTasks) {
            this.isActive = isActive;
            this.totalEntities = totalEntities;
            this.totalRegions = totalRegions;
            this.activeRegions = activeRegions;
            this.entitiesProcessed = entitiesProcessed;
            this.totalProcessingTime = totalProcessingTime;
            this.activeRegionTasks = activeRegionTasks;
        }
        
        public double getAverageProcessingTime() {
            // Milliseconds per processed entity, from summed region wall time; zero processed
            // entities gives 0.0.
            return entitiesProcessed > 0 ? (double) totalProcessingTime / entitiesProcessed : 0.0;
        }
        
        public double getAverageEntitiesPerRegion() {
            // Uses the entity counter and the cell count captured in this snapshot; zero cells
            // gives 0.0.
            return totalRegions > 0 ? (double) totalEntities / totalRegions : 0.0;
        }
        
        public long getTotalEntitiesProcessed() {
            return entitiesProcessed;
        }
        
        public long getAIUpdatesProcessed() {
            // Returns the same counter as getTotalEntitiesProcessed; there is no separate AI
            // counter.
            return entitiesProcessed; // Assuming all processed entities get AI updates
        }
        
        public long getCollisionChecksProcessed() {
            // Also returns entitiesProcessed, regardless of whether the entity's type has
            // collision enabled.
            return entitiesProcessed; // Assuming all processed entities get collision checks
        }
    }
}
