/*
 * Collects rendering performance data for an OpenGL context: CPU frame times, per-frame draw and
 * state counts, GPU elapsed-time queries, nested CPU markers, running memory totals and driver
 * debug messages. The constructor sets up a pool of 32 timer queries and a synchronous debug
 * callback when the context supports them. A render loop calls startProfiling, then beginFrame and
 * endFrame each frame. beginFrame stores the time since the previous frame and zeroes the
 * counters. endFrame collects finished GPU queries and, once per report interval, builds a
 * ProfileReport from copies of the shared state.
 */
package com.dordato.forge.client;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;

/**
 * OpenGL Profiler
 * 
 * Features:
 * - Frame time measurement
 * - Draw call tracking
 * - GPU timing queries
 * - Memory allocation tracking
 * - OpenGL debug callback
 * - Performance markers
 */
public class OpenGLProfiler {
    
    private static final Logger LOGGER = LogManager.getLogger("Dordato-Profiler");
    
    // Profiling state
    private boolean profilingEnabled = false;
    /**
     * Set true only once setupDebugCallback has installed the callback; getStats reports it and
     * nothing else reads it.
     */
    private boolean debugCallbackEnabled = false;
    /**
     * Set by initializeGPUQueries when timer queries exist; beginGPUTiming and endGPUTiming do
     * nothing while it is false.
     */
    private boolean gpuTimingEnabled = false;
    /**
     * Gates only recordDrawCall; the other record methods count regardless of this flag or of
     * profilingEnabled.
     */
    private boolean drawCallTrackingEnabled = true;
    
    // Frame timing
    private final Queue<Long> frameTimes = new ConcurrentLinkedQueue<>();
    /**
     * These totals grow for the life of the profiler, unlike frameTimes which holds only the
     * newest maxFrameHistory entries; clearData zeroes them.
     */
    private final AtomicLong totalFrames = new AtomicLong(0);
    private final AtomicLong totalFrameTime = new AtomicLong(0);
    /**
     * Nanosecond timestamp of the last beginFrame or startProfiling; zero means no reference point
     * yet, so the next beginFrame records no frame time.
     */
    private long lastFrameTime = 0;
    /**
     * Upper bound on frameTimes; once reached, each new sample evicts the oldest one.
     */
    private int maxFrameHistory = 1000;
    
    // Draw call tracking
    private final AtomicInteger drawCalls = new AtomicInteger(0);
    /**
     * Per-frame counters: beginFrame zeroes them, so reports and getStats see only the frame in
     * progress or just finished.
     */
    private final AtomicInteger vertices = new AtomicInteger(0);
    private final AtomicInteger triangles = new AtomicInteger(0);
    private final AtomicInteger stateChanges = new AtomicInteger(0);
    private final AtomicInteger textureBinds = new AtomicInteger(0);
    private final AtomicInteger shaderSwitches = new AtomicInteger(0);
    
    // GPU timing
    private final Map<String, GPUTimer> gpuTimers = new ConcurrentHashMap<>();
    /**
     * Pool of idle query object names; beginGPUTiming takes one and processCompletedQueries puts
     * it back once its result has been read.
     */
    private final Queue<Integer> availableQueries = new ConcurrentLinkedQueue<>();
    /**
     * Maps each query in flight to the section name whose GPUTimer will receive its result.
     */
    private final Map<Integer, String> activeQueries = new ConcurrentHashMap<>();
    
    // Memory tracking
    private final AtomicLong vboMemory = new AtomicLong(0);
    /**
     * Running byte totals fed by recordMemoryAllocation and recordMemoryDeallocation; they persist
     * across frames and clearData leaves them untouched.
     */
    private final AtomicLong textureMemory = new AtomicLong(0);
    private final AtomicLong framebufferMemory = new AtomicLong(0);
    
    // Performance markers
    private final Map<String, PerformanceMarker> markers = new ConcurrentHashMap<>();
    /**
     * Names of open markers in push order; popMarker closes the most recently pushed one.
     */
    private final List<String> markerStack = new ArrayList<>();
    
    // Debug callback
    private final Queue<DebugMessage> debugMessages = new ConcurrentLinkedQueue<>();
    /**
     * Capacity of the debugMessages buffer; the callback drops the oldest message when it is full.
     */
    private int maxDebugMessages = 100;
    
    // Reports
    private final List<ProfileReport> reports = new ArrayList<>();
    /**
     * Minimum milliseconds between the automatic reports made by endFrame.
     */
    private long reportInterval = 5000; // 5 seconds
    /**
     * Zero at start, so the first endFrame while profiling emits a report at once.
     */
    private long lastReportTime = 0;
    
    /**
     * Constructor
     */
    public OpenGLProfiler() {
        // Both setup steps call GL.getCapabilities, so the profiler must be built on a thread
        // whose OpenGL capabilities have already been created.
        initializeGPUQueries();
        setupDebugCallback();
        
        LOGGER.info("OpenGLProfiler initialized");
    }
    
    /**
     * Initialize GPU timing queries
     */
    private void initializeGPUQueries() {
        // Without the timer query extension no query objects are created, leaving the pool empty
        // and GPU timing off.
        if (!GL.getCapabilities().GL_ARB_timer_query) {
            LOGGER.warn("GL_ARB_timer_query not available, GPU timing disabled");
            gpuTimingEnabled = false;
            return;
        }
        
        // Pre-allocate query objects
        for (int i = 0; i < 32; i++) {
            // Creating the names up front means beginGPUTiming only takes from a queue; once all
            // 32 are in flight, further sections are skipped with a warning until
            // processCompletedQueries returns some.
            int query = GL15.glGenQueries();
            availableQueries.offer(query);
        }
        
        gpuTimingEnabled = true;
        LOGGER.info("GPU timing initialized with {} query objects", availableQueries.size());
    }
    
    /**
     * Setup OpenGL debug callback
     */
    private void setupDebugCallback() {
        // The callback is installed when either core 4.3 or the KHR debug extension is present.
        if (!GL.getCapabilities().OpenGL43 && !GL.getCapabilities().GL_KHR_debug) {
            LOGGER.warn("OpenGL 4.3 / GL_KHR_debug not available, debug callback disabled");
            return;
        }
        
        // Runs for each message the driver emits: it turns the enum codes into labels, stores the
        // message and logs it.
        GL43.glDebugMessageCallback((source, type, id, severity, length, message, userParam) -> {
            String sourceStr = getDebugSource(source);
            String typeStr = getDebugType(type);
            String severityStr = getDebugSeverity(severity);
            // The message arrives as a pointer plus a byte length, so exactly that many UTF-8
            // bytes are decoded.
            String messageStr = MemoryUtil.memUTF8(message, length);
            
            DebugMessage debugMessage = new DebugMessage(
                sourceStr, typeStr, severityStr, messageStr, System.currentTimeMillis()
            );
            
            // Keeps the buffer at maxDebugMessages: with 100 stored, the 101st message first
            // evicts the oldest.
            if (debugMessages.size() >= maxDebugMessages) {
                debugMessages.poll();
            }
            // The message is stored before logging; severities outside the four handled cases are
            // stored but never logged.
            debugMessages.offer(debugMessage);
            
            // Log messages at a level matching their severity
            switch (severity) {
                case GL43.GL_DEBUG_SEVERITY_HIGH:
                    LOGGER.error("OpenGL Error [{}:{}]: {}", sourceStr, typeStr, messageStr);
                    break;
                case GL43.GL_DEBUG_SEVERITY_MEDIUM:
                    LOGGER.warn("OpenGL Warning [{}:{}]: {}", sourceStr, typeStr, messageStr);
                    break;
                case GL43.GL_DEBUG_SEVERITY_LOW:
                    LOGGER.debug("OpenGL Info [{}:{}]: {}", sourceStr, typeStr, messageStr);
                    break;
                case GL43.GL_DEBUG_SEVERITY_NOTIFICATION:
                    LOGGER.trace("OpenGL Notification [{}:{}]: {}", sourceStr, typeStr, messageStr);
                    break;
            }
        }, 0);
        
        // Enable debug output
        GL11.glEnable(GL43.GL_DEBUG_OUTPUT);
        // Synchronous output makes the driver call the callback on the thread that issued the
        // offending GL call, before that call returns, so log lines sit next to the code that
        // caused them.
        GL11.glEnable(GL43.GL_DEBUG_OUTPUT_SYNCHRONOUS);
        
        debugCallbackEnabled = true;
        LOGGER.info("OpenGL debug callback enabled");
    }
    
    /**
     * Start profiling
     */
    public void startProfiling() {
        profilingEnabled = true;
        // Seeding lastFrameTime means the first beginFrame after starting records the time since
        // this call.
        lastFrameTime = System.nanoTime();
        LOGGER.info("Profiling started");
    }
    
    /**
     * Stop profiling
     */
    public void stopProfiling() {
        // Only the flag changes; collected data is kept, and a later start reseeds lastFrameTime.
        profilingEnabled = false;
        LOGGER.info("Profiling stopped");
    }
    
    /**
     * Begin frame
     */
    public void beginFrame() {
        // Nothing is gathered while profiling is off, and the per-frame counters are then not
        // reset either.
        if (!profilingEnabled) return;
        
        long currentTime = System.nanoTime();
        
        // Frame time is the gap between consecutive beginFrame calls: calls at 100,000,000 ns and
        // 116,666,667 ns store 16,666,667 ns.
        if (lastFrameTime > 0) {
            long frameTime = currentTime - lastFrameTime;
            
            // Add to frame time history
            if (frameTimes.size() >= maxFrameHistory) {
                frameTimes.poll();
            }
            frameTimes.offer(frameTime);
            
            // Update totals
            totalFrames.incrementAndGet();
            totalFrameTime.addAndGet(frameTime);
        }
        
        // The counters are zeroed only after the frame time is stored, so endFrame's report sees a
        // full frame's counts, while anything recorded between endFrame and this call is dropped.
        lastFrameTime = currentTime;
        
        // Reset per-frame counters
        drawCalls.set(0);
        vertices.set(0);
        triangles.set(0);
        stateChanges.set(0);
        textureBinds.set(0);
        shaderSwitches.set(0);
    }
    
    /**
     * End frame
     */
    public void endFrame() {
        // Finished queries are collected every frame, but a report is built only when
        // reportInterval milliseconds have passed since the last one.
        if (!profilingEnabled) return;
        
        // Process completed GPU queries
        processCompletedQueries();
        
        // Generate report if needed
        long currentTime = System.currentTimeMillis();
        // With the default 5000 ms interval, a frame ending at 12,000 ms after a report at 6,500
        // ms triggers a new one, since the gap is 5,500 ms.
        if (currentTime - lastReportTime >= reportInterval) {
            generateReport();
            lastReportTime = currentTime;
        }
    }
    
    /**
     * Begin GPU timing for a named section
     */
    public void beginGPUTiming(String name) {
        // Skipped when timing is unsupported or profiling is off, so no query is taken from the
        // pool.
        if (!gpuTimingEnabled || !profilingEnabled) return;
        
        // An empty pool means every query is still awaiting its result; the section is dropped
        // rather than waited for.
        Integer query = availableQueries.poll();
        if (query == null) {
            LOGGER.warn("No available GPU queries for timing '{}'", name);
            return;
        }
        
        // GL allows one active TIME_ELAPSED query at a time, so sections must not overlap; the
        // query is kept in activeQueries so processCompletedQueries can read it in a later frame.
        GL33.glBeginQuery(GL33.GL_TIME_ELAPSED, query);
        activeQueries.put(query, name);
    }
    
    /**
     * End GPU timing
     */
    public void endGPUTiming() {
        // When disabled no query is ended, matching beginGPUTiming, which began none.
        if (!gpuTimingEnabled || !profilingEnabled) return;
        
        // Ends whichever TIME_ELAPSED query is active; it takes no name, so it pairs with the most
        // recent beginGPUTiming.
        GL33.glEndQuery(GL33.GL_TIME_ELAPSED);
    }
    
    /**
     * Process completed GPU queries
     */
    private void processCompletedQueries() {
        // Results are read without blocking: each in-flight query is first checked for
        // availability, and pending ones stay in activeQueries for a later frame.
        List<Integer> completedQueries = new ArrayList<>();
        
        for (Map.Entry<Integer, String> entry : activeQueries.entrySet()) {
            int query = entry.getKey();
            String name = entry.getValue();
            
            // Asking for availability first avoids GL_QUERY_RESULT on an unfinished query, which
            // would wait for the GPU.
            int available = GL15.glGetQueryObjecti(query, GL15.GL_QUERY_RESULT_AVAILABLE);
            if (available == GL11.GL_TRUE) {
                // The result is the elapsed GPU time in nanoseconds for the section.
                long timeNanos = GL33.glGetQueryObjecti64(query, GL15.GL_QUERY_RESULT);
                
                // Update GPU timer
                GPUTimer timer = gpuTimers.computeIfAbsent(name, k -> new GPUTimer(k));
                // Timers are created lazily on the first completed sample, so a name appears in
                // reports only after its first result.
                timer.addSample(timeNanos);
                
                completedQueries.add(query);
            }
        }
        
        // Return completed queries to pool
        for (int query : completedQueries) {
            // Removal happens after the walk, once all finished queries are known; each one then
            // goes back into the pool for reuse.
            activeQueries.remove(query);
            availableQueries.offer(query);
        }
    }
    
    /**
     * Begin performance marker
     */
    public void pushMarker(String name) {
        if (!profilingEnabled) return;
        
        // Markers are keyed by name, so repeated pushes of the same name accumulate into one
        // PerformanceMarker.
        PerformanceMarker marker = markers.computeIfAbsent(name, k -> new PerformanceMarker(k));
        marker.begin();
        markerStack.add(name);
        
        // Add OpenGL debug marker
        if (GL.getCapabilities().GL_KHR_debug) {
            // When KHR_debug is present, the same name also opens a GL debug group, keeping the
            // driver's nesting in step with markerStack.
            GL43.glPushDebugGroup(GL43.GL_DEBUG_SOURCE_APPLICATION, 0, name);
        }
    }
    
    /**
     * End performance marker
     */
    public void popMarker() {
        // An unmatched pop is ignored, so extra popMarker calls leave the GL debug group stack
        // untouched.
        if (!profilingEnabled || markerStack.isEmpty()) return;
        
        String name = markerStack.remove(markerStack.size() - 1);
        // The marker can be missing if clearData ran while it was open; the stack entry is still
        // removed.
        PerformanceMarker marker = markers.get(name);
        if (marker != null) {
            marker.end();
        }
        
        // Remove OpenGL debug marker
        if (GL.getCapabilities().GL_KHR_debug) {
            // Pops use the same capability check as pushes, so GL groups stay balanced with
            // markerStack.
            GL43.glPopDebugGroup();
        }
    }
    
    /**
     * Record draw call
     */
    public void recordDrawCall(int vertexCount, int primitiveType) {
        // Runs even when profiling is stopped; only the draw-call tracking flag stops it.
        if (!drawCallTrackingEnabled) return;
        
        drawCalls.incrementAndGet();
        vertices.addAndGet(vertexCount);
        
        // Calculate triangles based on primitive type
        int triangleCount = 0;
        // Triangle counts follow the primitive layout; any type not listed, such as lines or
        // points, adds vertices but no triangles.
        switch (primitiveType) {
            case GL11.GL_TRIANGLES:
                // Example: 300 vertices give 100 triangles, and a leftover 1 or 2 vertices are
                // dropped by integer division.
                triangleCount = vertexCount / 3;
                break;
            case GL11.GL_TRIANGLE_STRIP:
            case GL11.GL_TRIANGLE_FAN:
                // Each vertex after the first two adds one triangle: a 10-vertex strip gives 8,
                // and fewer than 3 vertices give 0.
                triangleCount = Math.max(0, vertexCount - 2);
                break;
            case 12: // triangles with adjacency, 6 vertices per triangle
                triangleCount = vertexCount / 6;
                break;
            case 13: // triangle strip with adjacency
                // Example: 10 vertices give (10 - 4) / 2 = 3 triangles; 4 or fewer vertices give
                // 0.
                triangleCount = Math.max(0, (vertexCount - 4) / 2);
                break;
        }
        
        triangles.addAndGet(triangleCount);
    }
    
    /**
     * Record state change
     */
    public void recordStateChange() {
        // Like the other per-frame counters, this is zeroed by beginFrame and counts regardless of
        // profilingEnabled.
        stateChanges.incrementAndGet();
    }
    
    /**
     * Record texture bind
     */
    public void recordTextureBind() {
        textureBinds.incrementAndGet();
    }
    
    /**
     * Record shader switch
     */
    public void recordShaderSwitch() {
        shaderSwitches.incrementAndGet();
    }
    
    /**
     * Record memory allocation
     */
    public void recordMemoryAllocation(MemoryType type, long bytes) {
        // Each type adds to its own running total; reports keep the three apart while getStats
        // reports their sum.
        switch (type) {
            case VBO:
                vboMemory.addAndGet(bytes);
                break;
            case TEXTURE:
                textureMemory.addAndGet(bytes);
                break;
            case FRAMEBUFFER:
                framebufferMemory.addAndGet(bytes);
                break;
        }
    }
    
    /**
     * Record memory deallocation
     */
    public void recordMemoryDeallocation(MemoryType type, long bytes) {
        switch (type) {
            case VBO:
                // Subtracts the given amount, so the totals return to zero only if callers pass
                // the same byte counts they passed at allocation.
                vboMemory.addAndGet(-bytes);
                break;
            case TEXTURE:
                textureMemory.addAndGet(-bytes);
                break;
            case FRAMEBUFFER:
                framebufferMemory.addAndGet(-bytes);
                break;
        }
    }
    
    /**
     * Generate profiling report
     */
    public ProfileReport generateReport() {
        // Builds a report from the current state, stores it and returns it; endFrame calls it on
        // its interval, and callers may also call it directly.
        long currentTime = System.currentTimeMillis();
        
        // Calculate frame time statistics
        double avgFrameTime = 0;
        double minFrameTime = Double.MAX_VALUE;
        double maxFrameTime = 0;
        
        // With no frame times recorded, min stays Double.MAX_VALUE while avg and max stay 0.
        if (!frameTimes.isEmpty()) {
            long sum = 0;
            for (Long frameTime : frameTimes) {
                sum += frameTime;
                // Min and max are taken per sample in milliseconds, while the average comes from
                // the nanosecond sum.
                double frameTimeMs = frameTime / 1_000_000.0;
                minFrameTime = Math.min(minFrameTime, frameTimeMs);
                maxFrameTime = Math.max(maxFrameTime, frameTimeMs);
            }
            // The sum is divided as a long before conversion, so the average keeps whole
            // nanoseconds: 50,000,001 ns over 3 frames gives 16,666,667 ns, or 16.666667 ms.
            avgFrameTime = sum / frameTimes.size() / 1_000_000.0;
        }
        
        // Calculate FPS
        double fps = avgFrameTime > 0 ? 1000.0 / avgFrameTime : 0;
        
        // GPU timing statistics
        Map<String, GPUTimer> gpuTimingStats = snapshotTimers(gpuTimers);
        
        // Performance marker statistics
        Map<String, PerformanceMarker> markerStats = snapshotMarkers(markers);
        
        // Debug messages
        List<DebugMessage> recentDebugMessages = new ArrayList<>(debugMessages);
        
        // The report gets copies of the timer and marker maps and of the debug queue, so later
        // frames do not change them; the per-frame counters are read at this moment.
        ProfileReport report = new ProfileReport(
            currentTime,
            totalFrames.get(),
            fps,
            avgFrameTime,
            minFrameTime,
            maxFrameTime,
            drawCalls.get(),
            vertices.get(),
            triangles.get(),
            stateChanges.get(),
            textureBinds.get(),
            shaderSwitches.get(),
            vboMemory.get(),
            textureMemory.get(),
            framebufferMemory.get(),
            gpuTimingStats,
            markerStats,
            recentDebugMessages
        );
        
        // Reports accumulate for exportToFile; at most 100 are kept, and the oldest is removed
        // when the 101st arrives.
        reports.add(report);
        
        // Keep only recent reports
        if (reports.size() > 100) {
            reports.remove(0);
        }
        
        LOGGER.info("Generated profiling report - FPS: {}, Draw Calls: {}, Vertices: {}",
            String.format("%.1f", fps), drawCalls.get(), vertices.get());
        
        return report;
    }
    
    /**
     * Copy GPU timers so a report keeps its own values
     */
    private static Map<String, GPUTimer> snapshotTimers(Map<String, GPUTimer> source) {
        // Each GPUTimer is rebuilt field by field, including its sample list, so the copy's
        // average, min and max stay fixed while the live timer keeps changing.
        Map<String, GPUTimer> copy = new HashMap<>();
        for (Map.Entry<String, GPUTimer> entry : source.entrySet()) {
            GPUTimer src = entry.getValue();
            GPUTimer timer = new GPUTimer(src.name);
            timer.samples.addAll(src.samples);
            timer.totalTime = src.totalTime;
            timer.minTime = src.minTime;
            timer.maxTime = src.maxTime;
            copy.put(entry.getKey(), timer);
        }
        return copy;
    }
    
    /**
     * Copy performance markers so a report keeps its own values
     */
    private static Map<String, PerformanceMarker> snapshotMarkers(Map<String, PerformanceMarker> source) {
        Map<String, PerformanceMarker> copy = new HashMap<>();
        for (Map.Entry<String, PerformanceMarker> entry : source.entrySet()) {
            PerformanceMarker src = entry.getValue();
            // startTime is not copied, so the copy reflects only completed intervals.
            PerformanceMarker marker = new PerformanceMarker(src.name);
            marker.totalTime = src.totalTime;
            marker.callCount = src.callCount;
            marker.minTime = src.minTime;
            marker.maxTime = src.maxTime;
            copy.put(entry.getKey(), marker);
        }
        return copy;
    }
    
    /**
     * Export profiling data to file
     */
    public void exportToFile(String filename) {
        // The file is overwritten and closed by try-with-resources; an IOException is logged and
        // not rethrown.
        try (FileWriter writer = new FileWriter(filename)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            writer.write("OpenGL Profiling Report\n");
            writer.write("Generated: " + dateFormat.format(new Date()) + "\n\n");
            
            // Writes every stored report, oldest first; marker and debug message data in the
            // reports are not written.
            for (ProfileReport report : reports) {
                writer.write(String.format("Timestamp: %s\n", dateFormat.format(new Date(report.timestamp))));
                writer.write(String.format("FPS: %.2f (%.2f ms avg, %.2f ms min, %.2f ms max)\n",
                    report.fps, report.avgFrameTime, report.minFrameTime, report.maxFrameTime));
                writer.write(String.format("Draw Calls: %d, Vertices: %d, Triangles: %d\n",
                    report.drawCalls, report.vertices, report.triangles));
                writer.write(String.format("State Changes: %d, Texture Binds: %d, Shader Switches: %d\n",
                    report.stateChanges, report.textureBinds, report.shaderSwitches));
                // Byte totals are shown in MiB: 3,145,728 bytes prints as 3.00 MB.
                writer.write(String.format("Memory - VBO: %.2f MB, Texture: %.2f MB, Framebuffer: %.2f MB\n",
                    report.vboMemory / (1024.0 * 1024.0),
                    report.textureMemory / (1024.0 * 1024.0),
                    report.framebufferMemory / (1024.0 * 1024.0)));
                
                if (!report.gpuTimers.isEmpty()) {
                    writer.write("GPU Timers:\n");
                    for (Map.Entry<String, GPUTimer> entry : report.gpuTimers.entrySet()) {
                        GPUTimer timer = entry.getValue();
                        // Timer values are nanoseconds converted to milliseconds; the average
                        // covers the retained samples, while min and max cover every sample the
                        // timer has seen.
                        writer.write(String.format("  %s: %.3f ms avg (%.3f ms min, %.3f ms max)\n",
                            entry.getKey(),
                            timer.getAverageTime() / 1_000_000.0,
                            timer.getMinTime() / 1_000_000.0,
                            timer.getMaxTime() / 1_000_000.0));
                    }
                }
                
                writer.write("\n");
            }
            
            LOGGER.info("Profiling data exported to {}", filename);
        } catch (IOException e) {
            LOGGER.error("Failed to export profiling data", e);
        }
    }
    
    /**
     * Get current profiling statistics
     */
    public ProfilingStats getStats() {
        // A lighter live summary than generateReport: nothing is stored, nothing is copied, and
        // memory is one combined total.
        double avgFrameTime = 0;
        if (!frameTimes.isEmpty()) {
            long sum = frameTimes.stream().mapToLong(Long::longValue).sum();
            avgFrameTime = sum / frameTimes.size() / 1_000_000.0;
        }
        
        // Example: an average of 16.666667 ms gives 1000 / 16.666667 = 60.0 fps; with no frame
        // times, fps is 0.
        double fps = avgFrameTime > 0 ? 1000.0 / avgFrameTime : 0;
        
        return new ProfilingStats(
            profilingEnabled,
            debugCallbackEnabled,
            gpuTimingEnabled,
            totalFrames.get(),
            fps,
            avgFrameTime,
            drawCalls.get(),
            vertices.get(),
            triangles.get(),
            stateChanges.get(),
            textureBinds.get(),
            shaderSwitches.get(),
            vboMemory.get() + textureMemory.get() + framebufferMemory.get(),
            gpuTimers.size(),
            markers.size(),
            debugMessages.size()
        );
    }
    
    /**
     * Enable/disable profiling
     */
    public void setProfilingEnabled(boolean enabled) {
        // Delegating means enabling always reseeds lastFrameTime, just as startProfiling does.
        if (enabled) {
            startProfiling();
        } else {
            stopProfiling();
        }
    }
    
    /**
     * Enable/disable draw call tracking
     */
    public void setDrawCallTrackingEnabled(boolean enabled) {
        this.drawCallTrackingEnabled = enabled;
    }
    
    /**
     * Set maximum frame history
     */
    public void setMaxFrameHistory(int max) {
        // Shrinking the limit trims the oldest entries at once rather than waiting for new frames.
        this.maxFrameHistory = max;
        while (frameTimes.size() > max) {
            frameTimes.poll();
        }
    }
    
    /**
     * Set report interval
     */
    public void setReportInterval(long intervalMs) {
        // Takes effect at the next endFrame and is measured from the last report time.
        this.reportInterval = intervalMs;
    }
    
    /**
     * Clear all profiling data
     */
    public void clearData() {
        // Resets history and totals but leaves the per-frame counters, memory totals, marker stack
        // and query pool as they are.
        frameTimes.clear();
        gpuTimers.clear();
        markers.clear();
        debugMessages.clear();
        reports.clear();
        totalFrames.set(0);
        totalFrameTime.set(0);
        
        LOGGER.info("Profiling data cleared");
    }
    
    /**
     * Cleanup resources
     */
    public void shutdown() {
        // Queries in the idle pool and in flight are both deleted; afterwards the empty pool makes
        // beginGPUTiming warn and skip.
        stopProfiling();
        
        // Delete GPU query objects
        for (int query : availableQueries) {
            GL15.glDeleteQueries(query);
        }
        for (int query : activeQueries.keySet()) {
            GL15.glDeleteQueries(query);
        }
        
        availableQueries.clear();
        activeQueries.clear();
        
        clearData();
        
        LOGGER.info("OpenGLProfiler shut down");
    }
    
    /**
     * Get debug source string
     */
    private String getDebugSource(int source) {
        // Turns the callback's source code into a readable label; codes not listed become Unknown.
        switch (source) {
            case GL43.GL_DEBUG_SOURCE_API: return "API";
            case GL43.GL_DEBUG_SOURCE_WINDOW_SYSTEM: return "Window System";
            case GL43.GL_DEBUG_SOURCE_SHADER_COMPILER: return "Shader Compiler";
            case GL43.GL_DEBUG_SOURCE_THIRD_PARTY: return "Third Party";
            case GL43.GL_DEBUG_SOURCE_APPLICATION: return "Application";
            case GL43.GL_DEBUG_SOURCE_OTHER: return "Other";
            default: return "Unknown";
        }
    }
    
    /**
     * Get debug type string
     */
    private String getDebugType(int type) {
        switch (type) {
            case GL43.GL_DEBUG_TYPE_ERROR: return "Error";
            case GL43.GL_DEBUG_TYPE_DEPRECATED_BEHAVIOR: return "Deprecated";
            case GL43.GL_DEBUG_TYPE_UNDEFINED_BEHAVIOR: return "Undefined";
            case GL43.GL_DEBUG_TYPE_PORTABILITY: return "Portability";
            case GL43.GL_DEBUG_TYPE_PERFORMANCE: return "Performance";
            case GL43.GL_DEBUG_TYPE_MARKER: return "Marker";
            case GL43.GL_DEBUG_TYPE_PUSH_GROUP: return "Push Group";
            case GL43.GL_DEBUG_TYPE_POP_GROUP: return "Pop Group";
            case GL43.GL_DEBUG_TYPE_OTHER: return "Other";
            default: return "Unknown";
        }
    }
    
    /**
     * Get debug severity string
     */
    private String getDebugSeverity(int severity) {
        switch (severity) {
            case GL43.GL_DEBUG_SEVERITY_HIGH: return "High";
            case GL43.GL_DEBUG_SEVERITY_MEDIUM: return "Medium";
            case GL43.GL_DEBUG_SEVERITY_LOW: return "Low";
            case GL43.GL_DEBUG_SEVERITY_NOTIFICATION: return "Notification";
            default: return "Unknown";
        }
    }
    
    /**
     * Memory types
     */
    public enum MemoryType {
        /**
         * Selects which running total recordMemoryAllocation and recordMemoryDeallocation adjust.
         */
        VBO, TEXTURE, FRAMEBUFFER
    }
    
    /**
     * GPU timer class
     */
    public static class GPUTimer {
        public final String name;
        /**
         * Holds at most the 100 newest samples; totalTime is their sum, kept in step as samples
         * enter and leave.
         */
        private final List<Long> samples = new ArrayList<>();
        private long totalTime = 0;
        /**
         * minTime and maxTime cover every sample ever added, not just the retained window.
         */
        private long minTime = Long.MAX_VALUE;
        private long maxTime = 0;
        
        GPUTimer(String name) {
            this.name = name;
        }
        
        void addSample(long timeNanos) {
            samples.add(timeNanos);
            totalTime += timeNanos;
            minTime = Math.min(minTime, timeNanos);
            maxTime = Math.max(maxTime, timeNanos);
            
            // Keep only recent samples
            if (samples.size() > 100) {
                // Example: on the 101st sample the first is removed and its value subtracted, so
                // the average stays over the newest 100.
                long removed = samples.remove(0);
                totalTime -= removed;
            }
        }
        
        public double getAverageTime() {
            return samples.isEmpty() ? 0 : (double) totalTime / samples.size();
        }
        
        public long getMinTime() {
            // Long.MAX_VALUE means no sample yet and is reported as 0.
            return minTime == Long.MAX_VALUE ? 0 : minTime;
        }
        
        public long getMaxTime() {
            return maxTime;
        }
        
        public int getSampleCount() {
            return samples.size();
        }
    }
    
    /**
     * Performance marker class
     */
    public static class PerformanceMarker {
        public final String name;
        /**
         * Zero means no open interval; end counts an interval only after begin has set this.
         */
        private long startTime;
        private long totalTime = 0;
        private int callCount = 0;
        private long minTime = Long.MAX_VALUE;
        private long maxTime = 0;
        
        PerformanceMarker(String name) {
            this.name = name;
        }
        
        void begin() {
            startTime = System.nanoTime();
        }
        
        void end() {
            // An end without a matching begin is ignored, and resetting startTime makes a second
            // end ignored too.
            if (startTime > 0) {
                long elapsed = System.nanoTime() - startTime;
                totalTime += elapsed;
                callCount++;
                minTime = Math.min(minTime, elapsed);
                maxTime = Math.max(maxTime, elapsed);
                startTime = 0;
            }
        }
        
        public double getAverageTime() {
            // Average of completed intervals in nanoseconds; 0 when none have completed.
            return callCount > 0 ? (double) totalTime / callCount : 0;
        }
        
        public long getMinTime() {
            return minTime == Long.MAX_VALUE ? 0 : minTime;
        }
        
        public long getMaxTime() {
            return maxTime;
        }
        
        public int getCallCount() {
            return callCount;
        }
    }
    
    /**
     * Debug message class
     */
    public static class DebugMessage {
        /**
         * The labels come from the getDebug helpers, and timestamp is wall-clock milliseconds at
         * callback time.
         */
        public final String source;
        public final String type;
        public final String severity;
        public final String message;
        public final long timestamp;
        
        DebugMessage(String source, String type, String severity, String message, long timestamp) {
            this.source = source;
            this.type = type;
            this.severity = severity;
            this.message = message;
            this.timestamp = timestamp;
        }
    }
    
    /**
     * Profile report class
     */
    public static class ProfileReport {
        /**
         * Wall-clock milliseconds when generateReport ran; frame times are in milliseconds, memory
         * in bytes, and counters come from the frame in progress.
         */
        public final long timestamp;
        public final long totalFrames;
        public final double fps;
        public final double avgFrameTime;
        public final double minFrameTime;
        public final double maxFrameTime;
        public final int drawCalls;
        public final int vertices;
        public final int triangles;
        public final int stateChanges;
        public final int textureBinds;
        public final int shaderSwitches;
        public final long vboMemory;
        public final long textureMemory;
        public final long framebufferMemory;
        public final Map<String, GPUTimer> gpuTimers;
        public final Map<String, PerformanceMarker> markers;
        public final List<DebugMessage> debugMessages;
        
        ProfileReport(long timestamp, long totalFrames, double fps, double avgFrameTime,
                     double minFrameTime, double maxFrameTime, int drawCalls, int vertices,
                     int triangles, int stateChanges, int textureBinds, int shaderSwitches,
                     long vboMemory, long textureMemory, long framebufferMemory,
                     Map<String, GPUTimer> gpuTimers, Map<String, PerformanceMarker> markers,
                     List<DebugMessage> debugMessages) {
            this.timestamp = timestamp;
            this.totalFrames = totalFrames;
            this.fps = fps;
            this.avgFrameTime = avgFrameTime;
            this.minFrameTime = minFrameTime;
            this.maxFrameTime = maxFrameTime;
            this.drawCalls = drawCalls;
            this.vertices = vertices;
            this.triangles = triangles;
            this.stateChanges = stateChanges;
            this.textureBinds = textureBinds;
            this.shaderSwitches = shaderSwitches;
            this.vboMemory = vboMemory;
            this.textureMemory = textureMemory;
            this.framebufferMemory = framebufferMemory;
            // The maps and list are kept as passed in; generateReport always passes fresh copies.
            this.gpuTimers = gpuTimers;
            this.markers = markers;
            this.debugMessages = debugMessages;
        }
    }
    
    /**
     * Profiling statistics class
     */
    public static class ProfilingStats {
        public final boolean profilingEnabled;
        public final boolean debugCallbackEnabled;
        public final boolean gpuTimingEnabled;
        public final long totalFrames;
        public final double fps;
        public final double avgFrameTime;
        public final int drawCalls;
        public final int vertices;
        public final int triangles;
        public final int stateChanges;
        public final int textureBinds;
        public final int shaderSwitches;
        /**
         * Sum of the VBO, texture and framebuffer totals in bytes.
         */
        public final long totalMemory;
        public final int gpuTimers;
        public final int markers;
        public final int debugMessages;
        
        ProfilingStats(boolean profilingEnabled, boolean debugCallbackEnabled, boolean gpuTimingEnabled,
                      long totalFrames, double fps, double avgFrameTime, int drawCalls, int vertices,
                      int triangles, int stateChanges, int textureBinds, int shaderSwitches,
                      long totalMemory, int gpuTimers, int markers, int debugMessages) {
            this.profilingEnabled = profilingEnabled;
            this.debugCallbackEnabled = debugCallbackEnabled;
            this.gpuTimingEnabled = gpuTimingEnabled;
            this.totalFrames = totalFrames;
            this.fps = fps;
            this.avgFrameTime = avgFrameTime;
            this.drawCalls = drawCalls;
            this.vertices = vertices;
            this.triangles = triangles;
            this.stateChanges = stateChanges;
            this.textureBinds = textureBinds;
            this.shaderSwitches = shaderSwitches;
            this.totalMemory = totalMemory;
            this.gpuTimers = gpuTimers;
            this.markers = markers;
            this.debugMessages = debugMessages;
        }
        
        public double getMemoryUsageMB() {
            // Example: 5,242,880 bytes gives 5.0.
            return totalMemory / (1024.0 * 1024.0);
        }
        
        public double getVerticesPerDrawCall() {
            // Zero draw calls give 0 instead of dividing by zero; 1,200 vertices over 4 calls give
            // 300.0.
            return drawCalls > 0 ? (double) vertices / drawCalls : 0;
        }
        
        public double getTrianglesPerDrawCall() {
            return drawCalls > 0 ? (double) triangles / drawCalls : 0;
        }
    }
}
