package com.dordato.forge.optimization.server;

import com.dordato.forge.optimization.server.SimplifiedMeshSystem.SimplifiedBlockType;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CPU-side voxel renderer of the server, working from the voxel store only (no OpenGL, no world objects).
 * Rendering a chunk builds a SimplifiedChunkMesh holding one quad per visible voxel (a voxel with
 * at least one face not covered by an opaque neighbour in the same chunk). Raycasts and collision
 * boxes are read from the voxel store itself, so they always match the stored blocks, rendered or not.
 * The renderer has no threads of its own: renderChunk runs on the caller's thread, and several
 * threads may render at once.
 */
public class ServerSideRenderer {
    private static final Logger LOGGER = LogManager.getLogger();

    // Voxel y coordinates are stored in 16 bits
    private static final int MIN_Y = Short.MIN_VALUE;
    private static final int MAX_Y = Short.MAX_VALUE;

    // Areas up to this many block cells are read cell by cell, larger ones chunk by chunk
    private static final long CELL_SCAN_LIMIT = 4096;

    // Longest ray followed: twice the farthest server view distance (32 chunks)
    private static final double MAX_RAY_DISTANCE = 1024.0;

    private final OptimizedChunkStorage chunkStorage;
    private final SimplifiedMeshPool meshPool;

    // Rendered chunks and chunks waiting for a (re)render
    private final Map<Long, RenderedChunk> renderedChunks = new ConcurrentHashMap<>();
    private final Set<Long> dirtyChunks = ConcurrentHashMap.newKeySet();

    // Performance tracking
    private final AtomicLong totalRenders = new AtomicLong(0);
    private final AtomicLong totalRenderTimeNanos = new AtomicLong(0);
    private final AtomicLong renderedQuads = new AtomicLong(0);
    private final AtomicLong raycasts = new AtomicLong(0);
    private final AtomicLong collisionQueries = new AtomicLong(0);

    public ServerSideRenderer(OptimizedChunkStorage chunkStorage) {
        this.chunkStorage = chunkStorage;
        this.meshPool = new SimplifiedMeshPool();
        LOGGER.info("ServerSideRenderer initialized");
    }

    /**
     * Start the renderer; it renders on its callers' threads, so there is nothing to launch
     */
    public void start() {
        LOGGER.info("ServerSideRenderer started");
    }

    /**
     * Release every rendered mesh. The renderer stays usable: chunks render again on request.
     */
    public void shutdown() {
        for (Long chunkKey : renderedChunks.keySet()) {
            releaseRenderedChunk(chunkKey);
        }
        dirtyChunks.clear();
        LOGGER.info("ServerSideRenderer shut down: {}", getStats());
    }

    /**
     * Mark a chunk as changed since it was last rendered
     */
    public void markChunkDirty(int chunkX, int chunkZ) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        dirtyChunks.add(chunkKey);
        RenderedChunk rendered = renderedChunks.get(chunkKey);
        if (rendered != null) {
            rendered.mesh.markDirty();
        }
    }

    /**
     * Render a chunk from the voxel store now, on the calling thread.
     * A chunk without voxels (or not loaded) leaves no mesh.
     */
    public void renderChunk(int chunkX, int chunkZ) {
        long startTime = System.nanoTime();
        long chunkKey = getChunkKey(chunkX, chunkZ);

        // Cleared before reading, so a change made while rendering marks the new mesh dirty again
        dirtyChunks.remove(chunkKey);
        List<VoxelData> voxels = chunkStorage.getChunkVoxels(chunkX, chunkZ);

        if (voxels.isEmpty()) {
            releaseRenderedChunk(chunkKey);
        } else {
            SimplifiedChunkMesh mesh = meshPool.acquire();
            mesh.reset(chunkX, chunkZ);
            int quadCount = buildMesh(mesh, chunkX, chunkZ, voxels);
            mesh.finalizeMesh();

            RenderedChunk previous = renderedChunks.put(chunkKey, new RenderedChunk(mesh, quadCount));
            if (dirtyChunks.contains(chunkKey)) {
                mesh.markDirty();
            }
            renderedQuads.addAndGet(quadCount - (previous != null ? previous.quadCount : 0));
            if (previous != null) {
                meshPool.release(previous.mesh);
            }
        }

        totalRenders.incrementAndGet();
        totalRenderTimeNanos.addAndGet(System.nanoTime() - startTime);
        LOGGER.debug("Rendered chunk ({}, {}) from {} voxels", chunkX, chunkZ, voxels.size());
    }

    /**
     * Add one quad per visible voxel to the mesh
     * @return the number of quads added
     */
    private int buildMesh(SimplifiedChunkMesh mesh, int chunkX, int chunkZ, List<VoxelData> voxels) {
        IntSet opaque = new IntOpenHashSet(voxels.size());
        for (VoxelData voxel : voxels) {
            if (!voxel.isTransparent()) {
                opaque.add(getLocalKey(voxel.getX() & 15, (short) voxel.getY(), voxel.getZ() & 15));
            }
        }

        int quadCount = 0;
        for (VoxelData voxel : voxels) {
            int localX = voxel.getX() & 15;
            int y = (short) voxel.getY();
            int localZ = voxel.getZ() & 15;
            if (voxel.isAir() || !isVisible(opaque, localX, y, localZ)) {
                continue;
            }

            SimplifiedQuad quad = meshPool.acquireQuad();
            quad.setPosition((chunkX << 4) + localX, y, (chunkZ << 4) + localZ);
            quad.setColor(voxel.getFlatColor());
            quad.setBlockType(voxel.isFluid() ? SimplifiedBlockType.FLUID
                : voxel.isGlass() ? SimplifiedBlockType.TRANSPARENT_SOLID
                : SimplifiedBlockType.SOLID);
            mesh.addQuad(quad);
            quadCount++;
        }
        return quadCount;
    }

    /**
     * A voxel is visible unless opaque voxels of the same chunk cover all six faces;
     * faces on the chunk border count as visible
     */
    private boolean isVisible(IntSet opaque, int localX, int y, int localZ) {
        return localX == 0 || localX == 15 || localZ == 0 || localZ == 15
            || !opaque.contains(getLocalKey(localX - 1, y, localZ))
            || !opaque.contains(getLocalKey(localX + 1, y, localZ))
            || !opaque.contains(getLocalKey(localX, y - 1, localZ))
            || !opaque.contains(getLocalKey(localX, y + 1, localZ))
            || !opaque.contains(getLocalKey(localX, y, localZ - 1))
            || !opaque.contains(getLocalKey(localX, y, localZ + 1));
    }

    /**
     * Drop the rendered mesh of a chunk
     */
    public void removeRenderedChunk(int chunkX, int chunkZ) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        releaseRenderedChunk(chunkKey);
        dirtyChunks.remove(chunkKey);
    }

    private void releaseRenderedChunk(long chunkKey) {
        RenderedChunk removed = renderedChunks.remove(chunkKey);
        if (removed != null) {
            renderedQuads.addAndGet(-removed.quadCount);
            meshPool.release(removed.mesh);
        }
    }

    /**
     * Cast a ray through the voxel store and report the first solid voxel it enters
     * @param start where the ray starts
     * @param direction the ray's direction (any length but zero)
     * @param maxDistance how far to follow the ray, in blocks (at most 1024)
     * @return the hit, with the voxel, the point and the normal of the face entered; or a miss
     */
    public RaycastResult raycast(Vec3 start, Vec3 direction, double maxDistance) {
        raycasts.incrementAndGet();

        Vec3 dir = direction.m_82541_();
        double limit = Math.min(maxDistance, MAX_RAY_DISTANCE);
        if (!(limit >= 0) || (dir.f_82479_ == 0 && dir.f_82480_ == 0 && dir.f_82481_ == 0)) {
            return new RaycastResult();
        }

        int x = (int) Math.floor(start.f_82479_);
        int y = (int) Math.floor(start.f_82480_);
        int z = (int) Math.floor(start.f_82481_);
        if (isSolidVoxel(x, y, z)) {
            return new RaycastResult(true, start, new Vec3(0, 0, 0), new BlockPos(x, y, z), null, 0.0);
        }

        // Amanatides-Woo traversal: step into whichever neighbouring cell the ray reaches first
        int stepX = (int) Math.signum(dir.f_82479_);
        int stepY = (int) Math.signum(dir.f_82480_);
        int stepZ = (int) Math.signum(dir.f_82481_);
        double deltaX = stepX != 0 ? Math.abs(1.0 / dir.f_82479_) : Double.POSITIVE_INFINITY;
        double deltaY = stepY != 0 ? Math.abs(1.0 / dir.f_82480_) : Double.POSITIVE_INFINITY;
        double deltaZ = stepZ != 0 ? Math.abs(1.0 / dir.f_82481_) : Double.POSITIVE_INFINITY;
        double nextX = boundaryDistance(start.f_82479_, x, stepX, deltaX);
        double nextY = boundaryDistance(start.f_82480_, y, stepY, deltaY);
        double nextZ = boundaryDistance(start.f_82481_, z, stepZ, deltaZ);

        while (true) {
            double distance;
            Vec3 normal;
            if (nextX <= nextY && nextX <= nextZ) {
                distance = nextX;
                x += stepX;
                nextX += deltaX;
                normal = new Vec3(-stepX, 0, 0);
            } else if (nextY <= nextZ) {
                distance = nextY;
                y += stepY;
                nextY += deltaY;
                normal = new Vec3(0, -stepY, 0);
            } else {
                distance = nextZ;
                z += stepZ;
                nextZ += deltaZ;
                normal = new Vec3(0, 0, -stepZ);
            }

            if (distance > limit) {
                return new RaycastResult();
            }
            if (isSolidVoxel(x, y, z)) {
                Vec3 hitPosition = start.m_82549_(dir.m_82490_(distance));
                return new RaycastResult(true, hitPosition, normal, new BlockPos(x, y, z), null, distance);
            }
        }
    }

    /**
     * Distance along the ray to the first cell boundary it crosses on one axis
     */
    private static double boundaryDistance(double origin, int cell, int step, double delta) {
        if (step > 0) {
            return (cell + 1 - origin) * delta;
        }
        if (step < 0) {
            return (origin - cell) * delta;
        }
        return Double.POSITIVE_INFINITY;
    }

    private boolean isSolidVoxel(int x, int y, int z) {
        if (y < MIN_Y || y > MAX_Y) {
            return false;
        }
        VoxelData voxel = chunkStorage.getVoxel(x, y, z);
        return voxel != null && voxel.isSolid();
    }

    /**
     * Get the world-space boxes of the solid voxels that intersect an area
     * @return one full-block box per solid voxel; empty, never null, when there are none
     */
    public List<AABB> getCollisionBoxes(AABB area) {
        collisionQueries.incrementAndGet();
        List<AABB> boxes = new ArrayList<>();
        if (area == null) {
            return boxes;
        }

        // Block cells overlapping the area
        long minX = lowCell(area.f_82288_);
        long maxX = highCell(area.f_82291_);
        long minY = Math.max(MIN_Y, lowCell(area.f_82289_));
        long maxY = Math.min(MAX_Y, highCell(area.f_82292_));
        long minZ = lowCell(area.f_82290_);
        long maxZ = highCell(area.f_82293_);
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            return boxes;
        }

        double cells = (double) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (cells <= CELL_SCAN_LIMIT) {
            for (long x = minX; x <= maxX; x++) {
                for (long y = minY; y <= maxY; y++) {
                    for (long z = minZ; z <= maxZ; z++) {
                        if (isSolidVoxel((int) x, (int) y, (int) z)) {
                            addBoxIfIntersecting(boxes, (int) x, (int) y, (int) z, area);
                        }
                    }
                }
            }
            return boxes;
        }

        // Large areas: go through the solid voxels of the loaded chunks they overlap
        for (ChunkPos pos : chunkStorage.getLoadedChunks()) {
            int chunkX = pos.f_45578_;
            int chunkZ = pos.f_45579_;
            if (chunkX < (minX >> 4) || chunkX > (maxX >> 4) || chunkZ < (minZ >> 4) || chunkZ > (maxZ >> 4)) {
                continue;
            }
            for (VoxelData voxel : chunkStorage.getChunkVoxels(chunkX, chunkZ)) {
                int x = (chunkX << 4) + (voxel.getX() & 15);
                int y = (short) voxel.getY();
                int z = (chunkZ << 4) + (voxel.getZ() & 15);
                if (voxel.isSolid() && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ) {
                    addBoxIfIntersecting(boxes, x, y, z, area);
                }
            }
        }
        return boxes;
    }

    private static void addBoxIfIntersecting(List<AABB> boxes, int x, int y, int z, AABB area) {
        AABB box = new AABB(x, y, z, x + 1.0, y + 1.0, z + 1.0);
        if (box.m_82381_(area)) {
            boxes.add(box);
        }
    }

    /**
     * First block cell whose extent reaches past a lower bound
     */
    private static long lowCell(double min) {
        return (long) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.floor(min)));
    }

    /**
     * Last block cell that starts before an upper bound
     */
    private static long highCell(double max) {
        return (long) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.ceil(max) - 1));
    }

    /**
     * Get rendering statistics
     */
    public RenderStats getStats() {
        long renders = totalRenders.get();
        return new RenderStats(
            renderedChunks.size(),
            dirtyChunks.size(),
            renderedQuads.get(),
            renders,
            renders > 0 ? totalRenderTimeNanos.get() / 1_000_000.0 / renders : 0.0,
            raycasts.get(),
            collisionQueries.get()
        );
    }

    private static long getChunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private static int getLocalKey(int localX, int y, int localZ) {
        return (y << 8) | ((localZ & 15) << 4) | (localX & 15);
    }

    /**
     * A rendered mesh and its quad count
     */
    private static final class RenderedChunk {
        final SimplifiedChunkMesh mesh;
        final int quadCount;

        RenderedChunk(SimplifiedChunkMesh mesh, int quadCount) {
            this.mesh = mesh;
            this.quadCount = quadCount;
        }
    }

    /**
     * Rendering statistics
     */
    public static class RenderStats {
        public final int renderedChunks;
        public final int dirtyChunks;
        public final long renderedQuads;
        public final long totalRenders;
        public final double averageRenderTimeMs;
        public final long raycasts;
        public final long collisionQueries;

        public RenderStats(int renderedChunks, int dirtyChunks, long renderedQuads, long totalRenders,
                           double averageRenderTimeMs, long raycasts, long collisionQueries) {
            this.renderedChunks = renderedChunks;
            this.dirtyChunks = dirtyChunks;
            this.renderedQuads = renderedQuads;
            this.totalRenders = totalRenders;
            this.averageRenderTimeMs = averageRenderTimeMs;
            this.raycasts = raycasts;
            this.collisionQueries = collisionQueries;
        }

        @Override
        public String toString() {
            return String.format("RenderStats{chunks=%d (%d dirty), quads=%d, renders=%d (avg %.2fms), raycasts=%d, collisionQueries=%d}",
                renderedChunks, dirtyChunks, renderedQuads, totalRenders, averageRenderTimeMs, raycasts, collisionQueries);
        }
    }
}
