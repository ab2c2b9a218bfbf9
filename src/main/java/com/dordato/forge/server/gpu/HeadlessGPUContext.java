/*
 * Sets up, at most once per process, a GPU context that needs no physical display, trying back
 * ends in a fixed order (Xvfb with OpenGL, then EGL, then OpenCL) and recording which one
 * succeeded. The Xvfb path starts a virtual X server on a free display number, waits for it, then
 * confirms OpenGL by running glxinfo against that display. One shared instance holds the server
 * process, the display id and the active type. Call initialize before relying on the query
 * methods; shutdown stops the server and resets the type to NONE.
 */
package com.dordato.forge.server.gpu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeadlessGPUContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(HeadlessGPUContext.class);

    private static HeadlessGPUContext instance;

    /**
     * Set once an attempt finishes, whether or not it succeeded, so later initialize calls skip
     * the probing and return the stored outcome.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean contextCreated = new AtomicBoolean(false);

    private ContextType activeContextType = ContextType.NONE;
    /**
     * Assigned as soon as a display number is chosen, so it can be non-null even when the Xvfb
     * attempt fails.
     */
    private String displayId = null;
    private Process xvfbProcess = null;

    public enum ContextType {
        NONE,
        XVFB_OPENGL,
        EGL_HEADLESS,
        OPENCL_ONLY
    }

    private HeadlessGPUContext() {
        // Private singleton constructor
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized HeadlessGPUContext getInstance() {
        if (instance == null) {
            instance = new HeadlessGPUContext();
        }
        return instance;
    }

    /**
     * Returns whether a back end is active. Because initialized is set in the finally block and is
     * never cleared, a failed attempt, an exception or a prior shutdown all make later calls
     * return false without retrying.
     */
    public boolean initialize() {
        if (initialized.get()) {
            return contextCreated.get();
        }

        LOGGER.info("Initializing headless GPU context...");

        try {
            // The first back end that succeeds wins, and the later ones are not attempted.
            if (tryXvfbContext()) {
                activeContextType = ContextType.XVFB_OPENGL;
                contextCreated.set(true);
                LOGGER.info("Successfully created Xvfb OpenGL context on display {}", displayId);
            }
            else if (tryEGLContext()) {
                activeContextType = ContextType.EGL_HEADLESS;
                contextCreated.set(true);
                LOGGER.info("Successfully created EGL headless context");
            }
            else if (tryOpenCLContext()) {
                activeContextType = ContextType.OPENCL_ONLY;
                contextCreated.set(true);
                LOGGER.info("Successfully initialized OpenCL compute context");
            }
            else {
                LOGGER.warn("Failed to create any GPU context - falling back to CPU-only mode");
                activeContextType = ContextType.NONE;
                contextCreated.set(false);
            }

        } catch (Exception e) {
            LOGGER.error("Error during GPU context initialization", e);
            // On an exception, activeContextType keeps whatever value it already had.
            contextCreated.set(false);
        } finally {
            initialized.set(true);
        }

        return contextCreated.get();
    }

    private boolean tryXvfbContext() {
        if (!isLinuxSystem()) {
            LOGGER.debug("Xvfb only available on Linux systems");
            return false;
        }

        try {
            // The exit code of which is 0 only when Xvfb is found on the PATH.
            Process checkProcess = Runtime.getRuntime().exec("which Xvfb");
            checkProcess.waitFor();
            if (checkProcess.exitValue() != 0) {
                LOGGER.debug("Xvfb not found in system PATH");
                return false;
            }

            int displayNum = findAvailableDisplay();
            displayId = ":" + displayNum;

            // Screen 0 is 1024x768 at 24-bit depth. -ac turns off access control, GLX and RENDER
            // are enabled, and -noreset stops the server from resetting when its last client
            // disconnects.
            String[] xvfbCmd = {
                    "Xvfb", displayId,
                    "-screen", "0", "1024x768x24",
                    "-ac", "+extension", "GLX", "+render", "-noreset"
            };

            ProcessBuilder pb = new ProcessBuilder(xvfbCmd);
            pb.redirectErrorStream(true);
            xvfbProcess = pb.start();

            // Fixed two-second grace period; a server that has exited by then counts as a failed
            // start.
            Thread.sleep(2000);

            if (!xvfbProcess.isAlive()) {
                LOGGER.debug("Xvfb process failed to start");
                return false;
            }

            // This sets a JVM system property, not the process environment; glxinfo receives the
            // display through its own environment instead.
            System.setProperty("DISPLAY", displayId);

            if (testOpenGLContext()) {
                LOGGER.debug("Xvfb OpenGL context test successful");
                return true;
            } else {
                LOGGER.debug("Xvfb OpenGL context test failed");
                // Stops the server so a failed OpenGL check leaves no orphan Xvfb running.
                stopXvfb();
                return false;
            }

        } catch (Exception e) {
            LOGGER.debug("Failed to create Xvfb context: {}", e.getMessage());
            stopXvfb();
            return false;
        }
    }

    private boolean tryEGLContext() {
        try {
            LOGGER.debug("EGL headless context not yet implemented");
            return false;
        } catch (Exception e) {
            LOGGER.debug("Failed to create EGL context: {}", e.getMessage());
            return false;
        }
    }

    private boolean tryOpenCLContext() {
        try {
            ServerGPUDetector detector = ServerGPUDetector.getInstance();
            if (!detector.hasComputeCapableGPUs()) {
                LOGGER.debug("No compute-capable GPUs detected");
                return false;
            }

            LOGGER.debug("OpenCL context creation not yet implemented");
            return false;

        } catch (Exception e) {
            LOGGER.debug("Failed to create OpenCL context: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Passes only if glxinfo prints a line containing "OpenGL renderer string" and also exits with
     * code 0.
     */
    private boolean testOpenGLContext() {
        try {
            ProcessBuilder pb = new ProcessBuilder("glxinfo");
            pb.environment().put("DISPLAY", displayId);

            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            boolean openGLFound = false;
            while ((line = reader.readLine()) != null) {
                if (line.contains("OpenGL renderer string")) {
                    openGLFound = true;
                    LOGGER.debug("OpenGL renderer: {}", line);
                    break;
                }
            }
            // Reads the rest of the output to the end; if the pipe filled up, glxinfo could block
            // and waitFor would never return.
            while (reader.readLine() != null) {
                // drain remaining output so the child can exit
            }

            process.waitFor();
            reader.close();

            return openGLFound && process.exitValue() == 0;

        } catch (Exception e) {
            LOGGER.debug("OpenGL context test failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Scans from 99 down to 1 and returns the first display where xdpyinfo exits nonzero, taken as
     * no server present. For example, if :99 answers and :98 does not, it returns 98. It falls
     * back to 99 when every display answers.
     */
    private int findAvailableDisplay() {
        for (int i = 99; i >= 1; i--) {
            try {
                Process process = Runtime.getRuntime().exec("xdpyinfo -display :" + i);
                process.waitFor();

                if (process.exitValue() != 0) {
                    return i;
                }
            } catch (Exception e) {
                // A failure to run xdpyinfo also makes the current number count as free.
                return i;
            }
        }
        return 99;
    }

    private void stopXvfb() {
        // Destroys the server and then waits for it to exit before dropping the reference; it does
        // nothing when there is no process or it has already ended.
        if (xvfbProcess != null && xvfbProcess.isAlive()) {
            xvfbProcess.destroy();
            try {
                xvfbProcess.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
            xvfbProcess = null;
        }
    }

    private boolean isLinuxSystem() {
        return System.getProperty("os.name").toLowerCase().contains("linux");
    }

    /**
     * Does nothing before initialize. DISPLAY is cleared only for the Xvfb back end, and
     * initialized stays true afterwards.
     */
    public void shutdown() {
        if (!initialized.get()) {
            return;
        }

        LOGGER.info("Shutting down headless GPU context...");

        try {
            if (activeContextType == ContextType.XVFB_OPENGL) {
                stopXvfb();
                System.clearProperty("DISPLAY");
            }

            contextCreated.set(false);
            activeContextType = ContextType.NONE;

            LOGGER.info("Headless GPU context shutdown complete");

        } catch (Exception e) {
            LOGGER.error("Error during GPU context shutdown", e);
        }
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public boolean hasContext() {
        return contextCreated.get();
    }

    public ContextType getContextType() {
        return activeContextType;
    }

    public String getDisplayId() {
        return displayId;
    }

    public boolean supportsOpenGL() {
        return activeContextType == ContextType.XVFB_OPENGL ||
                activeContextType == ContextType.EGL_HEADLESS;
    }

    /**
     * OPENCL_ONLY and both OpenGL types count as compute-capable; NONE returns false here and in
     * supportsOpenGL.
     */
    public boolean supportsCompute() {
        return activeContextType == ContextType.OPENCL_ONLY ||
                activeContextType == ContextType.XVFB_OPENGL ||
                activeContextType == ContextType.EGL_HEADLESS;
    }
}
