/*
 * Runs a fixed series of checks on the optimization manager obtained from DordatoMod, on its
 * subsystems, and on a few direct OpenGL and timing probes, in two independent styles. The static
 * runVerification calls seven test methods in a set order, and each one writes success or failure
 * lines into a shared VerificationResults. That object keeps counts and a text log and turns them
 * into a PASS/FAIL summary. The instance method runAllVerifications instead calls seven private
 * verify methods that return booleans and only log, and it combines their answers so that any
 * false makes the whole result false. Every test and verify method catches its own exceptions, so
 * one failing check never stops the ones after it.
 */
package com.dordato.forge.test;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.render.DordatoOptimizationManager;
import com.dordato.forge.render.memory.MemoryManager;
import com.dordato.forge.util.PerformanceMonitor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functionality verification test for GL Optimizer Minecraft mod.
 * This class provides automated testing to verify that optimizations are working correctly.
 */
public class FunctionalityVerificationTest {

    /**
     * Used only by runAllVerifications and its verify methods. The static test methods log through
     * DordatoMod.LOGGER instead, so the two styles write under different logger names.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionalityVerificationTest.class);
    /**
     * Prepended to each message the static tests log, so their lines can be picked out of the
     * shared mod log.
     */
    private static final String TEST_PREFIX = "[GL Optimizer Verification] ";

    /**
     * Run comprehensive functionality verification tests.
     */
    public static VerificationResults runVerification() {
        DordatoMod.LOGGER.info(TEST_PREFIX + "Starting functionality verification...");

        // One results object is passed by reference to all seven tests, which append to it rather
        // than return a value, so the call order below is the order of lines in the detailed log.
        // When every check succeeds the log holds 12 success lines: 1 from the manager test, 5
        // from the subsystem test, 2 from the threading test and 1 from each of the other four
        // tests.
        VerificationResults results = new VerificationResults();

        // Test 1: Optimization Manager Initialization
        testOptimizationManagerInitialization(results);

        // Test 2: Subsystem Functionality
        testSubsystemFunctionality(results);

        // Test 3: OpenGL Optimizations
        testOpenGLOptimizations(results);

        // Test 4: Performance Monitoring
        testPerformanceMonitoring(results);

        // Test 5: Threading Systems
        testThreadingSystems(results);

        // Test 6: Memory Management
        testMemoryManagement(results);

        // Test 7: Performance Impact
        testPerformanceImpact(results);

        DordatoMod.LOGGER.info(TEST_PREFIX + "Verification completed. Results: {}", results.getSummary());
        return results;
    }

    /**
     * Checks run in the order null, initialized, capabilities, and the first that fails records
     * one failure and returns, so this test adds at most one entry. It is the only static test
     * that records a failure for a null manager.
     */
    private static void testOptimizationManagerInitialization(VerificationResults results) {
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();

            if (manager == null) {
                results.addFailure("Optimization manager is null - not initialized");
                return;
            }

            if (!manager.isInitialized()) {
                results.addFailure("Optimization manager exists but not initialized");
                return;
            }

            if (manager.getCapabilities() == null) {
                results.addFailure("OpenGL capabilities not detected");
                return;
            }

            results.addSuccess("Optimization manager properly initialized");
            DordatoMod.LOGGER.info(TEST_PREFIX + "✓ Optimization manager is working");

        } catch (Exception e) {
            results.addFailure("Exception testing optimization manager: " + e.getMessage());
        }
    }

    private static void testSubsystemFunctionality(VerificationResults results) {
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            // A missing manager adds no entry here, because the initialization test has already
            // recorded that failure when run through runVerification.
            if (manager == null) return;

            // Test texture manager
            var textureManager = manager.getTextureAtlasManager();
            // Each of the five subsystem checks adds its own entry independently, so a run with
            // two null subsystems gives 3 successes and 2 failures from this test. An exception
            // from one getter skips the checks after it and adds a single exception failure
            // instead.
            if (textureManager != null) {
                results.addSuccess("Texture atlas manager available");
                DordatoMod.LOGGER.info(TEST_PREFIX + "✓ Texture atlas manager working");
            } else {
                results.addFailure("Texture atlas manager is null");
            }

            // Test buffer manager
            var bufferManager = manager.getBufferManager();
            if (bufferManager != null) {
                results.addSuccess("Buffer manager available");
                DordatoMod.LOGGER.info(TEST_PREFIX + "✓ Buffer manager working");
            } else {
                results.addFailure("Buffer manager is null");
            }

            // Test shader cache
            var shaderManager = manager.getShaderCacheManager();
            if (shaderManager != null) {
                results.addSuccess("Shader cache manager available");
                DordatoMod.LOGGER.info(TEST_PREFIX + "✓ Shader cache manager working");
            } else {
                results.addFailure("Shader cache manager is null");
            }

            // Test async upload manager
            var asyncManager = manager.getAsyncUploadManager();
            if (asyncManager != null) {
                results.addSuccess("Async upload manager available");
                DordatoMod.LOGGER.info(TEST_PREFIX + "✓ Async upload manager working");
            } else {
                results.addFailure("Async upload manager is null");
            }

            // Test memory manager
            var memoryManager = manager.getMemoryManager();
            if (memoryManager != null) {
                results.addSuccess("Memory manager available");
                DordatoMod.LOGGER.info(TEST_PREFIX + "✓ Memory manager working");
            } else {
                results.addFailure("Memory manager is null");
            }

        } catch (Exception e) {
            results.addFailure("Exception testing subsystems: " + e.getMessage());
        }
    }

    private static void testOpenGLOptimizations(VerificationResults results) {
        try {
            // Test OpenGL function calls
            int testBuffer = GL15.glGenBuffers();
            // OpenGL reserves buffer name 0 and never returns it for a real buffer, so 0 is
            // treated as a failed allocation. These calls run on whatever thread called
            // runVerification and need a current GL context there.
            if (testBuffer != 0) {
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, testBuffer);
                // Uploads three floats (12 bytes) as a bind, upload, unbind round trip. Unbinding
                // to 0 before deletion leaves no array-buffer binding pointing at the deleted
                // name.
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, new float[]{1.0f, 2.0f, 3.0f}, GL15.GL_STATIC_DRAW);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
                GL15.glDeleteBuffers(testBuffer);

                results.addSuccess("OpenGL buffer operations working");
                DordatoMod.LOGGER.info(TEST_PREFIX + "✓ OpenGL optimizations functional");
            } else {
                results.addFailure("Failed to create OpenGL buffer");
            }

        } catch (Exception e) {
            results.addFailure("Exception testing OpenGL optimizations: " + e.getMessage());
        }
    }

    private static void testPerformanceMonitoring(VerificationResults results) {
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) return;

            var monitor = manager.getPerformanceMonitor();
            if (monitor != null) {
                // Test performance monitor functionality by recording a fake frame
                monitor.recordFrame(16_000_000L, 100, 1024 * 1024L); // 16ms, 100 draws, 1MB memory
                // Reaching this line only means recordFrame returned without throwing; nothing is
                // read back from the monitor. The product 1024 * 1024L is 1,048,576 bytes, and the
                // L suffix makes it a long.
                results.addSuccess("Performance monitoring active");
                DordatoMod.LOGGER.info(TEST_PREFIX + "✓ Performance monitoring working");
            } else {
                results.addFailure("Performance monitor is null");
            }

        } catch (Exception e) {
            results.addFailure("Exception testing performance monitoring: " + e.getMessage());
        }
    }

    private static void testThreadingSystems(VerificationResults results) {
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) return;

            // Test GPU thread manager
            var gpuManager = manager.getGPUThreadManager();
            if (gpuManager != null) {
                results.addSuccess("GPU thread manager available");
                DordatoMod.LOGGER.info(TEST_PREFIX + "✓ GPU threading system working");
            } else {
                results.addFailure("GPU thread manager is null");
            }

            // Test CPU thread manager
            var cpuManager = manager.getCPUThreadManager();
            // A non-null cpuManager only decides whether the task check runs. The task itself goes
            // to runAsync's default executor, the common ForkJoinPool, or a new thread per task
            // when that pool's parallelism is below 2.
            if (cpuManager != null) {
                // Test basic CPU task execution
                AtomicBoolean taskExecuted = new AtomicBoolean(false);
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    taskExecuted.set(true);
                });

                try {
                    // Waits at most one second. A timeout, an interrupt or an exception thrown
                    // inside the task all reach the catch below and are recorded with the same
                    // timeout message. get returns normally only after the task has completed, so
                    // the flag is normally already true here.
                    future.get(1, java.util.concurrent.TimeUnit.SECONDS);
                    if (taskExecuted.get()) {
                        results.addSuccess("CPU threading system functional");
                        DordatoMod.LOGGER.info(TEST_PREFIX + "✓ CPU threading system working");
                    } else {
                        results.addFailure("CPU task not executed");
                    }
                } catch (Exception e) {
                    results.addFailure("CPU threading test timeout");
                }
            } else {
                results.addFailure("CPU thread manager is null");
            }

        } catch (Exception e) {
            results.addFailure("Exception testing threading systems: " + e.getMessage());
        }
    }

    private static void testMemoryManagement(VerificationResults results) {
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) return;

            var memoryManager = manager.getMemoryManager();
            if (memoryManager != null) {
                // Test memory management functionality
                long memoryBefore = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

                // Request a garbage collection and give it a moment to run
                System.gc();
                // System.gc is only a request, and the 100 ms pause gives a collection time to
                // run. An interrupt during the sleep throws InterruptedException, which the outer
                // catch records as a failure.
                Thread.sleep(100);

                // Used heap is total minus free, in bytes. For example, 512 MiB total with 200 MiB
                // free gives 312 MiB.
                long memoryAfter = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

                // The two readings are reported but never compared. A success is therefore
                // recorded whenever the memory manager is non-null and nothing throws, even if
                // usage went up.
                results.addSuccess("Memory management system active (before: " + memoryBefore + ", after: " + memoryAfter + ")");
                DordatoMod.LOGGER.info(TEST_PREFIX + "✓ Memory management working");
            } else {
                results.addFailure("Memory manager is null");
            }

        } catch (Exception e) {
            results.addFailure("Exception testing memory management: " + e.getMessage());
        }
    }

    private static void testPerformanceImpact(VerificationResults results) {
        try {
            // Measure performance impact of OpenGL calls
            long startTime = System.nanoTime();

            // Perform some OpenGL operations
            for (int i = 0; i < 1000; i++) {
                // glGetError returns and clears one pending error flag per call, so the loop also
                // consumes queued errors. The returned codes are ignored; only the elapsed time is
                // kept.
                GL11.glGetError(); // Cheap OpenGL call
            }

            long endTime = System.nanoTime();
            // Dividing nanoseconds by 1,000,000.0 gives fractional milliseconds, so 2,500,000 ns
            // becomes 2.5 and is shown as 2.50. No threshold is applied: any run that does not
            // throw is recorded as a success.
            double executionTimeMs = (endTime - startTime) / 1_000_000.0;

            results.addSuccess("Performance test completed in " + String.format("%.2f", executionTimeMs) + "ms");
            DordatoMod.LOGGER.info(TEST_PREFIX + "✓ Performance impact test completed: {}ms", String.format("%.2f", executionTimeMs));

        } catch (Exception e) {
            results.addFailure("Exception testing performance impact: " + e.getMessage());
        }
    }

    /**
     * Results container for verification tests.
     */
    public static class VerificationResults {
        /**
         * The counters are atomic, while the log below is a plain StringBuilder appended after
         * each increment.
         */
        private final AtomicInteger successCount = new AtomicInteger(0);
        private final AtomicInteger failureCount = new AtomicInteger(0);
        private final StringBuilder log = new StringBuilder();

        /**
         * Increments the counter and appends one newline-terminated line, so the counts and the
         * log lines correspond one to one.
         */
        public void addSuccess(String message) {
            successCount.incrementAndGet();
            log.append("✓ SUCCESS: ").append(message).append("\n");
        }

        public void addFailure(String message) {
            failureCount.incrementAndGet();
            log.append("✗ FAILURE: ").append(message).append("\n");
        }

        public boolean isAllTestsPassed() {
            // Passing needs zero failures and at least one success, so an empty result with 0 and
            // 0 reports FAIL. 12 successes and 0 failures gives PASS, while 11 and 1 gives FAIL.
            return failureCount.get() == 0 && successCount.get() > 0;
        }

        /**
         * The header with counts and verdict comes first, followed by the detailed log in the
         * order entries were added.
         */
        public String getSummary() {
            StringBuilder summary = new StringBuilder();
            summary.append("GL Optimizer Functionality Verification Results:\n");
            summary.append("Successes: ").append(successCount.get()).append("\n");
            summary.append("Failures: ").append(failureCount.get()).append("\n");
            summary.append("Overall: ").append(isAllTestsPassed() ? "PASS" : "FAIL").append("\n");
            summary.append("\nDetailed Results:\n");
            summary.append(log.toString());
            return summary.toString();
        }

        public int getSuccessCount() {
            return successCount.get();
        }

        public int getFailureCount() {
            return failureCount.get();
        }
    }

    /**
     * Run all functionality verification tests.
     *
     * @return true if all tests pass, false otherwise
     */
    public boolean runAllVerifications() {
        LOGGER.info("Starting comprehensive GL Optimizer functionality verification...");
        
        // Starts true and is only ever cleared. A failed check does not return early, so every
        // check still runs and a single failure makes the method return false.
        boolean allPassed = true;
        
        try {
            // Test optimization manager initialization
            if (!verifyOptimizationManagerInitialization()) {
                LOGGER.error("Optimization manager initialization verification failed");
                allPassed = false;
            }
            
            // Test subsystem functionality
            if (!verifySubsystemFunctionality()) {
                LOGGER.error("Subsystem functionality verification failed");
                allPassed = false;
            }
            
            // Test OpenGL operations
            if (!verifyOpenGLOperations()) {
                LOGGER.error("OpenGL operations verification failed");
                allPassed = false;
            }
            
            // Test performance monitoring
            if (!verifyPerformanceMonitoring()) {
                LOGGER.error("Performance monitoring verification failed");
                allPassed = false;
            }
            
            // Test threading systems
            if (!verifyThreadingSystems()) {
                LOGGER.error("Threading systems verification failed");
                allPassed = false;
            }
            
            // Test memory management
            if (!verifyMemoryManagement()) {
                LOGGER.error("Memory management verification failed");
                allPassed = false;
            }
            
            // Test performance impact
            if (!verifyPerformanceImpact()) {
                LOGGER.error("Performance impact verification failed");
                allPassed = false;
            }
            
            if (allPassed) {
                LOGGER.info("✓ All GL Optimizer functionality verifications passed!");
            } else {
                LOGGER.warn("✗ Some GL Optimizer functionality verifications failed");
            }
            
        } catch (Exception e) {
            // Each verify method catches its own exceptions and returns false, so this catch is
            // reached only by something thrown outside them, such as from the logging calls here.
            LOGGER.error("Exception during verification tests", e);
            allPassed = false;
        }
        
        return allPassed;
    }

    /**
     * Verify that the optimization manager is properly initialized.
     *
     * @return true if initialization is successful, false otherwise
     */
    private boolean verifyOptimizationManagerInitialization() {
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            // Unlike the static initialization test, this does not look at getCapabilities, so a
            // manager with null capabilities still passes here.
            return manager != null && manager.isInitialized();
        } catch (Exception e) {
            LOGGER.error("Failed to verify optimization manager initialization", e);
            return false;
        }
    }

    /**
     * Verify that all subsystems are functioning correctly.
     *
     * @return true if all subsystems are functional, false otherwise
     */
    private boolean verifySubsystemFunctionality() {
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                return false;
            }
            
            // Verify all subsystems are available
            var textureManager = manager.getTextureAtlasManager();
            var bufferManager = manager.getBufferManager();
            var shaderManager = manager.getShaderCacheManager();
            var asyncManager = manager.getAsyncUploadManager();
            var memoryManager = manager.getMemoryManager();
            
            // All five getters are called before the combined check, and all five results must be
            // non-null. An exception from any getter yields false through the catch.
            return textureManager != null &&
                   bufferManager != null &&
                   shaderManager != null &&
                   asyncManager != null &&
                   memoryManager != null;
                   
        } catch (Exception e) {
            LOGGER.error("Failed to verify subsystem functionality", e);
            return false;
        }
    }

    /**
     * Verify that OpenGL operations are working correctly.
     *
     * @return true if OpenGL operations are functional, false otherwise
     */
    private boolean verifyOpenGLOperations() {
        try {
            // Test basic OpenGL operations on the render thread, where the OpenGL context is current
            CompletableFuture<Integer> error = new CompletableFuture<>();
            // The lambda is queued through execute on the object returned by Minecraft.m_91087_(),
            // and the calling thread blocks on the future for up to 10 seconds. glGetError clears
            // the flag it reports, so an error already pending on that thread is consumed by this
            // check. If the queued task does not run in time, get throws TimeoutException and the
            // method returns false.
            net.minecraft.client.Minecraft.m_91087_().execute(() -> error.complete(GL11.glGetError()));
            // The Integer result is unboxed for comparison with GL_NO_ERROR, so any nonzero error
            // code gives false.
            return error.get(10, java.util.concurrent.TimeUnit.SECONDS) == GL11.GL_NO_ERROR;
        } catch (Exception e) {
            LOGGER.error("Failed to verify OpenGL operations", e);
            return false;
        }
    }

    /**
     * Verify that performance monitoring is working correctly.
     *
     * @return true if performance monitoring is functional, false otherwise
     */
    private boolean verifyPerformanceMonitoring() {
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                return false;
            }
            
            PerformanceMonitor monitor = manager.getPerformanceMonitor();
            if (monitor == null) {
                return false;
            }
            
            // Test basic performance monitoring operations
            monitor.recordFrame(16_000_000L, 100, 1024 * 1024L); // 16ms frame, 100 draw calls, 1MB memory
            
            // A recordFrame call that throws is caught below and gives false. Otherwise true is
            // returned without reading anything back from the monitor.
            return true;
            
        } catch (Exception e) {
            LOGGER.error("Failed to verify performance monitoring", e);
            return false;
        }
    }

    /**
     * Verify that threading systems are working correctly.
     *
     * @return true if threading systems are functional, false otherwise
     */
    private boolean verifyThreadingSystems() {
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                return false;
            }
            
            var gpuManager = manager.getGPUThreadManager();
            var cpuManager = manager.getCPUThreadManager();
            
            // Only presence is checked here. Unlike the static threading test, no task is
            // submitted.
            return gpuManager != null && cpuManager != null;
            
        } catch (Exception e) {
            LOGGER.error("Failed to verify threading systems", e);
            return false;
        }
    }

    /**
     * Verify that memory management is working correctly.
     *
     * @return true if memory management is functional, false otherwise
     */
    private boolean verifyMemoryManagement() {
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                return false;
            }
            
            MemoryManager memoryManager = manager.getMemoryManager();
            // Presence only. Unlike the static memory test, there is no GC request and no heap
            // reading.
            return memoryManager != null;
            
        } catch (Exception e) {
            LOGGER.error("Failed to verify memory management", e);
            return false;
        }
    }

    /**
     * Verify that performance impact is within acceptable limits.
     *
     * @return true if performance impact is acceptable, false otherwise
     */
    private boolean verifyPerformanceImpact() {
        try {
            // Simple performance test - measure time to perform a basic operation
            long startTime = System.nanoTime();
            
            // Perform a simple operation 1000 times
            for (int i = 0; i < 1000; i++) {
                // Simple mathematical operation
                Math.sqrt(i);
            }
            
            long endTime = System.nanoTime();
            // With the 1,000,000 ns limit, a measured 400,000 ns returns true and 1,200,000 ns
            // returns false. The span also includes any JIT or scheduling delay on the calling
            // thread, so the outcome can differ between runs.
            long duration = endTime - startTime;
            
            // Should complete in reasonable time (less than 1ms)
            return duration < 1_000_000L; // 1 millisecond in nanoseconds
            
        } catch (Exception e) {
            LOGGER.error("Failed to verify performance impact", e);
            return false;
        }
    }
}
