/*
 * Loads texture images through the client's resource manager and uploads them as OpenGL textures,
 * handing each upload to the Minecraft instance's execute so the GL calls run on the client
 * thread, while polling loops on a fixed pool feed it requests. Callers get a CompletableFuture
 * per ResourceLocation: a caller arriving while a load is pending receives the same future, and
 * valid results are kept in textureCache with a last-access time in textureAccessTimes. activate
 * must run before any load is accepted; it starts two polling loops, a five-second cleanup tick
 * and a preload of a few common textures. deactivate waits briefly for in-flight loads, cancels
 * the rest and deletes every held GL texture, and shutdown also stops both executors.
 */
package com.dordato.forge.render.gpu;

import com.mojang.blaze3d.platform.NativeImage;
import com.dordato.forge.render.client.GPUOptimizationConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class ParallelTextureLoader {
    private static final Logger LOGGER = LogManager.getLogger();
    
    // Configuration
    private static final int PRELOAD_BATCH_SIZE = 8;
    /**
     * Upper bound, in milliseconds, that completePendingLoads waits for activeLoads to reach zero
     * before cancelling whatever is still pending.
     */
    private static final long TEXTURE_TIMEOUT_MS = 5000;
    
    // Core components
    private final GPUOptimizationConfig config;
    /**
     * Read once in the constructor to obtain the config, so it must be non-null when this loader
     * is built.
     */
    private final LoadingScreenGPUThreadManager gpuThreadManager;
    
    // Threading
    private final ExecutorService textureProcessingPool;
    /**
     * One low-priority daemon thread; it only triggers the cleanup, and the cleanup itself runs
     * through the client's execute because it deletes GL textures.
     */
    private final ScheduledExecutorService cleanupScheduler;
    /**
     * Set by activate and cancelled by deactivate; deactivate only reaches the cancel after a
     * successful activate, so it is non-null there.
     */
    private ScheduledFuture<?> periodicCleanup;
    
    // State management
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    /**
     * Counts requests handed to execute whose finally block has not yet run; a request dispatched
     * twice is counted twice.
     */
    private final AtomicInteger activeLoads = new AtomicInteger(0);
    /**
     * Incremented for every future completed without an exception, which includes failure results
     * such as a missing resource, not just uploaded textures.
     */
    private final AtomicLong totalTexturesLoaded = new AtomicLong(0);
    /**
     * Summed milliseconds from dequeue to finish, so it includes time spent waiting in the
     * client's task queue.
     */
    private final AtomicLong totalLoadingTime = new AtomicLong(0);
    private final AtomicLong cacheHits = new AtomicLong(0);
    /**
     * A miss is counted even when the caller then joins an already pending future.
     */
    private final AtomicLong cacheMisses = new AtomicLong(0);
    
    // Caching and queues
    private final Map<ResourceLocation, CompletableFuture<TextureLoadResult>> loadingTextures;
    /**
     * Only results for which isValid holds are stored here, so every cached textureId is positive.
     */
    private final Map<ResourceLocation, TextureLoadResult> textureCache;
    /**
     * Locations requested with HIGH priority; the priority loop re-dispatches those whose future
     * is still open.
     */
    private final Set<ResourceLocation> priorityTextures;
    private final BlockingQueue<TextureLoadRequest> loadQueue;
    
    // Resource tracking
    private final List<Integer> temporaryTextureIds;
    /**
     * Last insert or cache-hit time per cached location; cleanupTextureCache uses it for both
     * age-based and oldest-first eviction.
     */
    private final Map<ResourceLocation, Long> textureAccessTimes;
    
    public ParallelTextureLoader(LoadingScreenGPUThreadManager gpuThreadManager) {
        this.gpuThreadManager = gpuThreadManager;
        this.config = gpuThreadManager.getConfig();
        
        // Initialize collections
        this.loadingTextures = new ConcurrentHashMap<>();
        this.textureCache = new ConcurrentHashMap<>();
        this.priorityTextures = Collections.synchronizedSet(new HashSet<>());
        this.loadQueue = new LinkedBlockingQueue<>();
        this.temporaryTextureIds = Collections.synchronizedList(new ArrayList<>());
        this.textureAccessTimes = new ConcurrentHashMap<>();
        
        // Create thread pools
        this.textureProcessingPool = Executors.newFixedThreadPool(
            config.getTextureThreadCount() + 2, // the two background loops of activate() hold a thread each
            r -> {
                Thread t = new Thread(r, "Dordato-TextureProcessor-" + System.currentTimeMillis());
                // Daemon threads so the pool never keeps the JVM alive if shutdown is not called.
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        );
        
        // Only a trigger thread: the cleanup runs later through execute, so this thread never
        // touches GL state.
        this.cleanupScheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "Dordato-TextureCleanup");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
        
        LOGGER.info("ParallelTextureLoader initialized");
    }
    
    public void activate() {
        // The compare-and-set means repeated calls start only one pair of loops and one cleanup
        // schedule; after deactivate a new call starts them again.
        if (isActive.compareAndSet(false, true)) {
            // Loops start before the preload so its queued requests are drained, and the cleanup
            // first fires after 5 s and then every 5 s.
            LOGGER.info("Parallel texture loading activated");
            
            // Start background processing
            startBackgroundProcessing();
            
            // Schedule periodic cleanup
            periodicCleanup = cleanupScheduler.scheduleAtFixedRate(
                () -> Minecraft.m_91087_().execute(this::performCleanup), 5, 5, TimeUnit.SECONDS);
            
            // Preload common textures
            preloadCommonTextures();
        }
    }
    
    public void deactivate() {
        // Clearing the flag first makes both loops exit; the cleanup future is cancelled without
        // interrupting a tick already running.
        if (isActive.compareAndSet(true, false)) {
            LOGGER.info("Parallel texture loading deactivated");
            periodicCleanup.cancel(false);
            
            // Complete pending loads
            completePendingLoads();
            
            // Clean up resources
            cleanupResources();
        }
    }
    
    public CompletableFuture<TextureLoadResult> loadTextureAsync(ResourceLocation texture) {
        return loadTextureAsync(texture, TexturePriority.NORMAL);
    }
    
    /**
     * Resolves in order: inactive gives a completed failure with id -1, a valid cached entry gives
     * a completed future, a pending load gives its shared future, otherwise a new future is
     * registered and queued.
     */
    public CompletableFuture<TextureLoadResult> loadTextureAsync(ResourceLocation texture, TexturePriority priority) {
        if (!isActive.get()) {
            return CompletableFuture.completedFuture(
                new TextureLoadResult(texture, -1, false, "Loader not active"));
        }
        
        // Check cache first
        TextureLoadResult cached = textureCache.get(texture);
        // A cached entry counts only if it succeeded with a positive id, the same test used before
        // caching.
        if (cached != null && cached.isValid()) {
            cacheHits.incrementAndGet();
            // Refreshing the access time on each hit keeps a texture in use out of the age-based
            // eviction.
            textureAccessTimes.put(texture, System.currentTimeMillis());
            return CompletableFuture.completedFuture(cached);
        }
        
        cacheMisses.incrementAndGet();
        
        // Check if already loading
        CompletableFuture<TextureLoadResult> existingFuture = loadingTextures.get(texture);
        // Joining the pending future means the texture is uploaded once and all callers see the
        // same result.
        if (existingFuture != null) {
            return existingFuture;
        }
        
        // Create new loading task
        CompletableFuture<TextureLoadResult> future = new CompletableFuture<>();
        loadingTextures.put(texture, future);
        
        // Add to priority set if high priority
        if (priority == TexturePriority.HIGH) {
            // HIGH requests are also watched by the priority loop; LOW and NORMAL follow the same
            // path otherwise.
            priorityTextures.add(texture);
        }
        
        // Queue the load request
        TextureLoadRequest request = new TextureLoadRequest(texture, priority, future);
        // The queue was built without a capacity, so offer only fails once it holds
        // Integer.MAX_VALUE requests.
        if (!loadQueue.offer(request)) {
            LOGGER.warn("Texture load queue is full, rejecting: {}", texture);
            future.complete(new TextureLoadResult(texture, -1, false, "Queue full"));
            loadingTextures.remove(texture);
        }
        
        return future;
    }
    
    /**
     * Results come back in the order of the input list; an inactive loader or an empty list yields
     * an empty list.
     */
    public CompletableFuture<List<TextureLoadResult>> preloadTextures(List<ResourceLocation> textures) {
        if (!isActive.get()) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }
        
        List<CompletableFuture<TextureLoadResult>> futures = new ArrayList<>();
        
        for (ResourceLocation texture : textures) {
            futures.add(loadTextureAsync(texture, TexturePriority.LOW));
        }
        
        // allOf finishes only after every future does, so join here does not block; if any future
        // was cancelled, allOf completes exceptionally and the returned future fails instead of
        // giving a list.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll));
    }
    
    /**
     * Each submitted loop holds a pool thread until isActive clears, which is why the pool is
     * sized two threads above the configured count.
     */
    private void startBackgroundProcessing() {
        // Start texture processing worker
        textureProcessingPool.submit(() -> {
            while (isActive.get()) {
                try {
                    // The 100 ms timeout lets the loop recheck isActive instead of blocking
                    // forever on an empty queue.
                    TextureLoadRequest request = loadQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (request != null) {
                        // This call returns as soon as the work is handed to execute, so the
                        // worker drains the queue quickly and the loads line up on the client
                        // thread.
                        processTextureLoadRequest(request);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and leaves the loop, for example when
                    // shutdownNow interrupts the pool.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    LOGGER.error("Error in texture processing worker", e);
                }
            }
        });
        
        // Start priority texture processor
        textureProcessingPool.submit(() -> {
            while (isActive.get()) {
                try {
                    // Runs every 50 ms, so a HIGH texture whose task still waits in the client
                    // queue is dispatched again on each pass until its future completes.
                    processPriorityTextures();
                    Thread.sleep(50); // Check for priority textures frequently
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    LOGGER.error("Error in priority texture processor", e);
                }
            }
        });
    }
    
    /**
     * startTime is taken on the calling thread, so the recorded time covers the wait in the client
     * queue as well as the upload itself.
     */
    private void processTextureLoadRequest(TextureLoadRequest request) {
        long startTime = System.currentTimeMillis();
        activeLoads.incrementAndGet();
        
        try {
            // Schedule the actual loading on the main thread for GPU context
            Minecraft.m_91087_().execute(() -> {
                try {
                    // Most failures come back as a result with success false rather than as an
                    // exception.
                    TextureLoadResult result = loadTextureData(request.texture);
                    
                    // Cache the result
                    if (result.isValid() && !request.future.isDone()) {
                        // Moves ownership of the id from the temporary list to the cache;
                        // Integer.valueOf makes remove match by value, since remove(int) would
                        // treat the id as a list index.
                        temporaryTextureIds.remove(Integer.valueOf(result.textureId));
                        textureCache.put(request.texture, result);
                        textureAccessTimes.put(request.texture, System.currentTimeMillis());
                    }
                    
                    // Complete the future
                    request.future.complete(result);
                    totalTexturesLoaded.incrementAndGet();
                    
                } catch (Exception ex) {
                    LOGGER.error("Error loading texture: {}", request.texture, ex);
                    TextureLoadResult errorResult = new TextureLoadResult(
                        request.texture, -1, false, ex.getMessage());
                    request.future.complete(errorResult);
                } finally {
                    // The finally block clears the pending entries on success and on failure
                    // alike, so the location can be requested again.
                    activeLoads.decrementAndGet();
                    loadingTextures.remove(request.texture);
                    priorityTextures.remove(request.texture);
                    
                    long loadTime = System.currentTimeMillis() - startTime;
                    totalLoadingTime.addAndGet(loadTime);
                }
            });
            
        } catch (Exception e) {
            LOGGER.error("Error scheduling texture load request: {}", request.texture, e);
            TextureLoadResult errorResult = new TextureLoadResult(
                request.texture, -1, false, e.getMessage());
            request.future.complete(errorResult);
            activeLoads.decrementAndGet();
            loadingTextures.remove(request.texture);
            priorityTextures.remove(request.texture);
            
            long loadTime = System.currentTimeMillis() - startTime;
            totalLoadingTime.addAndGet(loadTime);
        }
    }
    
    /**
     * Runs inside the execute task, so the GL calls in createOpenGLTexture happen on the client
     * thread; missing resources and IO failures become results with id -1.
     */
    private TextureLoadResult loadTextureData(ResourceLocation texture) {
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            ResourceManager resourceManager = minecraft.m_91098_();
            
            // Check if texture resource exists
            Optional<Resource> resource = resourceManager.m_213713_(texture);
            if (resource.isEmpty()) {
                return new TextureLoadResult(texture, -1, false, "Resource not found");
            }
            
            // Load the texture image
            NativeImage image;
            // The stream is closed by try-with-resources as soon as the image is read, before any
            // GL work.
            try (InputStream inputStream = resource.get().m_215507_()) {
                image = NativeImage.m_85058_(inputStream);
            }
            
            // Create OpenGL texture
            int textureId = createOpenGLTexture(image);
            
            // Clean up the image
            image.close();
            
            // Success is reported with the id from glGenTextures, which the caller moves into the
            // cache if the result is valid.
            return new TextureLoadResult(texture, textureId, true, "Success");
            
        } catch (IOException e) {
            return new TextureLoadResult(texture, -1, false, "IO Error: " + e.getMessage());
        } catch (Exception e) {
            return new TextureLoadResult(texture, -1, false, "Error: " + e.getMessage());
        }
    }
    
    /**
     * Must run with a current GL context; it leaves the new texture bound to GL_TEXTURE_2D on
     * return.
     */
    private int createOpenGLTexture(NativeImage image) {
        // Generate texture ID
        int textureId = GL11.glGenTextures();
        
        // Track the texture for cleanup
        temporaryTextureIds.add(textureId);
        
        // Bind and configure texture
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        // Both filters are non-mipmap, so level 0 alone makes the texture complete and no mipmap
        // levels are needed.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Clamping at both edges stops samples at the border from wrapping to the opposite side.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        
        // Allocate the texture's storage, then upload image data
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, image.m_84982_(), image.m_85084_(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        image.m_85040_(0, 0, 0, false);
        
        return textureId;
    }
    
    /**
     * Each still-pending HIGH future gets a second request sharing it, dispatched while the
     * original request may still be queued; whichever run completes first sets the result.
     */
    private void processPriorityTextures() {
        if (priorityTextures.isEmpty()) {
            return;
        }
        
        // Copying first avoids iterating the synchronized set without its lock while other threads
        // add or remove entries.
        List<ResourceLocation> toProcess = new ArrayList<>(priorityTextures);
        for (ResourceLocation texture : toProcess) {
            if (!isActive.get()) break;
            
            CompletableFuture<TextureLoadResult> future = loadingTextures.get(texture);
            if (future != null && !future.isDone()) {
                // Increase priority by processing immediately
                TextureLoadRequest priorityRequest = new TextureLoadRequest(
                    texture, TexturePriority.HIGH, future);
                processTextureLoadRequest(priorityRequest);
            }
        }
    }
    
    /**
     * Fire-and-forget: the futures are dropped, and valid results simply land in the cache for
     * later callers.
     */
    private void preloadCommonTextures() {
        // Preload commonly used textures asynchronously
        textureProcessingPool.submit(() -> {
            try {
                List<ResourceLocation> commonTextures = List.of(
                    new ResourceLocation("minecraft", "textures/gui/widgets.png"),
                    new ResourceLocation("minecraft", "textures/gui/icons.png"),
                    new ResourceLocation("minecraft", "textures/font/ascii.png"),
                    new ResourceLocation("minecraft", "textures/misc/white.png")
                );
                
                for (ResourceLocation texture : commonTextures) {
                    if (!isActive.get()) break;
                    loadTextureAsync(texture, TexturePriority.LOW);
                }
                
                LOGGER.debug("Common textures preloading initiated");
            } catch (Exception e) {
                LOGGER.warn("Error preloading common textures", e);
            }
        });
    }

    /**
     * Unlike the activate preload this uses HIGH, so the priority loop also keeps re-dispatching
     * these until they finish; textures already cached or pending are hits or joins rather than
     * new loads.
     */
    public void preloadEssentialTextures() {
        if (!isActive.get()) {
            LOGGER.warn("ParallelTextureLoader not active, cannot preload essential textures");
            return;
        }

        // Preload essential textures that are commonly used during loading screens
        textureProcessingPool.submit(() -> {
            try {
                List<ResourceLocation> essentialTextures = List.of(
                    // Core UI textures
                    new ResourceLocation("minecraft", "textures/gui/widgets.png"),
                    new ResourceLocation("minecraft", "textures/gui/icons.png"),
                    new ResourceLocation("minecraft", "textures/gui/options_background.png"),

                    // Font and plain textures
                    new ResourceLocation("minecraft", "textures/font/ascii.png"),
                    new ResourceLocation("minecraft", "textures/misc/white.png"),

                    // Common world textures
                    new ResourceLocation("minecraft", "textures/block/dirt.png"),
                    new ResourceLocation("minecraft", "textures/block/stone.png"),
                    new ResourceLocation("minecraft", "textures/block/grass_block_top.png")
                );

                LOGGER.debug("Starting essential texture preloading...");

                // Load with high priority
                for (ResourceLocation texture : essentialTextures) {
                    if (!isActive.get()) break;
                    loadTextureAsync(texture, TexturePriority.HIGH);
                }

                LOGGER.debug("Essential texture preloading initiated for {} textures", essentialTextures.size());

            } catch (Exception e) {
                LOGGER.warn("Error preloading essential textures", e);
            }
        });
    }
    
    /**
     * The flag check skips a tick that was queued just before deactivate.
     */
    private void performCleanup() {
        if (!isActive.get()) return;
        
        try {
            // Clean up old cache entries
            cleanupTextureCache();
            
            // Clean up temporary textures
            cleanupTemporaryTextures();
            
            // Log statistics
            logStatistics();
            
        } catch (Exception e) {
            LOGGER.warn("Error during texture cleanup", e);
        }
    }
    
    /**
     * Does nothing until the cache exceeds its maximum; then it removes every entry idle longer
     * than a tenth of the configured interval, and if that is not enough, the oldest entries as
     * well.
     */
    private void cleanupTextureCache() {
        int maxCacheSize = config.getMaxTextureCacheSize();
        if (textureCache.size() <= maxCacheSize) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        // For example, a configured interval of 60000 gives a maxAge of 6000, compared against
        // millisecond differences.
        long maxAge = config.getTextureCacheCleanupInterval() / 10; // 10% of cleanup interval
        
        // Find textures to remove
        List<ResourceLocation> toRemove = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Long> entry : textureAccessTimes.entrySet()) {
            if (currentTime - entry.getValue() > maxAge) {
                toRemove.add(entry.getKey());
            }
        }
        
        // If we still have too many, remove oldest ones
        if (textureCache.size() - toRemove.size() > maxCacheSize) {
            // Remove oldest textures
            textureAccessTimes.entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .limit(textureCache.size() - maxCacheSize)
                .forEach(entry -> toRemove.add(entry.getKey()));
        }
        
        // Remove the textures
        for (ResourceLocation texture : toRemove) {
            TextureLoadResult result = textureCache.remove(texture);
            textureAccessTimes.remove(texture);
            
            // Cached entries always hold a positive id, and the null check covers a key already
            // removed earlier in this loop.
            if (result != null && result.textureId > 0) {
                GL11.glDeleteTextures(result.textureId);
            }
        }
        
        if (!toRemove.isEmpty()) {
            LOGGER.debug("Cleaned up {} texture cache entries", toRemove.size());
        }
    }
    
    /**
     * Locks the list because streaming a synchronized list needs its lock; since both this and the
     * load tasks run through execute, a freshly uploaded id is moved to the cache before this can
     * see it.
     */
    private void cleanupTemporaryTextures() {
        synchronized (temporaryTextureIds) {
            if (!temporaryTextureIds.isEmpty()) {
                int[] textureIds = temporaryTextureIds.stream().mapToInt(Integer::intValue).toArray();
                GL11.glDeleteTextures(textureIds);
                temporaryTextureIds.clear();
                
                LOGGER.debug("Cleaned up {} temporary textures", textureIds.length);
            }
        }
    }
    
    /**
     * Runs every 5 s; for example 30 hits and 10 misses log a 75.0% hit rate.
     */
    private void logStatistics() {
        long totalLoaded = totalTexturesLoaded.get();
        long totalTime = totalLoadingTime.get();
        long hits = cacheHits.get();
        long misses = cacheMisses.get();
        
        if (totalLoaded > 0) {
            double avgTime = (double) totalTime / totalLoaded;
            // hits plus misses is positive here because each completed load followed at least one
            // miss.
            double hitRate = (double) hits / (hits + misses) * 100.0;
            
            LOGGER.debug("Texture Stats - Loaded: {}, Avg Time: {}ms, Cache Hit Rate: {}%, Active: {}", 
                totalLoaded, String.format("%.2f", avgTime), String.format("%.1f", hitRate), activeLoads.get());
        }
    }
    
    /**
     * Waits up to TEXTURE_TIMEOUT_MS in 50 ms steps, stopping early when no loads are active or
     * the Minecraft call returns true, then cancels every pending future and drops the queued
     * requests.
     */
    private void completePendingLoads() {
        // Wait for pending loads to complete
        LOGGER.info("Completing pending texture loads...");
        
        long timeout = System.currentTimeMillis() + TEXTURE_TIMEOUT_MS;
        
        while (activeLoads.get() > 0 && !Minecraft.m_91087_().m_18695_() && System.currentTimeMillis() < timeout) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        // Cancel remaining loads
        loadingTextures.values().forEach(future -> future.cancel(true));
        // Clearing the queue means requests not yet dispatched never run; their futures were
        // cancelled just above because they were still in loadingTextures.
        loadingTextures.clear();
        priorityTextures.clear();
        loadQueue.clear();
    }
    
    /**
     * Calls glDeleteTextures directly, so deactivate and shutdown must be called on the thread
     * that owns the GL context.
     */
    private void cleanupResources() {
        // Clean up texture cache
        for (TextureLoadResult result : textureCache.values()) {
            if (result.textureId > 0) {
                GL11.glDeleteTextures(result.textureId);
            }
        }
        textureCache.clear();
        textureAccessTimes.clear();
        
        // Clean up temporary textures
        cleanupTemporaryTextures();
    }
    
    /**
     * Each field is read separately, so the snapshot is not atomic across fields while loads are
     * running.
     */
    public TextureLoadingStats getStats() {
        return new TextureLoadingStats(
            isActive.get(),
            activeLoads.get(),
            totalTexturesLoaded.get(),
            totalLoadingTime.get(),
            cacheHits.get(),
            cacheMisses.get(),
            textureCache.size(),
            loadQueue.size(),
            priorityTextures.size()
        );
    }
    
    /**
     * Deactivating first lets both loops see the cleared flag and end, so the pool can terminate
     * within its 2 s wait; activate must not be called afterwards because the shut-down pools
     * reject new tasks.
     */
    public void shutdown() {
        LOGGER.info("Shutting down ParallelTextureLoader...");
        
        deactivate();
        
        textureProcessingPool.shutdown();
        cleanupScheduler.shutdown();
        
        try {
            if (!textureProcessingPool.awaitTermination(2, TimeUnit.SECONDS)) {
                textureProcessingPool.shutdownNow();
            }
            if (!cleanupScheduler.awaitTermination(1, TimeUnit.SECONDS)) {
                cleanupScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            textureProcessingPool.shutdownNow();
            cleanupScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        LOGGER.info("ParallelTextureLoader shutdown complete");
    }
    
    // Data classes
    private static class TextureLoadRequest {
        final ResourceLocation texture;
        final TexturePriority priority;
        final CompletableFuture<TextureLoadResult> future;
        
        TextureLoadRequest(ResourceLocation texture, TexturePriority priority, CompletableFuture<TextureLoadResult> future) {
            this.texture = texture;
            this.priority = priority;
            this.future = future;
        }
    }
    
    /**
     * Failures carry id -1 and a message describing the cause; successes carry the GL texture id.
     */
    public static class TextureLoadResult {
        public final ResourceLocation texture;
        public final int textureId;
        public final boolean success;
        public final String message;
        /**
         * Creation time in milliseconds; getAge measures from it.
         */
        private final long timestamp;
        
        public TextureLoadResult(ResourceLocation texture, int textureId, boolean success, String message) {
            this.texture = texture;
            this.textureId = textureId;
            this.success = success;
            this.message = message;
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * Both conditions are needed: a success flag with a non-positive id is not treated as
         * usable.
         */
        public boolean isValid() {
            return success && textureId > 0;
        }
        
        public long getAge() {
            return System.currentTimeMillis() - timestamp;
        }
    }
    
    public static class TextureLoadingStats {
        public final boolean isActive;
        public final int activeLoads;
        public final long totalTexturesLoaded;
        public final long totalLoadingTime;
        public final long cacheHits;
        public final long cacheMisses;
        public final int cacheSize;
        public final int queueSize;
        public final int priorityQueueSize;
        
        public TextureLoadingStats(boolean isActive, int activeLoads, long totalTexturesLoaded,
                                 long totalLoadingTime, long cacheHits, long cacheMisses,
                                 int cacheSize, int queueSize, int priorityQueueSize) {
            this.isActive = isActive;
            this.activeLoads = activeLoads;
            this.totalTexturesLoaded = totalTexturesLoaded;
            this.totalLoadingTime = totalLoadingTime;
            this.cacheHits = cacheHits;
            this.cacheMisses = cacheMisses;
            this.cacheSize = cacheSize;
            this.queueSize = queueSize;
            this.priorityQueueSize = priorityQueueSize;
        }
        
        public double getAverageLoadingTime() {
            // Average milliseconds per completed load, or 0 when nothing has completed.
            return totalTexturesLoaded > 0 ? (double) totalLoadingTime / totalTexturesLoaded : 0;
        }
        
        public double getCacheHitRate() {
            long total = cacheHits + cacheMisses;
            // A percentage from 0 to 100, or 0 when no lookups were made.
            return total > 0 ? (double) cacheHits / total * 100.0 : 0;
        }
        
        public double getLoadingThroughput() {
            // Textures per second of summed load time; for example 40 loads over 8000 ms give 5.0,
            // and loads that overlap in time each add their own duration to that sum.
            return totalLoadingTime > 0 ? (double) totalTexturesLoaded / (totalLoadingTime / 1000.0) : 0;
        }
    }
    
    /**
     * Only HIGH changes behaviour, by adding the texture to the priority set; LOW and NORMAL are
     * handled identically.
     */
    public enum TexturePriority {
        LOW,
        NORMAL,
        HIGH
    }
}
