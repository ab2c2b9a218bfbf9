package com.dordato.forge.optimization.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * Simplified mesh of one chunk: the SimplifiedQuads of its blocks, pooled by SimplifiedMeshPool.
 * One thread builds a mesh (reset, addQuad..., finalizeMesh); finalizeMesh then publishes the
 * world-space collision boxes of its quads, which any thread may query.
 */
public class SimplifiedChunkMesh {

    private static final AABB[] NO_BOXES = new AABB[0];

    // Quads added since the last reset; touched only by the building thread
    private final List<SimplifiedQuad> quads = new ArrayList<>();
    private int chunkX;
    private int chunkZ;

    // Published by finalizeMesh
    private volatile AABB[] collisionBoxes = NO_BOXES;
    private volatile boolean dirty = true;

    /**
     * Empty the mesh for reuse; it stays dirty until it is built again
     */
    public void clear() {
        quads.clear();
        collisionBoxes = NO_BOXES;
        dirty = true;
    }

    /**
     * Empty the mesh and start building it for the given chunk
     */
    public void reset(int chunkX, int chunkZ) {
        clear();
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /**
     * Check whether the mesh is missing or out of date and needs building
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Mark the mesh out of date
     */
    public void markDirty() {
        dirty = true;
    }

    /**
     * Add a quad while building
     */
    public void addQuad(SimplifiedQuad quad) {
        quads.add(quad);
    }

    /**
     * Finish building: publish the collision boxes of the quads and mark the mesh up to date.
     * A quad's collision bounds are relative to its block (as a block shape's bounds are);
     * a quad without bounds collides as a full block.
     */
    public void finalizeMesh() {
        List<AABB> boxes = new ArrayList<>();

        for (SimplifiedQuad quad : quads) {
            if (!quad.hasCollision()) {
                continue;
            }
            AABB local = quad.getCollisionBounds();
            boxes.add(local == null
                ? new AABB(quad.getX(), quad.getY(), quad.getZ(), quad.getX() + 1.0, quad.getY() + 1.0, quad.getZ() + 1.0)
                : local.m_82386_(quad.getX(), quad.getY(), quad.getZ()));
        }

        collisionBoxes = boxes.toArray(NO_BOXES);
        dirty = false;
    }

    /**
     * Get the world-space collision boxes of this mesh that intersect an area
     */
    public List<AABB> getCollisionBoxesInArea(AABB area) {
        List<AABB> result = new ArrayList<>();
        for (AABB box : collisionBoxes) {
            if (box.m_82381_(area)) {
                result.add(box);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("SimplifiedChunkMesh{chunk=(%d,%d), quads=%d, collisionBoxes=%d, dirty=%s}",
            chunkX, chunkZ, quads.size(), collisionBoxes.length, dirty);
    }
}
