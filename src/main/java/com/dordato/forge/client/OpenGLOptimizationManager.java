package com.dordato.forge.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * OpenGL Optimization Manager
 *
 * Owns the OpenGL optimization components (profiler, LOD manager, draw call
 * batcher, transparency optimizer), forwards the frame boundaries to them and
 * shuts them down. All methods must be called on one thread, the render thread.
 *
 * If no OpenGL context is current on the thread that first asks for the
 * instance (a standalone program, for example), the manager creates one in a
 * hidden GLFW window and destroys it again at {@link #shutdown()}. That context
 * uses GLFW's default (compatibility profile) hints, since the batcher draws
 * without a vertex array object and falls back to immediate mode.
 */
public class OpenGLOptimizationManager {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-GLOptimization");

    private static OpenGLOptimizationManager instance;

    private final OpenGLProfiler profiler;
    private final LODManager lodManager;
    private final DrawCallBatcher drawCallBatcher;
    private final TransparencyOptimizer transparencyOptimizer;

    /** Hidden window holding the context this manager created, 0 if it uses the caller's context. */
    private long ownWindow = 0L;
    private boolean debugMode = false;
    private long frameCount = 0;

    /**
     * Get the manager, creating it (and, if needed, an OpenGL context) on first use.
     */
    public static synchronized OpenGLOptimizationManager getInstance() {
        if (instance == null) {
            instance = new OpenGLOptimizationManager();
        }
        return instance;
    }

    private OpenGLOptimizationManager() {
        ensureContext();

        profiler = new OpenGLProfiler();
        lodManager = new LODManager();
        drawCallBatcher = new DrawCallBatcher();
        drawCallBatcher.setProfiler(profiler);
        transparencyOptimizer = new TransparencyOptimizer(profiler);

        LOGGER.info("OpenGLOptimizationManager initialized (OpenGL {}, own context: {})",
                GL11.glGetString(GL11.GL_VERSION), ownWindow != 0L);
    }

    /**
     * Make sure an OpenGL context is current on this thread: create one in a
     * hidden window when there is none.
     */
    private void ensureContext() {
        if (GLFW.glfwGetCurrentContext() != 0L) {
            return;
        }

        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("No OpenGL context is current and GLFW could not be initialized");
        }

        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(1, 1, "Dordato GL Optimization", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("No OpenGL context is current and a hidden GLFW window could not be created");
        }

        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        ownWindow = window;
        LOGGER.info("No OpenGL context was current: created one in a hidden window");
    }

    public OpenGLProfiler getProfiler() {
        return profiler;
    }

    public LODManager getLODManager() {
        return lodManager;
    }

    public DrawCallBatcher getDrawCallBatcher() {
        return drawCallBatcher;
    }

    public TransparencyOptimizer getTransparencyOptimizer() {
        return transparencyOptimizer;
    }

    /**
     * In debug mode every {@link #endFrame()} checks glGetError and logs what it reports.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        LOGGER.info("Debug mode {}", debugMode ? "enabled" : "disabled");
    }

    /**
     * Start a frame: the profiler closes the previous frame's timing and resets
     * its per-frame counters, and the batcher opens its batches.
     */
    public void beginFrame() {
        profiler.beginFrame();
        lodManager.beginFrame();
        drawCallBatcher.beginFrame();
    }

    /**
     * End a frame: the batcher draws its batches, then the profiler collects
     * its GPU timings (and writes a report when one is due).
     */
    public void endFrame() {
        drawCallBatcher.endFrame();
        profiler.endFrame();
        frameCount++;

        if (debugMode) {
            int error;
            while ((error = GL11.glGetError()) != GL11.GL_NO_ERROR) {
                LOGGER.error("OpenGL error 0x{} at the end of frame {}", Integer.toHexString(error), frameCount);
            }
        }
    }

    /**
     * Shut the components down (their GL objects are deleted) and destroy the
     * context this manager created, if it created one. The next
     * {@link #getInstance()} builds a new manager.
     */
    public void shutdown() {
        synchronized (OpenGLOptimizationManager.class) {
            if (instance == this) {
                instance = null;
            }
        }

        transparencyOptimizer.shutdown();
        drawCallBatcher.shutdown();
        lodManager.shutdown();
        profiler.shutdown();

        if (ownWindow != 0L) {
            GL.setCapabilities(null);
            GLFW.glfwMakeContextCurrent(0L);
            GLFW.glfwDestroyWindow(ownWindow);
            ownWindow = 0L;
            LOGGER.info("Destroyed the hidden window and its OpenGL context");
        }

        LOGGER.info("OpenGLOptimizationManager shut down after {} frames", frameCount);
    }
}
