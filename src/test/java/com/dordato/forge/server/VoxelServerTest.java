package com.dordato.forge.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dordato.forge.DordatoMod;
import com.dordato.forge.GameHarness;
import com.dordato.forge.optimization.server.OptimizedServerArchitecture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The voxel optimizer started with the integrated server follows its player and chunks,
 * and the client's `/Dordato voxel ...` commands report it, exercise it and store its configuration.
 */
class VoxelServerTest {
    private static GameHarness game;

    @BeforeAll
    static void startClient() throws Exception {
        game = GameHarness.startClient();
    }

    @AfterAll
    static void quitAndCheckLogout() throws Exception {
        game.close();
        ServerVoxelOptimizer.VoxelOptimizerStats stats = ServerVoxelOptimizer.getInstance().getStats();
        assertEquals(2, stats.totalPlayerOperations, "logged in and out");
        assertEquals(0, stats.trackedPlayers);
        assertFalse(stats.running);
    }

    @Test
    void statusStatsTestAndBenchmarkReportTheRunningVoxelServer() throws Exception {
        String status = String.join("\n", game.command("/Dordato voxel status"));
        assertTrue(status.contains("Initialized: ✓\nRunning: ✓") && status.contains("Tracked Players: 1"), status);
        long uptime = Long.parseLong(find(status, "Uptime: (\\d+) ms").group(1));
        assertTrue(uptime > 0 && uptime < 120_000, status);

        ServerVoxelOptimizer voxel = DordatoMod.getServerVoxelOptimizer();
        await(() -> voxel.getStats().serverStats.loadedChunks >= 121);
        String stats = String.join("\n", game.command("/Dordato voxel stats"));
        assertTrue(stats.contains("Player Operations: 1\n") && stats.contains("Registered Entities: 1\n"), stats);
        assertTrue(Long.parseLong(find(stats, "Chunk Operations: (\\d+)").group(1)) >= 121, stats);
        assertTrue(Long.parseLong(find(stats, "Loaded Chunks: (\\d+)").group(1)) >= 121, stats);
        assertTrue(Double.parseDouble(find(stats, "Memory Usage: ([\\d.]+) MB").group(1)) > 0, stats);

        String test = String.join("\n", game.command("/Dordato voxel test"));
        assertTrue(test.contains("✓ Block operations working\n✓ Chunk management working"), test);
        String benchmark = String.join("\n", game.command("/Dordato voxel benchmark"));
        assertTrue(Long.parseLong(find(benchmark, "Block Operations: (\\d+) ops/sec").group(1)) > 0, benchmark);
        assertTrue(Long.parseLong(find(benchmark, "Chunk Operations: (\\d+) ops/sec").group(1)) > 0, benchmark);
        assertFalse(GameHarness.log().contains("/ERROR]"), GameHarness.log());
    }

    @Test
    void configCommandsStoreValuesWithinTheirBoundsAndResetRestoresTheDefaults() throws Exception {
        ServerVoxelOptimizer voxel = DordatoMod.getServerVoxelOptimizer();
        String[][] bounds = {{"chunks", "100", "5000"}, {"memory", "128", "2048"}, {"threads", "1", "16"}};
        for (String[] setting : bounds) {
            int min = Integer.parseInt(setting[1]);
            int max = Integer.parseInt(setting[2]);
            for (int value : new int[] {min, max}) {
                List<String> chat = game.command("/Dordato voxel config " + setting[0] + " " + value);
                assertFalse(chat.get(0).startsWith("[FAILED]"), chat.toString());
                ServerVoxelOptimizer.VoxelOptimizerConfig config = voxel.getConfig();
                int stored = switch (setting[0]) {
                    case "chunks" -> config.maxChunksInMemory;
                    case "memory" -> config.maxMemoryMB;
                    default -> config.renderThreads;
                };
                assertEquals(value, stored, setting[0]);
            }
            assertEquals("[FAILED] Integer must not be less than " + min + ", found " + (min - 1),
                    game.command("/Dordato voxel config " + setting[0] + " " + (min - 1)).get(0));
            assertEquals("[FAILED] Integer must not be more than " + max + ", found " + (max + 1),
                    game.command("/Dordato voxel config " + setting[0] + " " + (max + 1)).get(0));
        }
        assertEquals(List.of(5000, 2048, 16), List.of(voxel.getConfig().maxChunksInMemory, voxel.getConfig().maxMemoryMB,
                voxel.getConfig().renderThreads));

        game.command("/Dordato voxel reset");
        assertEquals(List.of(1000, 512, 4), List.of(voxel.getConfig().maxChunksInMemory, voxel.getConfig().maxMemoryMB,
                voxel.getConfig().renderThreads));
    }

    @Test
    void blockWrittenIsFoundByCollisionAndRaycastUntilItsChunkUnloads() throws Exception {
        // `/Dordato voxel test` writes stone at (i, 64, i); (99, 64, 99) lies in chunk (6, 6), away from the player's
        game.command("/Dordato voxel test");
        ServerVoxelOptimizer voxel = DordatoMod.getServerVoxelOptimizer();
        OptimizedServerArchitecture server = voxel.getVoxelServer();
        AABB cell = new AABB(99, 64, 99, 100, 65, 100);
        assertEquals(List.of(cell), voxel.getCollisionBoxes(cell));
        assertEquals(15.0, server.performRaycast(99.5, 80, 99.5, 0, -1, 0, 40).getDistance(), 1e-9);

        long chunkOperations = voxel.getStats().totalChunkOperations;
        ServerLevel level = game.server().overworld();
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(level.m_6325_(6, 6), level));
        await(() -> voxel.getCollisionBoxes(cell).isEmpty());
        assertFalse(server.performRaycast(99.5, 80, 99.5, 0, -1, 0, 40).isHit());
        assertEquals(chunkOperations + 1, voxel.getStats().totalChunkOperations);
    }

    private static Matcher find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), regex + "\n" + text);
        return matcher;
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    private static void await(Check condition) throws Exception {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.ok()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(50);
        }
    }
}
