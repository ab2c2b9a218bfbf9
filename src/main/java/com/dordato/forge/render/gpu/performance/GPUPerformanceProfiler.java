/*
 * Times named operations and keeps running per-frame totals for average frame time and FPS.
 * startProfiling stores a metric under its name with a nanoTime start. endProfiling later fills in
 * that metric's end and duration. recordFrame adds to two atomic counters, which the average and
 * FPS getters read. The begin/end command methods are aliases for the same start/end pair, so
 * commands and operations share one name space.
 */
package com.dordato.forge.render.gpu.performance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * GPU performance profiler for monitoring parallel command execution efficiency.
 * Tracks frame times and command execution times.
 */
public class GPUPerformanceProfiler {

    /**
     * Keyed by operation name, with one metric per name: starting a name again replaces the
     * earlier metric, so only the latest run of each name is kept.
     */
    private final ConcurrentHashMap<String, PerformanceMetric> metrics;
    private final AtomicLong totalFrames;
    /**
     * Sum in nanoseconds of every value passed to recordFrame; together with totalFrames it gives
     * the mean frame time.
     */
    private final AtomicLong totalRenderTime;

    public GPUPerformanceProfiler() {
        this.metrics = new ConcurrentHashMap<>();
        this.totalFrames = new AtomicLong(0);
        this.totalRenderTime = new AtomicLong(0);
    }

    public void initialize() {
        // Performance profiler initialization
    }

    public void startProfiling(String operationName) {
        long startTime = System.nanoTime();
        // put overwrites, so a metric still running under this name is dropped, and its later
        // endProfiling call closes the new one instead.
        metrics.put(operationName, new PerformanceMetric(operationName, startTime));
    }

    public void beginCommandProfiling(String commandName) {
        startProfiling(commandName);
    }

    public void endProfiling(String operationName) {
        long endTime = System.nanoTime();
        PerformanceMetric metric = metrics.get(operationName);
        // A name that was never started, or was cleared by reset, is ignored; ending the same name
        // twice recomputes duration from the later end time.
        if (metric != null) {
            metric.endTime = endTime;
            metric.duration = endTime - metric.startTime;
            metric.completed = true;
        }
    }

    public void endCommandProfiling(String commandName) {
        endProfiling(commandName);
    }

    public void recordFrame(long renderTimeNanos) {
        totalFrames.incrementAndGet();
        totalRenderTime.addAndGet(renderTimeNanos);
    }

    public double getAverageFrameTime() {
        long frames = totalFrames.get();
        if (frames == 0) return 0.0;
        // Mean nanoseconds per frame, scaled to milliseconds; e.g. 3 frames totalling 50,000,000
        // ns give 16,666,666.7 ns, i.e. 16.67 ms.
        return (double) totalRenderTime.get() / frames / 1_000_000.0; // Convert to milliseconds
    }

    public double getCurrentFPS() {
        double avgFrameTime = getAverageFrameTime();
        // Zero frames yields 0 instead of dividing by zero; otherwise 16.67 ms per frame gives
        // 1000 / 16.67 = 60 FPS, the mean over all frames since the last reset.
        if (avgFrameTime == 0.0) return 0.0;
        return 1000.0 / avgFrameTime;
    }

    public PerformanceMetric getMetric(String operationName) {
        return metrics.get(operationName);
    }

    public Map<String, PerformanceMetric> getAllMetrics() {
        // Copies the map's entries into a new map, so later starts and resets don't change it, but
        // the metric objects are shared, so a later endProfiling shows through.
        return new ConcurrentHashMap<>(metrics);
    }

    public void reset() {
        metrics.clear();
        totalFrames.set(0);
        totalRenderTime.set(0);
    }

    public void shutdown() {
        reset();
    }

    /**
     * Represents a performance measurement
     */
    public static class PerformanceMetric {
        public final String operationName;
        public final long startTime;
        public long endTime;
        /**
         * Nanoseconds; stays 0 until endProfiling runs for this name.
         */
        public long duration;
        public boolean completed;

        public PerformanceMetric(String operationName, long startTime) {
            this.operationName = operationName;
            this.startTime = startTime;
            this.endTime = 0;
            this.duration = 0;
            this.completed = false;
        }

        public double getDurationMs() {
            // Converts nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5, printed by
            // toString as 2.50ms.
            return duration / 1_000_000.0;
        }

        @Override
        public String toString() {
            if (completed) {
                return String.format("PerformanceMetric{operation='%s', duration=%.2fms}",
                    operationName, getDurationMs());
            } else {
                return String.format("PerformanceMetric{operation='%s', status=RUNNING}",
                    operationName);
            }
        }
    }
}
