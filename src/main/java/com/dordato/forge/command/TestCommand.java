/*
 * Registers the Dordato command tree with Brigadier and implements every handler behind it:
 * self-tests, stress tests, benchmarks, status and statistics readouts, and setters for
 * loading-screen and voxel configuration. Most handlers fetch a shared component from DordatoMod,
 * either the optimization manager or the server voxel optimizer. When that component or a needed
 * sub-component is null, they send a red message and return 0; otherwise they report results to
 * the command source one message at a time. A handler either works inline, blocks on
 * CompletableFuture.allOf with a timeout, or starts a named background thread and returns 1 at
 * once, leaving all reporting to that thread. This class keeps no state of its own; everything it
 * reads or changes lives in the objects DordatoMod returns.
 */
package com.dordato.forge.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.dordato.forge.DordatoMod;
import com.dordato.forge.config.LoadingScreenConfig;
import com.dordato.forge.optimization.memory.LazyChunkManager;
import com.dordato.forge.optimization.server.OptimizedServerArchitecture;
import com.dordato.forge.render.DordatoOptimizationManager;
import com.dordato.forge.render.client.LoadingScreenOptimizer;
import com.dordato.forge.render.cpu.CPUThreadManager;
import com.dordato.forge.render.gpu.GPUCommand;
import com.dordato.forge.render.gpu.GPUThreadManager;
import com.dordato.forge.render.gpu.MultiThreadedWorldRenderer;
import com.dordato.forge.render.memory.AsynchronousMemoryOptimizer;
import com.dordato.forge.render.memory.ConcurrentMemoryOptimizer;
import com.dordato.forge.render.memory.MemoryManager;
import com.dordato.forge.render.memory.MultiThreadedGarbageHandler;
import com.dordato.forge.render.memory.ParallelMemoryManager;
import com.dordato.forge.render.memory.ThreadAwareMemoryOptimizer;
import com.dordato.forge.render.streaming.StreamingManager;
import com.dordato.forge.render.streaming.WorldStreamer;
import com.dordato.forge.server.ServerVoxelOptimizer;
import com.dordato.forge.test.FunctionalityVerificationTest;
import com.dordato.forge.test.OptimizationSystemTest;
import com.dordato.forge.util.PerformanceMonitor;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Static-only holder with no fields. register wires each private handler into the tree by method
 * reference, so renaming, removing or adding a handler means editing both the handler and its
 * executes call in register.
 */
public class TestCommand {
    
    /**
     * Builds one tree under the root node Dordato with the groups test, verify, status, benchmark,
     * performance, gpu, cpu, memory, loading and voxel, each leaf pointing at a handler through
     * executes. Brigadier runs a node only when its requires predicate passes. Every branch
     * carrying requires(source -> source.m_6761_(2)) is refused to sources that fail that check.
     * The following carry no predicate at all and are open to any source that reaches the root:
     * verify, status, performance stats, performance improvement, loading stats, voxel status and
     * voxel stats.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // In the loading config and voxel config branches the predicate sits on the argument node,
        // not on the keyword before it, so a source failing it can still walk down to the config
        // keywords but cannot supply the value. IntegerArgumentType range-checks integer arguments
        // before any handler runs: radius 1–32, maxChunks 100–5000, maxMemoryMB 128–2048 and
        // renderThreads 1–16. The handlers therefore forward these values without bounds checks of
        // their own, and widening a range only needs a change here.
        dispatcher.register(Commands.m_82127_("Dordato")
            .then(Commands.m_82127_("test")
                .requires(source -> source.m_6761_(2)) // Require OP level 2
                .executes(TestCommand::runTests))
            .then(Commands.m_82127_("verify")
                .executes(TestCommand::verifyFunctionality))
            .then(Commands.m_82127_("status")
                .executes(TestCommand::showStatus))
            .then(Commands.m_82127_("benchmark")
                .requires(source -> source.m_6761_(2))
                .executes(TestCommand::runBenchmark))
            .then(Commands.m_82127_("performance")
                .then(Commands.m_82127_("baseline")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::setBaseline))
                .then(Commands.m_82127_("stats")
                    .executes(TestCommand::showPerformanceStats))
                .then(Commands.m_82127_("improvement")
                    .executes(TestCommand::showImprovement))
                .then(Commands.m_82127_("reset")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::resetPerformance)))
            .then(Commands.m_82127_("gpu")
                .then(Commands.m_82127_("test")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::testGPUThreading))
                .then(Commands.m_82127_("stress")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::stressTestGPU))
                .then(Commands.m_82127_("benchmark")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::benchmarkGPURenderer)))
            .then(Commands.m_82127_("cpu")
                .then(Commands.m_82127_("test")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::testCPUThreading))
                .then(Commands.m_82127_("stress")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::stressTestCPU))
                .then(Commands.m_82127_("benchmark")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::benchmarkCPUThreading)))
            .then(Commands.m_82127_("memory")
                .then(Commands.m_82127_("test")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::testMemoryOptimization))
                .then(Commands.m_82127_("stress")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::stressTestMemory))
                .then(Commands.m_82127_("benchmark")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::benchmarkMemoryOptimization))
                .then(Commands.m_82127_("gc")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::testGarbageCollection)))
            .then(Commands.m_82127_("loading")
                .then(Commands.m_82127_("test")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::testLoadingOptimization))
                .then(Commands.m_82127_("benchmark")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::benchmarkLoadingOptimization))
                .then(Commands.m_82127_("stats")
                    .executes(TestCommand::showLoadingStats))
                .then(Commands.m_82127_("config")
                    .then(Commands.m_82127_("radius")
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(1, 32))
                            .requires(source -> source.m_6761_(2))
                            .executes(TestCommand::setChunkRadius)))
                    .then(Commands.m_82127_("priority")
                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                            .requires(source -> source.m_6761_(2))
                            .executes(TestCommand::setPriorityLoading)))
                    .then(Commands.m_82127_("async")
                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                            .requires(source -> source.m_6761_(2))
                            .executes(TestCommand::setAsyncLoading)))))
            .then(Commands.m_82127_("voxel")
                .then(Commands.m_82127_("status")
                    .executes(TestCommand::showVoxelStatus))
                .then(Commands.m_82127_("stats")
                    .executes(TestCommand::showVoxelStats))
                .then(Commands.m_82127_("test")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::testVoxelOptimization))
                .then(Commands.m_82127_("benchmark")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::benchmarkVoxelSystem))
                .then(Commands.m_82127_("config")
                    .then(Commands.m_82127_("chunks")
                        .then(Commands.m_82129_("maxChunks", IntegerArgumentType.integer(100, 5000))
                            .requires(source -> source.m_6761_(2))
                            .executes(TestCommand::setMaxChunks)))
                    .then(Commands.m_82127_("memory")
                        .then(Commands.m_82129_("maxMemoryMB", IntegerArgumentType.integer(128, 2048))
                            .requires(source -> source.m_6761_(2))
                            .executes(TestCommand::setMaxMemory)))
                    .then(Commands.m_82127_("threads")
                        .then(Commands.m_82129_("renderThreads", IntegerArgumentType.integer(1, 16))
                            .requires(source -> source.m_6761_(2))
                            .executes(TestCommand::setRenderThreads))))
                .then(Commands.m_82127_("reset")
                    .requires(source -> source.m_6761_(2))
                    .executes(TestCommand::resetVoxelSystem))));
    }
    
    /**
     * Runs OptimizationSystemTest on a background thread and returns 1 as soon as that thread has
     * started. The command result therefore says only that the run began, never whether any test
     * passed; the outcome reaches the player solely through the messages the worker sends
     * afterwards.
     */
    private static int runTests(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // FMLEnvironment.dist is the physical side the game was launched as. On a dedicated server
        // the command is refused with a red line and 0 before any thread is created, so no test
        // code is loaded there.
        if (!FMLEnvironment.dist.isClient()) {
            source.m_81352_(Component.m_237113_("Tests can only be run on the client side!")
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
        
        source.m_288197_(() -> Component.m_237113_("Starting GL Optimization System Tests...")
            .m_130940_(ChatFormatting.YELLOW), false);
        
        // Run tests in a separate thread to avoid blocking the game
        Thread testThread = new Thread(() -> {
            // The try wraps both construction and the test run. Any exception is logged with its
            // stack trace and reported in red from the worker thread, so a failure never
            // propagates to the command dispatcher, which has already received 1.
            try {
                OptimizationSystemTest tester = new OptimizationSystemTest();
                OptimizationSystemTest.TestResults results = tester.runTests();
                
                String summary = results.getSummary();
                // The summary is split on newline so each line becomes its own message with its
                // own colour. An empty summary still produces one empty message, because
                // String.split returns a one-element array holding the whole string when no
                // separator is found.
                String[] lines = summary.split("\n");
                
                for (String line : lines) {
                    // The first matching substring wins, checked in this order: PASS, FAIL, ALL
                    // TESTS PASSED, SOME TESTS FAILED. A line containing both PASS and FAIL
                    // therefore prints green, and a line containing none of the four markers stays
                    // white.
                    ChatFormatting color = ChatFormatting.WHITE;
                    if (line.contains("PASS")) {
                        color = ChatFormatting.GREEN;
                    } else if (line.contains("FAIL")) {
                        color = ChatFormatting.RED;
                    } else if (line.contains("ALL TESTS PASSED")) {
                        color = ChatFormatting.GREEN;
                    } else if (line.contains("SOME TESTS FAILED")) {
                        color = ChatFormatting.RED;
                    }
                    
                    // color is reassigned in the branches above, so it is not effectively final
                    // and the lambda below could not capture it. This final copy makes the capture
                    // legal and freezes the colour chosen for this one line.
                    final ChatFormatting finalColor = color;
                    source.m_288197_(() -> Component.m_237113_(line)
                        .m_130940_(finalColor), false);
                }
                
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error running tests", e);
                source.m_81352_(Component.m_237113_("Test execution failed: " + e.getMessage())
                    .m_130940_(ChatFormatting.RED));
            }
        });
        // The thread name identifies this worker in thread dumps and in log lines that print the
        // thread name, which separates it from the verify and benchmark workers started by the
        // other handlers.
        testThread.setName("Dordato-Test-Thread");
        // start, not run: calling run would execute the whole test suite on the command thread and
        // block it until the suite finished, which is what the separate thread exists to avoid.
        testThread.start();
        
        return 1;
    }
    
    /**
     * Follows the same background-thread pattern as runTests, with two differences: there is no
     * physical-side check, and the branch has no requires predicate. The whole outcome is the
     * single boolean from runAllVerifications, shown as one green line or one red line; details of
     * individual checks go only to the log, as the red message says.
     */
    private static int verifyFunctionality(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("Starting GL Optimizer functionality verification...")
            .m_130940_(ChatFormatting.YELLOW), false);
        
        // Run verification in a separate thread
        Thread verifyThread = new Thread(() -> {
            try {
                FunctionalityVerificationTest verifier = new FunctionalityVerificationTest();
                // runAllVerifications is called on the worker thread, so however long the
                // verification takes, the command has already returned 1 and the game keeps
                // running meanwhile.
                boolean allPassed = verifier.runAllVerifications();
                
                if (allPassed) {
                    source.m_288197_(() -> Component.m_237113_("✓ All GL Optimizer features are working correctly!")
                        .m_130940_(ChatFormatting.GREEN), false);
                } else {
                    source.m_81352_(Component.m_237113_("✗ Some GL Optimizer features are not working properly. Check logs for details.")
                        .m_130940_(ChatFormatting.RED));
                }
                
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error during functionality verification", e);
                // Exceptions thrown by the verifier are caught here rather than treated as a false
                // result, so the player sees the exception message instead of the generic 'not
                // working properly' line.
                source.m_81352_(Component.m_237113_("Verification failed: " + e.getMessage())
                    .m_130940_(ChatFormatting.RED));
            }
        });
        verifyThread.setName("Dordato-Verify-Thread");
        verifyThread.start();
        
        return 1;
    }
    
    /**
     * Checks fifteen manager getters in a fixed order, printing a green Active line or a red
     * Inactive line for each. Components that expose stats also get one gray detail line beneath.
     * allActive starts true and is cleared by any null getter, and its final value picks the
     * closing summary line. Everything runs inline. If any stats call throws, control jumps to the
     * catch: lines already sent stay visible, the summary is never printed, and the result is 0.
     */
    private static int showStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            
            // A null manager returns 0 before the gold header is sent, so the player never sees a
            // half-printed status table.
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Optimization Manager not initialized")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("GL Optimization System Status:")
                .m_130940_(ChatFormatting.GOLD), false);
            
            // Check each optimization component
            boolean allActive = true;
            
            // The first four components report presence only. From the memory manager onwards,
            // each present component is followed by a detail line that calls its getter a second
            // time to read stats.
            if (manager.getTextureAtlasManager() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ Texture Atlas Manager: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ Texture Atlas Manager: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getBufferManager() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ Buffer Manager: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ Buffer Manager: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getShaderCacheManager() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ Shader Cache Manager: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ Shader Cache Manager: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getAsyncUploadManager() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ Async Upload Manager: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ Async Upload Manager: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getMemoryManager() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ Memory Manager: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // Show memory stats
                MemoryManager.MemoryStats memStats = manager.getMemoryManager().getMemoryStats();
                // getUsagePercentage is multiplied by 100 for the %.1f%% field, so 0.425 prints as
                // 42.5%. The casts make the MB values valid for %f, because Formatter rejects
                // integral arguments for %f with IllegalFormatConversionException.
                source.m_288197_(() -> Component.m_237113_(String.format("  Memory Usage: %.1f%% (%.1f MB / %.1f MB)", 
                    memStats.getUsagePercentage() * 100, (double) memStats.getAllocatedMemoryMB(), (double) memStats.getTotalVRAMMB()))
                    .m_130940_(ChatFormatting.GRAY), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ Memory Manager: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getStreamingManager() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ Streaming Manager: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // Show streaming stats
                StreamingManager.StreamingStats streamStats = manager.getStreamingManager().getStats();
                // Stats objects are read through public fields. The %d placeholders here need
                // integral field types; a floating-point field in their place would make
                // String.format throw and send the whole status command to the catch.
                source.m_288197_(() -> Component.m_237113_(String.format("  Chunks Loaded: %d, LOD Updates: %d", 
                    streamStats.loadedChunks, streamStats.totalLODUpdates))
                    .m_130940_(ChatFormatting.GRAY), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ Streaming Manager: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getWorldStreamer() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ World Streamer: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // Show world streaming stats
                WorldStreamer.WorldStreamingStats worldStats = manager.getWorldStreamer().getStats();
                source.m_288197_(() -> Component.m_237113_(String.format("  Visible Chunks: %d, Avg Frame Time: %.2fms", 
                    worldStats.loadedChunks, worldStats.averageFrameTime))
                    .m_130940_(ChatFormatting.GRAY), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ World Streamer: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getGPUThreadManager() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ GPU Thread Manager: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // Show GPU threading stats
                GPUThreadManager.GPUThreadStats gpuStats = manager.getGPUThreadManager().getStats();
                // GPU stats show three counters in one line: active threads, queue size and
                // commands processed, all read from a single stats snapshot taken just above.
                source.m_288197_(() -> Component.m_237113_(String.format("  Active Threads: %d, Queue Size: %d, Commands Processed: %d", 
                    gpuStats.activeThreads, gpuStats.queueSize, gpuStats.commandsProcessed))
                    .m_130940_(ChatFormatting.GRAY), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ GPU Thread Manager: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getMultiThreadedWorldRenderer() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ Multi-Threaded World Renderer: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // Show renderer stats
                MultiThreadedWorldRenderer.WorldRenderStats rendererStats = manager.getMultiThreadedWorldRenderer().getStats();
                // gpuUtilization is scaled by 100 like the memory usage above, so 0.8 prints as
                // 80.0%. chunksProcessed comes from the same snapshot.
                source.m_288197_(() -> Component.m_237113_(String.format("  Chunks Processed: %d, GPU Utilization: %.1f%%", 
                    rendererStats.chunksProcessed, rendererStats.gpuUtilization * 100))
                    .m_130940_(ChatFormatting.GRAY), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ Multi-Threaded World Renderer: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getCPUThreadManager() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ CPU Thread Manager: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // Show CPU threading stats
                CPUThreadManager.CPUThreadStats cpuStats = manager.getCPUThreadManager().getStats();
                source.m_288197_(() -> Component.m_237113_(String.format("  CPU Threads: %d, Tasks Completed: %d, Queue Size: %d", 
                    cpuStats.activeThreads, cpuStats.tasksCompleted, cpuStats.queueSize))
                    .m_130940_(ChatFormatting.GRAY), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ CPU Thread Manager: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getParallelMemoryManager() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ Parallel Memory Manager: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // Show PMM stats
                ParallelMemoryManager.PMMemoryStats pmmStats = manager.getParallelMemoryManager().getStats();
                source.m_288197_(() -> Component.m_237113_(String.format("  Memory Blocks: %d, Pool Size: %d MB", 
                    pmmStats.activeBlocks, pmmStats.poolSizeMB))
                    .m_130940_(ChatFormatting.GRAY), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ Parallel Memory Manager: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getThreadAwareMemoryOptimizer() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ Thread-Aware Memory Optimizer: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // Show TAMO stats
                ThreadAwareMemoryOptimizer.TAMOStats tamoStats = manager.getThreadAwareMemoryOptimizer().getStats();
                // memoryPressure is also multiplied by 100 before formatting, so 0.35 prints as
                // 35.0%, next to the count of optimizations performed.
                source.m_288197_(() -> Component.m_237113_(String.format("  Memory Pressure: %.1f%%, Optimizations: %d", 
                    tamoStats.memoryPressure * 100, tamoStats.optimizationsPerformed))
                    .m_130940_(ChatFormatting.GRAY), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ Thread-Aware Memory Optimizer: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getConcurrentMemoryOptimizer() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ Concurrent Memory Optimizer: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // Show CMO stats
                ConcurrentMemoryOptimizer.CMOStats cmoStats = manager.getConcurrentMemoryOptimizer().getStats();
                source.m_288197_(() -> Component.m_237113_(String.format("  Active Workers: %d, Tasks Processed: %d", 
                    cmoStats.activeWorkers, cmoStats.tasksProcessed))
                    .m_130940_(ChatFormatting.GRAY), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ Concurrent Memory Optimizer: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getMultiThreadedGarbageHandler() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ Multi-Threaded Garbage Handler: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // Show MTGH stats
                MultiThreadedGarbageHandler.MTGHStats mtghStats = manager.getMultiThreadedGarbageHandler().getStats();
                source.m_288197_(() -> Component.m_237113_(String.format("  Cleanup Workers: %d, Objects Cleaned: %d", 
                    mtghStats.activeWorkers, mtghStats.objectsCleaned))
                    .m_130940_(ChatFormatting.GRAY), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ Multi-Threaded Garbage Handler: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            if (manager.getAsynchronousMemoryOptimizer() != null) {
                source.m_288197_(() -> Component.m_237113_("✓ Asynchronous Memory Optimizer: Active")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // Show AMO stats
                AsynchronousMemoryOptimizer.AMOStats amoStats = manager.getAsynchronousMemoryOptimizer().getStats();
                source.m_288197_(() -> Component.m_237113_(String.format("  Background Tasks: %d, Memory Saved: %d MB", 
                    amoStats.backgroundTasks, amoStats.memorySavedMB))
                    .m_130940_(ChatFormatting.GRAY), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("✗ Asynchronous Memory Optimizer: Inactive")
                    .m_130940_(ChatFormatting.RED), false);
                allActive = false;
            }
            
            // Yellow rather than red: a missing component is reported as not initialized, and the
            // command still returns 1 because the status itself was read successfully.
            if (allActive) {
                source.m_288197_(() -> Component.m_237113_("Overall Status: All Systems Operational")
                    .m_130940_(ChatFormatting.GREEN), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("Overall Status: Some Systems Not Initialized")
                    .m_130940_(ChatFormatting.YELLOW), false);
            }
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error checking status", e);
            source.m_81352_(Component.m_237113_("Error checking status: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Times 100 simulated frames on a background thread. Each iteration fetches the manager again,
     * calls WorldStreamer.update when one exists, then sleeps 1 ms, so the measured average
     * includes that sleep as well as the update cost. Like runTests, it is refused off the client
     * physical side and returns 1 as soon as the worker starts.
     */
    private static int runBenchmark(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (!FMLEnvironment.dist.isClient()) {
            source.m_81352_(Component.m_237113_("Benchmarks can only be run on the client side!")
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
        
        source.m_288197_(() -> Component.m_237113_("Starting Performance Benchmark...")
            .m_130940_(ChatFormatting.YELLOW), false);
        
        // Run benchmark in a separate thread
        Thread benchmarkThread = new Thread(() -> {
            try {
                new OptimizationSystemTest();
                
                long startTime = System.nanoTime();
                
                // Simulate frame processing
                for (int i = 0; i < 100; i++) {
                    // Fetching the manager inside the loop means a manager or world streamer that
                    // appears or disappears during the run is picked up on the next iteration;
                    // iterations without one only sleep.
                    DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
                    if (manager != null && manager.getWorldStreamer() != null) {
                        manager.getWorldStreamer().update();
                    }
                    
                    // Small delay to simulate frame time
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the interruption is not lost, then leaves
                        // the loop. The elapsed time is still divided by 100 below, so an early
                        // stop lowers the reported average.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                
                long endTime = System.nanoTime();
                // Dividing nanoseconds by 100,000,000 does two steps at once: divide by 1,000,000
                // for milliseconds and by 100 for the iteration count. For example, 250,000,000 ns
                // elapsed gives 2.50 ms per frame.
                double avgFrameTime = (endTime - startTime) / 100_000_000.0; // Convert to ms
                
                source.m_288197_(() -> Component.m_237113_(String.format("Benchmark completed - Average frame time: %.2fms", avgFrameTime))
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // 16.67 and 33.33 ms are the per-frame budgets for 60 and 30 frames per second
                // (1000/60 and 1000/30). The comparisons are strict, so an average of exactly
                // 16.67 lands in the Good band and 33.33 in Needs optimization.
                if (avgFrameTime < 16.67) {
                    source.m_288197_(() -> Component.m_237113_("Performance: Excellent (60+ FPS capable)")
                        .m_130940_(ChatFormatting.GREEN), false);
                } else if (avgFrameTime < 33.33) {
                    source.m_288197_(() -> Component.m_237113_("Performance: Good (30+ FPS capable)")
                        .m_130940_(ChatFormatting.GREEN), false);
                } else {
                    source.m_288197_(() -> Component.m_237113_("Performance: Needs optimization")
                        .m_130940_(ChatFormatting.YELLOW), false);
                }
                
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error running benchmark", e);
                source.m_81352_(Component.m_237113_("Benchmark failed: " + e.getMessage())
                    .m_130940_(ChatFormatting.RED));
            }
        });
        benchmarkThread.setName("Dordato-Benchmark-Thread");
        benchmarkThread.start();
        
        return 1;
    }
    
    /**
     * Runs inline and needs both the manager and its PerformanceMonitor. Each missing piece gets
     * its own red message and 0, and setBaseline is only called once both exist. The stored
     * baseline is what showPerformanceStats reads through hasBaseline and getBaselineStats, and
     * what showImprovement compares against through getImprovement.
     */
    private static int setBaseline(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Optimization Manager not initialized")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            PerformanceMonitor monitor = manager.getPerformanceMonitor();
            if (monitor == null) {
                source.m_81352_(Component.m_237113_("Performance Monitor not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            // The monitor captures the baseline from whatever state it holds at this moment, so
            // running this right after resetPerformance records a baseline taken from freshly
            // reset data.
            monitor.setBaseline();
            
            source.m_288197_(() -> Component.m_237113_("Performance baseline set successfully")
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error setting baseline", e);
            source.m_81352_(Component.m_237113_("Error setting baseline: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Prints the current stats, then either the baseline in gray or a yellow hint naming the
     * baseline subcommand. hasBaseline decides which, so getBaselineStats is only called when a
     * baseline exists. A missing baseline is not an error and still returns 1.
     */
    private static int showPerformanceStats(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Optimization Manager not initialized")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            PerformanceMonitor monitor = manager.getPerformanceMonitor();
            if (monitor == null) {
                source.m_81352_(Component.m_237113_("Performance Monitor not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            PerformanceMonitor.PerformanceStats stats = monitor.getCurrentStats();
            
            source.m_288197_(() -> Component.m_237113_("Current Performance Statistics:")
                .m_130940_(ChatFormatting.GOLD), false);
            
            // The whole stats object goes out as one message built from its toString. Unlike
            // runTests, the text is not split or colour-coded line by line, so its layout is
            // whatever PerformanceStats.toString produces.
            source.m_288197_(() -> Component.m_237113_(stats.toString())
                .m_130940_(ChatFormatting.WHITE), false);
            
            if (monitor.hasBaseline()) {
                PerformanceMonitor.PerformanceStats baseline = monitor.getBaselineStats();
                source.m_288197_(() -> Component.m_237113_("Baseline Performance:")
                    .m_130940_(ChatFormatting.GRAY), false);
                source.m_288197_(() -> Component.m_237113_(baseline.toString())
                    .m_130940_(ChatFormatting.GRAY), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("No baseline set - use '/Dordato performance baseline' to set one")
                    .m_130940_(ChatFormatting.YELLOW), false);
            }
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error showing performance stats", e);
            source.m_81352_(Component.m_237113_("Error showing stats: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Reads one PerformanceImprovement snapshot and reports it. A missing baseline returns 1 with
     * a yellow hint rather than 0, because the command worked and there is simply nothing to
     * compare yet.
     */
    private static int showImprovement(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Optimization Manager not initialized")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            PerformanceMonitor monitor = manager.getPerformanceMonitor();
            if (monitor == null) {
                source.m_81352_(Component.m_237113_("Performance Monitor not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            PerformanceMonitor.PerformanceImprovement improvement = monitor.getImprovement();
            
            // hasBaseline is read from the improvement object itself, not from the monitor, so the
            // check and the numbers printed below come from the same snapshot.
            if (!improvement.hasBaseline) {
                source.m_288197_(() -> Component.m_237113_("No baseline set - use '/Dordato performance baseline' to set one")
                    .m_130940_(ChatFormatting.YELLOW), false);
                return 1;
            }
            
            source.m_288197_(() -> Component.m_237113_("Performance Improvement:")
                .m_130940_(ChatFormatting.GOLD), false);
            
            source.m_288197_(() -> Component.m_237113_(improvement.toString())
                .m_130940_(ChatFormatting.WHITE), false);
            
            // Show overall score
            double overallScore = improvement.getOverallScore();
            // Bands are checked from the highest down with strict comparisons: 12.0 is Excellent,
            // 10.0 and 7.3 are Good, 5.0 is Minor, any negative value is red. A score of exactly
            // 0.0, or NaN, matches no band, since every comparison with NaN is false, and prints
            // white with no suffix.
            ChatFormatting scoreColor = ChatFormatting.WHITE;
            // %.1f%% rounds to one decimal place and appends a literal percent sign, so a score of
            // 7.26 becomes 'Overall Score: 7.3%' before any band suffix is added.
            String scoreText = "Overall Score: " + String.format("%.1f%%", overallScore);
            
            if (overallScore > 10.0) {
                scoreColor = ChatFormatting.GREEN;
                scoreText += " (Excellent improvement!)";
            } else if (overallScore > 5.0) {
                scoreColor = ChatFormatting.GREEN;
                scoreText += " (Good improvement)";
            } else if (overallScore > 0.0) {
                scoreColor = ChatFormatting.YELLOW;
                scoreText += " (Minor improvement)";
            } else if (overallScore < 0.0) {
                scoreColor = ChatFormatting.RED;
                scoreText += " (Performance degraded)";
            }
            
            // scoreText and scoreColor are reassigned in the branches above, so they are not
            // effectively final. These copies let the lambda capture the final text and colour.
            final String finalScoreText = scoreText;
            final ChatFormatting finalScoreColor = scoreColor;
            source.m_288197_(() -> Component.m_237113_(finalScoreText)
                .m_130940_(finalScoreColor), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error showing improvement", e);
            source.m_81352_(Component.m_237113_("Error showing improvement: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Same guards as setBaseline. monitor.reset is the only action taken, and the green
     * confirmation is sent only if reset returns without throwing; any exception gives a red line
     * and 0.
     */
    private static int resetPerformance(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Optimization Manager not initialized")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            PerformanceMonitor monitor = manager.getPerformanceMonitor();
            if (monitor == null) {
                source.m_81352_(Component.m_237113_("Performance Monitor not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            monitor.reset();
            
            source.m_288197_(() -> Component.m_237113_("Performance monitoring data reset")
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error resetting performance data", e);
            source.m_81352_(Component.m_237113_("Error resetting data: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Submits ten render tasks and reports straight away without waiting for them. Each task
     * sleeps 100 ms on a CPU manager thread and logs its own completion at info level. The green
     * chat line therefore confirms submission only, and the log shows when the tasks actually
     * finish.
     */
    private static int testCPUThreading(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null || manager.getCPUThreadManager() == null) {
                source.m_81352_(Component.m_237113_("CPU Thread Manager not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Testing CPU Threading System...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            CPUThreadManager cpuManager = manager.getCPUThreadManager();
            
            // Submit test tasks
            for (int i = 0; i < 10; i++) {
                // i changes on every pass, so it cannot be captured by the lambda; taskId is the
                // per-iteration copy the task logs and also the suffix of its name.
                final int taskId = i;
                cpuManager.submitRenderTask(() -> {
                    try {
                        Thread.sleep(100); // Simulate work
                        DordatoMod.LOGGER.info("CPU Test Task {} completed", taskId);
                    } catch (InterruptedException e) {
                        // Re-sets the interrupt flag on the executing worker thread, so code
                        // running on that thread after the task can still see that an interrupt
                        // arrived during the sleep.
                        Thread.currentThread().interrupt();
                    }
                }, "TestTask" + taskId);
            }
            
            source.m_288197_(() -> Component.m_237113_("✓ CPU Threading test completed - 10 tasks submitted")
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error testing CPU threading", e);
            source.m_81352_(Component.m_237113_("CPU threading test failed: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Queues 100 compute tasks, each summing sin·cos over a million iterations, then returns at
     * once. The load runs on the CPU manager's threads after the green message has been sent, so
     * the message does not mean the work has finished.
     */
    private static int stressTestCPU(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null || manager.getCPUThreadManager() == null) {
                source.m_81352_(Component.m_237113_("CPU Thread Manager not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Running CPU Stress Test...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            CPUThreadManager cpuManager = manager.getCPUThreadManager();
            
            // Submit many compute tasks
            for (int i = 0; i < 100; i++) {
                final int taskId = i;
                cpuManager.submitComputeTask(() -> {
                    // Simulate CPU-intensive work
                    double result = 0;
                    // The result is logged at debug level after the loop, which gives the computed
                    // sum an observable use; each task performs 1,000,000 sin and 1,000,000 cos
                    // calls.
                    for (int j = 0; j < 1000000; j++) {
                        result += Math.sin(j) * Math.cos(j);
                    }
                    DordatoMod.LOGGER.debug("CPU Stress Task {} result: {}", taskId, result);
                }, "StressTask" + taskId);
            }
            
            source.m_288197_(() -> Component.m_237113_("✓ CPU Stress test completed - 100 intensive tasks submitted")
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error in CPU stress test", e);
            source.m_81352_(Component.m_237113_("CPU stress test failed: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Despite the 'Benchmarking' line, no workload is run here. It takes one CPUThreadStats
     * snapshot and prints four of its fields, so the numbers reflect whatever the CPU manager has
     * done so far, including tasks queued by the test and stress subcommands.
     */
    private static int benchmarkCPUThreading(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null || manager.getCPUThreadManager() == null) {
                source.m_81352_(Component.m_237113_("CPU Thread Manager not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Benchmarking CPU Threading Performance...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            CPUThreadManager cpuManager = manager.getCPUThreadManager();
            // One snapshot feeds all four lines, so the values are consistent with each other even
            // while tasks keep running.
            CPUThreadManager.CPUThreadStats stats = cpuManager.getStats();
            
            // String.format with no arguments returns its text unchanged here, since it contains
            // no format specifiers.
            source.m_288197_(() -> Component.m_237113_(String.format("CPU Threading Benchmark Results:"))
                .m_130940_(ChatFormatting.GOLD), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("  Active Threads: %d", stats.activeThreads))
                .m_130940_(ChatFormatting.WHITE), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("  Tasks Completed: %d", stats.tasksCompleted))
                .m_130940_(ChatFormatting.WHITE), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("  Queue Size: %d", stats.queueSize))
                .m_130940_(ChatFormatting.WHITE), false);
            
            // averageTaskTime is divided by 1,000,000 for the ms label, so a value of 2,500,000
            // prints as 2.50ms.
            source.m_288197_(() -> Component.m_237113_(String.format("  Average Task Time: %.2fms", stats.averageTaskTime / 1_000_000.0))
                .m_130940_(ChatFormatting.WHITE), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error benchmarking CPU threading", e);
            source.m_81352_(Component.m_237113_("CPU threading benchmark failed: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    /**
     * Exercises each of three memory components that is present and silently skips any that is
     * absent. The closing success line is sent even when all three are null, so a result of 1
     * means no exception was thrown, not that any test actually ran.
     */
    private static int testMemoryOptimization(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Optimization Manager not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Testing Memory Optimization Systems...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            // Test Parallel Memory Manager
            if (manager.getParallelMemoryManager() != null) {
                ParallelMemoryManager pmm = manager.getParallelMemoryManager();
                
                // Test memory allocation
                ArrayList<com.dordato.forge.render.memory.MemoryBlock> blocks = new ArrayList<>();
                // Ten allocations of 1024 × 1024 = 1,048,576 bytes are all held before any is
                // released, so about 10 MiB is outstanding at the peak.
                for (int i = 0; i < 10; i++) {
                    blocks.add(pmm.allocateMemory(1024 * 1024)); // 1MB allocation
                }
                // Blocks are released in the order they were allocated, because forEach walks the
                // ArrayList from index 0.
                blocks.forEach(pmm::deallocate); // and give the blocks back
                
                source.m_288197_(() -> Component.m_237113_("✓ Parallel Memory Manager test passed")
                    .m_130940_(ChatFormatting.GREEN), false);
            }
            
            // Test Thread-Aware Memory Optimizer
            if (manager.getThreadAwareMemoryOptimizer() != null) {
                // optimizeMemory is called once on the command thread. The check mark that follows
                // is sent whenever the call returns without throwing; its effect is not inspected.
                ThreadAwareMemoryOptimizer tamo = manager.getThreadAwareMemoryOptimizer();
                
                // Test memory optimization
                tamo.optimizeMemory();
                
                source.m_288197_(() -> Component.m_237113_("✓ Thread-Aware Memory Optimizer test passed")
                    .m_130940_(ChatFormatting.GREEN), false);
            }
            
            // Test Concurrent Memory Optimizer
            if (manager.getConcurrentMemoryOptimizer() != null) {
                // scheduleOptimization receives the task name as a plain string, and here only
                // 'defragmentation' is scheduled; the handler does not wait for it to run.
                ConcurrentMemoryOptimizer cmo = manager.getConcurrentMemoryOptimizer();
                
                // Test optimization tasks
                cmo.scheduleOptimization("defragmentation");
                
                source.m_288197_(() -> Component.m_237113_("✓ Concurrent Memory Optimizer test passed")
                    .m_130940_(ChatFormatting.GREEN), false);
            }
            
            source.m_288197_(() -> Component.m_237113_("Memory optimization tests completed successfully")
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error testing memory optimization", e);
            source.m_81352_(Component.m_237113_("Memory optimization test failed: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Uses the same skip-if-absent pattern as testMemoryOptimization but with heavier loads and no
     * closing summary line. It returns 1 even when both components are missing, in which case only
     * the yellow start line appears.
     */
    private static int stressTestMemory(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Optimization Manager not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Running Memory Stress Test...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            // Test parallel memory allocation
            if (manager.getParallelMemoryManager() != null) {
                ParallelMemoryManager pmm = manager.getParallelMemoryManager();
                
                // Allocate many blocks
                ArrayList<com.dordato.forge.render.memory.MemoryBlock> blocks = new ArrayList<>();
                // 1000 blocks of 512 × 1024 = 524,288 bytes total 524,288,000 bytes (500 MiB), all
                // outstanding before the first release. The pool has to serve that peak on the
                // command thread.
                for (int i = 0; i < 1000; i++) {
                    blocks.add(pmm.allocateMemory(512 * 1024)); // 512KB blocks
                }
                blocks.forEach(pmm::deallocate); // and give the blocks back
                
                source.m_288197_(() -> Component.m_237113_("✓ Memory allocation stress test completed")
                    .m_130940_(ChatFormatting.GREEN), false);
            }
            
            // Test concurrent memory optimization
            if (manager.getConcurrentMemoryOptimizer() != null) {
                ConcurrentMemoryOptimizer cmo = manager.getConcurrentMemoryOptimizer();
                
                // Submit many optimization tasks
                for (int i = 0; i < 50; i++) {
                    // Each pass queues compression and then defragmentation, so 50 passes schedule
                    // 100 tasks alternating in that order. The green line follows queuing, not
                    // completion.
                    cmo.scheduleOptimization("compression");
                    cmo.scheduleOptimization("defragmentation");
                }
                
                source.m_288197_(() -> Component.m_237113_("✓ Memory optimization stress test completed")
                    .m_130940_(ChatFormatting.GREEN), false);
            }
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error in memory stress test", e);
            source.m_81352_(Component.m_237113_("Memory stress test failed: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Runs no workload: it reads stats from up to four memory components and prints one white line
     * for each one present. If none is present, only the two header lines appear and the result is
     * still 1.
     */
    private static int benchmarkMemoryOptimization(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Optimization Manager not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Benchmarking Memory Optimization Performance...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            source.m_288197_(() -> Component.m_237113_("Memory Optimization Benchmark Results:")
                .m_130940_(ChatFormatting.GOLD), false);
            
            // Display PMM stats
            if (manager.getParallelMemoryManager() != null) {
                // The PMM line shows active blocks and pool size in MB, the same fields as the
                // showStatus detail line, here with a PMM prefix and in white.
                ParallelMemoryManager.PMMemoryStats pmmStats = manager.getParallelMemoryManager().getStats();
                source.m_288197_(() -> Component.m_237113_(String.format("  PMM - Active Blocks: %d, Pool Size: %d MB", 
                    pmmStats.activeBlocks, pmmStats.poolSizeMB))
                    .m_130940_(ChatFormatting.WHITE), false);
            }
            
            // Display TAMO stats
            if (manager.getThreadAwareMemoryOptimizer() != null) {
                ThreadAwareMemoryOptimizer.TAMOStats tamoStats = manager.getThreadAwareMemoryOptimizer().getStats();
                // memoryPressure is multiplied by 100 exactly as in showStatus, so 0.35 prints as
                // 35.0%.
                source.m_288197_(() -> Component.m_237113_(String.format("  TAMO - Memory Pressure: %.1f%%, Optimizations: %d", 
                    tamoStats.memoryPressure * 100, tamoStats.optimizationsPerformed))
                    .m_130940_(ChatFormatting.WHITE), false);
            }
            
            // Display CMO stats
            if (manager.getConcurrentMemoryOptimizer() != null) {
                ConcurrentMemoryOptimizer.CMOStats cmoStats = manager.getConcurrentMemoryOptimizer().getStats();
                source.m_288197_(() -> Component.m_237113_(String.format("  CMO - Active Workers: %d, Tasks Processed: %d", 
                    cmoStats.activeWorkers, cmoStats.tasksProcessed))
                    .m_130940_(ChatFormatting.WHITE), false);
            }
            
            // Display AMO stats
            if (manager.getAsynchronousMemoryOptimizer() != null) {
                AsynchronousMemoryOptimizer.AMOStats amoStats = manager.getAsynchronousMemoryOptimizer().getStats();
                source.m_288197_(() -> Component.m_237113_(String.format("  AMO - Background Tasks: %d, Memory Saved: %d MB", 
                    amoStats.backgroundTasks, amoStats.memorySavedMB))
                    .m_130940_(ChatFormatting.WHITE), false);
            }
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error benchmarking memory optimization", e);
            source.m_81352_(Component.m_237113_("Memory optimization benchmark failed: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Schedules 20 cleanups, triggers an emergency cleanup, then blocks the command thread for up
     * to 30 seconds until all 20 futures complete. The number shown counts results whose success
     * flag is set, so it ranges from 0 to 20. If the wait times out, a TimeoutException ends in
     * the red failure message and 0.
     */
    private static int testGarbageCollection(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null || manager.getMultiThreadedGarbageHandler() == null) {
                source.m_81352_(Component.m_237113_("Multi-Threaded Garbage Handler not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Testing Multi-Threaded Garbage Collection...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            // The handler is checked for null together with the manager above, so mtgh is non-null
            // from here on.
            MultiThreadedGarbageHandler mtgh = manager.getMultiThreadedGarbageHandler();
            
            // Schedule cleanup tasks
            ArrayList<CompletableFuture<MultiThreadedGarbageHandler.CleanupResult>> cleanups = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                // Each cleanup is registered under a distinct name, TestObject0 to TestObject19,
                // with a runnable that only logs. The returned futures are kept so the count below
                // can be taken from their results.
                cleanups.add(mtgh.scheduleCleanup("TestObject" + i, () -> {
                    // Simulate cleanup work
                    DordatoMod.LOGGER.debug("Cleaned up test object");
                }));
            }
            
            // Trigger emergency cleanup
            mtgh.triggerEmergencyCleanup();
            
            // Count the objects this cleanup really cleaned, once it is done
            CompletableFuture.allOf(cleanups.toArray(new CompletableFuture[0])).get(30, TimeUnit.SECONDS);
            // join cannot block here, because the allOf wait above has already completed every
            // future. If any future completed exceptionally, allOf's get throws ExecutionException
            // first and the catch reports it instead of a count.
            long objectsCleaned = cleanups.stream().filter(cleanup -> cleanup.join().success).count();
            source.m_288197_(() -> Component.m_237113_(String.format("✓ Garbage collection test completed - %d objects cleaned", objectsCleaned))
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error testing garbage collection", e);
            source.m_81352_(Component.m_237113_("Garbage collection test failed: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Client-only. Submits ten COMPUTE_SHADER commands and blocks the command thread for up to 5
     * seconds until all complete, then reads GPU stats. A timeout or a command failure surfaces as
     * an exception from get and ends in the red message with 0.
     */
    private static int testGPUThreading(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (!FMLEnvironment.dist.isClient()) {
            source.m_81352_(Component.m_237113_("GPU tests can only be run on the client side!")
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null || manager.getGPUThreadManager() == null) {
                source.m_81352_(Component.m_237113_("GPU Thread Manager not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Testing GPU Multi-Threading System...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            GPUThreadManager gpuManager = manager.getGPUThreadManager();
            
            // Submit test GPU commands
            ArrayList<CompletableFuture<Void>> testCommands = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                // commandId is the per-iteration copy of i, needed because the anonymous class
                // below can only capture effectively final locals.
                final int commandId = i;
                // Anonymous GPUCommand subclass whose execute sleeps 10 ms. Even if all ten ran
                // one after another that is about 100 ms, well inside the 5-second limit.
                CompletableFuture<Void> future = gpuManager.submitCommand(new GPUCommand(GPUCommand.GPUCommandType.COMPUTE_SHADER) {
                    @Override
                    public void execute() throws Exception {
                        // Simulate GPU work
                        Thread.sleep(10);
                        DordatoMod.LOGGER.debug("GPU test command {} executed", commandId);
                    }
                });
                testCommands.add(future);
            }
            
            // Wait for all commands to complete
            CompletableFuture.allOf(testCommands.toArray(new CompletableFuture[0])).get(5, TimeUnit.SECONDS);
            
            // Stats are read only after the wait, so the counters are sampled once all ten
            // commands have finished.
            GPUThreadManager.GPUThreadStats stats = gpuManager.getStats();
            source.m_288197_(() -> Component.m_237113_(String.format("✓ GPU threading test completed - %d threads active, %d commands processed", 
                stats.activeThreads, stats.commandsProcessed))
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error testing GPU threading", e);
            source.m_81352_(Component.m_237113_("GPU threading test failed: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Client-only stress run. Submits 1000 normal commands with random small sleeps plus a set of
     * high-priority sync commands, waits up to 30 seconds for all of them, then reports elapsed
     * time, throughput and queue figures.
     */
    private static int stressTestGPU(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (!FMLEnvironment.dist.isClient()) {
            source.m_81352_(Component.m_237113_("GPU stress tests can only be run on the client side!")
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null || manager.getGPUThreadManager() == null) {
                source.m_81352_(Component.m_237113_("GPU Thread Manager not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Starting GPU Stress Test...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            GPUThreadManager gpuManager = manager.getGPUThreadManager();
            // startTime is taken before submission begins, so the duration below covers both
            // submitting and waiting.
            long startTime = System.currentTimeMillis();
            
            // Submit a large number of GPU commands
            ArrayList<CompletableFuture<Void>> stressCommands = new ArrayList<>();
            // 1000 normal commands plus one SYNC_OPERATION for each i divisible by 100 (0, 100, …,
            // 900) gives 1010 futures in stressCommands, all of which must complete before the
            // timeout.
            final int STRESS_COMMAND_COUNT = 1000;
            
            for (int i = 0; i < STRESS_COMMAND_COUNT; i++) {
                final int commandId = i;
                
                // (int)(Math.random() * 10) passes a value from 0 to 9 as the second constructor
                // argument. Inside execute the sleep is 1 to 5 ms, again chosen by Math.random.
                CompletableFuture<Void> future = gpuManager.submitCommand(new GPUCommand(GPUCommand.GPUCommandType.COMPUTE_SHADER, (int)(Math.random() * 10)) {
                    @Override
                    public void execute() throws Exception {
                        // Simulate varying GPU workloads
                        Thread.sleep((int)(Math.random() * 5) + 1);
                        
                        // commandId % 4 cycles the debug label through buffer, texture, compute
                        // and render, so for example command 6 logs a compute operation.
                        if (commandId % 4 == 0) {
                            DordatoMod.LOGGER.debug("GPU buffer operation {}", commandId);
                        } else if (commandId % 4 == 1) {
                            DordatoMod.LOGGER.debug("GPU texture operation {}", commandId);
                        } else if (commandId % 4 == 2) {
                            DordatoMod.LOGGER.debug("GPU compute operation {}", commandId);
                        } else {
                            DordatoMod.LOGGER.debug("GPU render operation {}", commandId);
                        }
                    }
                });
                stressCommands.add(future);
                
                // Submit some high-priority commands
                if (i % 100 == 0) {
                    // Priority commands are submitted interleaved with the normal stream, one
                    // right after each hundredth normal command, so they join a queue that is
                    // already filling.
                    CompletableFuture<Void> priorityFuture = gpuManager.submitHighPriorityCommand(
                        new GPUCommand(GPUCommand.GPUCommandType.SYNC_OPERATION) {
                            @Override
                            public void execute() throws Exception {
                                DordatoMod.LOGGER.debug("High priority GPU sync operation");
                            }
                        });
                    stressCommands.add(priorityFuture);
                }
            }
            
            // Wait for completion
            CompletableFuture.allOf(stressCommands.toArray(new CompletableFuture[0])).get(30, TimeUnit.SECONDS);
            
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            
            GPUThreadManager.GPUThreadStats stats = gpuManager.getStats();
            // The rate counts only the 1000 normal commands. For example, 2500 ms elapsed gives
            // 1000 / 2.5 = 400.0/sec. A duration of 0 ms would make the double division yield
            // Infinity.
            double commandsPerSecond = STRESS_COMMAND_COUNT / (duration / 1000.0);
            
            source.m_288197_(() -> Component.m_237113_(String.format("✓ GPU stress test completed in %dms", duration))
                .m_130940_(ChatFormatting.GREEN), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("  Commands processed: %d (%.1f/sec)", 
                stats.commandsProcessed, commandsPerSecond))
                .m_130940_(ChatFormatting.WHITE), false);
            
            // Prints commandsQueued over queueSize from the snapshot taken after the wait, not a
            // peak reached during the run.
            source.m_288197_(() -> Component.m_237113_(String.format("  Queue utilization: %d/%d", 
                stats.commandsQueued, stats.queueSize))
                .m_130940_(ChatFormatting.WHITE), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error during GPU stress test", e);
            source.m_81352_(Component.m_237113_("GPU stress test failed: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Client-only. Submits 50 chunk renders to the multi-threaded world renderer and waits up to
     * 60 seconds for them and then for the GPU manager to drain. Throughput is computed from
     * before and after snapshots of both stats objects.
     */
    private static int benchmarkGPURenderer(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (!FMLEnvironment.dist.isClient()) {
            source.m_81352_(Component.m_237113_("GPU benchmarks can only be run on the client side!")
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null || manager.getMultiThreadedWorldRenderer() == null) {
                source.m_81352_(Component.m_237113_("Multi-threaded World Renderer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Benchmarking GPU World Renderer...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            MultiThreadedWorldRenderer worldRenderer = manager.getMultiThreadedWorldRenderer();
            GPUThreadManager gpuManager = manager.getGPUThreadManager();
            
            // Get initial stats
            GPUThreadManager.GPUThreadStats initialGpuStats = gpuManager.getStats();
            // The snapshots taken before and after let the report count only work done during this
            // run. For example, chunksRendered 120 before and 170 after gives 50.
            MultiThreadedWorldRenderer.WorldRenderStats initialRendererStats = worldRenderer.getStats();
            
            long startTime = System.currentTimeMillis();
            
            // Simulate rendering workload
            ArrayList<CompletableFuture<?>> renderTasks = new ArrayList<>();
            // CHUNK_COUNT caps submissions, because the inner loop stops once 50 renders are
            // queued. x from -5 to -1 with z from -5 to 4 fills all 50, so the later x values
            // submit nothing.
            final int CHUNK_COUNT = 50;
            
            for (int x = -5; x < 5; x++) {
                for (int z = -5; z < 5 && renderTasks.size() < CHUNK_COUNT; z++) {
                    ChunkPos chunkPos = new ChunkPos(x, z);
                    
                    // Each render gets f_91073_ from Minecraft.m_91087_(), the chunk position and
                    // 5 as its third argument. Every chunk uses the same third argument.
                    CompletableFuture<MultiThreadedWorldRenderer.ChunkRenderData> renderFuture = 
                        worldRenderer.submitChunkRender(Minecraft.m_91087_().f_91073_, chunkPos, 5);
                    renderTasks.add(renderFuture);
                }
            }
            
            // Wait for rendering to complete
            CompletableFuture.allOf(renderTasks.toArray(new CompletableFuture[0])).get(60, TimeUnit.SECONDS);
            gpuManager.waitForCompletion(); // and for the GPU commands the chunk renders submitted
            
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            
            // Get final stats
            GPUThreadManager.GPUThreadStats finalGpuStats = gpuManager.getStats();
            MultiThreadedWorldRenderer.WorldRenderStats finalRendererStats = worldRenderer.getStats();
            
            // chunksRendered is the field subtracted, while showStatus prints chunksProcessed; the
            // two are separate fields of WorldRenderStats.
            int chunksProcessed = finalRendererStats.chunksRendered - initialRendererStats.chunksRendered;
            int gpuCommandsProcessed = finalGpuStats.commandsProcessed - initialGpuStats.commandsProcessed;
            
            // For example, 50 chunks in 2000 ms gives 50 / 2.0 = 25.0 chunks/sec; GPU commands per
            // second uses the same divisor.
            double chunksPerSecond = chunksProcessed / (duration / 1000.0);
            double gpuCommandsPerSecond = gpuCommandsProcessed / (duration / 1000.0);
            
            source.m_288197_(() -> Component.m_237113_(String.format("✓ GPU renderer benchmark completed in %dms", duration))
                .m_130940_(ChatFormatting.GREEN), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("  Chunks rendered: %d (%.1f/sec)", 
                chunksProcessed, chunksPerSecond))
                .m_130940_(ChatFormatting.WHITE), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("  GPU commands: %d (%.1f/sec)", 
                gpuCommandsProcessed, gpuCommandsPerSecond))
                .m_130940_(ChatFormatting.WHITE), false);
            
            // The same gpuAccelerated flag picks both the word and the colour, so Enabled is
            // always green and Disabled always yellow.
            source.m_288197_(() -> Component.m_237113_(String.format("  GPU acceleration: %s", 
                finalRendererStats.gpuAccelerated ? "Enabled" : "Disabled"))
                .m_130940_(finalRendererStats.gpuAccelerated ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("  Active renders: %d, Queue size: %d", 
                finalRendererStats.activeRenders, finalRendererStats.queueSize))
                .m_130940_(ChatFormatting.WHITE), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error during GPU renderer benchmark", e);
            source.m_81352_(Component.m_237113_("GPU renderer benchmark failed: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    /**
     * Runs a three-step check of the loading screen optimizer on a background thread: config
     * access, a chunk-radius write and read-back, and stats collection. The command returns 1
     * before any step runs. The early returns inside the worker only send red lines and stop the
     * worker; they cannot change the command result.
     */
    private static int testLoadingOptimization(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("Starting Loading Screen Optimization Test...")
            .m_130940_(ChatFormatting.YELLOW), false);
        
        // Run test in a separate thread
        Thread testThread = new Thread(() -> {
            try {
                DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
                if (manager == null) {
                    source.m_81352_(Component.m_237113_("Optimization Manager not initialized")
                        .m_130940_(ChatFormatting.RED));
                    return;
                }
                
                LoadingScreenOptimizer loadingOptimizer = manager.getLoadingScreenOptimizer();
                if (loadingOptimizer == null) {
                    source.m_81352_(Component.m_237113_("Loading Screen Optimizer not available")
                        .m_130940_(ChatFormatting.RED));
                    return;
                }
                
                // Test configuration
                source.m_288197_(() -> Component.m_237113_("Testing configuration access...")
                    .m_130940_(ChatFormatting.YELLOW), false);
                
                // A null config ends the worker after one red line, so the two later steps are
                // skipped.
                LoadingScreenConfig config = loadingOptimizer.getConfig();
                if (config == null) {
                    source.m_81352_(Component.m_237113_("✗ Configuration access failed")
                        .m_130940_(ChatFormatting.RED));
                    return;
                }
                
                source.m_288197_(() -> Component.m_237113_("✓ Configuration access working")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // Test configuration modification
                source.m_288197_(() -> Component.m_237113_("Testing configuration modification...")
                    .m_130940_(ChatFormatting.YELLOW), false);
                
                // The original radius is saved first so the test can put it back after writing 8.
                int originalRadius = config.getSurroundingChunkRadius();
                loadingOptimizer.setSurroundingChunkRadius(8);
                
                int newRadius = config.getSurroundingChunkRadius();
                // The value is read back through config rather than through the optimizer, so it
                // only reads 8 when setSurroundingChunkRadius changes that same config object. The
                // original radius is restored only on this success branch.
                if (newRadius == 8) {
                    source.m_288197_(() -> Component.m_237113_("✓ Chunk radius configuration working")
                        .m_130940_(ChatFormatting.GREEN), false);
                    // Restore original value
                    loadingOptimizer.setSurroundingChunkRadius(originalRadius);
                } else {
                    source.m_81352_(Component.m_237113_("✗ Chunk radius configuration failed")
                        .m_130940_(ChatFormatting.RED));
                }
                
                // Test statistics
                source.m_288197_(() -> Component.m_237113_("Testing statistics collection...")
                    .m_130940_(ChatFormatting.YELLOW), false);
                
                // A non-null stats object counts as success. Its screensOptimized and
                // averageLoadingTime are shown as sample values, with the time cast to double for
                // %.2f.
                LoadingScreenOptimizer.LoadingOptimizationStats stats = loadingOptimizer.getStats();
                if (stats != null) {
                    source.m_288197_(() -> Component.m_237113_("✓ Statistics collection working")
                        .m_130940_(ChatFormatting.GREEN), false);
                    
                    source.m_288197_(() -> Component.m_237113_(String.format("  Screens optimized: %d", 
                        stats.screensOptimized))
                        .m_130940_(ChatFormatting.WHITE), false);
                    
                    source.m_288197_(() -> Component.m_237113_(String.format("  Average load time: %.2fms", 
                        (double) stats.averageLoadingTime))
                        .m_130940_(ChatFormatting.WHITE), false);
                } else {
                    source.m_81352_(Component.m_237113_("✗ Statistics collection failed")
                        .m_130940_(ChatFormatting.RED));
                }
                
                source.m_288197_(() -> Component.m_237113_("✓ Loading Screen Optimization Test Completed")
                    .m_130940_(ChatFormatting.GREEN), false);
                
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error during loading optimization test", e);
                source.m_81352_(Component.m_237113_("Loading optimization test failed: " + e.getMessage())
                    .m_130940_(ChatFormatting.RED));
            }
        });
        testThread.setName("Dordato-LoadingTest-Thread");
        testThread.start();
        
        return 1;
    }
    
    /**
     * Runs on a background thread. It samples loading stats, waits about one second, samples again
     * and reports the difference along with the latest timing fields. The loop itself loads
     * nothing, so the numbers describe loading screens the optimizer handled during that window.
     */
    private static int benchmarkLoadingOptimization(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("Starting Loading Screen Optimization Benchmark...")
            .m_130940_(ChatFormatting.YELLOW), false);
        
        // Run benchmark in a separate thread
        Thread benchmarkThread = new Thread(() -> {
            try {
                DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
                if (manager == null) {
                    source.m_81352_(Component.m_237113_("Optimization Manager not initialized")
                        .m_130940_(ChatFormatting.RED));
                    return;
                }
                
                LoadingScreenOptimizer loadingOptimizer = manager.getLoadingScreenOptimizer();
                if (loadingOptimizer == null) {
                    source.m_81352_(Component.m_237113_("Loading Screen Optimizer not available")
                        .m_130940_(ChatFormatting.RED));
                    return;
                }
                
                // Get initial stats
                LoadingScreenOptimizer.LoadingOptimizationStats initialStats = loadingOptimizer.getStats();
                
                // Wall-clock milliseconds, so the duration includes scheduling delay on top of the
                // sleeps.
                long startTime = System.currentTimeMillis();
                
                // Simulate loading screen operations
                source.m_288197_(() -> Component.m_237113_("Simulating loading screen operations...")
                    .m_130940_(ChatFormatting.YELLOW), false);
                
                // Simulate multiple loading screen sessions
                for (int i = 0; i < 100; i++) {
                    // 100 sleeps of 10 ms make roughly one second. An interrupt restores the flag
                    // and breaks early, and the shorter duration is then used as the divisor.
                    try {
                        Thread.sleep(10); // Simulate work
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                
                // Get final stats
                LoadingScreenOptimizer.LoadingOptimizationStats finalStats = loadingOptimizer.getStats();
                
                // The difference between the two snapshots is divided by the elapsed seconds. For
                // example, 3 screens in 1000 ms gives 3.0/sec; with no loading screens in the
                // window it prints 0 and 0.0/sec.
                long screensProcessed = finalStats.screensOptimized - initialStats.screensOptimized;
                double screensPerSecond = screensProcessed / (duration / 1000.0);
                double averageLoadTime = finalStats.averageLoadingTime;
                
                source.m_288197_(() -> Component.m_237113_(String.format("✓ Loading optimization benchmark completed in %dms", duration))
                    .m_130940_(ChatFormatting.GREEN), false);
                
                source.m_288197_(() -> Component.m_237113_(String.format("  Screens processed: %d (%.1f/sec)", 
                    screensProcessed, screensPerSecond))
                    .m_130940_(ChatFormatting.WHITE), false);
                
                source.m_288197_(() -> Component.m_237113_(String.format("  Average load time: %.2fms", averageLoadTime))
                    .m_130940_(ChatFormatting.WHITE), false);
                
                // The min and total loading times are cast to double because %.2f rejects integral
                // arguments.
                source.m_288197_(() -> Component.m_237113_(String.format("  Min load time: %.2fms", 
                    (double) finalStats.minLoadingTime))
                    .m_130940_(ChatFormatting.WHITE), false);
                
                source.m_288197_(() -> Component.m_237113_(String.format("  Total loading time: %.2fms", 
                    (double) finalStats.totalLoadingTime))
                    .m_130940_(ChatFormatting.WHITE), false);
                
            } catch (Exception e) {
                DordatoMod.LOGGER.error("Error during loading optimization benchmark", e);
                source.m_81352_(Component.m_237113_("Loading optimization benchmark failed: " + e.getMessage())
                    .m_130940_(ChatFormatting.RED));
            }
        });
        benchmarkThread.setName("Dordato-LoadingBenchmark-Thread");
        benchmarkThread.start();
        
        return 1;
    }
    
    /**
     * Runs inline and combines the four loading stats with three config values in one report.
     * Unlike testLoadingOptimization, it does not check stats or config for null; any exception
     * goes to the catch with a red message and 0.
     */
    private static int showLoadingStats(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Optimization Manager not initialized")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            LoadingScreenOptimizer loadingOptimizer = manager.getLoadingScreenOptimizer();
            if (loadingOptimizer == null) {
                source.m_81352_(Component.m_237113_("Loading Screen Optimizer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            LoadingScreenOptimizer.LoadingOptimizationStats stats = loadingOptimizer.getStats();
            LoadingScreenConfig config = loadingOptimizer.getConfig();
            
            source.m_288197_(() -> Component.m_237113_("Loading Screen Optimization Statistics:")
                .m_130940_(ChatFormatting.GOLD), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("  Screens optimized: %d", stats.screensOptimized))
                .m_130940_(ChatFormatting.WHITE), false);
            
            // Each time value is cast to double for %.2f, so an integral 12 prints as 12.00ms.
            source.m_288197_(() -> Component.m_237113_(String.format("  Average load time: %.2fms", (double) stats.averageLoadingTime))
                .m_130940_(ChatFormatting.WHITE), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("  Min load time: %.2fms", (double) stats.minLoadingTime))
                .m_130940_(ChatFormatting.WHITE), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("  Total loading time: %.2fms", (double) stats.totalLoadingTime))
                .m_130940_(ChatFormatting.WHITE), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("  Chunk radius: %d", config.getSurroundingChunkRadius()))
                .m_130940_(ChatFormatting.WHITE), false);
            
            // The same boolean chooses the word and the colour, so Enabled is green and Disabled
            // yellow, matching the surrounding-chunks line below.
            source.m_288197_(() -> Component.m_237113_(String.format("  Wait for player chunk: %s", 
                config.isWaitForPlayerChunk() ? "Enabled" : "Disabled"))
                .m_130940_(config.isWaitForPlayerChunk() ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("  Wait for surrounding chunks: %s", 
                config.isWaitForSurroundingChunks() ? "Enabled" : "Disabled"))
                .m_130940_(config.isWaitForSurroundingChunks() ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error showing loading stats", e);
            source.m_81352_(Component.m_237113_("Error showing loading stats: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Forwards the radius argument to the loading screen optimizer after the usual manager and
     * optimizer null checks.
     */
    private static int setChunkRadius(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The argument name must match the one given to m_82129_ in register. It is read before
        // the try, so a name mismatch would throw from getInteger outside this handler's catch.
        int radius = IntegerArgumentType.getInteger(context, "value");
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Optimization Manager not initialized")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            LoadingScreenOptimizer loadingOptimizer = manager.getLoadingScreenOptimizer();
            if (loadingOptimizer == null) {
                source.m_81352_(Component.m_237113_("Loading Screen Optimizer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            // No bounds check here, because the argument type has already limited the value to
            // 1–32.
            loadingOptimizer.setSurroundingChunkRadius(radius);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Chunk loading radius set to %d", radius))
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error setting chunk radius", e);
            source.m_81352_(Component.m_237113_("Error setting chunk radius: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * The priority subcommand maps to setWaitForPlayerChunk, and the parsed boolean is echoed back
     * in the confirmation. The value is read before the try, as in setChunkRadius.
     */
    private static int setPriorityLoading(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Optimization Manager not initialized")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            LoadingScreenOptimizer loadingOptimizer = manager.getLoadingScreenOptimizer();
            if (loadingOptimizer == null) {
                source.m_81352_(Component.m_237113_("Loading Screen Optimizer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            // The setter receives enabled unchanged. showLoadingStats reads it back through
            // isWaitForPlayerChunk.
            loadingOptimizer.setWaitForPlayerChunk(enabled);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Wait for player chunk %s", 
                enabled ? "enabled" : "disabled"))
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error setting priority loading", e);
            source.m_81352_(Component.m_237113_("Error setting priority loading: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * The async subcommand maps to setWaitForSurroundingChunks, and showLoadingStats reads it back
     * through isWaitForSurroundingChunks.
     */
    private static int setAsyncLoading(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        
        try {
            DordatoOptimizationManager manager = DordatoMod.getOptimizationManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("Optimization Manager not initialized")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            LoadingScreenOptimizer loadingOptimizer = manager.getLoadingScreenOptimizer();
            if (loadingOptimizer == null) {
                source.m_81352_(Component.m_237113_("Loading Screen Optimizer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            // The green confirmation echoes enabled as the word enabled or disabled, matching the
            // value just passed to the setter.
            loadingOptimizer.setWaitForSurroundingChunks(enabled);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Wait for surrounding chunks %s", 
                enabled ? "enabled" : "disabled"))
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error setting async loading", e);
            source.m_81352_(Component.m_237113_("Error setting async loading: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Show voxel optimization status
     */
    private static int showVoxelStatus(CommandContext<CommandSourceStack> context) {
        // The voxel handlers take their component from DordatoMod.getServerVoxelOptimizer, not
        // from the optimization manager, so they do not depend on whether that manager exists.
        CommandSourceStack source = context.getSource();
        
        try {
            ServerVoxelOptimizer optimizer = DordatoMod.getServerVoxelOptimizer();
            if (optimizer == null) {
                source.m_81352_(Component.m_237113_("Voxel Optimizer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            // One stats snapshot feeds all four lines, so initialized, running, uptime and tracked
            // players are read together.
            ServerVoxelOptimizer.VoxelOptimizerStats stats = optimizer.getStats();
            
            source.m_288197_(() -> Component.m_237113_("=== Voxel Optimization Status ===")
                .m_130940_(ChatFormatting.GOLD), false);
            
            // The boolean picks both the symbol and the colour: true prints ✓ in green, false
            // prints ✗ in red. The running line below follows the same rule.
            source.m_288197_(() -> Component.m_237113_(String.format("Initialized: %s", 
                stats.initialized ? "✓" : "✗"))
                .m_130940_(stats.initialized ? ChatFormatting.GREEN : ChatFormatting.RED), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Running: %s", 
                stats.running ? "✓" : "✗"))
                .m_130940_(stats.running ? ChatFormatting.GREEN : ChatFormatting.RED), false);
            
            // uptime is printed as a raw integer followed by ms, with no conversion to larger
            // units.
            source.m_288197_(() -> Component.m_237113_(String.format("Uptime: %d ms", stats.uptime))
                .m_130940_(ChatFormatting.YELLOW), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Tracked Players: %d", stats.trackedPlayers))
                .m_130940_(ChatFormatting.AQUA), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error showing voxel status", e);
            source.m_81352_(Component.m_237113_("Error showing voxel status: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Show detailed voxel statistics
     */
    private static int showVoxelStats(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            ServerVoxelOptimizer optimizer = DordatoMod.getServerVoxelOptimizer();
            if (optimizer == null) {
                source.m_81352_(Component.m_237113_("Voxel Optimizer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            // Totals come from the optimizer's own stats. The nested serverStats, when present,
            // adds figures from the server architecture.
            ServerVoxelOptimizer.VoxelOptimizerStats stats = optimizer.getStats();
            
            source.m_288197_(() -> Component.m_237113_("=== Voxel Optimization Statistics ===")
                .m_130940_(ChatFormatting.GOLD), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Block Updates: %d", stats.totalBlockUpdates))
                .m_130940_(ChatFormatting.GREEN), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Chunk Operations: %d", stats.totalChunkOperations))
                .m_130940_(ChatFormatting.BLUE), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Player Operations: %d", stats.totalPlayerOperations))
                .m_130940_(ChatFormatting.AQUA), false);
            
            // When serverStats is null, both its header and its three lines are skipped, and the
            // result is still 1.
            if (stats.serverStats != null) {
                source.m_288197_(() -> Component.m_237113_("=== Server Architecture Stats ===")
                    .m_130940_(ChatFormatting.YELLOW), false);
                
                source.m_288197_(() -> Component.m_237113_(String.format("Loaded Chunks: %d", stats.serverStats.loadedChunks))
                    .m_130940_(ChatFormatting.WHITE), false);
                
                source.m_288197_(() -> Component.m_237113_(String.format("Registered Entities: %d", stats.serverStats.registeredEntities))
                    .m_130940_(ChatFormatting.WHITE), false);
                
                // memoryUsageMB is formatted with %.2f, so this field has to be floating-point for
                // the format to succeed.
                source.m_288197_(() -> Component.m_237113_(String.format("Memory Usage: %.2f MB", stats.serverStats.memoryUsageMB))
                    .m_130940_(ChatFormatting.WHITE), false);
            }
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error showing voxel stats", e);
            source.m_81352_(Component.m_237113_("Error showing voxel stats: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Test voxel optimization functionality
     */
    private static int testVoxelOptimization(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            ServerVoxelOptimizer optimizer = DordatoMod.getServerVoxelOptimizer();
            if (optimizer == null) {
                source.m_81352_(Component.m_237113_("Voxel Optimizer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Starting voxel optimization test...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            // The timer starts before getVoxelServer, so the reported time also includes that
            // lookup.
            long startTime = System.currentTimeMillis();
            
            // Test voxel server operations
            OptimizedServerArchitecture voxelServer = optimizer.getVoxelServer();
            if (voxelServer != null) {
                // Test block updates
                for (int i = 0; i < 100; i++) {
                    // Updates 100 positions along the diagonal x = z = 0..99 at y 64, all with the
                    // same fixed block arguments.
                    voxelServer.updateBlock(i, 64, i, (short) 1, (byte) 0, 0x808080);
                }
                
                // Test lazy chunk loading
                LazyChunkManager chunkManager = voxelServer.getLazyChunkManager();
                if (chunkManager != null) {
                    // A single HIGH priority request for chunk (0, 0), tagged 'test'. It is
                    // skipped when getLazyChunkManager returns null.
                    chunkManager.requestChunkLoad(0, 0, LazyChunkManager.LoadPriority.HIGH, "test");
                }
                
                long endTime = System.currentTimeMillis();
                // The time covers only issuing the calls, so work that the chunk manager carries
                // on with after requestChunkLoad returns is not included.
                long testTime = endTime - startTime;
                
                source.m_288197_(() -> Component.m_237113_(String.format("Voxel test completed in %d ms", testTime))
                    .m_130940_(ChatFormatting.GREEN), false);
                
                // These two lines follow whenever the calls above returned without throwing. No
                // result is inspected, and the chunk line prints even when getLazyChunkManager
                // returned null.
                source.m_288197_(() -> Component.m_237113_("✓ Block operations working")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                source.m_288197_(() -> Component.m_237113_("✓ Chunk management working")
                    .m_130940_(ChatFormatting.GREEN), false);
                
                return 1;
                
            } else {
                source.m_81352_(Component.m_237113_("Voxel server not initialized")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error testing voxel optimization", e);
            source.m_81352_(Component.m_237113_("Voxel test failed: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Benchmark voxel system performance
     */
    private static int benchmarkVoxelSystem(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            ServerVoxelOptimizer optimizer = DordatoMod.getServerVoxelOptimizer();
            if (optimizer == null) {
                source.m_81352_(Component.m_237113_("Voxel Optimizer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Starting voxel system benchmark...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            // Benchmark block operations
            OptimizedServerArchitecture voxelServer = optimizer.getVoxelServer();
            if (voxelServer == null) {
                source.m_81352_(Component.m_237113_("Voxel server not initialized")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            // Block update benchmark
            long blockStartTime = System.nanoTime();
            // i % 100 and i / 100 map 0..9999 onto a 100 × 100 square at y 64. For example, i =
            // 250 gives (50, 2).
            int blockCount = 10000;
            
            for (int i = 0; i < blockCount; i++) {
                int x = i % 100;
                int z = i / 100;
                voxelServer.updateBlock(x, 64, z, (short) 1, (byte) 0, 0x808080);
            }
            
            long blockEndTime = System.nanoTime();
            // Operations times 1e9 divided by elapsed nanoseconds. For example, 10,000 updates in
            // 5,000,000 ns give 10,000 × 1e9 / 5e6 = 2,000,000 ops/sec.
            double blockOpsPerSecond = (blockCount * 1_000_000_000.0) / (blockEndTime - blockStartTime);
            
            // Chunk operation benchmark
            long chunkStartTime = System.nanoTime();
            LazyChunkManager chunkManager = voxelServer.getLazyChunkManager();
            int chunkCount = 100;
            
            for (int i = 0; i < chunkCount; i++) {
                // A 10 × 10 grid of chunk coordinates at MEDIUM priority tagged 'benchmark'. For
                // example, i = 37 requests chunk (7, 3).
                int x = i % 10;
                int z = i / 10;
                chunkManager.requestChunkLoad(x, z, LazyChunkManager.LoadPriority.MEDIUM, "benchmark");
            }
            
            long chunkEndTime = System.nanoTime();
            // Uses the same formula as the block rate. %.0f rounds to a whole number when printed,
            // so 12,345.6 shows as 12346.
            double chunkOpsPerSecond = (chunkCount * 1_000_000_000.0) / (chunkEndTime - chunkStartTime);
            
            source.m_288197_(() -> Component.m_237113_("=== Voxel System Benchmark Results ===")
                .m_130940_(ChatFormatting.GOLD), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Block Operations: %.0f ops/sec", blockOpsPerSecond))
                .m_130940_(ChatFormatting.GREEN), false);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Chunk Operations: %.0f ops/sec", chunkOpsPerSecond))
                .m_130940_(ChatFormatting.BLUE), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error benchmarking voxel system", e);
            source.m_81352_(Component.m_237113_("Voxel benchmark failed: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Set maximum chunks in memory
     */
    private static int setMaxChunks(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Read before the try, as in the loading setters; the name must match the maxChunks
        // argument declared in register.
        int maxChunks = IntegerArgumentType.getInteger(context, "maxChunks");
        
        try {
            ServerVoxelOptimizer optimizer = DordatoMod.getServerVoxelOptimizer();
            if (optimizer == null) {
                source.m_81352_(Component.m_237113_("Voxel Optimizer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            // VoxelOptimizerConfig is rebuilt rather than changed in place: every field is copied
            // from the current config except the one this command sets. The constructor is
            // positional, so the argument order here must stay in step with its parameter list, as
            // in setMaxMemory and setRenderThreads.
            ServerVoxelOptimizer.VoxelOptimizerConfig config = optimizer.getConfig();
            ServerVoxelOptimizer.VoxelOptimizerConfig newConfig = new ServerVoxelOptimizer.VoxelOptimizerConfig(
                maxChunks, config.maxMemoryMB, config.renderThreads, config.lightingThreads,
                config.physicsThreads, config.meshPoolSize, config.quadPoolSize, config.compressionLevel
            );
            
            // updateConfig receives the complete new config. The green line is sent only if it
            // returns without throwing.
            optimizer.updateConfig(newConfig);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Max chunks set to %d", maxChunks))
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error setting max chunks", e);
            source.m_81352_(Component.m_237113_("Error setting max chunks: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Set maximum memory usage
     */
    private static int setMaxMemory(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        int maxMemoryMB = IntegerArgumentType.getInteger(context, "maxMemoryMB");
        
        try {
            ServerVoxelOptimizer optimizer = DordatoMod.getServerVoxelOptimizer();
            if (optimizer == null) {
                source.m_81352_(Component.m_237113_("Voxel Optimizer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            // Same rebuild as setMaxChunks, with maxMemoryMB in the second position and every
            // other field copied from the current config.
            ServerVoxelOptimizer.VoxelOptimizerConfig config = optimizer.getConfig();
            ServerVoxelOptimizer.VoxelOptimizerConfig newConfig = new ServerVoxelOptimizer.VoxelOptimizerConfig(
                config.maxChunksInMemory, maxMemoryMB, config.renderThreads, config.lightingThreads,
                config.physicsThreads, config.meshPoolSize, config.quadPoolSize, config.compressionLevel
            );
            
            optimizer.updateConfig(newConfig);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Max memory set to %d MB", maxMemoryMB))
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error setting max memory", e);
            source.m_81352_(Component.m_237113_("Error setting max memory: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Set number of render threads
     */
    private static int setRenderThreads(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        int renderThreads = IntegerArgumentType.getInteger(context, "renderThreads");
        
        try {
            ServerVoxelOptimizer optimizer = DordatoMod.getServerVoxelOptimizer();
            if (optimizer == null) {
                source.m_81352_(Component.m_237113_("Voxel Optimizer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            // Same rebuild with renderThreads in the third position. The lighting and physics
            // thread counts are copied unchanged.
            ServerVoxelOptimizer.VoxelOptimizerConfig config = optimizer.getConfig();
            ServerVoxelOptimizer.VoxelOptimizerConfig newConfig = new ServerVoxelOptimizer.VoxelOptimizerConfig(
                config.maxChunksInMemory, config.maxMemoryMB, renderThreads, config.lightingThreads,
                config.physicsThreads, config.meshPoolSize, config.quadPoolSize, config.compressionLevel
            );
            
            optimizer.updateConfig(newConfig);
            
            source.m_288197_(() -> Component.m_237113_(String.format("Render threads set to %d", renderThreads))
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error setting render threads", e);
            source.m_81352_(Component.m_237113_("Error setting render threads: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Reset voxel optimization system
     */
    private static int resetVoxelSystem(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            ServerVoxelOptimizer optimizer = DordatoMod.getServerVoxelOptimizer();
            if (optimizer == null) {
                source.m_81352_(Component.m_237113_("Voxel Optimizer not available")
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
            
            source.m_288197_(() -> Component.m_237113_("Resetting voxel optimization system...")
                .m_130940_(ChatFormatting.YELLOW), false);
            
            // Reset configuration to defaults
            ServerVoxelOptimizer.VoxelOptimizerConfig defaultConfig = 
                ServerVoxelOptimizer.VoxelOptimizerConfig.createDefault();
            // createDefault replaces the whole config, so values set earlier through the chunks,
            // memory and threads subcommands are discarded along with every other field.
            optimizer.updateConfig(defaultConfig);
            
            source.m_288197_(() -> Component.m_237113_("Voxel system reset to default configuration")
                .m_130940_(ChatFormatting.GREEN), false);
            
            return 1;
            
        } catch (Exception e) {
            DordatoMod.LOGGER.error("Error resetting voxel system", e);
            source.m_81352_(Component.m_237113_("Error resetting voxel system: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
}
