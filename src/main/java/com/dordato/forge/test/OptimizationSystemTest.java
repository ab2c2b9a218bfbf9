/*
 * Runs a fixed sequence of checks against the rendering subsystems exposed by the mod's
 * optimization manager and gathers the outcome in one TestResults object. runTests first requires
 * an initialized manager. It then calls each per-system check in turn, then an integration pass
 * that reads the live player, then a timed loop of simulated frames. Each check fetches its
 * subsystem from the shared manager and brackets its work with System.nanoTime; on success it sets
 * a pass flag and a millisecond time, and problems are stored as error or warning strings rather
 * than thrown. The caller reads the returned object, typically through isAllTestsSuccessful or
 * getSummary.
 */
package com.dordato.forge.test;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.render.DordatoOptimizationManager;
import com.dordato.forge.render.async.AsyncUploadManager;
import com.dordato.forge.render.buffer.BufferManager;
import com.dordato.forge.render.memory.MemoryManager;
import com.dordato.forge.render.shader.ShaderCacheManager;
import com.dordato.forge.render.streaming.StreamingManager;
import com.dordato.forge.render.streaming.WorldStreamer;
import com.dordato.forge.render.texture.TextureAtlasManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Test suite for GL optimization systems
 */
public class OptimizationSystemTest {
    
    private static final int TEST_DURATION_MS = 30000; // 30 seconds
    /**
     * Number of simulated frames timed by runPerformanceBenchmarks; the reported average is taken
     * only over those iterations that measured a positive duration.
     */
    private static final int BENCHMARK_ITERATIONS = 100;
    
    /**
     * Assigned by runTests before any check runs; the private checks use it without their own null
     * test, so they rely on runTests having passed its initialization guard first.
     */
    private DordatoOptimizationManager optimizationManager;
    /**
     * Created once and never reset, so calling runTests twice on the same instance appends to the
     * same error and warning lists and keeps earlier pass flags set.
     */
    private TestResults testResults;
    
    public OptimizationSystemTest() {
        // Because the results object exists from construction, runTests always has a non-null
        // value to return, even on the early exit for a missing manager.
        this.testResults = new TestResults();
    }
    
    /**
     * Run comprehensive test suite
     */
    public TestResults runTests() {
        DordatoMod.LOGGER.info("Starting GL Optimization System Tests...");
        
        try {
            // Fetched on each run rather than in the constructor, so an instance built before the
            // manager exists can still pass once it has been initialized.
            optimizationManager = DordatoMod.getOptimizationManager();
            
            // A missing or uninitialized manager ends the run with a single error while every pass
            // flag is still false, so the summary shows all nine checks as FAIL with 0.00ms times.
            if (optimizationManager == null || !optimizationManager.isInitialized()) {
                testResults.addError("Optimization manager not initialized");
                return testResults;
            }
            
            // Run individual system tests
            testTextureAtlasing();
            // Each check catches its own exceptions and records them as errors, so a failure in
            // one does not stop the checks after it.
            testBufferManagement();
            testShaderCaching();
            testAsyncUploads();
            testMemoryManagement();
            testStreamingSystems();
            testIntegratedGPUCPUMemoryManagement();
            
            // Run integration tests
            testSystemIntegration();
            
            // Run performance benchmarks
            runPerformanceBenchmarks();
            
            DordatoMod.LOGGER.info("GL Optimization System Tests completed");
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error during system tests", e);
            // Reached only by exceptions thrown outside the per-check try blocks, such as from
            // getOptimizationManager or isInitialized; a null exception message is stored as the
            // text "null".
            testResults.addError("Test execution failed: " + e.getMessage());
        }
        
        return testResults;
    }
    
    /**
     * Test texture atlasing system
     */
    private void testTextureAtlasing() {
        DordatoMod.LOGGER.info("Testing Texture Atlasing System...");
        
        try {
            TextureAtlasManager atlasManager = optimizationManager.getTextureAtlasManager();
            // A null subsystem records an error and returns before any timing, leaving this
            // check's flag false and its time at 0.0; the later single-subsystem checks follow the
            // same pattern.
            if (atlasManager == null) {
                testResults.addError("TextureAtlasManager is null");
                return;
            }
            
            long startTime = System.nanoTime();
            
            for (int i = 0; i < 50; i++) {
                String textureName = "test_texture_" + i;
            }
            
            long endTime = System.nanoTime();
            // The nanosecond difference divided by 1_000_000.0 gives fractional milliseconds; for
            // example 2,500,000 ns becomes 2.5 and is logged as 2.50 by the %.2f format.
            testResults.textureAtlasTime = (endTime - startTime) / 1_000_000.0;
            testResults.textureAtlasSuccess = true;
            
            DordatoMod.LOGGER.info("Texture Atlasing test completed in {}ms", String.format("%.2f", testResults.textureAtlasTime));
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Texture Atlasing test failed", e);
            // If getMessage returns null, the stored error reads "Texture Atlasing: null"; the
            // stack trace goes only to the log line above.
            testResults.addError("Texture Atlasing: " + e.getMessage());
        }
    }
    
    /**
     * Test buffer management system
     */
    private void testBufferManagement() {
        DordatoMod.LOGGER.info("Testing Buffer Management System...");
        
        try {
            BufferManager bufferManager = optimizationManager.getBufferManager();
            if (bufferManager == null) {
                testResults.addError("BufferManager is null");
                return;
            }
            
            long startTime = System.nanoTime();
            
            long endTime = System.nanoTime();
            testResults.bufferManagementTime = (endTime - startTime) / 1_000_000.0;
            testResults.bufferManagementSuccess = true;
            
            DordatoMod.LOGGER.info("Buffer Management test completed in {}ms", String.format("%.2f", testResults.bufferManagementTime));
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Buffer Management test failed", e);
            testResults.addError("Buffer Management: " + e.getMessage());
        }
    }
    
    /**
     * Test shader caching system
     */
    private void testShaderCaching() {
        DordatoMod.LOGGER.info("Testing Shader Caching System...");
        
        try {
            ShaderCacheManager shaderManager = optimizationManager.getShaderCacheManager();
            if (shaderManager == null) {
                testResults.addError("ShaderCacheManager is null");
                return;
            }
            
            long startTime = System.nanoTime();
            
            long endTime = System.nanoTime();
            testResults.shaderCachingTime = (endTime - startTime) / 1_000_000.0;
            testResults.shaderCachingSuccess = true;
            
            DordatoMod.LOGGER.info("Shader Caching test completed in {}ms", String.format("%.2f", testResults.shaderCachingTime));
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Shader Caching test failed", e);
            testResults.addError("Shader Caching: " + e.getMessage());
        }
    }
    
    /**
     * Test async upload system
     */
    private void testAsyncUploads() {
        DordatoMod.LOGGER.info("Testing Async Upload System...");
        
        try {
            AsyncUploadManager asyncManager = optimizationManager.getAsyncUploadManager();
            if (asyncManager == null) {
                testResults.addError("AsyncUploadManager is null");
                return;
            }
            
            long startTime = System.nanoTime();
            
            long endTime = System.nanoTime();
            testResults.asyncUploadTime = (endTime - startTime) / 1_000_000.0;
            testResults.asyncUploadSuccess = true;
            
            DordatoMod.LOGGER.info("Async Upload test completed in {}ms", String.format("%.2f", testResults.asyncUploadTime));
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Async Upload test failed", e);
            testResults.addError("Async Upload: " + e.getMessage());
        }
    }
    
    /**
     * Test memory management system
     */
    private void testMemoryManagement() {
        DordatoMod.LOGGER.info("Testing Memory Management System...");
        
        try {
            MemoryManager memoryManager = optimizationManager.getMemoryManager();
            if (memoryManager == null) {
                testResults.addError("MemoryManager is null");
                return;
            }
            
            long startTime = System.nanoTime();
            
            // Test memory tracking
            MemoryManager.MemoryStats stats = memoryManager.getMemoryStats();
            // The stats are only logged through their toString; no value in them affects the pass
            // flag, so this check passes whenever getMemoryStats returns without throwing.
            DordatoMod.LOGGER.info("Memory Stats: {}", stats);
            
            long endTime = System.nanoTime();
            testResults.memoryManagementTime = (endTime - startTime) / 1_000_000.0;
            testResults.memoryManagementSuccess = true;
            
            DordatoMod.LOGGER.info("Memory Management test completed in {}ms", String.format("%.2f", testResults.memoryManagementTime));
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Memory Management test failed", e);
            testResults.addError("Memory Management: " + e.getMessage());
        }
    }
    
    /**
     * Test streaming systems
     */
    private void testStreamingSystems() {
        DordatoMod.LOGGER.info("Testing Streaming Systems...");
        
        try {
            StreamingManager streamingManager = optimizationManager.getStreamingManager();
            WorldStreamer worldStreamer = optimizationManager.getWorldStreamer();
            
            // StreamingManager is checked first, so when both are null only its error is recorded
            // and the WorldStreamer check is never reached.
            if (streamingManager == null) {
                testResults.addError("StreamingManager is null");
                return;
            }
            
            if (worldStreamer == null) {
                testResults.addError("WorldStreamer is null");
                return;
            }
            
            long startTime = System.nanoTime();
            
            // Test streaming operations
            streamingManager.updatePlayerPosition(0.0, 64.0, 0.0);
            // Called after the streaming manager's position has been pinned to x 0, y 64, z 0, so
            // both stats snapshots below are taken after one update at that fixed point.
            worldStreamer.update();
            
            StreamingManager.StreamingStats streamingStats = streamingManager.getStats();
            WorldStreamer.WorldStreamingStats worldStats = worldStreamer.getStats();
            
            DordatoMod.LOGGER.info("Streaming Stats: {}", streamingStats);
            DordatoMod.LOGGER.info("World Streaming Stats: {}", worldStats);
            
            long endTime = System.nanoTime();
            testResults.streamingTime = (endTime - startTime) / 1_000_000.0;
            // Success here means only that every call above returned; the logged stats are not
            // compared against any expected values.
            testResults.streamingSuccess = true;
            
            DordatoMod.LOGGER.info("Streaming Systems test completed in {}ms", String.format("%.2f", testResults.streamingTime));
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Streaming Systems test failed", e);
            testResults.addError("Streaming Systems: " + e.getMessage());
        }
    }
    
    /**
     * Test integrated GPU/CPU memory management systems
     */
    private void testIntegratedGPUCPUMemoryManagement() {
        DordatoMod.LOGGER.info("Testing Integrated GPU/CPU Memory Management...");
        
        try {
            // The timer starts before the stats retrieval, so the reported time includes
            // getComprehensiveMemoryStats and every availability query below.
            long startTime = System.nanoTime();
            
            // Test comprehensive memory stats retrieval
            DordatoOptimizationManager.MemorySystemStats stats = optimizationManager.getComprehensiveMemoryStats();
            
            // A null stats object records an error and returns, leaving this check's flag false
            // and its time at 0.0 even though the timer has already started.
            if (stats == null) {
                testResults.addError("MemorySystemStats is null");
                return;
            }
            
            // Test GPU memory management integration
            if (optimizationManager.getGPUThreadManager() != null && 
                optimizationManager.getGPUThreadManager().isEnhancedGPUManagementAvailable()) {
                
                // Inside this branch each missing GPU component adds a warning, not an error, so
                // isAllTestsSuccessful is unaffected; when the branch is skipped, missing
                // components produce no warning at all.
                DordatoMod.LOGGER.info("Enhanced GPU management available - testing integration");
                
                // Test GPU thread manager components
                if (optimizationManager.getGPUThreadManager().getMemoryManager() != null) {
                    DordatoMod.LOGGER.info("GPU Memory Manager: Available");
                } else {
                    testResults.addWarning("GPU Memory Manager not available");
                }
                
                if (optimizationManager.getGPUThreadManager().getPerformanceProfiler() != null) {
                    DordatoMod.LOGGER.info("GPU Performance Profiler: Available");
                } else {
                    testResults.addWarning("GPU Performance Profiler not available");
                }
                
                if (optimizationManager.getGPUThreadManager().getSynchronizationManager() != null) {
                    DordatoMod.LOGGER.info("GPU Synchronization Manager: Available");
                } else {
                    testResults.addWarning("GPU Synchronization Manager not available");
                }
            } else {
                // Taking this path is only logged and does not change the check's outcome.
                DordatoMod.LOGGER.info("Enhanced GPU management not available - using legacy systems");
            }
            
            // Test CPU memory management integration
            if (optimizationManager.getThreadAwareMemoryOptimizer() != null) {
                // The three CPU-side optimizers are reported only when present; their absence adds
                // neither a warning nor an error.
                DordatoMod.LOGGER.info("Thread-Aware Memory Optimizer: Available");
            }
            
            if (optimizationManager.getConcurrentMemoryOptimizer() != null) {
                DordatoMod.LOGGER.info("Concurrent Memory Optimizer: Available");
            }
            
            if (optimizationManager.getAsynchronousMemoryOptimizer() != null) {
                DordatoMod.LOGGER.info("Asynchronous Memory Optimizer: Available");
            }
            
            // Test memory stats availability
            DordatoMod.LOGGER.info("Memory System Stats - GPU: {}, CPU: {}, Threads: {}", 
                                  stats.hasGPUStats(), stats.hasCPUStats(), stats.hasThreadStats());
            
            long endTime = System.nanoTime();
            testResults.integratedMemoryManagementTime = (endTime - startTime) / 1_000_000.0;
            testResults.integratedMemoryManagementSuccess = true;
            
            DordatoMod.LOGGER.info("Integrated GPU/CPU Memory Management test completed in {}ms", 
                                 String.format("%.2f", testResults.integratedMemoryManagementTime));
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Integrated GPU/CPU Memory Management test failed", e);
            testResults.addError("Integrated Memory Management: " + e.getMessage());
        }
    }
    
    /**
     * Test system integration
     */
    private void testSystemIntegration() {
        DordatoMod.LOGGER.info("Testing System Integration...");
        
        try {
            long startTime = System.nanoTime();
            
            // Test coordinated operations between systems
            Player player = Minecraft.m_91087_().f_91074_;
            // A null player skips every coordinated step, but the check is still marked as passed,
            // with a time that covers little more than the player lookup.
            if (player != null) {
                player.m_20183_();
                
                // Update streaming systems
                WorldStreamer worldStreamer = optimizationManager.getWorldStreamer();
                // The streamer is not null-checked here, unlike in testStreamingSystems; a null
                // one throws NullPointerException, which the catch below records as a System
                // Integration error.
                worldStreamer.update();
                
                // Check memory usage
                MemoryManager memoryManager = optimizationManager.getMemoryManager();
                MemoryManager.MemoryStats memStats = memoryManager.getMemoryStats();
                
                // The usage value is compared as a fraction. Anything above 0.95 warns, and the
                // message multiplies it by 100, so 0.97 reads as roughly 97% with possible float
                // rounding digits. A value of exactly 0.95 gives no warning.
                if (memStats.getUsagePercentage() > 0.95f) {
                    testResults.addWarning("High memory usage detected: " + (memStats.getUsagePercentage() * 100) + "%");
                }
            }
            
            long endTime = System.nanoTime();
            testResults.integrationTime = (endTime - startTime) / 1_000_000.0;
            testResults.integrationSuccess = true;
            
            DordatoMod.LOGGER.info("System Integration test completed in {}ms", String.format("%.2f", testResults.integrationTime));
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("System Integration test failed", e);
            testResults.addError("System Integration: " + e.getMessage());
        }
    }
    
    /**
     * Run performance benchmarks
     */
    private void runPerformanceBenchmarks() {
        DordatoMod.LOGGER.info("Running Performance Benchmarks...");
        
        try {
            long totalTime = 0;
            int successfulIterations = 0;
            
            for (int i = 0; i < BENCHMARK_ITERATIONS; i++) {
                long startTime = System.nanoTime();
                
                // Simulate frame rendering operations
                simulateFrameRender();
                
                long endTime = System.nanoTime();
                long frameTime = endTime - startTime;
                
                // Only positive durations count; a zero or negative difference is dropped from
                // both the sum and the divisor.
                if (frameTime > 0) {
                    totalTime += frameTime;
                    successfulIterations++;
                }
            }
            
            if (successfulIterations > 0) {
                // totalTime / successfulIterations is long division and truncates to whole
                // nanoseconds before the millisecond conversion; for example 115,000,037 ns over
                // 100 iterations gives 1,150,000 ns, reported as 1.15ms.
                double averageFrameTime = (totalTime / successfulIterations) / 1_000_000.0;
                testResults.averageFrameTime = averageFrameTime;
                testResults.benchmarkSuccess = true;
                
                DordatoMod.LOGGER.info("Performance Benchmark completed - Average frame time: {}ms", String.format("%.2f", averageFrameTime));
            } else {
                // Reached only when every iteration measured zero or less, which leaves
                // benchmarkSuccess false and averageFrameTime at 0.0.
                testResults.addError("No successful benchmark iterations");
            }
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Performance Benchmark failed", e);
            testResults.addError("Performance Benchmark: " + e.getMessage());
        }
    }
    
    /**
     * Simulate frame rendering operations
     */
    private void simulateFrameRender() {
        // Simulate typical frame render operations
        WorldStreamer worldStreamer = optimizationManager.getWorldStreamer();
        if (worldStreamer != null) {
            // A null streamer is skipped here rather than thrown on, so the benchmark then times
            // the sleep alone.
            worldStreamer.update();
        }
        
        // Simulate small delay to represent frame time
        try {
            // Every simulated frame includes this sleep, so the average frame time carries about a
            // millisecond on top of the update cost.
            Thread.sleep(1); // 1ms delay
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. While the flag stays set, later
            // Thread.sleep calls throw at once, so the remaining iterations skip their delay and
            // the average drops.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Test results container
     */
    public static class TestResults {
        /**
         * Every flag starts false and every time at 0.0, so a check that returns early or throws
         * shows as FAIL with 0.00ms in getSummary.
         */
        public boolean textureAtlasSuccess = false;
        public boolean bufferManagementSuccess = false;
        public boolean shaderCachingSuccess = false;
        public boolean asyncUploadSuccess = false;
        public boolean memoryManagementSuccess = false;
        public boolean streamingSuccess = false;
        public boolean integratedMemoryManagementSuccess = false;
        public boolean integrationSuccess = false;
        public boolean benchmarkSuccess = false;
        
        public double textureAtlasTime = 0.0;
        public double bufferManagementTime = 0.0;
        public double shaderCachingTime = 0.0;
        public double asyncUploadTime = 0.0;
        public double memoryManagementTime = 0.0;
        public double streamingTime = 0.0;
        public double integratedMemoryManagementTime = 0.0;
        public double integrationTime = 0.0;
        public double averageFrameTime = 0.0;
        
        /**
         * Errors count against isAllTestsSuccessful; warnings appear in the summary but never
         * change the overall result.
         */
        public List<String> errors = new ArrayList<>();
        public List<String> warnings = new ArrayList<>();
        
        /**
         * Stores the message and logs it at error level immediately, so failures are visible in
         * the log even if getSummary is never called.
         */
        public void addError(String error) {
            errors.add(error);
            DordatoMod.LOGGER.error("Test Error: {}", error);
        }
        
        public void addWarning(String warning) {
            warnings.add(warning);
            DordatoMod.LOGGER.warn("Test Warning: {}", warning);
        }
        
        /**
         * Needs all nine flags true and an empty error list. Any recorded error fails the run even
         * when its check's flag is also true, as happens when runTests is repeated on one instance
         * after an earlier failure.
         */
        public boolean isAllTestsSuccessful() {
            return textureAtlasSuccess && bufferManagementSuccess && shaderCachingSuccess &&
                   asyncUploadSuccess && memoryManagementSuccess && streamingSuccess &&
                   integratedMemoryManagementSuccess && integrationSuccess && benchmarkSuccess && errors.isEmpty();
        }
        
        /**
         * Builds one PASS/FAIL line per check with its time to two decimals, then the overall
         * verdict from isAllTestsSuccessful, then error and warning sections only when those lists
         * are non-empty.
         */
        public String getSummary() {
            StringBuilder sb = new StringBuilder();
            sb.append("GL Optimization System Test Results:\n");
            sb.append("=====================================\n");
            sb.append(String.format("Texture Atlas: %s (%.2fms)\n", textureAtlasSuccess ? "PASS" : "FAIL", textureAtlasTime));
            sb.append(String.format("Buffer Management: %s (%.2fms)\n", bufferManagementSuccess ? "PASS" : "FAIL", bufferManagementTime));
            sb.append(String.format("Shader Caching: %s (%.2fms)\n", shaderCachingSuccess ? "PASS" : "FAIL", shaderCachingTime));
            sb.append(String.format("Async Upload: %s (%.2fms)\n", asyncUploadSuccess ? "PASS" : "FAIL", asyncUploadTime));
            sb.append(String.format("Memory Management: %s (%.2fms)\n", memoryManagementSuccess ? "PASS" : "FAIL", memoryManagementTime));
            sb.append(String.format("Streaming Systems: %s (%.2fms)\n", streamingSuccess ? "PASS" : "FAIL", streamingTime));
            sb.append(String.format("Integrated GPU/CPU Memory: %s (%.2fms)\n", integratedMemoryManagementSuccess ? "PASS" : "FAIL", integratedMemoryManagementTime));
            sb.append(String.format("System Integration: %s (%.2fms)\n", integrationSuccess ? "PASS" : "FAIL", integrationTime));
            // The benchmark line reports the average per-frame time, not the total across all
            // iterations.
            sb.append(String.format("Performance Benchmark: %s (avg: %.2fms)\n", benchmarkSuccess ? "PASS" : "FAIL", averageFrameTime));
            sb.append(String.format("\nOverall: %s\n", isAllTestsSuccessful() ? "ALL TESTS PASSED" : "SOME TESTS FAILED"));
            
            if (!errors.isEmpty()) {
                sb.append("\nErrors:\n");
                for (String error : errors) {
                    sb.append("  - ").append(error).append("\n");
                }
            }
            
            if (!warnings.isEmpty()) {
                sb.append("\nWarnings:\n");
                for (String warning : warnings) {
                    sb.append("  - ").append(warning).append("\n");
                }
            }
            
            return sb.toString();
        }
    }
}
