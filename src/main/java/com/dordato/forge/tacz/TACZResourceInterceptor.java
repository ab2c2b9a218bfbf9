/*
 * Routes resource lookups through a path check: locations whose full "namespace:path" text matches
 * TACZ-style patterns are read into memory and sorted into texture, animation, model or sound.
 * Each category goes to TACZOptimizer or its memory profiler, while all other locations go
 * straight to the manager's m_213713_. Whenever a resource is returned, it is one obtained from
 * m_213713_, not rebuilt from new bytes. Optimized texture and model bytes are only stored in
 * optimizedResourceCache. Counters, per-path timings and the set of optimized paths live in
 * concurrent collections shared by all calls. They feed getInterceptorStats and are trimmed by
 * cleanupCaches after every hundredth optimized load.
 */
package com.dordato.forge.tacz;

import com.dordato.forge.DordatoMod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TACZResourceInterceptor {
    private final TACZOptimizer taczOptimizer;
    private final TACZMemoryProfiler memoryProfiler;

    /**
     * Written only when texture or model optimization deduplicated or shrank the data. It is
     * trimmed by cleanupCaches and emptied by clearAllCaches, but clearCache leaves it untouched.
     */
    private final Map<ResourceLocation, byte[]> optimizedResourceCache = new ConcurrentHashMap<>();

    /**
     * When a collection exceeds its limit, cleanupCaches cuts it back to three quarters of that
     * limit, for example 750 entries for this cache.
     */
    private static final int MAX_CACHE_SIZE = 1000;
    private static final int MAX_LOAD_TIMES_SIZE = 5000;
    private static final int MAX_OPTIMIZED_RESOURCES_SIZE = 10000;
    private final Set<String> optimizedResources = ConcurrentHashMap.newKeySet();
    /**
     * Holds the latest nanosecond time per path. A repeated path overwrites its entry, so the
     * average covers distinct paths, each by its most recent sample.
     */
    private final ConcurrentHashMap<String, Long> resourceLoadTimes = new ConcurrentHashMap<>();
    private final AtomicLong totalOptimizedResources = new AtomicLong(0);
    private final AtomicInteger interceptedCalls = new AtomicInteger(0);

    /**
     * These substrings are matched anywhere in the full location string. A match decides at once;
     * otherwise the file extension check decides.
     */
    private static final String[] TACZ_TEXTURE_PATTERNS = {
            "tacz:textures/",
            "textures/gun/",
            "textures/attachment/",
            "textures/ammo/"
    };

    private static final String[] TACZ_MODEL_PATTERNS = {
            "tacz:models/",
            "models/gun/",
            "models/attachment/",
            "models/ammo/"
    };

    private static final String[] TACZ_ANIMATION_PATTERNS = {
            "tacz:animations/",
            "animations/gun/",
            "animations/attachment/"
    };

    private static final String[] TACZ_SOUND_PATTERNS = {
            "tacz:sounds/",
            "sounds/gun/",
            "sounds/attachment/"
    };

    /**
     * Both reflection caches are emptied by both clear methods, and by cleanupCaches once either
     * holds more than 500 entries.
     */
    private final ConcurrentHashMap<String, Method> methodCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Field> fieldCache = new ConcurrentHashMap<>();

    public TACZResourceInterceptor(TACZOptimizer taczOptimizer) {
        this.taczOptimizer = taczOptimizer;
        // The optimizer must be non-null, since its profiler is fetched here once and reused by
        // the animation and sound branches.
        this.memoryProfiler = taczOptimizer.getMemoryProfiler();

        DordatoMod.LOGGER.info("TACZ Resource Interceptor initialized");
    }

    public Optional<Resource> interceptResourceLoad(ResourceManager resourceManager, ResourceLocation resourceLocation) {
        try {
            interceptedCalls.incrementAndGet();
            // Timing starts before the path check, so the recorded time includes the lookup, the
            // full stream read and the optimizer work.
            long startTime = System.nanoTime();

            // The string form is matched by the pattern checks, for example
            // "tacz:textures/gun/ak.png".
            String resourcePath = resourceLocation.toString();
            String packName = extractPackName(resourceLocation);

            if (isTACZResource(resourcePath)) {
                Optional<Resource> optimized = optimizeResource(resourceManager, resourceLocation, packName);

                // An empty result from optimizeResource (missing resource or its own failure)
                // falls through to a second m_213713_ call below.
                if (optimized.isPresent()) {
                    long loadTime = System.nanoTime() - startTime;
                    resourceLoadTimes.put(resourcePath, loadTime);
                    optimizedResources.add(resourcePath);
                    totalOptimizedResources.incrementAndGet();

                    // Runs once the counter reaches a multiple of 100, such as the 100th or 200th
                    // optimized load. clearCache resets that count to zero.
                    if (totalOptimizedResources.get() % 100 == 0) {
                        cleanupCaches();
                    }

                    DordatoMod.LOGGER.debug("TACZ: Optimized resource {} from pack {} ({}μs)",
                            resourcePath, packName, loadTime / 1000);
                    return optimized;
                }
            }

            // Reached by locations that fail the path check and by optimizations that came back
            // empty.
            return resourceManager.m_213713_(resourceLocation);

        } catch (Exception e) {
            // Any exception in the steps above gets one retry of the plain lookup, and empty is
            // returned only if that retry also throws.
            DordatoMod.LOGGER.error("Failed to intercept resource loading for {}", resourceLocation, e);
            try {
                return resourceManager.m_213713_(resourceLocation);
            } catch (Exception fallbackError) {
                DordatoMod.LOGGER.error("Fallback resource loading also failed for {}", resourceLocation, fallbackError);
                return Optional.empty();
            }
        }
    }

    private Optional<Resource> optimizeResource(ResourceManager resourceManager, ResourceLocation resourceLocation, String packName) {
        try {
            String resourcePath = resourceLocation.toString();

            Optional<Resource> originalResource = resourceManager.m_213713_(resourceLocation);
            if (!originalResource.isPresent()) {
                return Optional.empty();
            }

            Resource resource = originalResource.get();

            // The whole stream is buffered in memory before any category is chosen.
            byte[] resourceData = readResourceData(resource);
            // Null means the read failed. The resource is then returned unchanged, and the caller
            // still counts it as optimized because the Optional is present.
            if (resourceData == null || resourceData.length == 0) {
                return originalResource;
            }

            // Category order matters because the checks overlap: any path ending in .png counts as
            // a texture before the other checks run.
            if (isTACZTexture(resourcePath)) {
                return optimizeTextureResource(resource, resourceLocation, packName, resourceData);
            } else if (isTACZAnimation(resourcePath)) { // before models: animations are .json too
                return optimizeAnimationResource(resource, resourceLocation, packName, resourceData);
            } else if (isTACZModel(resourcePath)) {
                return optimizeModelResource(resource, resourceLocation, packName, resourceData);
            } else if (isTACZSound(resourcePath)) {
                return optimizeSoundResource(resource, resourceLocation, packName, resourceData);
            }

            // Reached by paths that passed isTACZResource but fit no category, for example
            // "tacz:data/x.txt".
            return originalResource;

        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to optimize resource {}", resourceLocation, e);
            // Returning empty here makes the caller retry the plain lookup.
            return Optional.empty();
        }
    }

    private Optional<Resource> optimizeTextureResource(Resource originalResource, ResourceLocation resourceLocation,
                                                       String packName, byte[] resourceData) {
        try {
            // The optimizer receives only the path without the namespace, plus the derived pack
            // name.
            TACZOptimizer.OptimizedTexture optimized = taczOptimizer.optimizeTexture(
                    packName, resourceLocation.m_135815_(), resourceData);

            // Bytes are cached only when deduplicated or strictly smaller. Both branches hand back
            // the original resource.
            if (optimized.wasDeduplicated || optimized.data.length < resourceData.length) {
                optimizedResourceCache.put(resourceLocation, optimized.data);
                return Optional.of(originalResource);
            }

            return Optional.of(originalResource);

        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to optimize texture resource {}", resourceLocation, e);
            return Optional.of(originalResource);
        }
    }

    private Optional<Resource> optimizeModelResource(Resource originalResource, ResourceLocation resourceLocation,
                                                     String packName, byte[] resourceData) {
        try {
            // Same flow as the texture branch, with model data sent to optimizeModel.
            TACZOptimizer.OptimizedModel optimized = taczOptimizer.optimizeModel(
                    packName, resourceLocation.m_135815_(), resourceData);

            if (optimized.wasDeduplicated || optimized.data.length < resourceData.length) {
                optimizedResourceCache.put(resourceLocation, optimized.data);
                return Optional.of(originalResource);
            }

            return Optional.of(originalResource);

        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to optimize model resource {}", resourceLocation, e);
            return Optional.of(originalResource);
        }
    }

    private Optional<Resource> optimizeAnimationResource(Resource originalResource, ResourceLocation resourceLocation,
                                                         String packName, byte[] resourceData) {
        try {
            // Only the byte count is reported to the profiler, and the data is left as read.
            memoryProfiler.trackAnimationLoad(packName, resourceLocation.m_135815_(), resourceData.length);
            return Optional.of(originalResource);

        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to optimize animation resource {}", resourceLocation, e);
            return Optional.of(originalResource);
        }
    }

    private Optional<Resource> optimizeSoundResource(Resource originalResource, ResourceLocation resourceLocation,
                                                     String packName, byte[] resourceData) {
        try {
            // As with animations, the sound's size is recorded and the original resource is
            // returned.
            memoryProfiler.trackSoundLoad(packName, resourceLocation.m_135815_(), resourceData.length);
            return Optional.of(originalResource);

        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to optimize sound resource {}", resourceLocation, e);
            return Optional.of(originalResource);
        }
    }

    public TACZInterceptorStats getInterceptorStats() {
        // Each counter is read separately, so under concurrent loads the values need not come from
        // one moment.
        return new TACZInterceptorStats(
                interceptedCalls.get(),
                totalOptimizedResources.get(),
                optimizedResources.size(),
                calculateAverageLoadTime(),
                resourceLoadTimes.size()
        );
    }

    /**
     * Resets counters and tracking sets, but keeps optimizedResourceCache; clearAllCaches does the
     * reverse.
     */
    public void clearCache() {
        optimizedResources.clear();
        resourceLoadTimes.clear();
        totalOptimizedResources.set(0);
        interceptedCalls.set(0);
        methodCache.clear();
        fieldCache.clear();

        DordatoMod.LOGGER.info("TACZ Resource Interceptor cache cleared");
    }

    public void shutdown() {
        clearCache();
        DordatoMod.LOGGER.info("TACZ Resource Interceptor shut down");
    }

    // Helper methods
    private boolean isTACZResource(String resourcePath) {
        // A broad filter: "tacz" anywhere, including the namespace, or "/gun/", "/attachment/" or
        // "/ammo/" in the path. For example, "minecraft:textures/item/gun/x.png" passes via
        // "/gun/".
        return resourcePath.contains("tacz") ||
                resourcePath.contains("/gun/") ||
                resourcePath.contains("/attachment/") ||
                resourcePath.contains("/ammo/");
    }

    private boolean isTACZTexture(String resourcePath) {
        for (String pattern : TACZ_TEXTURE_PATTERNS) {
            if (resourcePath.contains(pattern)) {
                return true;
            }
        }
        return resourcePath.endsWith(".png") || resourcePath.endsWith(".jpg") || resourcePath.endsWith(".jpeg");
    }

    private boolean isTACZModel(String resourcePath) {
        for (String pattern : TACZ_MODEL_PATTERNS) {
            if (resourcePath.contains(pattern)) {
                return true;
            }
        }
        // Any .json, .gltf or .obj file on a TACZ path counts as a model. Animations are kept
        // apart only because they are checked first.
        return resourcePath.endsWith(".json") || resourcePath.endsWith(".gltf") || resourcePath.endsWith(".obj");
    }

    private boolean isTACZAnimation(String resourcePath) {
        for (String pattern : TACZ_ANIMATION_PATTERNS) {
            if (resourcePath.contains(pattern)) {
                return true;
            }
        }
        // Animation files outside the listed folders qualify only if the path both contains
        // "animation" and ends in .json.
        return resourcePath.contains("animation") && resourcePath.endsWith(".json");
    }

    private boolean isTACZSound(String resourcePath) {
        for (String pattern : TACZ_SOUND_PATTERNS) {
            if (resourcePath.contains(pattern)) {
                return true;
            }
        }
        // Sound is checked last, so a sound path that also matches an earlier category is
        // classified there.
        return resourcePath.endsWith(".ogg") || resourcePath.endsWith(".wav") || resourcePath.endsWith(".mp3");
    }

    private String extractPackName(ResourceLocation resourceLocation) {
        // Outside the "tacz" namespace, the namespace itself is the pack name.
        String namespace = resourceLocation.m_135827_();
        if (namespace.equals("tacz")) {
            String path = resourceLocation.m_135815_();
            String[] parts = path.split("/");
            // For "tacz:textures/gun/ak.png" the parts are textures, gun and ak.png, so "textures"
            // is returned. A single-segment path such as "tacz:icon.png" yields "tacz".
            if (parts.length > 1) {
                return parts[0];
            }
        }
        return namespace;
    }

    private byte[] readResourceData(Resource resource) {
        // Try-with-resources closes both streams, and the input is copied in 8192-byte chunks
        // until read returns -1.
        try (InputStream inputStream = resource.m_215507_();
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            return outputStream.toByteArray();
        } catch (IOException e) {
            DordatoMod.LOGGER.error("Failed to read resource data", e);
            // Null signals failure to optimizeResource, which then skips optimization.
            return null;
        }
    }

    private long calculateAverageLoadTime() {
        if (resourceLoadTimes.isEmpty()) {
            return 0;
        }

        long total = resourceLoadTimes.values().stream().mapToLong(Long::longValue).sum();
        // This is integer division in nanoseconds: samples of 3000 and 5000 give 4000.
        return total / resourceLoadTimes.size();
    }

    public void cleanupCaches() {
        if (optimizedResourceCache.size() > MAX_CACHE_SIZE) {
            // With 1200 cached entries, 1200 - 750 = 450 are removed, leaving 750.
            int toRemove = optimizedResourceCache.size() - (MAX_CACHE_SIZE * 3 / 4);
            // Entries are taken in ConcurrentHashMap iteration order, not by age. Its weakly
            // consistent iterator lets removal run during the stream without throwing.
            optimizedResourceCache.entrySet().stream()
                    .limit(toRemove)
                    .map(Map.Entry::getKey)
                    .forEach(optimizedResourceCache::remove);

            DordatoMod.LOGGER.info("Cleaned up {} entries from optimized resource cache", toRemove);
        }

        if (resourceLoadTimes.size() > MAX_LOAD_TIMES_SIZE) {
            int toRemove = resourceLoadTimes.size() - (MAX_LOAD_TIMES_SIZE * 3 / 4);
            resourceLoadTimes.entrySet().stream()
                    .limit(toRemove)
                    .map(Map.Entry::getKey)
                    .forEach(resourceLoadTimes::remove);

            DordatoMod.LOGGER.info("Cleaned up {} entries from resource load times", toRemove);
        }

        if (optimizedResources.size() > MAX_OPTIMIZED_RESOURCES_SIZE) {
            int toRemove = optimizedResources.size() - (MAX_OPTIMIZED_RESOURCES_SIZE * 3 / 4);
            // Entries are collected into a list first, so removal happens after the set has been
            // walked.
            optimizedResources.stream()
                    .limit(toRemove)
                    .collect(Collectors.toList())
                    .forEach(optimizedResources::remove);

            DordatoMod.LOGGER.info("Cleaned up {} entries from optimized resources set", toRemove);
        }

        if (methodCache.size() > 500) {
            // Reflection caches are dropped whole rather than trimmed.
            methodCache.clear();
            DordatoMod.LOGGER.info("Cleared method cache");
        }

        if (fieldCache.size() > 500) {
            fieldCache.clear();
            DordatoMod.LOGGER.info("Cleared field cache");
        }
    }

    /**
     * Empties every collection, including the byte cache, but leaves the call and optimization
     * counters as they are.
     */
    public void clearAllCaches() {
        optimizedResourceCache.clear();
        optimizedResources.clear();
        resourceLoadTimes.clear();
        methodCache.clear();
        fieldCache.clear();

        DordatoMod.LOGGER.info("Cleared all TACZ interceptor caches");
    }

    // Statistics class
    public static class TACZInterceptorStats {
        public final int interceptedCalls;
        public final long totalOptimizedResources;
        /**
         * Taken from the optimized-path set, which cleanupCaches can trim, so it can fall below
         * totalOptimizedResources.
         */
        public final int uniqueOptimizedResources;
        /**
         * The value is in nanoseconds, averaged over the entries in resourceLoadTimes.
         */
        public final long averageLoadTime;
        /**
         * This is the size of the timing map, which cleanupCaches also trims.
         */
        public final int trackedResources;

        public TACZInterceptorStats(int interceptedCalls, long totalOptimizedResources,
                                    int uniqueOptimizedResources, long averageLoadTime,
                                    int trackedResources) {
            this.interceptedCalls = interceptedCalls;
            this.totalOptimizedResources = totalOptimizedResources;
            this.uniqueOptimizedResources = uniqueOptimizedResources;
            this.averageLoadTime = averageLoadTime;
            this.trackedResources = trackedResources;
        }

        /**
         * Dividing by 1000 truncates to microseconds: 4000 ns shows as 4μs and 999 ns as 0μs.
         */
        public String getFormattedSummary() {
            return String.format("TACZ Interceptor: %d calls intercepted, %d resources optimized (%d unique)\n" +
                            "Average load time: %dμs, %d resources tracked",
                    interceptedCalls, totalOptimizedResources, uniqueOptimizedResources,
                    averageLoadTime / 1000, trackedResources);
        }
    }
}
