package com.dordato.forge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.dordato.forge.client.TransparencyOptimizer.TransparencyMode;
import com.dordato.forge.client.TransparencyOptimizer.TransparentObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * TransparencyOptimizer draws what it holds farthest from the camera first (equal distances in the order
 * queued), once, blending without depth writes, and puts the blend and depth-write state back afterwards.
 * The OpenGL context is the hidden one OpenGLOptimizationManager creates when none is current.
 */
class TransparencyOptimizerTest {
    private static OpenGLOptimizationManager manager;
    private static TransparencyOptimizer optimizer;

    @BeforeAll
    static void createContext() {
        // The GL calls in these tests run on this thread, against the context current after
        // getInstance.
        manager = OpenGLOptimizationManager.getInstance();
        optimizer = manager.getTransparencyOptimizer();
    }

    @AfterAll
    static void destroyContext() {
        // Shut down once for the whole class. The optimizer is shared, so each test relies on
        // rendering to leave its queue empty.
        manager.shutdown();
    }

    private static TransparentObject object(float x, float y, float z, TransparencyMode mode, Runnable draw) {
        return new TransparentObject(x, y, z, mode, draw);
    }

    @Test
    void objectsDrawFarthestFirstAndOnlyOnce() {
        List<String> drawn = new ArrayList<>();
        // Distances from the origin are 2, 5, 5, 10 and 1, so the expected order is 10, 5, 5, 2,
        // 1. The two at 5 keep their queue order.
        optimizer.addTransparentObject(object(0, 0, -2, TransparencyMode.ALPHA_BLEND, () -> drawn.add("near")));
        optimizer.addTransparentObject(object(3, 4, 0, TransparencyMode.ALPHA_BLEND, () -> drawn.add("mid, queued first")));
        // A null mode is accepted and still drawn in distance order.
        optimizer.addTransparentObject(object(0, -5, 0, null, () -> drawn.add("mid, queued second")));
        optimizer.addTransparentObject(object(10, 0, 0, TransparencyMode.ALPHA_BLEND, () -> drawn.add("far")));
        optimizer.addTransparentObject(object(0, 1, 0, TransparencyMode.ALPHA_BLEND, () -> drawn.add("nearest")));

        optimizer.renderTransparentObjects();
        assertEquals(List.of("far", "mid, queued first", "mid, queued second", "near", "nearest"), drawn);

        drawn.clear();
        // A second render draws nothing, because rendering empties the queue.
        optimizer.renderTransparentObjects();
        assertEquals(List.of(), drawn);
    }

    @Test
    void objectsBlendWithoutDepthWritesAndTheStateIsPutBack() {
        // This state differs from the one the optimizer sets, so a restore can be told apart from
        // leaving its own state in place.
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDepthMask(true);
        GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ZERO);

        List<Boolean> blendWhileDrawing = new ArrayList<>();
        List<Boolean> depthWritesWhileDrawing = new ArrayList<>();
        optimizer.addTransparentObject(object(1, 0, 0, TransparencyMode.ALPHA_BLEND, () -> {
            blendWhileDrawing.add(GL11.glIsEnabled(GL11.GL_BLEND));
            depthWritesWhileDrawing.add(GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
            // ALPHA_BLEND draws with source alpha as the RGB source factor.
            assertEquals(GL11.GL_SRC_ALPHA, GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB));
        }));
        optimizer.renderTransparentObjects();

        assertEquals(List.of(true), blendWhileDrawing);
        assertEquals(List.of(false), depthWritesWhileDrawing);
        assertFalse(GL11.glIsEnabled(GL11.GL_BLEND));
        assertTrue(GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
        assertEquals(GL11.GL_ONE, GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB));
        assertEquals(GL11.GL_ZERO, GL11.glGetInteger(GL14.GL_BLEND_DST_RGB));
        // No GL error from the whole sequence. Reading it also clears the flag.
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
    }
}
