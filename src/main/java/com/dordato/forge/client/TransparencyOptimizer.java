package com.dordato.forge.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Transparency Optimizer
 *
 * Collects the transparent objects of a frame and draws them back to front
 * (farthest from the camera first), setting the blend state of each object's
 * mode and skipping the blend changes that would repeat the current state.
 * Positions are in camera space: the camera is at the origin.
 * Must be used on the render thread (the one with the current OpenGL context).
 */
public class TransparencyOptimizer {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-Transparency");

    /**
     * Blend modes for transparent geometry, with their blend factors.
     */
    public enum TransparencyMode {
        /** Classic alpha blending: src * alpha + dst * (1 - alpha). */
        ALPHA_BLEND(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        final int srcFactor;
        final int dstFactor;

        TransparencyMode(int srcFactor, int dstFactor) {
            this.srcFactor = srcFactor;
            this.dstFactor = dstFactor;
        }
    }

    /**
     * A transparent object queued for this frame: its position, its blend mode
     * (null means the optimizer's current mode) and the callback that draws it.
     */
    public static class TransparentObject {
        final float x;
        final float y;
        final float z;
        final TransparencyMode mode;
        final Runnable renderCallback;

        public TransparentObject(float x, float y, float z, TransparencyMode mode, Runnable renderCallback) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.mode = mode;
            this.renderCallback = renderCallback;
        }

        float distanceSquared() {
            return x * x + y * y + z * z;
        }
    }

    private final OpenGLProfiler profiler;
    private final List<TransparentObject> objects = new ArrayList<>();
    private TransparencyMode transparencyMode = TransparencyMode.ALPHA_BLEND;

    /**
     * @param profiler receives one state change per blend state call, may be null
     */
    public TransparencyOptimizer(OpenGLProfiler profiler) {
        this.profiler = profiler;
        LOGGER.info("TransparencyOptimizer initialized");
    }

    /**
     * Set the mode used for objects queued without a mode of their own.
     */
    public void setTransparencyMode(TransparencyMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("mode must not be null");
        }
        this.transparencyMode = mode;
    }

    /**
     * Queue an object for the next {@link #renderTransparentObjects()}.
     */
    public void addTransparentObject(TransparentObject object) {
        objects.add(object);
    }

    /**
     * Draw the queued objects back to front and empty the queue.
     * Blending is enabled and depth writes disabled while they draw; the blend
     * and depth-write state is put back as it was afterwards.
     */
    public void renderTransparentObjects() {
        if (objects.isEmpty()) {
            return;
        }

        // Farthest first; the sort is stable, so equal distances keep their queue order
        objects.sort(Comparator.comparingDouble(TransparentObject::distanceSquared).reversed());

        boolean blendWasEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthMaskWasSet = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int srcRGB = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dstRGB = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);

        GL11.glEnable(GL11.GL_BLEND);
        GL11.glDepthMask(false);
        recordStateChange();
        recordStateChange();

        TransparencyMode applied = null;
        try {
            for (TransparentObject object : objects) {
                TransparencyMode mode = object.mode != null ? object.mode : transparencyMode;
                if (mode != applied) {
                    GL11.glBlendFunc(mode.srcFactor, mode.dstFactor);
                    recordStateChange();
                    applied = mode;
                }
                object.renderCallback.run();
            }
        } finally {
            objects.clear();
            GL14.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha);
            GL11.glDepthMask(depthMaskWasSet);
            if (!blendWasEnabled) {
                GL11.glDisable(GL11.GL_BLEND);
            }
        }
    }

    /**
     * Drop any queued objects.
     */
    public void shutdown() {
        objects.clear();
        LOGGER.info("TransparencyOptimizer shut down");
    }

    private void recordStateChange() {
        if (profiler != null) {
            profiler.recordStateChange();
        }
    }
}
