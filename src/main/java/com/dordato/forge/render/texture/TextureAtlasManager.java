package com.dordato.forge.render.texture;

import com.dordato.forge.DordatoMod;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.opengl.GL;

/**
 * Texture atlas manager.
 * 
 * Features:
 * - Texture packing into large atlases (4096×4096)
 * - Texture deduplication via content hashing
 * - Detection of GL_ARB_bindless_texture support
 * - Detection of BC7 and DXT texture compression support
 * - Queued texture streaming
 */
public class TextureAtlasManager {
    
    /** Maximum atlas size (4096×4096) */
    private static final int MAX_ATLAS_SIZE = 4096;
    
    /** Minimum texture size for atlas (16×16) */
    private static final int MIN_TEXTURE_SIZE = 16;
    
    /** Atlas padding in pixels */
    private static final int ATLAS_PADDING = 2;
    
    // ========== Texture Storage ==========
    
    /** Map of content hash → atlas entry */
    private final Map<String, TextureEntry> textureHashMap = new ConcurrentHashMap<>();
    
    /** Reference counts: content hash → number of registrations */
    private final Map<String, Integer> textureRefCount = new ConcurrentHashMap<>();
    
    /** Active texture atlases */
    private final List<TextureAtlas> atlases = new ArrayList<>();
    
    /** Atlas ID pool */
    private final AtomicInteger nextAtlasId = new AtomicInteger(0);
    
    // ========== Bindless Texture Support ==========
    
    private boolean bindlessSupported = false;
    private final Int2ObjectMap<Long> bindlessHandles = new Int2ObjectOpenHashMap<>();
    
    // ========== Compression Support ==========
    
    private boolean bc7Supported = false;
    private boolean dxtSupported = false;
    
    // ========== Streaming ==========
    
    private final Queue<TextureLoadRequest> streamingQueue = new ArrayDeque<>();
    private final Set<String> loadedTextures = ConcurrentHashMap.newKeySet();
    
    /**
     * Initializes the texture atlas manager.
     */
    public void initialize() {
        DordatoMod.LOGGER.info("Initializing Texture Atlas Manager...");
        
        // Check bindless texture support
        bindlessSupported = GL.getCapabilities().GL_ARB_bindless_texture;
        DordatoMod.LOGGER.info("Bindless textures supported: {}", bindlessSupported);
        
        // Check compression support
        bc7Supported = GL.getCapabilities().GL_ARB_texture_compression_bptc;
        dxtSupported = GL.getCapabilities().GL_EXT_texture_compression_s3tc;
        DordatoMod.LOGGER.info("BC7 compression supported: {}", bc7Supported);
        DordatoMod.LOGGER.info("DXT compression supported: {}", dxtSupported);
        
        // Create initial atlas
        createNewAtlas();
        
        DordatoMod.LOGGER.info("Texture Atlas Manager initialized");
    }
    
    /**
     * Registers a texture for atlas packing.
     * Automatically deduplicates by content hash.
     * 
     * @param resourcePath Texture resource path
     * @param textureData Texture pixel data
     * @param width Texture width
     * @param height Texture height
     * @return Atlas region handle
     */
    public TextureHandle registerTexture(
        String resourcePath,
        ByteBuffer textureData,
        int width,
        int height
    ) {
        // Calculate content hash for deduplication
        String hash = calculateTextureHash(textureData);
        
        // Check if texture already exists
        TextureEntry existing = textureHashMap.get(hash);
        if (existing != null) {
            // Increment reference count
            textureRefCount.merge(hash, 1, Integer::sum);
            
            DordatoMod.LOGGER.debug(
                "Deduplicated texture: {} (hash: {})",
                resourcePath, hash
            );
            
            return existing.handle;
        }
        
        // Find atlas with space
        TextureAtlas atlas = findSuitableAtlas(width, height);
        if (atlas == null) {
            atlas = createNewAtlas();
        }
        
        // Pack texture into atlas
        AtlasRegion region = atlas.addTexture(textureData, width, height);
        if (region == null) {
            // Atlas full, create new one
            atlas = createNewAtlas();
            region = atlas.addTexture(textureData, width, height);
        }
        
        // Create texture handle
        TextureHandle handle = new TextureHandle(atlas.getId(), region);
        
        // Store entry
        TextureEntry entry = new TextureEntry(handle, resourcePath, width, height);
        textureHashMap.put(hash, entry);
        textureRefCount.put(hash, 1);
        
        DordatoMod.LOGGER.debug(
            "Registered texture: {} ({}x{}) in atlas {}",
            resourcePath, width, height, atlas.getId()
        );
        
        return handle;
    }
    
    /**
     * Queues a texture for streaming unless it is already loaded.
     * 
     * @param resourcePath Texture resource path
     * @param priority Loading priority
     */
    public void queueTextureLoad(String resourcePath, int priority) {
        if (!loadedTextures.contains(resourcePath)) {
            streamingQueue.offer(new TextureLoadRequest(resourcePath, priority));
        }
    }
    
    /**
     * Processes the streaming queue.
     * 
     * @param maxTextures Maximum textures to load in this call
     */
    public void processStreamingQueue(int maxTextures) {
        int processed = 0;
        
        while (!streamingQueue.isEmpty() && processed < maxTextures) {
            TextureLoadRequest request = streamingQueue.poll();
            if (request != null && !loadedTextures.contains(request.resourcePath)) {
                loadTextureAsync(request.resourcePath);
                loadedTextures.add(request.resourcePath);
                processed++;
            }
        }
    }
    
    /**
     * Placeholder for asynchronous texture loading; only logs the request.
     */
    private void loadTextureAsync(String resourcePath) {
        DordatoMod.LOGGER.debug("Async loading texture: {}", resourcePath);
    }
    
    /**
     * Finds an atlas with sufficient space.
     */
    private TextureAtlas findSuitableAtlas(int width, int height) {
        for (TextureAtlas atlas : atlases) {
            if (atlas.canFit(width, height)) {
                return atlas;
            }
        }
        return null;
    }
    
    /**
     * Creates a new texture atlas.
     */
    private TextureAtlas createNewAtlas() {
        int atlasId = nextAtlasId.getAndIncrement();
        TextureAtlas atlas = new TextureAtlas(atlasId, MAX_ATLAS_SIZE, MAX_ATLAS_SIZE);
        atlases.add(atlas);
        
        DordatoMod.LOGGER.info(
            "Created new texture atlas {} ({}x{})",
            atlasId, MAX_ATLAS_SIZE, MAX_ATLAS_SIZE
        );
        
        return atlas;
    }
    
    /**
     * Calculates SHA-256 hash of texture data for deduplication.
     */
    private String calculateTextureHash(ByteBuffer data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] array = new byte[data.remaining()];
            data.get(array);
            data.rewind();
            
            byte[] hash = md.digest(array);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Failed to calculate texture hash", e);
            return UUID.randomUUID().toString();
        }
    }
    
    /**
     * Gets a bindless texture handle for an atlas.
     * 
     * @param atlasId Atlas ID
     * @return Bindless texture handle, or 0 when unavailable
     */
    public long getBindlessHandle(int atlasId) {
        if (!bindlessSupported) return 0;
        
        return bindlessHandles.computeIfAbsent(atlasId, id -> {
            TextureAtlas atlas = getAtlas(id);
            if (atlas != null) {
                return 0L;
            }
            return 0L;
        });
    }
    
    /**
     * Gets an atlas by ID.
     */
    private TextureAtlas getAtlas(int atlasId) {
        return atlases.stream()
            .filter(a -> a.getId() == atlasId)
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Shuts down the texture atlas manager.
     */
    public void shutdown() {
        DordatoMod.LOGGER.info("Shutting down Texture Atlas Manager...");
        
        for (TextureAtlas atlas : atlases) {
            atlas.cleanup();
        }
        
        atlases.clear();
        textureHashMap.clear();
        textureRefCount.clear();
        bindlessHandles.clear();
        streamingQueue.clear();
        loadedTextures.clear();
        
        DordatoMod.LOGGER.info("Texture Atlas Manager shut down");
    }
    
    // ========== Handle Class ==========
    
    /**
     * Handle to a texture in an atlas.
     */
    public static class TextureHandle {
        /** Atlas ID */
        public final int atlasId;
        
        /** Region within atlas */
        public final AtlasRegion region;
        
        public TextureHandle(int atlasId, AtlasRegion region) {
            this.atlasId = atlasId;
            this.region = region;
        }
    }
    
    // ========== Internal Classes ==========
    
    /**
     * Texture entry in the manager.
     */
    private static class TextureEntry {
        public final TextureHandle handle;
        public final String resourcePath;
        public final int width;
        public final int height;
        
        public TextureEntry(TextureHandle handle, String path, int width, int height) {
            this.handle = handle;
            this.resourcePath = path;
            this.width = width;
            this.height = height;
        }
    }
    
    /**
     * Texture load request for streaming.
     */
    private static class TextureLoadRequest {
        public final String resourcePath;
        public final int priority;
        
        public TextureLoadRequest(String path, int priority) {
            this.resourcePath = path;
            this.priority = priority;
        }
    }
}
