/*
 * Chooses a level of detail for entities and particle effects from their distance to the viewer.
 * It uses per-type distance thresholds and per-level particle settings, held in two concurrent
 * maps keyed by type name. calculateLOD divides the distance by a performance multiplier that
 * updatePerformance lowers when the frame rate falls below target and raises when it exceeds it,
 * so a poor frame rate pushes objects into coarser levels. Results are cached per type and rounded
 * adjusted distance for one second. calculateParticleLOD reuses calculateLOD and then looks up
 * particle limits, while getEntityModel, getMaxBones and shouldUseBillboard turn a level into a
 * model name, a bone count and a billboard decision.
 */
package com.dordato.forge.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LODManager {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-LOD");

    // LOD distance thresholds (in blocks)
    private static final float NEAR_DISTANCE = 16.0f;
    private static final float MEDIUM_DISTANCE = 64.0f;
    private static final float FAR_DISTANCE = 128.0f;
    private static final float VERY_FAR_DISTANCE = 256.0f;

    // LOD levels
    public static enum LODLevel {
        /**
         * The level number equals the constant's position and is used directly as an index into
         * the five-element ParticleLODConfig arrays; calculateLOD only ever picks VERY_HIGH, HIGH,
         * MEDIUM, LOW or BILLBOARD.
         */
        VERY_HIGH(0, 1.0f, "Very High"),
        HIGH(1, 0.8f, "High"),
        MEDIUM(2, 0.6f, "Medium"),
        LOW(3, 0.4f, "Low"),
        VERY_LOW(4, 0.2f, "Very Low"),
        BILLBOARD(5, 0.1f, "Billboard");

        public final int level;
        public final float qualityMultiplier;
        public final String name;

        LODLevel(int level, float qualityMultiplier, String name) {
            this.level = level;
            this.qualityMultiplier = qualityMultiplier;
            this.name = name;
        }
    }

    // Entity LOD configurations
    private final Map<String, EntityLODConfig> entityConfigs = new ConcurrentHashMap<>();
    private final Map<String, ParticleLODConfig> particleConfigs = new ConcurrentHashMap<>();

    // LOD statistics
    private final AtomicInteger lodCalculations = new AtomicInteger(0);
    private final AtomicInteger lodSwitches = new AtomicInteger(0);
    private final AtomicInteger entitiesRendered = new AtomicInteger(0);
    private final AtomicInteger particlesRendered = new AtomicInteger(0);
    private final AtomicInteger billboardsUsed = new AtomicInteger(0);

    // Performance tracking
    private final Map<String, CachedLOD> lodCache = new ConcurrentHashMap<>();
    /**
     * Divisor for every distance passed to calculateLOD: 1.0 leaves distances unchanged, 0.5
     * doubles them (coarser levels) and 2.0 halves them (finer levels). updatePerformance keeps it
     * between 0.1 and 2.0.
     */
    private float performanceMultiplier = 1.0f;
    private boolean adaptiveLOD = true;

    // Particle LOD settings
    private int maxParticlesPerType = 1000;
    /**
     * Compared against performanceMultiplier in shouldUseBillboard; since updatePerformance never
     * drops the multiplier below 0.1, that comparison can only be true once this is set above 0.1.
     */
    private float billboardThreshold = 0.1f;

    /**
     * One cached level with the System.currentTimeMillis() time it was computed; calculateLOD
     * treats it as valid for 1000 ms.
     */
    private static class CachedLOD {
        final LODLevel level;
        final long timestamp;

        CachedLOD(LODLevel level, long timestamp) {
            this.level = level;
            this.timestamp = timestamp;
        }
    }

    /**
     * Distance thresholds are inclusive upper bounds tested in ascending order by calculateLOD, so
     * they should increase from near to very far; unset ones default to 16, 64, 128 and 256
     * blocks. Every setter returns this so a config can be built in one chained expression.
     */
    public static class EntityLODConfig {
        // Distance thresholds
        float nearDistance = NEAR_DISTANCE;
        float mediumDistance = MEDIUM_DISTANCE;
        float farDistance = FAR_DISTANCE;
        float veryFarDistance = VERY_FAR_DISTANCE;

        // Model variations
        String highDetailModel = "default_high";
        String mediumDetailModel = "default_medium";
        String lowDetailModel = "default_low";
        String billboardTexture = "default_billboard";

        // Animation LOD
        boolean animationLOD = true;
        int maxBonesVeryHigh = 64;
        int maxBonesHigh = 32;
        int maxBonesMedium = 16;
        int maxBonesLow = 8;

        public EntityLODConfig setNearDistance(float distance) {
            this.nearDistance = distance;
            return this;
        }

        public EntityLODConfig setMediumDistance(float distance) {
            this.mediumDistance = distance;
            return this;
        }

        public EntityLODConfig setFarDistance(float distance) {
            this.farDistance = distance;
            return this;
        }

        public EntityLODConfig setVeryFarDistance(float distance) {
            this.veryFarDistance = distance;
            return this;
        }

        public EntityLODConfig setHighDetailModel(String model) {
            this.highDetailModel = model;
            return this;
        }

        public EntityLODConfig setMediumDetailModel(String model) {
            this.mediumDetailModel = model;
            return this;
        }

        public EntityLODConfig setLowDetailModel(String model) {
            this.lowDetailModel = model;
            return this;
        }

        public EntityLODConfig setBillboardTexture(String texture) {
            this.billboardTexture = texture;
            return this;
        }

        public EntityLODConfig setAnimationLOD(boolean enabled) {
            this.animationLOD = enabled;
            return this;
        }

        /**
         * Bone limits are returned by getMaxBones, with the low value also used for VERY_LOW and
         * BILLBOARD.
         */
        public EntityLODConfig setMaxBones(int veryHigh, int high, int medium, int low) {
            this.maxBonesVeryHigh = veryHigh;
            this.maxBonesHigh = high;
            this.maxBonesMedium = medium;
            this.maxBonesLow = low;
            return this;
        }
    }

    /**
     * Each array holds one value per level from VERY_HIGH to VERY_LOW, indexed by LODLevel.level.
     * Every setter replaces an array with a fresh five-element one.
     */
    public static class ParticleLODConfig {
        int[] maxParticles = { 1000, 500, 250, 100, 25 }; // VeryHigh, High, Medium, Low, VeryLow
        float[] particleSize = { 1.0f, 0.8f, 0.6f, 0.4f, 0.2f };
        float[] updateRate = { 1.0f, 0.8f, 0.6f, 0.4f, 0.2f };
        int[] textureResolution = { 64, 32, 16, 8, 4 };
        boolean[] alphaBlending = { true, true, true, false, false };

        public ParticleLODConfig setMaxParticles(int veryHigh, int high, int medium, int low, int veryLow) {
            this.maxParticles = new int[] { veryHigh, high, medium, low, veryLow };
            return this;
        }

        public ParticleLODConfig setParticleSize(float veryHigh, float high, float medium, float low, float veryLow) {
            this.particleSize = new float[] { veryHigh, high, medium, low, veryLow };
            return this;
        }

        public ParticleLODConfig setUpdateRate(float veryHigh, float high, float medium, float low, float veryLow) {
            this.updateRate = new float[] { veryHigh, high, medium, low, veryLow };
            return this;
        }

        public ParticleLODConfig setTextureResolution(int veryHigh, int high, int medium, int low, int veryLow) {
            this.textureResolution = new int[] { veryHigh, high, medium, low, veryLow };
            return this;
        }

        public ParticleLODConfig setAlphaBlending(boolean veryHigh, boolean high, boolean medium, boolean low,
                boolean veryLow) {
            this.alphaBlending = new boolean[] { veryHigh, high, medium, low, veryLow };
            return this;
        }

        /**
         * Math.min clamps the index to the last slot, so BILLBOARD (level 5) reads the VERY_LOW
         * value; with the smoke config, for example, that gives 10 particles. The other getters
         * clamp the same way.
         */
        public int getMaxParticles(LODLevel level) {
            return maxParticles[Math.min(level.level, maxParticles.length - 1)];
        }

        public float getParticleSize(LODLevel level) {
            return particleSize[Math.min(level.level, particleSize.length - 1)];
        }

        public float getUpdateRate(LODLevel level) {
            return updateRate[Math.min(level.level, updateRate.length - 1)];
        }

        public int getTextureResolution(LODLevel level) {
            return textureResolution[Math.min(level.level, textureResolution.length - 1)];
        }

        public boolean getAlphaBlending(LODLevel level) {
            return alphaBlending[Math.min(level.level, alphaBlending.length - 1)];
        }
    }

    /**
     * Default configs are registered before logging, so the log line and later lookups already see
     * the player, mob and item entries.
     */
    public LODManager() {
        initializeDefaultConfigs();
        LOGGER.info("LODManager initialized with adaptive LOD: {}", adaptiveLOD);
    }

    /**
     * Registers built-in configs. "mob" and "smoke" double as the fallbacks that calculateLOD and
     * calculateParticleLOD use for unknown types, so those two keys must stay registered for
     * lookups of unknown types to find a config.
     */
    private void initializeDefaultConfigs() {
        // Default player entity config
        addEntityConfig("player", new EntityLODConfig()
                .setNearDistance(8.0f)
                .setMediumDistance(32.0f)
                .setFarDistance(64.0f)
                .setVeryFarDistance(128.0f)
                .setHighDetailModel("player_high")
                .setMediumDetailModel("player_medium")
                .setLowDetailModel("player_low")
                .setBillboardTexture("player_billboard")
                .setAnimationLOD(true)
                .setMaxBones(64, 32, 16, 8));

        // Default mob entity config
        addEntityConfig("mob", new EntityLODConfig()
                .setNearDistance(12.0f)
                .setMediumDistance(48.0f)
                .setFarDistance(96.0f)
                .setVeryFarDistance(192.0f)
                .setHighDetailModel("mob_high")
                .setMediumDetailModel("mob_medium")
                .setLowDetailModel("mob_low")
                .setBillboardTexture("mob_billboard")
                .setAnimationLOD(true)
                .setMaxBones(32, 16, 8, 4));

        // Default item entity config
        addEntityConfig("item", new EntityLODConfig()
                .setNearDistance(4.0f)
                .setMediumDistance(16.0f)
                .setFarDistance(32.0f)
                .setVeryFarDistance(64.0f)
                .setHighDetailModel("item_3d")
                .setMediumDetailModel("item_simple")
                .setLowDetailModel("item_flat")
                .setBillboardTexture("item_icon")
                .setAnimationLOD(false)
                .setMaxBones(0, 0, 0, 0));

        // Default particle configs
        addParticleConfig("smoke", new ParticleLODConfig()
                .setMaxParticles(500, 250, 100, 50, 10)
                .setParticleSize(1.0f, 0.8f, 0.6f, 0.4f, 0.2f)
                .setUpdateRate(1.0f, 0.8f, 0.6f, 0.4f, 0.2f)
                .setTextureResolution(64, 32, 16, 8, 4)
                .setAlphaBlending(true, true, true, false, false));

        // Fire keeps alpha blending down to LOW and uses half the texture resolution of smoke at
        // every level.
        addParticleConfig("fire", new ParticleLODConfig()
                .setMaxParticles(200, 100, 50, 25, 5)
                .setParticleSize(1.0f, 0.9f, 0.7f, 0.5f, 0.3f)
                .setUpdateRate(1.0f, 0.9f, 0.7f, 0.5f, 0.3f)
                .setTextureResolution(32, 16, 8, 4, 2)
                .setAlphaBlending(true, true, true, true, false));

        // Water turns alpha blending off from MEDIUM onward, earlier than smoke or fire.
        addParticleConfig("water", new ParticleLODConfig()
                .setMaxParticles(300, 150, 75, 35, 10)
                .setParticleSize(1.0f, 0.8f, 0.6f, 0.4f, 0.2f)
                .setUpdateRate(1.0f, 0.8f, 0.6f, 0.4f, 0.2f)
                .setTextureResolution(32, 16, 8, 4, 2)
                .setAlphaBlending(true, true, false, false, false));

        LOGGER.info("Initialized {} entity configs and {} particle configs",
                entityConfigs.size(), particleConfigs.size());
    }

    /**
     * Maps a distance in blocks to a level for one entity type, falling back to the "mob"
     * thresholds when the type has no config. Example: distance 40 with multiplier 0.5 gives
     * adjusted distance 80, which is LOW under the player thresholds (8/32/64/128) but MEDIUM
     * under the mob ones (12/48/96/192).
     */
    public LODLevel calculateLOD(float distance, String entityType) {
        lodCalculations.incrementAndGet();

        EntityLODConfig config = entityConfigs.get(entityType);
        if (config == null) {
            config = entityConfigs.get("mob"); // Default fallback
        }

        // Apply performance multiplier
        float adjustedDistance = distance / performanceMultiplier;

        // Check cache first
        String cacheKey = entityType + "_" + Math.round(adjustedDistance);
        // The cache key uses the requested type, not the fallback, and the distance rounded to a
        // whole block; "player" at 80.3 and 79.6 both map to "player_80", so within one second the
        // second call returns the first call's level without testing thresholds.
        CachedLOD cached = lodCache.get(cacheKey);
        if (cached != null && System.currentTimeMillis() - cached.timestamp < 1000) {
            return cached.level;
        }

        // Calculate LOD level
        LODLevel level;
        // Each test is inclusive, so a distance exactly equal to a threshold stays in the finer
        // level; for the mob config, 48.0 is HIGH and 48.1 is MEDIUM.
        if (adjustedDistance <= config.nearDistance) {
            level = LODLevel.VERY_HIGH;
        } else if (adjustedDistance <= config.mediumDistance) {
            level = LODLevel.HIGH;
        } else if (adjustedDistance <= config.farDistance) {
            level = LODLevel.MEDIUM;
        } else if (adjustedDistance <= config.veryFarDistance) {
            level = LODLevel.LOW;
        } else {
            // billboardsUsed counts only freshly computed billboard results; cache hits return
            // earlier and are not counted.
            level = LODLevel.BILLBOARD;
            billboardsUsed.incrementAndGet();
        }

        // Cache the result
        lodCache.put(cacheKey, new CachedLOD(level, System.currentTimeMillis()));

        return level;
    }

    /**
     * The level comes from calculateLOD with the particle type as key, so unless an entity config
     * with that same key exists, particles use the mob distance thresholds. The particle config
     * then supplies the per-level limits, with "smoke" as fallback.
     */
    public ParticleLODResult calculateParticleLOD(float distance, String particleType, int currentCount) {
        lodCalculations.incrementAndGet();

        ParticleLODConfig config = particleConfigs.get(particleType);
        if (config == null) {
            config = particleConfigs.get("smoke"); // Default fallback
        }

        LODLevel level = calculateLOD(distance, particleType);

        // Look up per-level particle settings
        int maxParticles = config.getMaxParticles(level);
        float particleSize = config.getParticleSize(level);
        float updateRate = config.getUpdateRate(level);
        int textureRes = config.getTextureResolution(level);
        boolean alphaBlending = config.getAlphaBlending(level);

        // Performance adjustment
        if (currentCount > maxParticlesPerType) {
            // When the live count exceeds maxParticlesPerType (1000 by default), the limit and
            // update rate are halved, with the limit kept at least 1. Example: fire at HIGH allows
            // 100 particles, and a count of 1200 cuts that to 50 and the rate from 0.9 to 0.45.
            maxParticles = Math.max(1, maxParticles / 2);
            updateRate *= 0.5f;
        }

        return new ParticleLODResult(level, maxParticles, particleSize, updateRate, textureRes, alphaBlending);
    }

    /**
     * Unregistered types get a name built from the type, for example "zombie" gives
     * "zombie_default". VERY_HIGH and HIGH share the high model, while VERY_LOW and BILLBOARD both
     * return the billboard texture name.
     */
    public String getEntityModel(String entityType, LODLevel level) {
        EntityLODConfig config = entityConfigs.get(entityType);
        if (config == null) {
            return entityType + "_default";
        }

        switch (level) {
            case VERY_HIGH:
            case HIGH:
                return config.highDetailModel;
            case MEDIUM:
                return config.mediumDetailModel;
            case LOW:
                return config.lowDetailModel;
            case VERY_LOW:
            case BILLBOARD:
                return config.billboardTexture;
            default:
                // The default branch gives the switch a return on every path, which the compiler
                // requires for a switch statement over an enum.
                return config.mediumDetailModel;
        }
    }

    /**
     * Returns 64 for unregistered types and for configs with animationLOD off, so the item config,
     * whose animationLOD is false, gets 64 here rather than its stored zeros.
     */
    public int getMaxBones(String entityType, LODLevel level) {
        EntityLODConfig config = entityConfigs.get(entityType);
        if (config == null || !config.animationLOD) {
            return 64; // Default
        }

        switch (level) {
            case VERY_HIGH:
                return config.maxBonesVeryHigh;
            case HIGH:
                return config.maxBonesHigh;
            case MEDIUM:
                return config.maxBonesMedium;
            case LOW:
            case VERY_LOW:
            case BILLBOARD:
                return config.maxBonesLow;
            default:
                return config.maxBonesMedium;
        }
    }

    /**
     * Uses the raw distance, not the performance-adjusted one, so an entity can be billboarded
     * here while calculateLOD gave it a finer level, or the reverse. Unregistered types use a
     * fixed 128-block cutoff.
     */
    public boolean shouldUseBillboard(String entityType, LODLevel level, float distance) {
        if (level == LODLevel.BILLBOARD) {
            return true;
        }

        EntityLODConfig config = entityConfigs.get(entityType);
        if (config == null) {
            return distance > 128.0f;
        }

        return distance > config.veryFarDistance || (adaptiveLOD && performanceMultiplier < billboardThreshold);
    }

    /**
     * Each call moves the multiplier by at most one step: multiplying by 0.95 when fps is below
     * 80% of target, or by 1.02 when it is above 120%. Going from 1.0 to the 0.1 floor takes about
     * 45 poor frames, and reaching the 2.0 ceiling takes about 35 good ones.
     */
    public void updatePerformance(float fps, float targetFps) {
        if (!adaptiveLOD) {
            return;
        }

        // Adjust performance multiplier based on FPS
        float ratio = fps / targetFps;
        if (ratio < 0.8f) {
            // Performance is poor, reduce quality
            performanceMultiplier = Math.max(0.1f, performanceMultiplier * 0.95f);
        } else if (ratio > 1.2f) {
            // Performance is good, increase quality
            performanceMultiplier = Math.min(2.0f, performanceMultiplier * 1.02f);
        }

        // Clear cache if performance changed significantly
        if (Math.abs(ratio - 1.0f) > 0.3f) {
            // Cleared only when fps is below 70% or above 130% of target, so cached levels do not
            // survive a large multiplier change; smaller changes simply wait out the one-second
            // cache lifetime. Example: 30 fps against a 60 target gives ratio 0.5, drops the
            // multiplier from 1.0 to 0.95 and clears the cache.
            lodCache.clear();
        }
    }

    public void beginFrame() {
    }

    /**
     * Replaces any existing config for the same key, including the built-in fallbacks.
     */
    public void addEntityConfig(String entityType, EntityLODConfig config) {
        entityConfigs.put(entityType, config);
    }

    public void addParticleConfig(String particleType, ParticleLODConfig config) {
        particleConfigs.put(particleType, config);
    }

    /**
     * Disabling also resets the multiplier to 1.0 so distances are no longer scaled; cached levels
     * computed with the old multiplier expire within one second.
     */
    public void setAdaptiveLOD(boolean enabled) {
        this.adaptiveLOD = enabled;
        if (!enabled) {
            this.performanceMultiplier = 1.0f;
        }
    }

    public void setMaxParticlesPerType(int max) {
        this.maxParticlesPerType = max;
    }

    public void setBillboardThreshold(float threshold) {
        this.billboardThreshold = threshold;
    }

    /**
     * Each value is read separately, so the snapshot is not taken atomically with respect to
     * concurrent calls.
     */
    public LODStats getStats() {
        return new LODStats(
                lodCalculations.get(),
                lodSwitches.get(),
                entitiesRendered.get(),
                particlesRendered.get(),
                billboardsUsed.get(),
                performanceMultiplier,
                lodCache.size(),
                entityConfigs.size(),
                particleConfigs.size());
    }

    public void clearCache() {
        lodCache.clear();
    }

    /**
     * Clears configs and cache but leaves counters, multiplier and settings as they are.
     */
    public void shutdown() {
        entityConfigs.clear();
        particleConfigs.clear();
        lodCache.clear();
        LOGGER.info("LODManager shut down");
    }

    /**
     * Immutable result of calculateParticleLOD, carrying the chosen level and the particle
     * settings for that level after any overload halving.
     */
    public static class ParticleLODResult {
        public final LODLevel level;
        public final int maxParticles;
        public final float particleSize;
        public final float updateRate;
        public final int textureResolution;
        public final boolean alphaBlending;

        ParticleLODResult(LODLevel level, int maxParticles, float particleSize,
                float updateRate, int textureResolution, boolean alphaBlending) {
            this.level = level;
            this.maxParticles = maxParticles;
            this.particleSize = particleSize;
            this.updateRate = updateRate;
            this.textureResolution = textureResolution;
            this.alphaBlending = alphaBlending;
        }
    }

    /**
     * Immutable snapshot built by getStats; both ratio methods return 0.0 when their divisor is
     * zero instead of dividing.
     */
    public static class LODStats {
        public final int lodCalculations;
        public final int lodSwitches;
        public final int entitiesRendered;
        public final int particlesRendered;
        public final int billboardsUsed;
        public final float performanceMultiplier;
        public final int cacheSize;
        public final int entityConfigs;
        public final int particleConfigs;

        LODStats(int lodCalculations, int lodSwitches, int entitiesRendered, int particlesRendered,
                int billboardsUsed, float performanceMultiplier, int cacheSize,
                int entityConfigs, int particleConfigs) {
            this.lodCalculations = lodCalculations;
            this.lodSwitches = lodSwitches;
            this.entitiesRendered = entitiesRendered;
            this.particlesRendered = particlesRendered;
            this.billboardsUsed = billboardsUsed;
            this.performanceMultiplier = performanceMultiplier;
            this.cacheSize = cacheSize;
            this.entityConfigs = entityConfigs;
            this.particleConfigs = particleConfigs;
        }

        public double getBillboardRatio() {
            return entitiesRendered > 0 ? (double) billboardsUsed / entitiesRendered : 0.0;
        }

        public double getCacheHitRatio() {
            return lodCalculations > 0 ? (double) cacheSize / lodCalculations : 0.0;
        }
    }
}
