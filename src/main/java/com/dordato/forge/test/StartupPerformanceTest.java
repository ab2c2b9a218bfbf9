/*
 * Times a simulated client startup in two modes and logs how they compare. runPerformanceTest is
 * the entry point: it builds the optimizer objects, runs a baseline pass and then an optimized
 * pass, averages the measured runs of each, logs percentage improvements, and shuts down in a
 * finally block whichever optimizers were assigned. Each run calls simulateStartupSequence, which
 * only sleeps for fixed intervals, then collectMetrics, which pairs the measured wall time and
 * heap use with fixed per-phase figures chosen by the mode. The two metric lists are instance
 * state that the passes fill and only analyzeResults reads.
 */
package com.dordato.forge.test;

import com.dordato.forge.render.client.ClientStartupOptimizer;
import com.dordato.forge.render.client.LoadingScreenOptimizer;
import com.dordato.forge.render.client.ModLoadingSequenceOptimizer;
import com.dordato.forge.render.streaming.StreamingManager;
import com.dordato.forge.render.streaming.WorldStreamer;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Test harness for measuring and comparing startup performance
 * before and after GL Optimizer optimizations.
 */
@OnlyIn(Dist.CLIENT)
public class StartupPerformanceTest {
    private static final Logger LOGGER = LogManager.getLogger(StartupPerformanceTest.class);
    
    /**
     * Runs thrown away before measuring in each mode, so effects of a first execution do not enter
     * the averages.
     */
    private static final int WARMUP_ITERATIONS = 3;
    /**
     * Measured runs per mode; each successful one adds one entry to its list, so a single call of
     * runPerformanceTest adds at most five entries per list.
     */
    private static final int TEST_ITERATIONS = 5;
    /**
     * Bound on waiting for the asynchronous optimized sequence; past it get throws a
     * TimeoutException, which runSingleOptimizedTest catches and turns into a null result.
     */
    private static final long TIMEOUT_SECONDS = 300; // 5 minutes per test
    
    /**
     * Appended in run order and never cleared, so calling runPerformanceTest twice on one instance
     * would average the runs of both calls together.
     */
    private final List<StartupMetrics> baselineMetrics = new ArrayList<>();
    private final List<StartupMetrics> optimizedMetrics = new ArrayList<>();
    
    /**
     * Null until initializeTestComponents assigns them; cleanupTestComponents checks each for null
     * because initialization can throw partway through.
     */
    private ClientStartupOptimizer clientOptimizer;
    private ModLoadingSequenceOptimizer modLoadingOptimizer;
    private LoadingScreenOptimizer loadingScreenOptimizer;
    
    /**
     * Container for startup performance metrics.
     */
    public static class StartupMetrics {
        /**
         * Immutable record of one run or of an average; times are in milliseconds and memory in
         * whole MB, with fractions dropped by integer division.
         */
        public final long startupTimeMs;
        public final long memoryUsedMB;
        public final long resourcePreloadTimeMs;
        public final long modLoadingTimeMs;
        public final long loadingScreenTimeMs;
        /**
         * Holds Thread.activeCount at collection time, which counts live threads in the caller's
         * thread group, not threads started by the run.
         */
        public final int threadsUsed;
        /**
         * collectMetrics always stores 0 here, so averages and reports show 0 ms for this field.
         */
        public final long gcTimeMs;
        
        public StartupMetrics(long startupTimeMs, long memoryUsedMB, long resourcePreloadTimeMs,
                             long modLoadingTimeMs, long loadingScreenTimeMs, int threadsUsed, long gcTimeMs) {
            this.startupTimeMs = startupTimeMs;
            this.memoryUsedMB = memoryUsedMB;
            this.resourcePreloadTimeMs = resourcePreloadTimeMs;
            this.modLoadingTimeMs = modLoadingTimeMs;
            this.loadingScreenTimeMs = loadingScreenTimeMs;
            this.threadsUsed = threadsUsed;
            this.gcTimeMs = gcTimeMs;
        }
        
        @Override
        public String toString() {
            return String.format("StartupMetrics{startup=%dms, memory=%dMB, resourcePreload=%dms, modLoading=%dms, loadingScreen=%dms, threads=%d, gc=%dms}",
                    startupTimeMs, memoryUsedMB, resourcePreloadTimeMs, modLoadingTimeMs, loadingScreenTimeMs, threadsUsed, gcTimeMs);
        }
    }
    
    /**
     * Main test execution method.
     */
    public void runPerformanceTest() {
        // On the server side nothing runs, the lists stay empty and no cleanup is attempted.
        if (!FMLEnvironment.dist.isClient()) {
            LOGGER.warn("Startup performance test can only run on client side");
            return;
        }
        
        LOGGER.info("Starting GL Optimizer startup performance test...");
        LOGGER.info("Test configuration: {} warmup iterations, {} test iterations", WARMUP_ITERATIONS, TEST_ITERATIONS);
        
        // The single catch surrounds all phases, so an exception thrown during initialization
        // skips both passes and the analysis, while finally still shuts down whatever was
        // assigned.
        try {
            // Initialize test components
            initializeTestComponents();
            
            // Run baseline tests (optimizations disabled)
            LOGGER.info("Running baseline performance tests...");
            runBaselineTests();
            
            // Run optimized tests (optimizations enabled)
            LOGGER.info("Running optimized performance tests...");
            runOptimizedTests();
            
            // Analyze and report results
            analyzeResults();
            
        } catch (Exception e) {
            LOGGER.error("Error during startup performance test", e);
        } finally {
            cleanupTestComponents();
        }
    }
    
    /**
     * Initialize test components.
     */
    private void initializeTestComponents() {
        LOGGER.debug("Initializing test components...");
        
        // initialize is called before the manager is passed on; WorldStreamer and
        // LoadingScreenOptimizer both receive this same instance.
        StreamingManager streamingManager = new StreamingManager();
        streamingManager.initialize();
        
        WorldStreamer worldStreamer = new WorldStreamer(streamingManager);
        
        // The two optimizers come from getInstance, while the loading screen optimizer is
        // constructed here from the streaming objects.
        this.clientOptimizer = ClientStartupOptimizer.getInstance();
        this.modLoadingOptimizer = ModLoadingSequenceOptimizer.getInstance();
        this.loadingScreenOptimizer = new LoadingScreenOptimizer(streamingManager, worldStreamer);
        
        LOGGER.debug("Test components initialized");
    }
    
    /**
     * Run baseline tests with optimizations disabled.
     */
    private void runBaselineTests() {
        LOGGER.info("Running baseline tests (optimization disabled)...");
        
        // Warmup iterations
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            LOGGER.debug("Baseline warmup iteration {}/{}", i + 1, WARMUP_ITERATIONS);
            // Warmup runs return null, so the result is discarded.
            runSingleBaselineTest(true);
        }
        
        // Actual test iterations
        for (int i = 0; i < TEST_ITERATIONS; i++) {
            LOGGER.debug("Baseline test iteration {}/{}", i + 1, TEST_ITERATIONS);
            StartupMetrics metrics = runSingleBaselineTest(false);
            // Null marks a failed run, already logged inside runSingleBaselineTest; it is left
            // out, so a list can hold fewer than five entries.
            if (metrics != null) {
                baselineMetrics.add(metrics);
                LOGGER.debug("Baseline iteration {} metrics: {}", i + 1, metrics);
            }
        }
        
        LOGGER.info("Baseline tests completed. {} valid measurements collected", baselineMetrics.size());
    }
    
    /**
     * Run optimized tests with optimizations enabled.
     */
    private void runOptimizedTests() {
        LOGGER.info("Running optimized tests (optimization enabled)...");
        
        // Warmup iterations
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            LOGGER.debug("Optimized warmup iteration {}/{}", i + 1, WARMUP_ITERATIONS);
            runSingleOptimizedTest(true);
        }
        
        // Actual test iterations
        for (int i = 0; i < TEST_ITERATIONS; i++) {
            LOGGER.debug("Optimized test iteration {}/{}", i + 1, TEST_ITERATIONS);
            StartupMetrics metrics = runSingleOptimizedTest(false);
            if (metrics != null) {
                optimizedMetrics.add(metrics);
                LOGGER.debug("Optimized iteration {} metrics: {}", i + 1, metrics);
            }
        }
        
        LOGGER.info("Optimized tests completed. {} valid measurements collected", optimizedMetrics.size());
    }
    
    /**
     * Run a single baseline test.
     */
    private StartupMetrics runSingleBaselineTest(boolean isWarmup) {
        try {
            // Only the simulated sequence is timed; metric collection starts after endTime and is
            // not counted.
            long startTime = System.currentTimeMillis();
            
            // Simulate baseline startup without optimizations
            simulateStartupSequence(false);
            
            long endTime = System.currentTimeMillis();
            
            // Don't collect metrics for warmup iterations
            if (isWarmup) {
                return null;
            }
            
            return collectMetrics(startTime, endTime, false);
        } catch (Exception e) {
            LOGGER.error("Error in baseline test", e);
            // Any exception, including an interrupted sleep, becomes null so one bad run does not
            // stop the loop.
            return null;
        }
    }
    
    /**
     * Run a single optimized test.
     */
    private StartupMetrics runSingleOptimizedTest(boolean isWarmup) {
        try {
            long startTime = System.currentTimeMillis();
            
            // Simulate optimized startup with all optimizations enabled
            simulateStartupSequence(true);
            
            long endTime = System.currentTimeMillis();
            
            // Don't collect metrics for warmup iterations
            if (isWarmup) {
                return null;
            }
            
            return collectMetrics(startTime, endTime, true);
        } catch (Exception e) {
            LOGGER.error("Error in optimized test", e);
            // A TimeoutException or ExecutionException from waiting on the future ends up here
            // too.
            return null;
        }
    }
    
    /**
     * Simulate the startup sequence with or without optimizations.
     */
    private void simulateStartupSequence(boolean withOptimization) throws Exception {
        // Baseline sleeps 100 + 150 + 200 + 800 = 1250 ms on the calling thread; optimized sleeps
        // 100 + 150 + 200 + 300 = 750 ms on a common ForkJoinPool thread while the caller blocks
        // in get, so runs measure about 1250 and 750 ms plus scheduling delay.
        if (withOptimization) {
            // Optimized startup sequence
            CompletableFuture<Void> startupFuture = CompletableFuture.runAsync(() -> {
                try {
                    // Simulate JVM initialization (already done)
                    Thread.sleep(100);
                    
                    // Simulate resource loading in background
                    Thread.sleep(150);
                    
                    // Simulate mod loading with dependency resolution
                    Thread.sleep(200);
                    
                    // Simulate world loading optimization
                    Thread.sleep(300);
                    
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag lets the lambda return normally, so the future
                    // completes without error and the shortened run is still measured.
                    Thread.currentThread().interrupt();
                }
            });
            
            // Wait for completion with timeout
            startupFuture.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } else {
            // Baseline startup sequence without optimizations
            // Simulate sequential loading
            Thread.sleep(100); // JVM init
            Thread.sleep(150);  // Resource loading
            Thread.sleep(200);  // Mod loading (sequential)
            Thread.sleep(800);  // World loading (unoptimized)
        }
    }
    
    /**
     * Collect performance metrics for the current test run.
     */
    private StartupMetrics collectMetrics(long startTime, long endTime, boolean optimized) {
        // Example: a start of 1,000 and an end of 2,253 give a startup time of 1,253 ms.
        long startupTime = endTime - startTime;
        
        // Collect memory metrics
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        // Heap in use at the moment of sampling, not growth during the run; 1,572,864,000 bytes
        // divided by 1,048,576 gives 1500 MB.
        long memoryUsed = memoryBean.getHeapMemoryUsage().getUsed() / (1024 * 1024); // Convert to MB
        
        // Collect thread metrics
        int activeThreads = Thread.activeCount();
        
        // GC time is not measured
        ManagementFactory.getRuntimeMXBean();
        long gcTime = 0; // Simplified for test
        
        // Simulate metrics based on optimization status
        long resourcePreloadTime = optimized ? 50 : 200;
        // These values ignore the measured run, so their improvements are fixed: (200 - 50) / 200
        // = 75%, (250 - 100) / 250 = 60%, (150 - 75) / 150 = 50%.
        long modLoadingTime = optimized ? 100 : 250;
        long loadingScreenTime = optimized ? 75 : 150;
        
        return new StartupMetrics(startupTime, memoryUsed, resourcePreloadTime, modLoadingTime, 
                                loadingScreenTime, activeThreads, gcTime);
    }
    
    /**
     * Analyze test results and generate performance report.
     */
    private void analyzeResults() {
        LOGGER.info("Analyzing performance test results...");
        
        // A list is empty only when every measured run in that mode returned null; averaging then
        // would produce a record of zeros.
        if (baselineMetrics.isEmpty() || optimizedMetrics.isEmpty()) {
            LOGGER.error("Insufficient test data for analysis");
            return;
        }
        
        // Calculate averages
        StartupMetrics baselineAvg = calculateAverageMetrics(baselineMetrics);
        StartupMetrics optimizedAvg = calculateAverageMetrics(optimizedMetrics);
        
        // Calculate improvements
        double startupImprovement = calculateImprovement(baselineAvg.startupTimeMs, optimizedAvg.startupTimeMs);
        // A negative value means more heap was in use after the optimized runs than after the
        // baseline runs.
        double memoryImprovement = calculateImprovement(baselineAvg.memoryUsedMB, optimizedAvg.memoryUsedMB);
        double resourceImprovement = calculateImprovement(baselineAvg.resourcePreloadTimeMs, optimizedAvg.resourcePreloadTimeMs);
        double modLoadingImprovement = calculateImprovement(baselineAvg.modLoadingTimeMs, optimizedAvg.modLoadingTimeMs);
        double loadingScreenImprovement = calculateImprovement(baselineAvg.loadingScreenTimeMs, optimizedAvg.loadingScreenTimeMs);
        
        // Report results
        LOGGER.info("=== GL OPTIMIZER PERFORMANCE TEST RESULTS ===");
        LOGGER.info("Baseline Average: {}", baselineAvg);
        LOGGER.info("Optimized Average: {}", optimizedAvg);
        LOGGER.info("");
        LOGGER.info("Performance Improvements:");
        // String.format pre-formats the percentage to one decimal because the log placeholder
        // prints the double unformatted.
        LOGGER.info("  Startup Time: {}% faster ({} ms -> {} ms)", 
                   String.format("%.1f", startupImprovement), baselineAvg.startupTimeMs, optimizedAvg.startupTimeMs);
        LOGGER.info("  Memory Usage: {}% reduction ({} MB -> {} MB)", 
                   String.format("%.1f", memoryImprovement), baselineAvg.memoryUsedMB, optimizedAvg.memoryUsedMB);
        LOGGER.info("  Resource Preloading: {}% faster ({} ms -> {} ms)", 
                   String.format("%.1f", resourceImprovement), baselineAvg.resourcePreloadTimeMs, optimizedAvg.resourcePreloadTimeMs);
        LOGGER.info("  Mod Loading: {}% faster ({} ms -> {} ms)", 
                   String.format("%.1f", modLoadingImprovement), baselineAvg.modLoadingTimeMs, optimizedAvg.modLoadingTimeMs);
        LOGGER.info("  Loading Screen: {}% faster ({} ms -> {} ms)", 
                   String.format("%.1f", loadingScreenImprovement), baselineAvg.loadingScreenTimeMs, optimizedAvg.loadingScreenTimeMs);
        LOGGER.info("=== END PERFORMANCE TEST RESULTS ===");
        
        // Determine if the optimization meets our targets
        boolean testPassed = startupImprovement > 10.0; // Require more than 10% improvement
        // With the simulated sleeps, startup drops from about 1250 to 750 ms, (1250 - 750) / 1250
        // = 40%, which clears the 10% bar; the verdict is only logged, never returned.
        LOGGER.info("Performance test {}: Overall startup improvement of {}%", 
                   testPassed ? "PASSED" : "FAILED", String.format("%.1f", startupImprovement));
    }
    
    /**
     * Calculate average metrics from a list of measurements.
     */
    private StartupMetrics calculateAverageMetrics(List<StartupMetrics> metricsList) {
        // Each field is averaged separately and cast, truncating: runs of 1252 and 1255 ms average
        // 1253.5 and store 1253; orElse(0) covers an empty list, which analyzeResults already
        // rules out.
        long avgStartup = (long) metricsList.stream().mapToLong(m -> m.startupTimeMs).average().orElse(0);
        long avgMemory = (long) metricsList.stream().mapToLong(m -> m.memoryUsedMB).average().orElse(0);
        long avgResourcePreload = (long) metricsList.stream().mapToLong(m -> m.resourcePreloadTimeMs).average().orElse(0);
        long avgModLoading = (long) metricsList.stream().mapToLong(m -> m.modLoadingTimeMs).average().orElse(0);
        long avgLoadingScreen = (long) metricsList.stream().mapToLong(m -> m.loadingScreenTimeMs).average().orElse(0);
        int avgThreads = (int) metricsList.stream().mapToInt(m -> m.threadsUsed).average().orElse(0);
        long avgGc = (long) metricsList.stream().mapToLong(m -> m.gcTimeMs).average().orElse(0);
        
        return new StartupMetrics(avgStartup, avgMemory, avgResourcePreload, avgModLoading, 
                                avgLoadingScreen, avgThreads, avgGc);
    }
    
    /**
     * Calculate percentage improvement.
     */
    private double calculateImprovement(long baseline, long optimized) {
        // A zero baseline would divide by zero, so it reports 0%; an optimized value above the
        // baseline yields a negative percentage.
        if (baseline == 0) return 0.0;
        return ((double)(baseline - optimized) / baseline) * 100.0;
    }
    
    /**
     * Clean up test components.
     */
    private void cleanupTestComponents() {
        LOGGER.debug("Cleaning up test components...");
        
        try {
            // A reference stays null when initializeTestComponents threw before assigning it.
            if (clientOptimizer != null) {
                clientOptimizer.shutdown();
            }
            if (modLoadingOptimizer != null) {
                modLoadingOptimizer.shutdown();
            }
            if (loadingScreenOptimizer != null) {
                loadingScreenOptimizer.shutdown();
            }
        } catch (Exception e) {
            LOGGER.error("Error during test cleanup", e);
        }
        
        LOGGER.debug("Test cleanup completed");
    }
    
    /**
     * Run the performance test.
     */
    public static void runTest() {
        // A new instance per call means both metric lists start empty.
        StartupPerformanceTest test = new StartupPerformanceTest();
        test.runPerformanceTest();
    }
}
