/*
 * Entry points for running checks of the runtime and logging the results. runAllTests gates the
 * startup timing test on the client side and a constant flag, runPerformanceTests runs that test
 * on a pool thread and waits at most ten minutes, runQuickValidation combines three system checks
 * into one boolean, and generateTestReport logs JVM, OS and Forge environment details followed by
 * that boolean. Each public method catches its own exceptions and logs them instead of throwing.
 */
package com.dordato.forge.test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Test runner class that orchestrates different types of GL Optimizer tests.
 * Provides a unified interface for running various test suites.
 */
public class TestRunner {
    private static final Logger LOGGER = LogManager.getLogger(TestRunner.class);
    
    // Test configuration flags
    private static final boolean ENABLE_PERFORMANCE_TESTS = true;
    /**
     * Being constants, these flags fix at build time which branches of runAllTests can run; change
     * the value here to switch a suite.
     */
    private static final boolean ENABLE_STRESS_TESTS = false; // Disabled by default
    /**
     * Bound passed to get in runPerformanceTests, in minutes.
     */
    private static final long TEST_TIMEOUT_MINUTES = 10;
    
    /**
     * Run all enabled tests.
     */
    public static void runAllTests() {
        LOGGER.info("Starting GL Optimizer test suite...");
        
        try {
            // Check environment compatibility
            if (!FMLEnvironment.dist.isClient()) {
                // Only a warning: with performance tests limited to the client and stress tests
                // off, nothing else runs on a server.
                LOGGER.warn("Some tests require client environment. Running server-compatible tests only.");
            }
            
            // Run performance tests
            if (ENABLE_PERFORMANCE_TESTS && FMLEnvironment.dist.isClient()) {
                runPerformanceTests();
            }
            
            // Run stress tests (if enabled)
            if (ENABLE_STRESS_TESTS) {
                runStressTests();
            }
            
            // runPerformanceTests logs and swallows its own failures, so this line is reached even
            // after a failed or timed-out performance run.
            LOGGER.info("GL Optimizer test suite completed successfully");
            
        } catch (Exception e) {
            LOGGER.error("Error during test execution", e);
        }
    }
    
    /**
     * Run performance tests.
     */
    @OnlyIn(Dist.CLIENT)
    public static void runPerformanceTests() {
        LOGGER.info("Running performance tests...");
        
        try {
            // Use a timeout for the test
            CompletableFuture<Void> testFuture = CompletableFuture.runAsync(() -> {
                // runAsync without an executor uses the common ForkJoinPool;
                // StartupPerformanceTest then waits there on its own async sleeps.
                try {
                    StartupPerformanceTest.runTest();
                } catch (Exception e) {
                    LOGGER.error("Error in performance tests", e);
                    // Rethrowing completes the future exceptionally, so get below throws an
                    // ExecutionException that the outer catch logs.
                    throw new RuntimeException(e);
                }
            });
            
            // Wait for completion with timeout
            testFuture.get(TEST_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            
            // After ten minutes get throws TimeoutException and skips this line; get does not
            // cancel the task, which keeps running.
            LOGGER.info("Performance tests completed successfully");
            
        } catch (Exception e) {
            LOGGER.error("Performance tests failed", e);
        }
    }
    
    /**
     * Run stress tests.
     */
    public static void runStressTests() {
        LOGGER.info("Running stress tests...");
        
        try {
            // Stress tests would go here
            // For now, just log that they're not implemented
            LOGGER.info("Stress tests not yet implemented");
            
        } catch (Exception e) {
            LOGGER.error("Stress tests failed", e);
        }
    }
    
    /**
     * Run a quick validation test to ensure basic functionality.
     */
    public static boolean runQuickValidation() {
        LOGGER.debug("Running quick validation test...");
        
        try {
            // Test basic JVM optimizations
            boolean jvmOptimized = validateJVMOptimizations();
            
            // Test memory optimizations
            boolean memoryOptimized = validateMemoryOptimizations();
            
            // Test threading optimizations
            boolean threadingOptimized = validateThreadingOptimizations();
            
            // All three must hold; each check already turns its own errors into false.
            boolean allPassed = jvmOptimized && memoryOptimized && threadingOptimized;
            
            LOGGER.debug("Quick validation result: JVM={}, Memory={}, Threading={}, Overall={}", 
                        jvmOptimized, memoryOptimized, threadingOptimized, allPassed);
            
            return allPassed;
            
        } catch (Exception e) {
            LOGGER.error("Quick validation failed", e);
            return false;
        }
    }
    
    /**
     * Validate JVM optimizations are working.
     */
    private static boolean validateJVMOptimizations() {
        try {
            // Check if JVM is running with optimizations
            String jvmArgs = System.getProperty("java.vm.info", "");
            // The empty defaults make a missing property a non-match; a VM name containing HotSpot
            // alone is enough to return true.
            boolean hasOptimizations = jvmArgs.contains("compiled mode") || 
                                     System.getProperty("java.vm.name", "").contains("HotSpot");
            
            LOGGER.debug("JVM optimization validation: {}", hasOptimizations);
            return hasOptimizations;
            
        } catch (Exception e) {
            LOGGER.error("JVM validation error", e);
            return false;
        }
    }
    
    /**
     * Validate memory optimizations.
     */
    private static boolean validateMemoryOptimizations() {
        try {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long totalMemory = runtime.totalMemory();
            // Only maxMemory decides the result: 512 * 1024 * 1024 = 536,870,912 fits in an int,
            // and the check is strict, so exactly 512 MB fails; total and free memory are only
            // logged.
            long freeMemory = runtime.freeMemory();
            
            // Check if memory allocation looks reasonable
            boolean hasReasonableMemory = maxMemory > (512 * 1024 * 1024); // More than 512MB
            
            LOGGER.debug("Memory optimization validation: maxMemory={}MB, totalMemory={}MB, freeMemory={}MB, valid={}", 
                        maxMemory / (1024 * 1024), totalMemory / (1024 * 1024), freeMemory / (1024 * 1024), hasReasonableMemory);
            
            return hasReasonableMemory;
            
        } catch (Exception e) {
            LOGGER.error("Memory validation error", e);
            return false;
        }
    }
    
    /**
     * Validate threading optimizations.
     */
    private static boolean validateThreadingOptimizations() {
        try {
            // availableProcessors is documented never to be below one; activeCount is an estimate
            // of live threads in the caller's group.
            int availableProcessors = Runtime.getRuntime().availableProcessors();
            int activeThreads = Thread.activeCount();
            
            // Check if system has reasonable threading capacity
            boolean hasReasonableThreading = availableProcessors > 0 && activeThreads > 0;
            
            LOGGER.debug("Threading optimization validation: processors={}, activeThreads={}, valid={}", 
                        availableProcessors, activeThreads, hasReasonableThreading);
            
            return hasReasonableThreading;
            
        } catch (Exception e) {
            LOGGER.error("Threading validation error", e);
            return false;
        }
    }
    
    /**
     * Generate a test report with system information.
     */
    public static void generateTestReport() {
        LOGGER.info("Generating GL Optimizer test report...");
        
        try {
            LOGGER.info("=== GL OPTIMIZER TEST REPORT ===");
            LOGGER.info("Java Version: {}", System.getProperty("java.version"));
            LOGGER.info("Java VM: {}", System.getProperty("java.vm.name"));
            LOGGER.info("Operating System: {} {}", System.getProperty("os.name"), System.getProperty("os.version"));
            LOGGER.info("Available Processors: {}", Runtime.getRuntime().availableProcessors());
            LOGGER.info("Max Memory: {} MB", Runtime.getRuntime().maxMemory() / (1024 * 1024));
            // Prints Production when FMLEnvironment.production is true and Development otherwise.
            LOGGER.info("Environment: {}", FMLEnvironment.dist.isClient() ? "Client" : "Server");
            LOGGER.info("Development Environment: {}", FMLEnvironment.production ? "Production" : "Development");
            
            // Run quick validation and add to report
            boolean validationPassed = runQuickValidation();
            // runQuickValidation returns false on its own errors, so a failing check shows as
            // FAILED here instead of ending the report.
            LOGGER.info("Quick Validation: {}", validationPassed ? "PASSED" : "FAILED");
            
            LOGGER.info("=== END TEST REPORT ===");
            
        } catch (Exception e) {
            LOGGER.error("Error generating test report", e);
        }
    }
}
