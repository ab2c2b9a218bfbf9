/*
 * Simulates a set of registered objects, each with a position, velocity, box and property flags,
 * and moves them one step at a time on a worker pool. A step computes the new velocity and
 * position from gravity and air drag, then looks up solid boxes near the moved box, using a
 * rounded-key cache in front of the renderer. Any overlapping box pulls the position back along
 * the path and reflects the velocity. The object map, collision cache and atomic counters are
 * shared by the calling thread and the pool threads. Call shutdown last; it stops the pool and
 * empties both maps.
 */
package com.dordato.forge.optimization.server;

import com.dordato.forge.DordatoMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.Logger;

/**
 * Optimized physics system with multithreaded calculations and efficient collision detection
 */
public class OptimizedPhysicsSystem {

    private static final Logger LOGGER = DordatoMod.LOGGER;
    /**
     * Multiplied by deltaTime in seconds and added to the second velocity component, so with
     * deltaTime 0.05 each step lowers it by 0.4905.
     */
    private static final double GRAVITY = -9.81;
    /**
     * Lower bound for the second velocity component after gravity is applied; a value of -80 is
     * raised back to -78.4, while upward speeds are left unchanged.
     */
    private static final double TERMINAL_VELOCITY = -78.4;
    /**
     * Raised to the power deltaTime, so this is the share of speed kept per second of simulated
     * time rather than per step.
     */
    private static final double AIR_RESISTANCE = 0.98;
    /**
     * Only used by resolveCollisionVelocity, which takes its 60th root.
     */
    private static final double GROUND_FRICTION = 0.6;

    // Physics objects
    private final OptimizedChunkStorage chunkStorage;
    private final ServerSideRenderer renderer;
    /**
     * Keyed by entity id; a concurrent map because pool tasks read it while the caller registers,
     * removes and iterates over entries.
     */
    private final Map<Integer, PhysicsObject> physicsObjects;
    /**
     * Maps a hash of a rounded box to the boxes the renderer returned for it; two different boxes
     * can produce the same key and share an entry.
     */
    private final Map<Long, List<AABB>> collisionCache;

    // Threading for physics calculations
    private final ExecutorService physicsExecutor;

    // Performance monitoring
    private final AtomicLong totalPhysicsTime;
    private final AtomicInteger physicsCalculations;
    private final AtomicLong collisionChecks;
    private final AtomicLong cacheHits;
    private final AtomicLong cacheMisses;

    /**
     * The pool gets a quarter of the available processors, rounded down with a minimum of one, so
     * 8 cores give 2 threads and 3 cores give 1.
     */
    public OptimizedPhysicsSystem(OptimizedChunkStorage chunkStorage, ServerSideRenderer renderer) {
        this.chunkStorage = chunkStorage;
        this.renderer = renderer;
        this.physicsObjects = new ConcurrentHashMap<>();
        this.collisionCache = new ConcurrentHashMap<>();

        // Physics runs on multiple threads
        this.physicsExecutor = Executors.newFixedThreadPool(
                Math.max(1, Runtime.getRuntime().availableProcessors() / 4));

        // Initialize metrics
        this.totalPhysicsTime = new AtomicLong(0);
        this.physicsCalculations = new AtomicInteger(0);
        this.collisionChecks = new AtomicLong(0);
        this.cacheHits = new AtomicLong(0);
        this.cacheMisses = new AtomicLong(0);

        // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor.
        LOGGER.info("OptimizedPhysicsSystem initialized with {} physics threads", ((java.util.concurrent.ThreadPoolExecutor) physicsExecutor).getCorePoolSize());
    }

    /**
     * Start the physics system
     */
    public void start() {
        LOGGER.info("OptimizedPhysicsSystem started");
    }

    /**
     * Register a physics object
     */
    public void registerPhysicsObject(int entityId, Vec3 position, Vec3 velocity,
                                      AABB boundingBox, PhysicsProperties properties) {
        PhysicsObject physicsObject = new PhysicsObject(entityId, position, velocity, boundingBox, properties);
        // A second registration with the same id replaces the old object, including its state and
        // its lastUpdateTime.
        physicsObjects.put(entityId, physicsObject);
        LOGGER.debug("Registered physics object {} at position {}", entityId, position);
    }

    /**
     * Unregister a physics object
     */
    public void unregisterPhysicsObject(int entityId) {
        // Removing an unknown id does nothing; a step already running for that id keeps working on
        // the object it fetched.
        PhysicsObject removed = physicsObjects.remove(entityId);
        if (removed != null) {
            LOGGER.debug("Unregistered physics object {}", entityId);
        }
    }

    /**
     * Update physics for a single object (asynchronous)
     */
    public Future<PhysicsUpdateResult> updatePhysics(int entityId, double deltaTime) {
        // Returns right away; the step runs on the pool, and the Future never carries an
        // exception, because failures come back as a result with success false.
        return physicsExecutor.submit(() -> {
            long startTime = System.nanoTime();
            try {
                // The object is looked up when the task runs, not when it is submitted, so an
                // object removed in between gives the "Object not found" result.
                PhysicsObject obj = physicsObjects.get(entityId);
                if (obj == null) {
                    return new PhysicsUpdateResult(entityId, false, null, null, "Object not found");
                }

                // Calculate new position and velocity
                Vec3 newPosition = calculateNewPosition(obj, deltaTime);
                // Both calculations start from the stored velocity and apply the same forces, so
                // gravity is counted once and the position moves by the updated velocity.
                Vec3 newVelocity = calculateNewVelocity(obj, deltaTime);

                // Check for collisions
                AABB newBoundingBox = obj.boundingBox.m_82386_(
                        newPosition.f_82479_ - obj.position.f_82479_,
                        newPosition.f_82480_ - obj.position.f_82480_,
                        newPosition.f_82481_ - obj.position.f_82481_
                );

                // The moved box is tested before the object's fields change, so the collision code
                // can still compare against the old position and box.
                List<AABB> collisions = getCollisionsForBoundingBox(newBoundingBox);

                // Handle collisions
                if (!collisions.isEmpty()) {
                    // Resolution runs only when the lookup returned at least one box; an empty
                    // list keeps the free-fall result unchanged.
                    CollisionResult collisionResult = handleCollisions(obj, newPosition, newVelocity, collisions);
                    newPosition = collisionResult.position;
                    newVelocity = collisionResult.velocity;
                    // Keep the bounding box in line with the resolved position
                    newBoundingBox = obj.boundingBox.m_82386_(
                            newPosition.f_82479_ - obj.position.f_82479_,
                            newPosition.f_82480_ - obj.position.f_82480_,
                            newPosition.f_82481_ - obj.position.f_82481_
                    );
                }

                // Update object state
                obj.position = newPosition;
                obj.velocity = newVelocity;
                obj.boundingBox = newBoundingBox;
                // Stamped only on a successful step; performPhysicsCleanup uses it to remove
                // objects that have not moved recently.
                obj.lastUpdateTime = System.currentTimeMillis();

                return new PhysicsUpdateResult(entityId, true, newPosition, newVelocity, null);

            } catch (Exception e) {
                LOGGER.error("Failed to update physics for object {}", entityId, e);
                // The message can be null for exceptions that carry no message.
                return new PhysicsUpdateResult(entityId, false, null, null, e.getMessage());
            } finally {
                long endTime = System.nanoTime();
                // Runs on every path, including "not found" and exceptions, so the average in
                // getStats covers those short tasks too.
                updatePhysicsMetrics(endTime - startTime);
            }
        });
    }

    /**
     * Calculate new position based on physics
     */
    private Vec3 calculateNewPosition(PhysicsObject obj, double deltaTime) {
        // Same force steps as calculateNewVelocity, followed by one Euler step; e.g. with velocity
        // (0,0,0) and deltaTime 0.05 the second component becomes -0.4905, drag scales it by about
        // 0.999, and the displacement is about -0.0245.
        Vec3 position = obj.position;
        Vec3 velocity = obj.velocity;

        // Apply gravity if affected
        if (obj.properties.affectedByGravity && !obj.properties.isFlying) {
            velocity = velocity.m_82520_(0, GRAVITY * deltaTime, 0);

            // Apply terminal velocity
            if (velocity.f_82480_ < TERMINAL_VELOCITY) {
                velocity = new Vec3(velocity.f_82479_, TERMINAL_VELOCITY, velocity.f_82481_);
            }
        }

        // Apply air resistance
        if (obj.properties.affectedByAirResistance) {
            // Drag applies to all three components, after the clamp to terminal velocity.
            velocity = velocity.m_82490_(Math.pow(AIR_RESISTANCE, deltaTime));
        }

        // Calculate position change
        Vec3 displacement = velocity.m_82490_(deltaTime);

        return position.m_82549_(displacement);
    }

    /**
     * Calculate new velocity with forces
     */
    private Vec3 calculateNewVelocity(PhysicsObject obj, double deltaTime) {
        // Must stay in step with calculateNewPosition; if only one of them changes, the stored
        // velocity no longer matches the motion that was applied.
        Vec3 velocity = obj.velocity;

        // Apply gravity
        if (obj.properties.affectedByGravity && !obj.properties.isFlying) {
            velocity = velocity.m_82520_(0, GRAVITY * deltaTime, 0);

            // Apply terminal velocity
            if (velocity.f_82480_ < TERMINAL_VELOCITY) {
                velocity = new Vec3(velocity.f_82479_, TERMINAL_VELOCITY, velocity.f_82481_);
            }
        }

        // Apply air resistance
        if (obj.properties.affectedByAirResistance) {
            velocity = velocity.m_82490_(Math.pow(AIR_RESISTANCE, deltaTime));
        }

        return velocity;
    }

    /**
     * Get collision boxes for a bounding box with caching
     */
    private List<AABB> getCollisionsForBoundingBox(AABB boundingBox) {
        // Counts every lookup, including those from isSolid, whether or not the cache answers it.
        collisionChecks.incrementAndGet();

        // Check cache first
        long cacheKey = getCacheKey(boundingBox);
        List<AABB> cached = collisionCache.get(cacheKey);
        if (cached != null) {
            cacheHits.incrementAndGet();
            // Callers get a copy, so changing the returned list cannot change the cached entry.
            return new ArrayList<>(cached);
        }

        cacheMisses.incrementAndGet();

        // Calculate collisions
        List<AABB> collisions = renderer.getCollisionBoxes(boundingBox);

        // Cache result (with size limit)
        if (collisionCache.size() < 10000) {
            // Once the cache holds 10000 entries, new results are returned but not stored until
            // performPhysicsCleanup or clearCollisionCache empties it.
            collisionCache.put(cacheKey, new ArrayList<>(collisions));
        }

        // A miss returns the renderer's own list, while the cache keeps a copy of it.
        return collisions;
    }

    /**
     * Handle collision resolution
     */
    private CollisionResult handleCollisions(PhysicsObject obj, Vec3 newPosition, Vec3 newVelocity, List<AABB> collisions) {
        // Each overlap test uses the object's original box moved to the current adjusted position,
        // so a box resolved earlier in the loop can stop later boxes from matching.
        Vec3 adjustedPosition = newPosition;
        Vec3 adjustedVelocity = newVelocity;

        // Boxes are handled in list order, and each handled box moves the position again and
        // reflects the velocity again.
        for (AABB collision : collisions) {
            // Simple collision resolution - push object out of collision
            if (collision.m_82381_(obj.boundingBox.m_82386_(
                    adjustedPosition.f_82479_ - obj.position.f_82479_,
                    adjustedPosition.f_82480_ - obj.position.f_82480_,
                    adjustedPosition.f_82481_ - obj.position.f_82481_))) {

                // Calculate collision normal
                Vec3 collisionNormal = getCollisionNormal(obj.boundingBox, collision);

                // Adjust position to avoid overlap
                adjustedPosition = resolveCollisionPosition(obj.position, adjustedPosition, collision, obj.boundingBox);

                // Adjust velocity (bounce or stop)
                adjustedVelocity = resolveCollisionVelocity(adjustedVelocity, collisionNormal, obj.properties);
            }
        }

        return new CollisionResult(adjustedPosition, adjustedVelocity);
    }

    /**
     * Calculate collision normal vector
     */
    private Vec3 getCollisionNormal(AABB objectBox, AABB collisionBox) {
        // The overlap on each axis is the smaller of the two maxima minus the larger of the two
        // minima; the normal lies on the axis with the least overlap, pointing away from the
        // colliding box's center.
        double overlapX = Math.min(objectBox.f_82291_, collisionBox.f_82291_) -
                Math.max(objectBox.f_82288_, collisionBox.f_82288_);
        double overlapY = Math.min(objectBox.f_82292_, collisionBox.f_82292_) -
                Math.max(objectBox.f_82289_, collisionBox.f_82289_);
        double overlapZ = Math.min(objectBox.f_82293_, collisionBox.f_82293_) -
                Math.max(objectBox.f_82290_, collisionBox.f_82290_);

        // Ties go to the first axis, then the second. For overlaps 0.2, 0.05 and 0.5 the second
        // axis wins, giving (0,-1,0) when the object's center is lower.
        if (overlapX <= overlapY && overlapX <= overlapZ) {
            return objectBox.m_82399_().f_82479_ < collisionBox.m_82399_().f_82479_ ?
                    new Vec3(-1, 0, 0) : new Vec3(1, 0, 0);
        } else if (overlapY <= overlapZ) {
            return objectBox.m_82399_().f_82480_ < collisionBox.m_82399_().f_82480_ ?
                    new Vec3(0, -1, 0) : new Vec3(0, 1, 0);
        } else {
            return objectBox.m_82399_().f_82481_ < collisionBox.m_82399_().f_82481_ ?
                    new Vec3(0, 0, -1) : new Vec3(0, 0, 1);
        }
    }

    /**
     * Resolve position after collision
     */
    private Vec3 resolveCollisionPosition(Vec3 oldPosition, Vec3 newPosition, AABB collision, AABB objectBox) {
        // Step from the old position toward the new one in 0.1 increments
        Vec3 direction = newPosition.m_82546_(oldPosition).m_82541_();
        // Walks from the old position toward the new one in steps of 0.1. For a 0.35 move, it
        // tests 0, 0.1, 0.2 and 0.3; a first hit at 0.3 gives 0.2.
        double distance = 0;
        Vec3 testPosition = oldPosition;

        // Stop at the first step whose box intersects the collision and return the step before it
        while (distance < newPosition.m_82554_(oldPosition)) {
            testPosition = oldPosition.m_82549_(direction.m_82490_(distance));
            AABB testBox = objectBox.m_82386_(
                    testPosition.f_82479_ - oldPosition.f_82479_,
                    testPosition.f_82480_ - oldPosition.f_82480_,
                    testPosition.f_82481_ - oldPosition.f_82481_
            );

            if (testBox.m_82381_(collision)) {
                // A hit at the very first step clamps to zero distance, so the object stays at its
                // old position.
                testPosition = oldPosition.m_82549_(direction.m_82490_(Math.max(0, distance - 0.1)));
                break;
            }
            distance += 0.1;
        }

        // With no hit the loop ends short of the target, at the last multiple of 0.1 below the
        // full distance. With no movement the loop never runs, so the old position comes back.
        return testPosition;
    }

    /**
     * Resolve velocity after collision
     */
    private Vec3 resolveCollisionVelocity(Vec3 velocity, Vec3 normal, PhysicsProperties properties) {
        // Reflect velocity off the collision normal
        Vec3 reflectedVelocity = velocity.m_82546_(normal.m_82490_(2 * velocity.m_82526_(normal)));

        // Apply restitution (bounciness)
        reflectedVelocity = reflectedVelocity.m_82490_(properties.restitution);

        // Apply ground friction for ground collisions
        if (Math.abs(normal.f_82480_) > 0.7) { // Ground collision
            // Fixed per collision and independent of deltaTime: 0.6 to the power 1/60 is about
            // 0.9915. For example, v=(2,-5,0) with normal (0,1,0) reflects to (2,5,0), restitution
            // 0.8 makes it (1.6,4,0), and friction gives about (1.586,4,0).
            double frictionFactor = Math.pow(GROUND_FRICTION, 1.0 / 60.0);
            reflectedVelocity = new Vec3(
                    reflectedVelocity.f_82479_ * frictionFactor,
                    reflectedVelocity.f_82480_,
                    reflectedVelocity.f_82481_ * frictionFactor
            );
        }

        // With restitution 0, as in the default and flying presets, every component is zero after
        // any collision.
        return reflectedVelocity;
    }

    /**
     * Perform a raycast through the renderer
     */
    public RaycastResult performRaycast(Vec3 start, Vec3 direction, double maxDistance) {
        // Delegates directly; it does not use the cache or the counters.
        return renderer.raycast(start, direction, maxDistance);
    }

    /**
     * Check if a position is solid
     */
    public boolean isSolid(Vec3 position) {
        // Create a small bounding box around the position
        AABB testBox = new AABB(
                position.f_82479_ - 0.1, position.f_82480_ - 0.1, position.f_82481_ - 0.1,
                position.f_82479_ + 0.1, position.f_82480_ + 0.1, position.f_82481_ + 0.1
        );

        // Treats any box returned for a 0.2-wide cube around the point as solid, and goes through
        // the same cache and counters as the step code.
        List<AABB> collisions = getCollisionsForBoundingBox(testBox);
        return !collisions.isEmpty();
    }

    /**
     * Get physics object by entity ID
     */
    public PhysicsObject getPhysicsObject(int entityId) {
        return physicsObjects.get(entityId);
    }

    /**
     * Update all physics objects
     */
    public void updateAllPhysics(double deltaTime) {
        // All steps are queued before any result is awaited, so they run in parallel across the
        // pool while this thread blocks until each one finishes.
        List<Future<PhysicsUpdateResult>> futures = new ArrayList<>();

        // Submit physics updates for all objects
        for (int entityId : physicsObjects.keySet()) {
            futures.add(updatePhysics(entityId, deltaTime));
        }

        // Wait for all updates to complete and process results
        for (Future<PhysicsUpdateResult> future : futures) {
            try {
                // Waits for each step in submission order; a failed result is only logged, and the
                // object keeps its previous state.
                PhysicsUpdateResult result = future.get();
                if (!result.success) {
                    LOGGER.warn("Physics update failed for entity {}: {}",
                            result.entityId, result.errorMessage);
                }
            } catch (Exception e) {
                // Reached on interruption or cancellation; the remaining futures are still
                // awaited.
                LOGGER.error("Failed to get physics update result", e);
            }
        }
    }

    /**
     * Clear collision cache
     */
    public void clearCollisionCache() {
        // The count is read before clearing, so entries added concurrently may be missed in the
        // log or cleared without being counted.
        int size = collisionCache.size();
        collisionCache.clear();
        LOGGER.debug("Cleared collision cache ({} entries)", size);
    }

    /**
     * Perform cleanup of old physics data
     */
    public void performPhysicsCleanup() {
        long currentTime = System.currentTimeMillis();

        // Remove old physics objects
        physicsObjects.entrySet().removeIf(entry -> {
            PhysicsObject obj = entry.getValue();
            // Removes objects whose last successful step, or registration, is more than 300000 ms
            // old.
            return currentTime - obj.lastUpdateTime > 300000L; // 5 minutes
        });

        // Limit cache size
        if (collisionCache.size() > 5000) {
            // Empties the whole cache, not just the excess, once it holds more than 5000 entries.
            clearCollisionCache();
        }
    }

    /**
     * Generate cache key for bounding box
     */
    private long getCacheKey(AABB boundingBox) {
        // Minima are floored and maxima are ceiled before hashing, so any two boxes that round out
        // to the same whole-number bounds share a key.
        long hash = 17;
        hash = hash * 31 + Double.hashCode(Math.floor(boundingBox.f_82288_));
        hash = hash * 31 + Double.hashCode(Math.floor(boundingBox.f_82289_));
        hash = hash * 31 + Double.hashCode(Math.floor(boundingBox.f_82290_));
        hash = hash * 31 + Double.hashCode(Math.ceil(boundingBox.f_82291_));
        hash = hash * 31 + Double.hashCode(Math.ceil(boundingBox.f_82292_));
        hash = hash * 31 + Double.hashCode(Math.ceil(boundingBox.f_82293_));
        return hash;
    }

    /**
     * Update physics performance metrics
     */
    private void updatePhysicsMetrics(long calculationTime) {
        // The two counters are updated separately, so a reader between them can see a slightly
        // inconsistent average.
        totalPhysicsTime.addAndGet(calculationTime);
        physicsCalculations.incrementAndGet();
    }

    /**
     * Get physics system statistics
     */
    public PhysicsStats getStats() {
        // The average is nanoseconds per step using integer division, with 0 when no steps have
        // run; each counter is read on its own.
        return new PhysicsStats(
                physicsCalculations.get(),
                physicsCalculations.get() > 0 ? totalPhysicsTime.get() / physicsCalculations.get() : 0L,
                collisionChecks.get(),
                cacheHits.get(),
                cacheMisses.get(),
                physicsObjects.size(),
                collisionCache.size()
        );
    }

    /**
     * Shutdown the physics system
     */
    public void shutdown() {
        // Queued steps may still run after the pool stops taking new work, since this method does
        // not wait for them.
        LOGGER.info("Shutting down OptimizedPhysicsSystem...");

        // Shutdown thread pool
        physicsExecutor.shutdown();

        // Print final statistics
        PhysicsStats stats = getStats();
        LOGGER.info("Physics statistics: {}", stats);

        // Clear data
        physicsObjects.clear();
        collisionCache.clear();

        LOGGER.info("OptimizedPhysicsSystem shutdown complete");
    }

    /**
     * Physics object data class
     */
    public static class PhysicsObject {
        /**
         * Position, velocity and box are written by pool threads without locking, and only the
         * final fields are fixed after construction.
         */
        public final int entityId;
        public Vec3 position;
        public Vec3 velocity;
        public AABB boundingBox;
        public final PhysicsProperties properties;
        /**
         * Milliseconds since the epoch, set at construction and after each successful step.
         */
        public long lastUpdateTime;

        public PhysicsObject(int entityId, Vec3 position, Vec3 velocity,
                             AABB boundingBox, PhysicsProperties properties) {
            this.entityId = entityId;
            this.position = position;
            this.velocity = velocity;
            this.boundingBox = boundingBox;
            this.properties = properties;
            this.lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Physics properties for objects
     */
    public static class PhysicsProperties {
        public final boolean affectedByGravity;
        public final boolean affectedByAirResistance;
        public final boolean isFlying;
        /**
         * Scales the reflected velocity: 0 stops the object and 1 keeps its full speed.
         */
        public final double restitution; // Bounciness
        public final double mass;

        public PhysicsProperties(boolean affectedByGravity, boolean affectedByAirResistance,
                                 boolean isFlying, double restitution, double mass) {
            this.affectedByGravity = affectedByGravity;
            this.affectedByAirResistance = affectedByAirResistance;
            this.isFlying = isFlying;
            this.restitution = restitution;
            this.mass = mass;
        }

        /**
         * Falls under gravity and drag and stops dead on contact.
         */
        public static PhysicsProperties defaultProperties() {
            return new PhysicsProperties(true, true, false, 0.0, 1.0);
        }

        /**
         * Gravity is off here both by its flag and by isFlying; either one alone would skip the
         * gravity step.
         */
        public static PhysicsProperties flyingProperties() {
            return new PhysicsProperties(false, true, true, 0.0, 1.0);
        }

        /**
         * Keeps 80% of the reflected speed after each collision.
         */
        public static PhysicsProperties bouncyProperties() {
            return new PhysicsProperties(true, true, false, 0.8, 1.0);
        }
    }

    /**
     * Physics update result
     */
    public static class PhysicsUpdateResult {
        /**
         * On failure both vectors are null and errorMessage holds the reason; on success
         * errorMessage is null.
         */
        public final int entityId;
        public final boolean success;
        public final Vec3 newPosition;
        public final Vec3 newVelocity;
        public final String errorMessage;

        public PhysicsUpdateResult(int entityId, boolean success, Vec3 newPosition, Vec3 newVelocity, String errorMessage) {
            this.entityId = entityId;
            this.success = success;
            this.newPosition = newPosition;
            this.newVelocity = newVelocity;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Collision resolution result
     */
    private static class CollisionResult {
        /**
         * Carries both resolved vectors out of handleCollisions together.
         */
        public final Vec3 position;
        public final Vec3 velocity;

        public CollisionResult(Vec3 position, Vec3 velocity) {
            this.position = position;
            this.velocity = velocity;
        }
    }

    /**
     * Physics system statistics
     */
    public static class PhysicsStats {
        public final int totalCalculations;
        /**
         * Nanoseconds per step.
         */
        public final long averageCalculationTime;
        public final long collisionChecks;
        public final long cacheHits;
        public final long cacheMisses;
        public final int activeObjects;
        public final int cachedCollisions;

        public PhysicsStats(int totalCalculations, long averageCalculationTime, long collisionChecks,
                            long cacheHits, long cacheMisses, int activeObjects, int cachedCollisions) {
            this.totalCalculations = totalCalculations;
            this.averageCalculationTime = averageCalculationTime;
            this.collisionChecks = collisionChecks;
            this.cacheHits = cacheHits;
            this.cacheMisses = cacheMisses;
            this.activeObjects = activeObjects;
            this.cachedCollisions = cachedCollisions;
        }

        /**
         * Gives 0.0 instead of NaN when there have been no lookups.
         */
        public double getCacheHitRatio() {
            long total = cacheHits + cacheMisses;
            return total > 0 ? (double) cacheHits / total : 0.0;
        }

        @Override
        public String toString() {
            // The cache part prints hits over total lookups; e.g. 30 hits and 10 misses print as
            // 30/40 (75.0%).
            return String.format(
                    "PhysicsStats{calculations=%d (avg %dns), collisions=%d, " +
                            "cache=%d/%d (%.1f%%), objects=%d}",
                    totalCalculations, averageCalculationTime, collisionChecks,
                    cacheHits, cacheHits + cacheMisses, getCacheHitRatio() * 100, activeObjects
            );
        }
    }
}
