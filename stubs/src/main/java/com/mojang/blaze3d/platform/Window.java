// Stand-in for Minecraft 1.20.1's Window: the GLFW window with an OpenGL 3.2 core, forward-compatible context, made current on the
// thread that creates it (the render thread). Size and fullscreen state follow GLFW's callbacks, as in the game.
package com.mojang.blaze3d.platform;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;

public final class Window {
    private final long handle;
    private volatile int width;
    private volatile int height;
    private volatile boolean fullscreen;
    private int windowedWidth;
    private int windowedHeight;

    public Window(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit()) {
            throw new IllegalStateException("Failed to initialize GLFW (is DISPLAY set? run under xvfb-run)");
        }
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_CLIENT_API, GLFW_OPENGL_API);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 2);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        handle = glfwCreateWindow(width, height, title, 0, 0);
        if (handle == 0) {
            throw new IllegalStateException("Failed to create the GLFW window");
        }
        glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        // Vsync is always off here, while the game sets the swap interval from its vsync option.
        glfwSwapInterval(0);
        int[] w = new int[1];
        int[] h = new int[1];
        glfwGetFramebufferSize(handle, w, h);
        this.width = w[0];
        this.height = h[0];
        glfwSetFramebufferSizeCallback(handle, (window, newWidth, newHeight) -> {
            this.width = newWidth;
            this.height = newHeight;
        });
    }

    public long getWindow() {
        return handle;
    }

    public void m_85438_() {
        if (fullscreen) {
            glfwSetWindowMonitor(handle, 0, 0, 0, windowedWidth, windowedHeight, GLFW_DONT_CARE);
        } else {
            windowedWidth = width;
            windowedHeight = height;
            // Always the primary monitor here; the game picks the monitor the window mostly
            // covers.
            long monitor = glfwGetPrimaryMonitor();
            GLFWVidMode mode = glfwGetVideoMode(monitor);
            glfwSetWindowMonitor(handle, monitor, 0, 0, mode.width(), mode.height(), mode.refreshRate());
        }
        fullscreen = glfwGetWindowMonitor(handle) != 0;
    }

    public boolean m_85440_() {
        return fullscreen;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public boolean shouldClose() {
        return glfwWindowShouldClose(handle);
    }

    public void updateDisplay() {
        glfwSwapBuffers(handle);
        glfwPollEvents();
    }

    public void close() {
        glfwDestroyWindow(handle);
        glfwTerminate();
    }
}
