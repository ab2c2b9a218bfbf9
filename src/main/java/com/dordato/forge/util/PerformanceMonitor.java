package com.dordato.forge.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collects rendering performance figures (frame time, draw calls, memory, and
 * named custom metrics such as chunk render times) and compares them with a
 * baseline taken earlier.
 *
 * All methods are thread-safe: figures may be recorded from several threads
 * at once. Every figure, custom metrics included, is treated as a cost: a
 * lower value than the baseline's counts as an improvement.
 */
public class PerformanceMonitor {

    private static final Logger LOGGER = LogManager.getLogger();

    /** What has been recorded since construction, the last {@link #setBaseline()} or {@link #reset()}. */
    private Accumulator current = new Accumulator();
    /** Figures frozen by {@link #setBaseline()}, null when there is no baseline. */
    private PerformanceStats baseline;

    /**
     * Record one rendered frame.
     *
     * @param frameTimeNanos how long the frame took, in nanoseconds
     * @param drawCalls      draw calls issued in the frame
     * @param memoryBytes    memory in use during the frame, in bytes
     */
    public synchronized void recordFrame(long frameTimeNanos, int drawCalls, long memoryBytes) {
        current.addFrame(frameTimeNanos, drawCalls, memoryBytes);
    }

    /**
     * Record one sample of a named metric (for example "chunk_render_time" in milliseconds).
     */
    public synchronized void recordCustomMetric(String name, double value) {
        current.addMetric(name, value);
    }

    /**
     * Take what has been recorded so far as the baseline and start recording afresh,
     * so that {@link #getImprovement()} compares what comes next with it.
     */
    public synchronized void setBaseline() {
        baseline = current.snapshot();
        current = new Accumulator();
        LOGGER.info("Performance baseline set: {}", baseline);
    }

    public synchronized boolean hasBaseline() {
        return baseline != null;
    }

    /**
     * Forget everything recorded, baseline included.
     */
    public synchronized void reset() {
        current = new Accumulator();
        baseline = null;
        LOGGER.info("Performance data reset");
    }

    /**
     * Figures recorded since the last baseline or reset.
     */
    public synchronized PerformanceStats getCurrentStats() {
        return current.snapshot();
    }

    /**
     * The baseline figures, or null when no baseline is set.
     */
    public synchronized PerformanceStats getBaselineStats() {
        return baseline;
    }

    /**
     * Compare the current figures with the baseline.
     */
    public synchronized PerformanceImprovement getImprovement() {
        if (baseline == null) {
            return new PerformanceImprovement(false, Collections.emptyMap());
        }
        return PerformanceImprovement.compare(baseline, current.snapshot());
    }

    /**
     * Running sums of what has been recorded. Guarded by the monitor's lock.
     */
    private static class Accumulator {
        long frameCount;
        long totalFrameNanos;
        long minFrameNanos = Long.MAX_VALUE;
        long maxFrameNanos;
        long totalDrawCalls;
        long totalMemoryBytes;
        final Map<String, MetricStats> metrics = new TreeMap<>();

        void addFrame(long frameTimeNanos, int drawCalls, long memoryBytes) {
            frameCount++;
            totalFrameNanos += frameTimeNanos;
            minFrameNanos = Math.min(minFrameNanos, frameTimeNanos);
            maxFrameNanos = Math.max(maxFrameNanos, frameTimeNanos);
            totalDrawCalls += drawCalls;
            totalMemoryBytes += memoryBytes;
        }

        void addMetric(String name, double value) {
            MetricStats old = metrics.get(name);
            metrics.put(name, old == null ? new MetricStats(1, value, value, value)
                    : new MetricStats(old.count + 1, old.sum + value, Math.min(old.min, value), Math.max(old.max, value)));
        }

        PerformanceStats snapshot() {
            return new PerformanceStats(frameCount, totalFrameNanos, frameCount > 0 ? minFrameNanos : 0,
                    maxFrameNanos, totalDrawCalls, totalMemoryBytes, new TreeMap<>(metrics));
        }
    }

    /**
     * Count, sum, minimum and maximum of one custom metric's samples.
     */
    private static class MetricStats {
        final long count;
        final double sum;
        final double min;
        final double max;

        MetricStats(long count, double sum, double min, double max) {
            this.count = count;
            this.sum = sum;
            this.min = min;
            this.max = max;
        }

        double average() {
            return sum / count;
        }
    }

    /**
     * A snapshot of recorded figures: frame time, draw calls and memory
     * averaged per frame, and each custom metric's average, minimum and maximum.
     */
    public static class PerformanceStats {
        private final long frameCount;
        private final long totalFrameNanos;
        private final long minFrameNanos;
        private final long maxFrameNanos;
        private final long totalDrawCalls;
        private final long totalMemoryBytes;
        private final Map<String, MetricStats> metrics;

        PerformanceStats(long frameCount, long totalFrameNanos, long minFrameNanos, long maxFrameNanos,
                         long totalDrawCalls, long totalMemoryBytes, Map<String, MetricStats> metrics) {
            this.frameCount = frameCount;
            this.totalFrameNanos = totalFrameNanos;
            this.minFrameNanos = minFrameNanos;
            this.maxFrameNanos = maxFrameNanos;
            this.totalDrawCalls = totalDrawCalls;
            this.totalMemoryBytes = totalMemoryBytes;
            this.metrics = metrics;
        }

        double averageFrameTimeMs() {
            return frameCount > 0 ? totalFrameNanos / 1_000_000.0 / frameCount : 0.0;
        }

        double averageDrawCalls() {
            return frameCount > 0 ? (double) totalDrawCalls / frameCount : 0.0;
        }

        double averageMemoryMB() {
            return frameCount > 0 ? totalMemoryBytes / (1024.0 * 1024.0) / frameCount : 0.0;
        }

        @Override
        public String toString() {
            if (frameCount == 0 && metrics.isEmpty()) {
                return "No performance data recorded";
            }
            List<String> parts = new ArrayList<>();
            if (frameCount > 0) {
                double avgMs = averageFrameTimeMs();
                parts.add(String.format("Frames: %d, avg frame time %.2f ms (%.1f FPS, min %.2f ms, max %.2f ms), "
                                + "avg draw calls %.1f, avg memory %.2f MB",
                        frameCount, avgMs, avgMs > 0 ? 1000.0 / avgMs : 0.0,
                        minFrameNanos / 1_000_000.0, maxFrameNanos / 1_000_000.0,
                        averageDrawCalls(), averageMemoryMB()));
            } else {
                parts.add("Frames: 0");
            }
            for (Map.Entry<String, MetricStats> entry : metrics.entrySet()) {
                MetricStats m = entry.getValue();
                parts.add(String.format("%s: avg %.3f (min %.3f, max %.3f, %d samples)",
                        entry.getKey(), m.average(), m.min, m.max, m.count));
            }
            return String.join("; ", parts);
        }
    }

    /**
     * How the current figures compare with the baseline, per figure, in percent:
     * positive means better (lower) than the baseline. Only figures recorded
     * both in the baseline and since, with a non-zero baseline value, are compared.
     */
    public static class PerformanceImprovement {
        public final boolean hasBaseline;
        /** Figure name to improvement in percent, in a stable order. */
        private final Map<String, Double> improvements;

        PerformanceImprovement(boolean hasBaseline, Map<String, Double> improvements) {
            this.hasBaseline = hasBaseline;
            this.improvements = improvements;
        }

        static PerformanceImprovement compare(PerformanceStats baseline, PerformanceStats current) {
            Map<String, Double> improvements = new LinkedHashMap<>();
            if (baseline.frameCount > 0 && current.frameCount > 0) {
                addImprovement(improvements, "Frame time", baseline.averageFrameTimeMs(), current.averageFrameTimeMs());
                addImprovement(improvements, "Draw calls", baseline.averageDrawCalls(), current.averageDrawCalls());
                addImprovement(improvements, "Memory", baseline.averageMemoryMB(), current.averageMemoryMB());
            }
            for (Map.Entry<String, MetricStats> entry : baseline.metrics.entrySet()) {
                MetricStats now = current.metrics.get(entry.getKey());
                if (now != null) {
                    addImprovement(improvements, entry.getKey(), entry.getValue().average(), now.average());
                }
            }
            return new PerformanceImprovement(true, improvements);
        }

        private static void addImprovement(Map<String, Double> improvements, String name, double before, double after) {
            if (before > 0) {
                improvements.put(name, (before - after) / before * 100.0);
            }
        }

        /**
         * The mean of the per-figure improvements, in percent; 0 when nothing could be compared.
         */
        public double getOverallScore() {
            return improvements.values().stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        }

        @Override
        public String toString() {
            if (!hasBaseline) {
                return "No baseline set";
            }
            if (improvements.isEmpty()) {
                return "Nothing to compare yet: no figure recorded both in the baseline and since";
            }
            List<String> parts = new ArrayList<>();
            for (Map.Entry<String, Double> entry : improvements.entrySet()) {
                parts.add(String.format("%s: %+.1f%%", entry.getKey(), entry.getValue()));
            }
            return String.join(", ", parts);
        }
    }
}
