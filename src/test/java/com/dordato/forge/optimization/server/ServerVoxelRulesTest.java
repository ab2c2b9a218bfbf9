package com.dordato.forge.optimization.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules ServerSideRenderer adds, reached through OptimizedServerArchitecture as the voxel server uses it:
 * blocks written by updateBlock collide and stop rays where they are and nowhere else, and chunks render
 * (on several of the architecture's workers at once) into one quad per visible voxel, empty chunks into none.
 */
class ServerVoxelRulesTest {
    private static final short AIR = 0;
    private static final short STONE = 1;
    private static final short WATER = 8;
    private static final short GLASS = 20;

    private OptimizedServerArchitecture server;

    @BeforeEach
    void startServer() {
        server = new OptimizedServerArchitecture(OptimizedServerArchitecture.ServerConfig.createDefault());
        server.start();
        // A row at y=70, z=-40 across the border of chunks -1 and 0: stone at x=-2..0, glass at x=1, water at x=2
        for (int x = -2; x <= 0; x++) {
            server.updateBlock(x, 70, -40, STONE, (byte) 0, 0xFF808080);
        }
        server.updateBlock(1, 70, -40, GLASS, (byte) 0, 0x80FFFFFF);
        server.updateBlock(2, 70, -40, WATER, (byte) 0, 0xFF4169E1);
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    private static AABB block(int x, int y, int z) {
        return new AABB(x, y, z, x + 1, y + 1, z + 1);
    }

    private Set<AABB> boxes(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        List<AABB> boxes = server.getCollisionBoxes(minX, minY, minZ, maxX, maxY, maxZ);
        return new HashSet<>(boxes);
    }

    @Test
    void solidBlocksCollideWhereTheyAreAndNowhereElse() {
        Set<AABB> solid = Set.of(block(-2, 70, -40), block(-1, 70, -40), block(0, 70, -40), block(1, 70, -40));

        // a small area is read cell by cell, a large one chunk by chunk: both give every solid block, no fluid
        assertEquals(solid, boxes(-5, 69, -41, 5, 72, -38));
        assertEquals(solid, boxes(-64, 0, -64, 64, 128, 64));
        // beside the row, and resting on top of it (touching is not colliding): nothing, and never null
        assertEquals(Set.of(), boxes(10, 69, -41, 12, 72, -38));
        assertEquals(Set.of(), boxes(-5, 71, -41, 5, 72, -38));

        // writing air over a block takes its box away, and its voxel's memory, which writing it back returns
        long memory = server.getServerStats().storageStats.memoryUsage;
        server.updateBlock(-1, 70, -40, AIR, (byte) 0, 0);
        assertEquals(Set.of(block(-2, 70, -40), block(0, 70, -40), block(1, 70, -40)), boxes(-5, 69, -41, 5, 72, -38));
        assertEquals(memory - VoxelData.getMemoryUsage(), server.getServerStats().storageStats.memoryUsage);
        server.updateBlock(-1, 70, -40, STONE, (byte) 0, 0xFF808080);
        assertEquals(memory, server.getServerStats().storageStats.memoryUsage);
    }

    @Test
    void raysStopAtTheFirstSolidBlockWithinReach() {
        RaycastResult hit = server.performRaycast(-10.5, 70.5, -39.5, 1, 0, 0, 50);
        assertTrue(hit.hitBlock(), hit.toString());
        assertEquals(new BlockPos(-2, 70, -40), hit.getBlockPosition());
        assertEquals(8.5, hit.getDistance(), 1e-9);
        assertEquals(new Vec3(-2, 70.5, -39.5), hit.getHitPosition());
        assertEquals(new Vec3(-1, 0, 0), hit.getHitNormal());

        // a ray one block to the side, one that stops short of the row, one straight down through the water
        assertFalse(server.performRaycast(-10.5, 70.5, -38.5, 1, 0, 0, 50).isHit());
        assertFalse(server.performRaycast(-10.5, 70.5, -39.5, 1, 0, 0, 8).isHit());
        assertFalse(server.performRaycast(2.5, 80.5, -39.5, 0, -1, 0, 50).isHit());
    }

    @Test
    void chunksRenderOneQuadPerVisibleVoxelOnSeveralWorkersAndEmptyChunksNone() throws InterruptedException {
        // a 3x3x3 stone cube inside chunk (10, 10): every voxel but the centre one shows a face
        for (int x = 165; x <= 167; x++) {
            for (int y = 100; y <= 102; y++) {
                for (int z = 165; z <= 167; z++) {
                    server.updateBlock(x, y, z, STONE, (byte) 0, 0xFF808080);
                }
            }
        }

        int loads = 12;
        for (int i = 0; i < loads; i++) {
            server.loadChunk(10, 10);
        }
        server.loadChunk(20, 20); // nothing stored there
        await(() -> server.getServerStats().totalChunkUpdates == loads + 1);

        ServerSideRenderer.RenderStats stats = server.getServerStats().renderStats;
        assertEquals(loads + 1, stats.totalRenders);
        assertEquals(1, stats.renderedChunks, stats.toString());
        assertEquals(26, stats.renderedQuads, stats.toString());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(10);
        }
    }
}
