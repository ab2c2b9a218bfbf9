package com.dordato.forge.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PerformanceMonitor's figures are computed from what was recorded, and its improvement compares what was
 * recorded since setBaseline with the baseline, in percent, lower counting as better.
 */
class PerformanceMonitorTest {
    /**
     * recordFrame's time is in nanoseconds and its memory in bytes: 10 * MS shows as 10.00 ms and
     * 1 * MB as 1.00 MB.
     */
    private static final long MS = 1_000_000L;
    private static final long MB = 1024L * 1024L;
    private static Locale savedLocale;

    @BeforeAll
    static void fixNumberFormat() {
        // The expected strings use a dot as decimal separator, so the default locale is pinned to
        // ROOT here and restored after all tests.
        savedLocale = Locale.getDefault();
        Locale.setDefault(Locale.ROOT);
    }

    @AfterAll
    static void restoreNumberFormat() {
        Locale.setDefault(savedLocale);
    }

    @Test
    void statsAreComputedFromTheFramesAndSamplesRecordedOnSeveralThreads() throws InterruptedException {
        PerformanceMonitor monitor = new PerformanceMonitor();
        assertEquals("No performance data recorded", monitor.getCurrentStats().toString());

        // Means of the two frames: (10 + 20) / 2 = 15 ms, 1000 / 15 = 66.7 FPS, 200 draw calls and
        // 2 MB.
        monitor.recordFrame(10 * MS, 100, 1 * MB);
        monitor.recordFrame(20 * MS, 300, 3 * MB);
        List<Thread> threads = new ArrayList<>();
        // 4 threads × 250 = 1000 samples alternating 1.0 and 3.0, for a mean of 2.000; the count
        // holds only if no concurrent sample is lost.
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread(() -> {
                for (int i = 0; i < 250; i++) {
                    monitor.recordCustomMetric("chunk_render_time", i % 2 == 0 ? 1.0 : 3.0);
                }
            }));
        }
        threads.forEach(Thread::start);
        // Join before reading the stats so every sample is in.
        for (Thread thread : threads) {
            thread.join();
        }

        assertEquals("Frames: 2, avg frame time 15.00 ms (66.7 FPS, min 10.00 ms, max 20.00 ms), "
                + "avg draw calls 200.0, avg memory 2.00 MB; "
                + "chunk_render_time: avg 2.000 (min 1.000, max 3.000, 1000 samples)",
                monitor.getCurrentStats().toString());
    }

    @Test
    void improvementComparesWhatFollowsTheBaselineWithIt() {
        PerformanceMonitor monitor = new PerformanceMonitor();
        assertFalse(monitor.hasBaseline());
        assertFalse(monitor.getImprovement().hasBaseline);
        assertEquals("No baseline set", monitor.getImprovement().toString());

        monitor.recordFrame(20 * MS, 400, 4 * MB);
        monitor.recordCustomMetric("chunk_render_time", 8.0);
        String before = monitor.getCurrentStats().toString();
        monitor.setBaseline();

        // the baseline takes the figures so far, and recording starts afresh
        assertTrue(monitor.hasBaseline());
        assertEquals(before, monitor.getBaselineStats().toString());
        assertEquals("No performance data recorded", monitor.getCurrentStats().toString());

        // every figure halved: 50 percent better each, and overall
        monitor.recordFrame(10 * MS, 200, 2 * MB);
        monitor.recordCustomMetric("chunk_render_time", 4.0);
        PerformanceMonitor.PerformanceImprovement improvement = monitor.getImprovement();
        assertTrue(improvement.hasBaseline);
        assertEquals(50.0, improvement.getOverallScore(), 1e-9);
        assertEquals("Frame time: +50.0%, Draw calls: +50.0%, Memory: +50.0%, chunk_render_time: +50.0%",
                improvement.toString());

        monitor.reset();
        assertFalse(monitor.hasBaseline());
        assertNull(monitor.getBaselineStats());
    }
}
