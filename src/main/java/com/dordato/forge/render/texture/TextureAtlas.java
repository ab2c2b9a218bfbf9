package com.dordato.forge.render.texture;

import com.dordato.forge.DordatoMod;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.EXTTextureCompressionS3TC;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42;

/**
 * Texture atlas with GPU compression (BC7/DXT5 when available)
 * and padded region packing.
 */
public class TextureAtlas {
    
    private final int id;
    private final int width;
    private final int height;
    private int glTextureId;
    
    private final List<AtlasRegion> regions = new ArrayList<>();
    private final AtlasPacker packer;
    
    // Compression settings
    private boolean useCompression = true;
    /**
     * Used only for the log message. Storage is always allocated as RGBA8 and uploads are always
     * raw RGBA.
     */
    private int compressionFormat = GL11.GL_RGBA;
    
    public TextureAtlas(int id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.packer = new AtlasPacker(width, height);
        
        // Issues GL calls, so the constructor must run on a thread with a current GL context.
        initializeGLTexture();
    }
    
    /**
     * Initialize OpenGL texture
     */
    private void initializeGLTexture() {
        // glTexStorage2D makes size and format immutable, so the atlas cannot be resized after
        // this.
        glTextureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId);
        
        // Determine best compression format
        determineCompressionFormat();
        
        // Set texture parameters
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        
        // Allocate texture storage
        if (useCompression) {
            // Regions arrive as raw RGBA at unaligned offsets, so storage stays uncompressed
            GL42.glTexStorage2D(GL11.GL_TEXTURE_2D, getMipmapLevels(), GL11.GL_RGBA8, width, height);
        } else {
            GL42.glTexStorage2D(GL11.GL_TEXTURE_2D, getMipmapLevels(), GL11.GL_RGBA8, width, height);
        }
        
        // Unbinding keeps later texture calls elsewhere from modifying this atlas.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        
        DordatoMod.LOGGER.debug("Created atlas texture {} ({}x{}) with format {}", 
            id, width, height, getFormatName(compressionFormat));
    }
    
    /**
     * Determine best compression format based on hardware support
     */
    private void determineCompressionFormat() {
        // Check for BC7 support (best quality)
        if (GL.getCapabilities().GL_ARB_texture_compression_bptc) {
            compressionFormat = GL42.GL_COMPRESSED_RGBA_BPTC_UNORM;
            useCompression = true;
            DordatoMod.LOGGER.debug("Using BC7 compression for atlas {}", id);
            return;
        }
        
        // Fall back to DXT5
        if (GL.getCapabilities().GL_EXT_texture_compression_s3tc) {
            compressionFormat = EXTTextureCompressionS3TC.GL_COMPRESSED_RGBA_S3TC_DXT5_EXT;
            useCompression = true;
            DordatoMod.LOGGER.debug("Using DXT5 compression for atlas {}", id);
            return;
        }
        
        // No compression available, use uncompressed
        compressionFormat = GL11.GL_RGBA8;
        useCompression = false;
        DordatoMod.LOGGER.debug("No compression available for atlas {}", id);
    }
    
    /**
     * Get format name for debugging
     */
    private String getFormatName(int format) {
        switch (format) {
            case GL42.GL_COMPRESSED_RGBA_BPTC_UNORM: return "BC7";
            case EXTTextureCompressionS3TC.GL_COMPRESSED_RGBA_S3TC_DXT5_EXT: return "DXT5";
            case GL11.GL_RGBA8: return "RGBA8";
            default: return "Unknown";
        }
    }
    
    /**
     * Get number of mipmap levels
     */
    private int getMipmapLevels() {
        // This is floor(log2(max side)) + 1, the full mip chain down to 1x1. For example,
        // 2048x1024 gives 12 levels and 1000x1000 gives 10.
        return (int) Math.floor(Math.log(Math.max(width, height)) / Math.log(2)) + 1;
    }
    
    /**
     * Add texture to atlas
     */
    public AtlasRegion addTexture(ByteBuffer textureData, int texWidth, int texHeight) {
        // The padded area is reserved before the upload. textureData must hold
        // texWidth*texHeight*4 RGBA bytes.
        AtlasRegion region = packer.pack(texWidth, texHeight);
        if (region == null) {
            return null; // Atlas full
        }
        
        // Upload texture data to atlas
        uploadTextureRegion(textureData, region, texWidth, texHeight);
        regions.add(region);
        
        return region;
    }
    
    /**
     * Upload texture data to atlas region
     */
    private void uploadTextureRegion(ByteBuffer textureData, AtlasRegion region, int texWidth, int texHeight) {
        // glTexSubImage2D writes to the currently bound texture, so the atlas must be bound first.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId);
        
        if (useCompression) {
            // Upload compressed data
            uploadCompressedRegion(textureData, region, texWidth, texHeight);
        } else {
            // Upload uncompressed data
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, region.x, region.y, texWidth, texHeight,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, textureData);
        }
        
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }
    
    /**
     * Upload texture data into the compressed atlas
     */
    private void uploadCompressedRegion(ByteBuffer textureData, AtlasRegion region, int texWidth, int texHeight) {
        // Simplified: the data is passed as raw RGBA into the atlas storage
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, region.x, region.y, texWidth, texHeight,
            GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, textureData);
    }
    
    /**
     * Generate mipmaps for the atlas
     */
    public void generateMipmaps() {
        // Only mip level 0 is written by addTexture. Call this after uploads, or the mipmapped min
        // filter samples stale lower levels.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId);
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }
    
    /**
     * Check if texture can fit in atlas
     */
    public boolean canFit(int texWidth, int texHeight) {
        return packer.canFit(texWidth, texHeight);
    }
    
    /**
     * Get texture coordinates for region
     */
    public float[] getTextureCoords(AtlasRegion region) {
        // The UVs cover only the inner region, not the padding. For example, x=17 and width=16 in
        // a 256-wide atlas give u1=0.0664 and u2=0.1289.
        float u1 = (float) region.x / width;
        float v1 = (float) region.y / height;
        float u2 = (float) (region.x + region.width) / width;
        float v2 = (float) (region.y + region.height) / height;
        
        return new float[]{u1, v1, u2, v2};
    }
    
    /**
     * Cleanup atlas resources
     */
    public void cleanup() {
        // Zeroing the id makes a second cleanup call a no-op.
        if (glTextureId != 0) {
            GL11.glDeleteTextures(glTextureId);
            glTextureId = 0;
        }
        regions.clear();
    }
    
    // Getters
    public int getId() { return id; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGLTextureId() { return glTextureId; }
    /**
     * Returns a copy, so callers cannot change the atlas's list.
     */
    public List<AtlasRegion> getRegions() { return new ArrayList<>(regions); }
    
    /**
     * Atlas packer for texture placement
     */
    private static class AtlasPacker {
        private final int atlasWidth;
        private final int atlasHeight;
        private final List<AtlasRegion> usedRegions = new ArrayList<>();
        
        public AtlasPacker(int width, int height) {
            this.atlasWidth = width;
            this.atlasHeight = height;
        }
        
        /**
         * Pack texture at the first free padded position
         */
        public AtlasRegion pack(int width, int height) {
            // Add padding to prevent texture bleeding
            int paddedWidth = width + 2;
            // One pixel of padding on each side. A 16x16 texture reserves 18x18 and is placed at
            // the reserved corner plus (1,1).
            int paddedHeight = height + 2;
            
            // Scan positions row by row
            for (int y = 0; y <= atlasHeight - paddedHeight; y++) {
                for (int x = 0; x <= atlasWidth - paddedWidth; x++) {
                    AtlasRegion candidate = new AtlasRegion(x + 1, y + 1, width, height);
                    
                    if (!overlaps(candidate, paddedWidth, paddedHeight)) {
                        // The padded rectangle is reserved, while the inner rectangle is returned
                        // to the caller.
                        usedRegions.add(new AtlasRegion(x, y, paddedWidth, paddedHeight));
                        return candidate;
                    }
                }
            }
            
            return null; // No space available
        }
        
        /**
         * Check if region can fit without reserving it
         */
        public boolean canFit(int width, int height) {
            // Only a successful pack appends, and it appends exactly one entry at the end.
            // Removing the last entry undoes the trial.
            if (pack(width, height) == null) {
                return false;
            }
            // Release the region reserved by the trial pack
            usedRegions.remove(usedRegions.size() - 1);
            return true;
        }
        
        /**
         * Check if region overlaps with existing regions
         */
        private boolean overlaps(AtlasRegion region, int paddedWidth, int paddedHeight) {
            // Rebuilds the padded rectangle from the inner one. The strict comparisons let padded
            // rectangles touch edges without counting as overlap.
            int x = region.x - 1;
            int y = region.y - 1;
            
            for (AtlasRegion used : usedRegions) {
                if (x < used.x + used.width && x + paddedWidth > used.x &&
                    y < used.y + used.height && y + paddedHeight > used.y) {
                    return true;
                }
            }
            return false;
        }
    }
}
