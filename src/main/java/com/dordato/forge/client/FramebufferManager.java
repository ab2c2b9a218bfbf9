/*
 * Pools OpenGL framebuffer objects and runs an ordered chain of full-screen post-processing passes
 * through them. getFramebuffer hands out one framebuffer per key, built from name, size, format
 * and depth flag. It looks first in the active map, then in that key's idle pool, and only then
 * builds a new one with createFramebuffer. releaseFramebuffer moves it back to the pool, or
 * deletes it when the pool is full. applyEffects renders each pass into a temporary framebuffer
 * and the last pass into the caller's target, releasing each temporary once the next pass has read
 * it. Every GL call needs the GL context current on the calling thread.
 */
package com.dordato.forge.client;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Advanced framebuffer management system for post-processing effects,
 * render-to-texture operations, and multi-pass rendering with dynamic resolution scaling.
 */
public class FramebufferManager
{
    private static final Logger LOGGER = LogManager.getLogger("Dordato-Framebuffer");

    // Framebuffer pool for reuse
    private final Map<String, List<FramebufferObject>> framebufferPool = new ConcurrentHashMap<>();
    /**
     * Holds at most one framebuffer per key, so a second request with the same key returns the
     * same object and callers sharing a key share its contents.
     */
    private final Map<String, FramebufferObject> activeFramebuffers = new ConcurrentHashMap<>();

    // Post-processing effects
    private final Map<String, PostProcessEffect> effects = new ConcurrentHashMap<>();
    /**
     * Names of the passes applyEffects runs, in order; order matters because each pass reads the
     * previous pass's output.
     */
    private final List<String> effectChain = new ArrayList<>();

    // Performance tracking
    private final AtomicInteger framebuffersCreated = new AtomicInteger(0);
    private final AtomicInteger framebuffersReused = new AtomicInteger(0);
    private final AtomicInteger effectsApplied = new AtomicInteger(0);
    private final AtomicInteger resolutionChanges = new AtomicInteger(0);
    /**
     * Estimated bytes held by every framebuffer not yet deleted, active and pooled alike;
     * createFramebuffer adds and deleteFramebuffer subtracts.
     */
    private final AtomicInteger memoryAllocated = new AtomicInteger(0);

    // Configuration
    private int baseWidth = 1920;
    private int baseHeight = 1080;
    /**
     * Clamped to 0.1–2.0 by setResolutionScale and moved within 0.25–1.0 by updateResolutionScale.
     */
    private float resolutionScale = 1.0f;
    private boolean adaptiveResolution = true;
    /**
     * Limit per key, checked on release, not a total across all keys.
     */
    private int maxPoolSize = 16;
    private boolean enableMSAA = true;
    private int msaaSamples = 4;

    /**
     * Framebuffer formats for different use cases
     */
    public enum FramebufferFormat
    {
        /**
         * Each constant pairs the internal format with the upload format and type for
         * glTexImage2D, plus bytesPerPixel for the memory estimate; for example RGBA16F is four
         * half-float channels, 4 × 2 = 8 bytes.
         */
        RGBA8(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 4),
        RGBA16F(GL30.GL_RGBA16F, GL11.GL_RGBA, GL30.GL_HALF_FLOAT, 8),
        RGBA32F(GL30.GL_RGBA32F, GL11.GL_RGBA, GL11.GL_FLOAT, 16),
        RGB8(GL11.GL_RGB8, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, 3),
        RGB16F(GL30.GL_RGB16F, GL11.GL_RGB, GL30.GL_HALF_FLOAT, 6),
        DEPTH24(GL14.GL_DEPTH_COMPONENT24, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 4),
        DEPTH32F(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 4);

        public final int internalFormat;
        public final int format;
        public final int type;
        public final int bytesPerPixel;

        FramebufferFormat(int internalFormat, int format, int type, int bytesPerPixel)
        {
            this.internalFormat = internalFormat;
            this.format = format;
            this.type = type;
            this.bytesPerPixel = bytesPerPixel;
        }
    }

    /**
     * Framebuffer object wrapper
     */
    public static class FramebufferObject
    {
        public final String name;
        public final int framebuffer;
        public final int colorTexture;
        /**
         * Zero when there is no depth attachment; releaseFramebuffer relies on this to rebuild the
         * key's depth flag.
         */
        public final int depthTexture;
        public final int width;
        public final int height;
        public final FramebufferFormat format;
        public final int memoryUsage;

        FramebufferObject(String name, int framebuffer, int colorTexture, int depthTexture,
                         int width, int height, FramebufferFormat format, int memoryUsage)
        {
            this.name = name;
            this.framebuffer = framebuffer;
            this.colorTexture = colorTexture;
            this.depthTexture = depthTexture;
            this.width = width;
            this.height = height;
            this.format = format;
            this.memoryUsage = memoryUsage;
        }
    }

    /**
     * Post-processing effect configuration
     */
    public static class PostProcessEffect
    {
        public final String name;
        public String[] shaders;
        /**
         * Multiplies the previous pass's size when this effect writes to an intermediate
         * framebuffer; a last pass writes at the target's size instead.
         */
        public float resolutionScale = 1.0f;
        public FramebufferFormat format = FramebufferFormat.RGBA8;
        public final Map<String, Float> parameters = new HashMap<>();

        public PostProcessEffect(String name)
        {
            this.name = name;
        }

        public PostProcessEffect setShader(String... shaders)
        {
            this.shaders = shaders;
            return this;
        }

        public PostProcessEffect setResolutionScale(float scale)
        {
            this.resolutionScale = scale;
            return this;
        }

        public PostProcessEffect setFormat(FramebufferFormat format)
        {
            this.format = format;
            return this;
        }

        /**
         * Reads alternating name/value pairs; a trailing name without a value is ignored, e.g.
         * ("strength", 0.5f, "samples") stores only strength=0.5. A non-String name or non-Number
         * value throws ClassCastException, and a repeated name keeps its last value.
         */
        public PostProcessEffect setParameters(Object... params)
        {
            for (int i = 0; i < params.length; i += 2)
            {
                if (i + 1 < params.length)
                {
                    this.parameters.put((String) params[i], ((Number) params[i + 1]).floatValue());
                }
            }
            return this;
        }
    }

    public FramebufferManager()
    {
        // Registers six effects but puts none in the chain, so applyEffects only blits until
        // setEffectChain or setEffectEnabled adds some.
        initializeCommonEffects();

        LOGGER.info("FramebufferManager initialized with base resolution {}x{}", baseWidth, baseHeight);
    }

    /**
     * Initialize common post-processing effects
     */
    private void initializeCommonEffects()
    {
        // Bloom effect
        addEffect("bloom", new PostProcessEffect("bloom")
                .setShader("bloom_extract", "bloom_blur", "bloom_combine")
                .setResolutionScale(0.5f)
                .setFormat(FramebufferFormat.RGBA16F)
                .setParameters("threshold", 1.0f, "intensity", 1.2f, "blur_radius", 2.0f));

        // Motion blur
        addEffect("motion_blur", new PostProcessEffect("motion_blur")
                .setShader("motion_blur")
                .setResolutionScale(1.0f)
                .setFormat(FramebufferFormat.RGBA8)
                .setParameters("strength", 0.5f, "samples", 8.0f));

        // Screen-space ambient occlusion
        addEffect("ssao", new PostProcessEffect("ssao")
                .setShader("ssao_generate", "ssao_blur")
                .setResolutionScale(0.75f)
                .setFormat(FramebufferFormat.RGB8)
                .setParameters("radius", 0.5f, "bias", 0.025f, "intensity", 1.0f));

        // Depth of field
        addEffect("dof", new PostProcessEffect("dof")
                .setShader("dof_coc", "dof_blur", "dof_combine")
                .setResolutionScale(1.0f)
                .setFormat(FramebufferFormat.RGBA16F)
                .setParameters("focus_distance", 10.0f, "focus_range", 5.0f, "blur_strength", 1.0f));

        // Tone mapping
        addEffect("tonemap", new PostProcessEffect("tonemap")
                .setShader("tonemap")
                .setResolutionScale(1.0f)
                .setFormat(FramebufferFormat.RGBA8)
                .setParameters("exposure", 1.0f, "gamma", 2.2f));

        // FXAA
        addEffect("fxaa", new PostProcessEffect("fxaa")
                .setShader("fxaa")
                .setResolutionScale(1.0f)
                .setFormat(FramebufferFormat.RGBA8)
                .setParameters("edge_threshold", 0.125f, "edge_threshold_min", 0.0625f));

        LOGGER.info("Initialized {} post-processing effects", effects.size());
    }

    /**
     * Acquire framebuffer for rendering
     */
    public FramebufferObject getFramebuffer(String name, int width, int height,
                                          FramebufferFormat format, boolean hasDepth)
    {
        // For example ("temp_0", 960, 540, RGBA16F, false) gives "temp_0_960x540_RGBA16F_false";
        // any difference in a field selects a separate entry.
        String key = generateFramebufferKey(name, width, height, format, hasDepth);

        // Check if we have an active framebuffer with this key
        FramebufferObject active = activeFramebuffers.get(key);
        if (active != null)
        {
            return active;
        }

        // Check framebuffer pool for reusable framebuffer
        List<FramebufferObject> pool = framebufferPool.get(key);
        if (pool != null && !pool.isEmpty())
        {
            // Removing the last element avoids shifting the list.
            FramebufferObject fbo = pool.remove(pool.size() - 1);
            activeFramebuffers.put(key, fbo);
            framebuffersReused.incrementAndGet();
            return fbo;
        }

        // Create new framebuffer
        FramebufferObject fbo = createFramebuffer(name, width, height, format, hasDepth);
        // createFramebuffer returns null when the completeness check fails; that null goes back to
        // the caller unstored and uncounted, so the next call with this key tries to build again.
        if (fbo != null)
        {
            activeFramebuffers.put(key, fbo);
            framebuffersCreated.incrementAndGet();
        }

        return fbo;
    }

    /**
     * Create new framebuffer object
     */
    private FramebufferObject createFramebuffer(String name, int width, int height,
                                             FramebufferFormat format, boolean hasDepth)
    {
        // Generate framebuffer
        int fbo = GL30.glGenFramebuffers();
        // glFramebufferTexture2D and glCheckFramebufferStatus act on whatever is bound to
        // GL_FRAMEBUFFER, so binding must come first.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);

        // Create color texture
        int colorTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
        // Null data allocates width × height texels without uploading pixels, so contents are
        // undefined until something renders into them.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format.internalFormat, width, height, 0,
                         format.format, format.type, (ByteBuffer) null);

        // Set texture parameters
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        // Attach color texture
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture, 0);

        // Stays 0 without depth, which FramebufferObject and releaseFramebuffer read as having no
        // depth attachment.
        int depthTexture = 0;
        if (hasDepth)
        {
            // Create depth texture
            depthTexture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
            // The depth texture is always 24-bit depth whatever format was passed; format chooses
            // only the color attachment.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, width, height, 0,
                             GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);

            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture, 0);
        }

        // Check framebuffer completeness
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE)
        {
            LOGGER.error("Framebuffer {} is not complete: {}", name, status);
            // Deleting the bound framebuffer reverts the GL_FRAMEBUFFER binding to 0, so this path
            // needs no explicit unbind; memoryAllocated is untouched because nothing was added
            // yet.
            GL30.glDeleteFramebuffers(fbo);
            GL11.glDeleteTextures(colorTexture);
            if (depthTexture != 0)
            {
                GL11.glDeleteTextures(depthTexture);
            }
            return null;
        }

        // Restores the default framebuffer so later draws do not land in the new one; the last
        // created texture stays bound to GL_TEXTURE_2D.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

        // Calculate memory usage
        int memoryUsage = width * height * format.bytesPerPixel;
        if (hasDepth)
        {
            memoryUsage += width * height * 4; // 4 bytes for depth
        }
        memoryAllocated.addAndGet(memoryUsage);

        FramebufferObject framebufferObject = new FramebufferObject(name, fbo, colorTexture, depthTexture,
                                                               width, height, format, memoryUsage);

        LOGGER.debug("Created framebuffer {} ({}x{}, {} bytes)", name, width, height, memoryUsage);
        return framebufferObject;
    }

    /**
     * Release framebuffer back to pool
     */
    public void releaseFramebuffer(FramebufferObject fbo)
    {
        if (fbo == null)
        {
            return;
        }

        // Rebuilds the key getFramebuffer used, so the object leaves the active map and lands in
        // the matching pool.
        String key = generateFramebufferKey(fbo.name, fbo.width, fbo.height, fbo.format, fbo.depthTexture != 0);
        activeFramebuffers.remove(key);

        List<FramebufferObject> pool = framebufferPool.computeIfAbsent(key, k -> new ArrayList<>());
        // With the default 16, the seventeenth idle framebuffer of one key is deleted instead of
        // pooled; lowering maxPoolSize later does not trim lists already longer.
        if (pool.size() < maxPoolSize)
        {
            pool.add(fbo);
        }
        else
        {
            // Delete framebuffer if pool is full
            deleteFramebuffer(fbo);
        }
    }

    /**
     * Delete framebuffer permanently
     */
    private void deleteFramebuffer(FramebufferObject fbo)
    {
        if (fbo == null)
        {
            return;
        }

        GL30.glDeleteFramebuffers(fbo.framebuffer);
        GL11.glDeleteTextures(fbo.colorTexture);

        if (fbo.depthTexture != 0)
        {
            GL11.glDeleteTextures(fbo.depthTexture);
        }

        // Subtracting the stored estimate keeps the counter equal to the sum over framebuffers
        // still alive.
        memoryAllocated.addAndGet(-fbo.memoryUsage);
        LOGGER.debug("Deleted framebuffer {} (freed {} bytes)", fbo.name, fbo.memoryUsage);
    }

    /**
     * Apply post-processing effects
     */
    public void applyEffects(FramebufferObject source, FramebufferObject target)
    {
        // With an empty chain the source is blitted into target, scaling when sizes differ.
        if (effectChain.isEmpty())
        {
            // No effects, just copy source to target
            copyFramebuffer(source, target);
            return;
        }

        // current is the next pass's input; temp is the intermediate this call owns and must
        // release.
        FramebufferObject current = source;
        FramebufferObject temp = null;

        for (int i = 0; i < effectChain.size(); i++)
        {
            String effectName = effectChain.get(i);
            PostProcessEffect effect = effects.get(effectName);

            // A name with no registered effect is skipped.
            if (effect == null)
            {
                continue;
            }

            // Determine target framebuffer
            FramebufferObject output;
            // Chain [bloom, tonemap] on 1920x1080: bloom writes temp_0 at 960x540 RGBA16F, then
            // tonemap reads temp_0 into target and temp_0 is released.
            if (i == effectChain.size() - 1)
            {
                // Last effect, output to target
                output = target;
            }
            else
            {
                // Intermediate effect, use temporary framebuffer
                int width = Math.round(current.width * effect.resolutionScale);
                int height = Math.round(current.height * effect.resolutionScale);
                // The index in the name gives each pass its own key, so two adjacent passes of
                // equal size and format never receive the same active framebuffer to read from and
                // write to.
                output = getFramebuffer("temp_" + i, width, height, effect.format, false);
            }

            // Apply effect
            applyEffect(effect, current, output);
            effectsApplied.incrementAndGet();

            // Release temporary buffer
            if (temp != null)
            {
                releaseFramebuffer(temp);
            }
            // target belongs to the caller and is never released here.
            temp = (output != target) ? output : null;
            current = output;
        }

        // Release final temporary buffer
        if (temp != null)
        {
            releaseFramebuffer(temp);
        }
    }

    /**
     * Apply single effect
     */
    private void applyEffect(PostProcessEffect effect, FramebufferObject source, FramebufferObject target)
    {
        // Bind target framebuffer
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, target.framebuffer);
        // The viewport matches the target so the quad fills it; a half-scale pass thus shrinks the
        // source through linear texture sampling.
        GL11.glViewport(0, 0, target.width, target.height);

        // Bind source texture
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // The source's color texture on unit 0 is the pass input; this binding is left in place
        // after return.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, source.colorTexture);

        // Parameters are iterated but not yet passed to any shader
        for (Map.Entry<String, Float> param : effect.parameters.entrySet())
        {
        }

        // Render fullscreen quad
        renderFullscreenQuad();

        // Unbind
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Copy framebuffer content
     */
    private void copyFramebuffer(FramebufferObject source, FramebufferObject target)
    {
        // Use glBlitFramebuffer for efficient copying
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.framebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.framebuffer);

        // Only color is copied; GL_LINEAR is permitted because no depth or stencil bit is set,
        // which GL would require to use GL_NEAREST.
        GL30.glBlitFramebuffer(0, 0, source.width, source.height,
                             0, 0, target.width, target.height,
                             GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);

        // Binding 0 to GL_FRAMEBUFFER resets both the read and draw bindings.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Render fullscreen quad for post-processing
     */
    private void renderFullscreenQuad()
    {
        // Immediate mode
        GL11.glBegin(GL11.GL_QUADS);
        // Positions span -1..1 in normalized device coordinates, covering the whole viewport, and
        // texture coordinates 0..1 cover the whole source; glBegin/glEnd need a
        // compatibility-profile context.
        GL11.glTexCoord2f(0, 0); GL11.glVertex2f(-1, -1);
        GL11.glTexCoord2f(1, 0); GL11.glVertex2f(1, -1);
        GL11.glTexCoord2f(1, 1); GL11.glVertex2f(1, 1);
        GL11.glTexCoord2f(0, 1); GL11.glVertex2f(-1, 1);
        GL11.glEnd();
    }

    /**
     * Update adaptive resolution based on performance
     */
    public void updateResolutionScale(float fps, float targetFps)
    {
        if (!adaptiveResolution)
        {
            return;
        }

        // fps 40 against target 60 gives about 0.667, below 0.8, so scale 1.0 becomes 0.95.
        float ratio = fps / targetFps;
        float newScale = resolutionScale;

        // Between 0.8 and 1.2 the scale stays put, which keeps it from oscillating around the
        // target.
        if (ratio < 0.8f)
        {
            // Performance is poor, decrease resolution
            newScale = Math.max(0.25f, resolutionScale * 0.95f);
        }
        else if (ratio > 1.2f)
        {
            // Performance is good, increase resolution
            newScale = Math.min(1.0f, resolutionScale * 1.02f);
        }

        // Changes of 0.01 or less are dropped; at 1.0 with good fps min gives 1.0, and at 0.25
        // with poor fps max keeps 0.25, so neither clears the pool.
        if (Math.abs(newScale - resolutionScale) > 0.01f)
        {
            resolutionScale = newScale;
            resolutionChanges.incrementAndGet();

            // Clear framebuffer pool to recreate with new resolution
            clearPool();

            LOGGER.debug("Updated resolution scale to {}", String.format("%.2f", resolutionScale));
        }
    }

    /**
     * Add effect to the system
     */
    public void addEffect(String name, PostProcessEffect effect)
    {
        // Replaces any effect already under that name; a chain entry for it then runs the new one.
        effects.put(name, effect);
    }

    /**
     * Set effect chain
     */
    public void setEffectChain(String... effectNames)
    {
        // Unknown names are dropped silently and duplicates are kept, so ("fxaa", "fxaa") runs
        // FXAA twice.
        effectChain.clear();
        for (String name : effectNames)
        {
            if (effects.containsKey(name))
            {
                effectChain.add(name);
            }
        }
    }

    /**
     * Enable/disable specific effect
     */
    public void setEffectEnabled(String name, boolean enabled)
    {
        // Enabling appends to the end of the chain, so it runs after existing passes; disabling
        // removes only the first occurrence.
        if (enabled && effects.containsKey(name) && !effectChain.contains(name))
        {
            effectChain.add(name);
        }
        else if (!enabled)
        {
            effectChain.remove(name);
        }
    }

    /**
     * Set base resolution
     */
    public void setBaseResolution(int width, int height)
    {
        this.baseWidth = width;
        this.baseHeight = height;
        // clearPool deletes only idle framebuffers; active ones keep their old size until
        // released.
        clearPool();
    }

    /**
     * Set resolution scale
     */
    public void setResolutionScale(float scale)
    {
        // 3.0 becomes 2.0 and 0.05 becomes 0.1.
        this.resolutionScale = Math.max(0.1f, Math.min(2.0f, scale));
        clearPool();
    }

    /**
     * Enable/disable adaptive resolution
     */
    public void setAdaptiveResolution(boolean enabled)
    {
        this.adaptiveResolution = enabled;
        if (!enabled)
        {
            // Resets the scale without clearing the pool or counting a resolution change.
            resolutionScale = 1.0f;
        }
    }

    /**
     * Set maximum pool size
     */
    public void setMaxPoolSize(int size)
    {
        // Values below 1 become 1.
        this.maxPoolSize = Math.max(1, size);
    }

    /**
     * Clear framebuffer pool
     */
    public void clearPool()
    {
        // Active framebuffers are untouched; each pooled one is deleted, releasing its GL objects
        // and subtracting its memory estimate.
        for (List<FramebufferObject> pool : framebufferPool.values())
        {
            for (FramebufferObject fbo : pool)
            {
                deleteFramebuffer(fbo);
            }
            pool.clear();
        }
        framebufferPool.clear();
    }

    /**
     * Generate framebuffer key for lookup
     */
    private String generateFramebufferKey(String name, int width, int height,
                                        FramebufferFormat format, boolean hasDepth)
    {
        return String.format("%s_%dx%d_%s_%s", name, width, height, format.name(), hasDepth);
    }

    /**
     * Begin rendering frame
     */
    public void beginFrame()
    {
    }

    /**
     * End rendering frame
     */
    public void endFrame()
    {
    }

    /**
     * Get performance statistics
     */
    public FramebufferStats getStats()
    {
        // Counts idle framebuffers across all keys; active ones are reported separately.
        int pooledFramebuffers = framebufferPool.values().stream().mapToInt(List::size).sum();

        return new FramebufferStats(
            framebuffersCreated.get(),
            framebuffersReused.get(),
            effectsApplied.get(),
            resolutionChanges.get(),
            memoryAllocated.get(),
            activeFramebuffers.size(),
            pooledFramebuffers,
            effects.size(),
            effectChain.size(),
            resolutionScale
        );
    }

    /**
     * Cleanup resources
     */
    public void shutdown()
    {
        // Delete all active framebuffers
        for (FramebufferObject fbo : activeFramebuffers.values())
        {
            // Active framebuffers are deleted before the pools are cleared; afterwards the effect
            // registry is empty, so the built-in effects must be registered again before use.
            deleteFramebuffer(fbo);
        }
        activeFramebuffers.clear();

        // Clear pools
        clearPool();

        // Clear effects
        effects.clear();
        effectChain.clear();

        LOGGER.info("FramebufferManager shut down");
    }

    /**
     * Performance statistics
     */
    public static class FramebufferStats
    {
        public final int framebuffersCreated;
        public final int framebuffersReused;
        public final int effectsApplied;
        public final int resolutionChanges;
        public final int memoryAllocated;
        public final int activeFramebuffers;
        public final int pooledFramebuffers;
        public final int availableEffects;
        public final int activeEffects;
        public final float resolutionScale;

        FramebufferStats(int framebuffersCreated, int framebuffersReused, int effectsApplied, int resolutionChanges,
                        int memoryAllocated, int activeFramebuffers, int pooledFramebuffers, int availableEffects,
                        int activeEffects, float resolutionScale)
        {
            this.framebuffersCreated = framebuffersCreated;
            this.framebuffersReused = framebuffersReused;
            this.effectsApplied = effectsApplied;
            this.resolutionChanges = resolutionChanges;
            this.memoryAllocated = memoryAllocated;
            this.activeFramebuffers = activeFramebuffers;
            this.pooledFramebuffers = pooledFramebuffers;
            this.availableEffects = availableEffects;
            this.activeEffects = activeEffects;
            this.resolutionScale = resolutionScale;
        }

        public double getReuseRatio()
        {
            // For example 3 created and 9 reused gives 9 / 12 = 0.75; with no requests it returns
            // 0.
            int total = framebuffersCreated + framebuffersReused;
            return total > 0 ? (double) framebuffersReused / total : 0.0;
        }

        public double getMemoryUsageMB()
        {
            // 24,883,200 bytes / 1,048,576 ≈ 23.73 MB.
            return memoryAllocated / (1024.0 * 1024.0);
        }
    }
}
