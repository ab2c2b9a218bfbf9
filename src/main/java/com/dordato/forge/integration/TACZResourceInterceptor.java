/*
 * Wraps pack-resource suppliers so that reading a TACZ-related resource first passes it to the
 * shared TACZOptimizer and then returns the normal stream. The constructor enables interception
 * only when the tacz mod is loaded and both PathPackResources methods resolve by reflection;
 * otherwise every supplier is returned unchanged. interceptResourceLoading filters by namespace
 * and path substrings, then picks a texture, model, animation or sound wrapper by file suffix. The
 * wrappers share the concurrent optimizedResources set to skip paths already handled, until
 * clearCache empties it; getStats reports that set's size together with the optimizer's memory
 * figures.
 */
package com.dordato.forge.integration;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TACZ resource interceptor using the Forge resource API
 */
public class TACZResourceInterceptor {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-TACZ-Interceptor");

    // Resource type patterns
    private static final Set<String> TEXTURE_EXTENSIONS = Set.of(".png", ".jpg", ".jpeg", ".tga");
    /**
     * Matching a suffix here is not enough, because isModelResource also requires a models/ or
     * geo_models/ folder in the path.
     */
    private static final Set<String> MODEL_EXTENSIONS = Set.of(".geo.json", ".json");
    private static final Set<String> ANIMATION_EXTENSIONS = Set.of(".animation.json");
    private static final Set<String> SOUND_EXTENSIONS = Set.of(".ogg", ".wav");

    /**
     * Paths whose wrapper has completed at least once; it is a concurrent set because suppliers
     * may be invoked from several loader threads.
     */
    private final Set<String> optimizedResources = ConcurrentHashMap.newKeySet();

    // Reference to the optimizer
    private final TACZOptimizer optimizer;

    /**
     * Both handles are only looked up, and resolving them is what decides whether
     * reflectionInitialized becomes true.
     */
    private Method originalGetResourceMethod;
    private Method originalListResourcesMethod;
    /**
     * Stays false when tacz is absent or either lookup fails, which turns interceptResourceLoading
     * into a pass-through.
     */
    private boolean reflectionInitialized = false;

    /**
     * The optimizer singleton is fetched before reflection runs, so getStats and clearCache still
     * work on a pass-through instance.
     */
    public TACZResourceInterceptor() {
        this.optimizer = TACZOptimizer.getInstance();
        initializeReflection();
    }

    /**
     * Look up Forge's PathPackResources methods via reflection
     */
    private void initializeReflection() {
        // Check if TACZ is loaded before attempting to initialize
        if (!ModList.get().isLoaded("tacz")) {
            LOGGER.debug("TACZ not loaded, skipping reflection initialization");
            return;
        }

        // Any missing class or method signature lands in the catch, logs only a warning and leaves
        // interception off instead of failing construction.
        try {
            Class<?> pathPackResourcesClass = Class.forName("net.minecraftforge.resource.PathPackResources");

            originalGetResourceMethod = pathPackResourcesClass.getMethod("getResource",
                    PackType.class, ResourceLocation.class);
            originalListResourcesMethod = pathPackResourcesClass.getMethod("listResources",
                    PackType.class, String.class, String.class, PackResources.ResourceOutput.class);

            reflectionInitialized = true;
            LOGGER.info("Successfully initialized TACZ resource interception");

        } catch (Exception e) {
            LOGGER.warn("Failed to initialize TACZ resource interception: {}", e.getMessage());
            reflectionInitialized = false;
        }
    }

    /**
     * Intercept resource loading and apply TACZ-specific optimizations
     */
    @OnlyIn(Dist.CLIENT)
    public IoSupplier<InputStream> interceptResourceLoading(PackType packType,
                                                            ResourceLocation location, IoSupplier<InputStream> originalSupplier) {
        // A null supplier means the resource does not exist in this pack, so it is handed back as
        // null rather than wrapped.
        if (!reflectionInitialized || originalSupplier == null) {
            return originalSupplier;
        }

        // toString gives the full "namespace:path" form, so the substring checks below also see
        // the namespace part.
        String resourcePath = location.toString();
        String namespace = location.m_135827_();

        // Only intercept TACZ resources
        if (!isTACZResource(namespace, resourcePath)) {
            return originalSupplier;
        }

        // Apply optimizations based on resource type
        if (isTextureResource(resourcePath)) {
            // Order matters because ".animation.json" also ends in ".json":
            // "tacz:geo_models/x.animation.json" passes the model check and goes to the model
            // wrapper, while "tacz:animations/x.animation.json" fails it (no models/ folder) and
            // reaches the animation branch.
            return interceptTextureLoading(resourcePath, originalSupplier);
        } else if (isModelResource(resourcePath)) {
            return interceptModelLoading(resourcePath, originalSupplier);
        } else if (isAnimationResource(resourcePath)) {
            return interceptAnimationLoading(resourcePath, originalSupplier);
        } else if (isSoundResource(resourcePath)) {
            return interceptSoundLoading(resourcePath, originalSupplier);
        }

        return originalSupplier;
    }

    /**
     * Intercept texture loading for TACZ resources
     */
    @OnlyIn(Dist.CLIENT)
    private IoSupplier<InputStream> interceptTextureLoading(String resourcePath, IoSupplier<InputStream> originalSupplier) {
        // Nothing runs when the wrapper is created; the optimizer is called only when the caller
        // asks the supplier for its stream.
        return () -> {
            try {
                // Use our optimizer
                if (optimizedResources.contains(resourcePath)) {
                    return originalSupplier.m_247737_();
                }
                // The optimizer receives the original supplier itself, and the caller still gets a
                // separate call to that supplier afterwards.
                optimizer.optimizeTextureLoading(resourcePath, originalSupplier);

                // The path is recorded only after the optimizer returns, so if it throws, the next
                // read of the same path tries again.
                optimizedResources.add(resourcePath);
                LOGGER.debug("Optimized texture loading: {}", resourcePath);

                return originalSupplier.m_247737_();
            } catch (Exception e) {
                LOGGER.error("Failed to intercept texture loading for: {}", resourcePath, e);
                // On failure the caller still gets the unmodified stream; an exception from this
                // call itself is not caught and propagates.
                return originalSupplier.m_247737_();
            }
        };
    }

    /**
     * Intercept model loading for TACZ resources
     */
    private IoSupplier<InputStream> interceptModelLoading(String resourcePath, IoSupplier<InputStream> originalSupplier) {
        return () -> {
            try {
                // Use our optimizer
                if (optimizedResources.contains(resourcePath)) {
                    return originalSupplier.m_247737_();
                }
                optimizer.optimizeModelLoading(resourcePath, originalSupplier);

                optimizedResources.add(resourcePath);
                LOGGER.debug("Optimized model loading: {}", resourcePath);

                return originalSupplier.m_247737_();
            } catch (Exception e) {
                LOGGER.error("Failed to intercept model loading for: {}", resourcePath, e);
                return originalSupplier.m_247737_();
            }
        };
    }

    /**
     * Intercept animation loading for TACZ resources
     */
    private IoSupplier<InputStream> interceptAnimationLoading(String resourcePath, IoSupplier<InputStream> originalSupplier) {
        // Animations reuse optimizeModelLoading, so their optimizer work is grouped with models
        // rather than textures.
        return () -> {
            try {
                // Use model optimization for animations
                if (!optimizedResources.contains(resourcePath)) {
                    optimizer.optimizeModelLoading(resourcePath, originalSupplier);
                    optimizedResources.add(resourcePath);
                    LOGGER.debug("Optimized animation loading: {}", resourcePath);
                }

                return originalSupplier.m_247737_();
            } catch (Exception e) {
                LOGGER.error("Failed to intercept animation loading for: {}", resourcePath, e);
                return originalSupplier.m_247737_();
            }
        };
    }

    /**
     * Intercept sound loading for TACZ resources
     */
    private IoSupplier<InputStream> interceptSoundLoading(String resourcePath, IoSupplier<InputStream> originalSupplier) {
        // Sounds never reach the optimizer; recording them only raises optimizedResourceCount in
        // getStats.
        return () -> {
            try {
                // Sounds are only tracked, not optimized
                if (!optimizedResources.contains(resourcePath)) {
                    optimizedResources.add(resourcePath);
                    LOGGER.debug("Tracked sound loading: {}", resourcePath);
                }

                return originalSupplier.m_247737_();
            } catch (Exception e) {
                LOGGER.error("Failed to intercept sound loading for: {}", resourcePath, e);
                return originalSupplier.m_247737_();
            }
        };
    }

    /**
     * Determine if a resource is from TACZ
     */
    private boolean isTACZResource(String namespace, String resourcePath) {
        // Because these are plain substring checks on the full location, another namespace also
        // matches, e.g. "othermod:textures/guns/x.png" via "guns/".
        return namespace.equals("tacz") ||
                resourcePath.contains("guns/") ||
                resourcePath.contains("attachments/") ||
                resourcePath.contains("ammo/") ||
                resourcePath.contains("display/guns") ||
                resourcePath.contains("display/attachments") ||
                resourcePath.contains("display/ammo") ||
                resourcePath.contains("geo_models/") ||
                resourcePath.contains("animations/") ||
                resourcePath.contains("scripts/");
    }

    /**
     * Check if the resource is a texture
     */
    private boolean isTextureResource(String resourcePath) {
        // Lower-casing makes the suffix test case-insensitive, so "Rifle.PNG" counts as a texture.
        String lowerPath = resourcePath.toLowerCase();
        return TEXTURE_EXTENSIONS.stream().anyMatch(lowerPath::endsWith);
    }

    /**
     * Check if the resource is a model
     */
    private boolean isModelResource(String resourcePath) {
        String lowerPath = resourcePath.toLowerCase();
        // The models/ test also matches paths containing geo_models/, so the first condition in
        // the parentheses never changes the result.
        return MODEL_EXTENSIONS.stream().anyMatch(lowerPath::endsWith) &&
                (lowerPath.contains("geo_models/") || lowerPath.contains("models/"));
    }

    /**
     * Check if the resource is an animation
     */
    private boolean isAnimationResource(String resourcePath) {
        String lowerPath = resourcePath.toLowerCase();
        return ANIMATION_EXTENSIONS.stream().anyMatch(lowerPath::endsWith);
    }

    /**
     * Check if the resource is a sound
     */
    private boolean isSoundResource(String resourcePath) {
        String lowerPath = resourcePath.toLowerCase();
        return SOUND_EXTENSIONS.stream().anyMatch(lowerPath::endsWith);
    }

    /**
     * Get optimization statistics
     */
    public OptimizationStats getStats() {
        // The set size and the optimizer's figures are read separately, not under a shared lock,
        // so under concurrent loading they may reflect slightly different moments.
        TACZOptimizer.MemoryUsageStats memoryStats = optimizer.getMemoryUsage();
        return new OptimizationStats(
                optimizedResources.size(),
                memoryStats.getTotalMemoryMB(),
                memoryStats.getTextureMemoryMB(),
                memoryStats.getModelMemoryMB(),
                memoryStats.textureCount,
                memoryStats.modelCount
        );
    }

    /**
     * Clear optimization cache
     */
    public void clearCache() {
        // Emptying the set means the next read of each path runs the optimizer again.
        optimizedResources.clear();
        // This also lets the optimizer release its own state, which is why the memory figures in
        // getStats change after a clear.
        optimizer.cleanup();
        LOGGER.info("Cleared TACZ optimization cache");
    }

    // Statistics class
    public static class OptimizationStats {
        /**
         * Counts every tracked path, including sounds that were only recorded and never optimized.
         */
        public final int optimizedResourceCount;
        public final double totalMemoryMB;
        public final double textureMemoryMB;
        public final double modelMemoryMB;
        public final long cachedTextureCount;
        public final long cachedModelCount;

        public OptimizationStats(int optimizedResourceCount, double totalMemoryMB,
                                 double textureMemoryMB, double modelMemoryMB,
                                 long cachedTextureCount, long cachedModelCount) {
            this.optimizedResourceCount = optimizedResourceCount;
            this.totalMemoryMB = totalMemoryMB;
            this.textureMemoryMB = textureMemoryMB;
            this.modelMemoryMB = modelMemoryMB;
            this.cachedTextureCount = cachedTextureCount;
            this.cachedModelCount = cachedModelCount;
        }

        public double getMemorySavingsMB() {
            // This is a fixed-ratio estimate, not a measurement: texture 100 MB and model 50 MB
            // give 100 × 0.3 + 50 × 0.2 = 40 MB.
            return (textureMemoryMB * 0.3) + (modelMemoryMB * 0.2); // Rough estimation
        }
    }
}
