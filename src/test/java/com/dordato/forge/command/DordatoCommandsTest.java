/*
 * Starts one client for the whole class and runs the mod's subcommands through its integrated
 * server. Chat replies are checked by exact text, by counts of matching lines, or by numbers
 * pulled out with regular expressions, and in places the mod's objects are read directly. Methods
 * run in @Order sequence because they share state: counters such as commands processed, chunks
 * processed and objects cleaned keep growing across tests. Each test therefore either reads a
 * starting value or relies on which commands ran before it. commandUntil serves commands whose
 * replies keep arriving after the command returns; command serves those that reply at once and
 * fails on any [FAILED] line; lineWith and number pull single lines and values out of a reply.
 */
package com.dordato.forge.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.GameHarness;
import com.dordato.forge.render.gpu.MultiThreadedWorldRenderer;
import com.dordato.forge.render.memory.ParallelMemoryManager;
import com.dordato.forge.render.streaming.StreamingManager;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.opengl.GL15;

/**
 * The /Dordato test, verify, status, benchmark, performance, gpu, cpu and memory commands, typed in the client's
 * integrated server as a player; and the permission level the OP ones ask for.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DordatoCommandsTest {
    /**
     * Shared by every test method; started once before the first and closed after the last.
     */
    private static GameHarness game;

    @BeforeAll
    static void start() throws Exception {
        game = GameHarness.startClient();
    }

    @AfterAll
    static void stop() throws Exception {
        game.close();
    }

    /** Types a command and collects its chat lines, also those its own thread sends later, until one matches. */
    private static List<String> commandUntil(String line, Predicate<String> last) throws Exception {
        // A thread-safe list, because the command's own thread may still be appending while this
        // thread scans it.
        List<String> chat = new CopyOnWriteArrayList<>();
        // Runs at level 4. The future completes when the command returns, which can be before its
        // later lines arrive.
        game.server().runCommand(line, 4, chat::add).get(GameHarness.TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // Polls every 50 ms, for up to 120 seconds, for a line that matches last, and fails with
        // all chat gathered so far if none does.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        while (chat.stream().noneMatch(last)) {
            if (System.nanoTime() > deadline) {
                fail(line + " gave no last line: " + chat);
            }
            Thread.sleep(50);
        }
        // Returns a snapshot, so lines arriving afterwards do not change what the caller checks.
        return List.copyOf(chat);
    }

    private static List<String> command(String line) throws Exception {
        // For commands that reply before returning; any line starting with [FAILED] fails the test
        // and shows the command with its chat.
        List<String> chat = game.command(line);
        assertTrue(chat.stream().noneMatch(l -> l.startsWith("[FAILED] ")), line + ": " + chat);
        return chat;
    }

    private static String lineWith(List<String> chat, String text) {
        // Returns the first line containing text. fail is generic, so it can serve as the fallback
        // value, and it stops the test.
        return chat.stream().filter(l -> l.contains(text)).findFirst().orElseGet(() -> fail("no '" + text + "' in " + chat));
    }

    private static double number(List<String> chat, String regex) {
        // Lines are joined so one regex can match anywhere in the reply. Group 1 is parsed as a
        // double, so a count such as 1220 comes back as 1220.0 and is compared against doubles.
        Matcher matcher = Pattern.compile(regex).matcher(String.join("\n", chat));
        assertTrue(matcher.find(), regex + " in " + chat);
        return Double.parseDouble(matcher.group(1));
    }

    @Test
    @Order(1)
    void testVerifyStatusAndBenchmark() throws Exception {
        // The test command's report ends with its Overall line, which is the signal to stop
        // waiting.
        List<String> test = commandUntil("/Dordato test", l -> l.startsWith("Overall: "));
        assertEquals("Starting GL Optimization System Tests...", test.get(0));
        // Nine lines shaped like "name: PASS (12ms)" must appear, one for each check.
        assertEquals(9, test.stream().filter(l -> l.matches(".+: PASS \\(.*ms\\)")).count(), test.toString());
        assertTrue(test.stream().noneMatch(l -> l.contains("FAIL")), test.toString());
        assertTrue(test.contains("Overall: ALL TESTS PASSED"), test.toString());

        // Waits for either the success line or any line with a cross; the exact-list comparison
        // then fails on the cross.
        List<String> verify = commandUntil("/Dordato verify", l -> l.startsWith("✓ All") || l.contains("✗"));
        assertEquals(List.of("Starting GL Optimizer functionality verification...",
                "✓ All GL Optimizer features are working correctly!"), verify);

        List<String> status = command("/Dordato status");
        assertEquals("GL Optimization System Status:", status.get(0));
        // Fifteen systems must report Active, and none Inactive.
        assertEquals(15, status.stream().filter(l -> l.startsWith("✓ ") && l.endsWith(": Active")).count(), status.toString());
        assertTrue(status.stream().noneMatch(l -> l.contains("Inactive")), status.toString());
        // Each figure must appear on some line; "Queue Size: 0, Commands Processed: " also
        // requires the GPU queue to be empty.
        for (String figure : List.of("Memory Usage: ", "Chunks Loaded: ", "Visible Chunks: ", "Queue Size: 0, Commands Processed: ",
                "Chunks Processed: ", "CPU Threads: ", "Memory Blocks: ", "Memory Pressure: ", "Active Workers: ", "Cleanup Workers: ",
                "Background Tasks: ")) {
            lineWith(status, figure);
        }
        assertEquals("Overall Status: All Systems Operational", status.get(status.size() - 1));

        List<String> benchmark = commandUntil("/Dordato benchmark", l -> l.startsWith("Performance: "));
        double frameMs = number(benchmark, "Benchmark completed - Average frame time: ([0-9.]+)ms");
        assertTrue(frameMs >= 1.0 && frameMs < 1000.0, "frame time " + frameMs); // each frame sleeps 1 ms
        // The expected rating follows the frame time: 5.0 ms expects Excellent, 20.0 ms expects
        // Good, 40.0 ms expects Needs optimization.
        assertTrue(benchmark.contains(frameMs < 16.67 ? "Performance: Excellent (60+ FPS capable)"
                : frameMs < 33.33 ? "Performance: Good (30+ FPS capable)" : "Performance: Needs optimization"), benchmark.toString());

        // each chunk request the benchmark streamed leaves the pending queue once it has run
        StreamingManager streaming = DordatoMod.getOptimizationManager().getStreamingManager();
        // Waits up to 30 seconds for the queue to drain; the assertion after the loop catches a
        // timeout.
        for (long end = System.currentTimeMillis() + 30_000; streaming.getStats().pendingRequests > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(0, streaming.getStats().pendingRequests);
    }

    @Test
    @Order(2)
    void performanceBaselineStatsImprovementReset() throws Exception {
        String hint = "No baseline set - use '/Dordato performance baseline' to set one";
        // Resets first, so frames recorded by earlier commands such as the benchmark do not show
        // up.
        assertEquals(List.of("Performance monitoring data reset"), command("/Dordato performance reset"));
        // With no frames and no baseline, stats print the empty-data line followed by the hint.
        assertEquals(List.of("Current Performance Statistics:", "No performance data recorded", hint), command("/Dordato performance stats"));
        assertEquals(List.of(hint), command("/Dordato performance improvement"));

        // verify records one 16 ms frame of 100 draw calls and 1 MB in the monitor
        commandUntil("/Dordato verify", l -> l.startsWith("✓ All") || l.contains("✗"));
        // The baseline is taken from the single frame recorded by the verify just before it.
        assertEquals(List.of("Performance baseline set successfully"), command("/Dordato performance baseline"));
        commandUntil("/Dordato verify", l -> l.startsWith("✓ All") || l.contains("✗"));
        String frame = "Frames: 1, avg frame time 16.00 ms (62.5 FPS, min 16.00 ms, max 16.00 ms), avg draw calls 100.0, avg memory 1.00 MB";
        // Current statistics show Frames: 1 after two verify runs, so setting the baseline is
        // expected to start the current record afresh; 62.5 FPS is 1000 divided by 16 ms.
        assertEquals(List.of("Current Performance Statistics:", frame, "Baseline Performance:", frame), command("/Dordato performance stats"));
        // Identical frames on both sides give +0.0% on every measure and an overall score of 0.0%.
        assertEquals(List.of("Performance Improvement:", "Frame time: +0.0%, Draw calls: +0.0%, Memory: +0.0%", "Overall Score: 0.0%"),
                command("/Dordato performance improvement"));

        command("/Dordato performance reset");
        // The hint reappearing shows that reset drops the baseline as well.
        assertEquals(List.of(hint), command("/Dordato performance improvement"));
    }

    @Test
    @Order(3)
    void gpuTestStressAndBenchmark() throws Exception {
        // Earlier tests already ran GPU commands, so every later count is checked relative to this
        // starting value.
        double processed = number(command("/Dordato status"), "Commands Processed: (\\d+)");

        List<String> test = command("/Dordato gpu test");
        assertEquals("Testing GPU Multi-Threading System...", test.get(0));
        // each of the 10 commands is counted once
        assertEquals(processed + 10, number(test, "✓ GPU threading test completed - \\d+ threads active, (\\d+) commands processed"));

        // Worked count: 10 from the gpu test, then 1000 plus 10 from the stress test, gives
        // processed + 1020.
        List<String> stress = command("/Dordato gpu stress");
        assertEquals("Starting GPU Stress Test...", stress.get(0));
        lineWith(stress, "✓ GPU stress test completed in ");
        // 1000 commands and 10 high-priority ones, more than the manager's queue holds at once
        assertEquals(processed + 1020, number(stress, "Commands processed: (\\d+) \\([0-9.]+/sec\\)"));

        List<String> benchmark = command("/Dordato gpu benchmark");
        assertEquals("Benchmarking GPU World Renderer...", benchmark.get(0));
        lineWith(benchmark, "✓ GPU renderer benchmark completed in ");
        // The benchmark renders fifty chunks.
        assertEquals(50, number(benchmark, "Chunks rendered: (\\d+) \\([0-9.]+/sec\\)"));
        // mesh, culling, LOD and upload commands of each chunk, all run once the benchmark reports
        assertEquals(200, number(benchmark, "GPU commands: (\\d+) \\([0-9.]+/sec\\)"));
        // 200 GPU commands is four per chunk across the 50 chunks; acceleration must be on, with
        // nothing left rendering or queued.
        assertTrue(benchmark.contains("  GPU acceleration: Enabled"), benchmark.toString());
        assertTrue(benchmark.contains("  Active renders: 0, Queue size: 0"), benchmark.toString());

        List<String> status = command("/Dordato status");
        // 1220 is the 1020 reached after the stress test plus the benchmark's 200.
        assertEquals(processed + 1220, number(status, "Commands Processed: (\\d+)"));
        assertEquals(50, number(status, "Chunks Processed: (\\d+)"));
        String log = GameHarness.log();
        // Failed or rejected commands show up only in the log, so the counts alone would not catch
        // them.
        assertFalse(log.contains("Failed to execute GPU command"), "a GPU command failed");
        assertFalse(log.contains("GPU command queue full"), "the GPU queue had no room");

        // a chunk past the far plane of the renderer's frustum, 132 blocks (x1.5) from its camera: culled, LOD 2 once reported
        MultiThreadedWorldRenderer.ChunkRenderData far = DordatoMod.getOptimizationManager().getMultiThreadedWorldRenderer()
                .submitChunkRender(game.minecraft().f_91073_, new ChunkPos(0, 5), 5).get(60, TimeUnit.SECONDS);
        // Not visible means the frustum culled the chunk.
        assertFalse(far.isVisible());
        assertEquals(2, far.getLodLevel());
    }

    @Test
    @Order(4)
    void cpuTestStressAndBenchmark() throws Exception {
        // The cpu test submits 10 tasks and the stress test 100 more, 110 in all.
        assertEquals(List.of("Testing CPU Threading System...", "✓ CPU Threading test completed - 10 tasks submitted"),
                command("/Dordato cpu test"));
        assertEquals(List.of("Running CPU Stress Test...", "✓ CPU Stress test completed - 100 intensive tasks submitted"),
                command("/Dordato cpu stress"));

        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        List<String> benchmark;
        // Re-runs the benchmark every 200 ms until all 110 tasks count as completed, for up to 120
        // seconds.
        do {
            Thread.sleep(200);
            benchmark = command("/Dordato cpu benchmark");
            // Checked after the command, so a failure message carries the last benchmark reply.
            assertTrue(System.nanoTime() < deadline, "the CPU tasks did not finish: " + benchmark);
        } while (number(benchmark, "Tasks Completed: (\\d+)") < 110);
        // The results header is expected as the second line of the reply.
        assertEquals("CPU Threading Benchmark Results:", benchmark.get(1));
        // Exactly 110: once the loop ends, the count must not exceed the number of tasks
        // submitted.
        assertEquals(110, number(benchmark, "Tasks Completed: (\\d+)"));
        lineWith(benchmark, "  Active Threads: ");
        // With every task done, the queue must be empty.
        lineWith(benchmark, "  Queue Size: 0");
        // ten 100 ms sleeps and a hundred short computations: some milliseconds on average, not nanoseconds
        double averageMs = number(benchmark, "Average Task Time: ([0-9.]+)ms");
        // Any average between 1 and 1000 ms passes.
        assertTrue(averageMs > 1.0 && averageMs < 1000.0, "average task time " + averageMs + " ms");
    }

    @Test
    @Order(5)
    void memoryTestStressBenchmarkAndGc() throws Exception {
        // Replies are compared whole, so any extra or missing line fails.
        assertEquals(List.of("Testing Memory Optimization Systems...", "✓ Parallel Memory Manager test passed",
                "✓ Thread-Aware Memory Optimizer test passed", "✓ Concurrent Memory Optimizer test passed",
                "Memory optimization tests completed successfully"), command("/Dordato memory test"));
        assertEquals(List.of("Running Memory Stress Test...", "✓ Memory allocation stress test completed",
                "✓ Memory optimization stress test completed"), command("/Dordato memory stress"));

        List<String> benchmark = command("/Dordato memory benchmark");
        assertEquals(List.of("Benchmarking Memory Optimization Performance...", "Memory Optimization Benchmark Results:"),
                benchmark.subList(0, 2));
        // the stress test's thousand blocks went back: at most a pool of ten 1 MB blocks is left
        assertTrue(number(benchmark, "PMM - Active Blocks: \\d+, Pool Size: (\\d+) MB") <= 10, benchmark.toString());
        lineWith(benchmark, "  TAMO - Memory Pressure: ");
        // At least one processed task shows that the concurrent optimizer's workers ran.
        assertTrue(number(benchmark, "CMO - Active Workers: \\d+, Tasks Processed: (\\d+)") >= 1, benchmark.toString());
        lineWith(benchmark, "  AMO - Background Tasks: ");

        // Each gc run cleans 20 objects.
        for (int run = 0; run < 2; run++) {
            assertEquals(List.of("Testing Multi-Threaded Garbage Collection...", "✓ Garbage collection test completed - 20 objects cleaned"),
                    command("/Dordato memory gc"));
        }
        // The counter is cumulative: two runs of 20 give 40, which holds only if no gc command ran
        // earlier in the class.
        assertEquals(40, number(command("/Dordato status"), "Objects Cleaned: (\\d+)"));

        // eight buffers given back: the pool keeps five, and its cleanup thread has the render thread delete the oldest three
        ParallelMemoryManager pmm = DordatoMod.getOptimizationManager().getParallelMemoryManager();
        // A starting value, since buffers destroyed earlier count too.
        int destroyed = pmm.getStats().buffersDestroyed;
        // Created and given back on the render thread, where GL calls have a current context; each
        // buffer holds 64 bytes.
        int[] buffers = game.onRenderThread(() -> {
            int[] ids = new int[8];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = pmm.createBuffer(GL15.GL_ARRAY_BUFFER, 64, GL15.GL_STATIC_DRAW);
            }
            for (int id : ids) {
                pmm.deleteBuffer(id, GL15.GL_ARRAY_BUFFER);
            }
            return ids;
        });
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Waits up to 10 seconds, polling every 50 ms, for three more buffers to be destroyed.
        while (pmm.getStats().buffersDestroyed < destroyed + 3) {
            assertTrue(System.nanoTime() < deadline, "the pool was not cleaned up");
            Thread.sleep(50);
        }
        // The first three names, the oldest given back, are no longer buffers; the fourth is still
        // held by the pool.
        assertEquals(List.of(false, false, false, true), game.onRenderThread(() -> List.of(GL15.glIsBuffer(buffers[0]),
                GL15.glIsBuffer(buffers[1]), GL15.glIsBuffer(buffers[2]), GL15.glIsBuffer(buffers[3]))));
    }

    @Test
    @Order(6)
    void opCommandsRefuseASourceBelowLevelTwo() throws Exception {
        // Each of these fourteen subcommands, sent at level 0, must answer only with failure
        // lines, the first being "Incorrect argument for command".
        for (String op : List.of("/Dordato test", "/Dordato benchmark", "/Dordato performance baseline", "/Dordato performance reset",
                "/Dordato gpu test", "/Dordato gpu stress", "/Dordato gpu benchmark", "/Dordato cpu test", "/Dordato cpu stress",
                "/Dordato cpu benchmark", "/Dordato memory test", "/Dordato memory stress", "/Dordato memory benchmark",
                "/Dordato memory gc")) {
            List<String> chat = game.command(op, 0);
            assertEquals("[FAILED] Incorrect argument for command", chat.get(0), op + ": " + chat);
            assertTrue(chat.stream().allMatch(l -> l.startsWith("[FAILED] ")), op + ": " + chat);
        }
        // Status and performance stats remain available at level 0.
        List<String> status = game.command("/Dordato status", 0);
        assertEquals("Overall Status: All Systems Operational", status.get(status.size() - 1));
        assertEquals("Current Performance Statistics:", game.command("/Dordato performance stats", 0).get(0));
        // At level 2 the same cpu test runs, which places the required level above 0 and at most
        // 2.
        assertEquals("Testing CPU Threading System...", game.command("/Dordato cpu test", 2).get(0));
    }
}
