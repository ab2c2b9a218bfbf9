/*
 * Immutable outcome of a ray test, built for a block hit, an entity hit or a miss by its three
 * constructors. hitBlock and hitEntity tell the cases apart by whether a block position, or an
 * entity id other than -1, is present.
 */
package com.dordato.forge.optimization.server;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * レイキャスト結果
 */
public class RaycastResult {
    private final boolean hit;
    private final Vec3 hitPosition;
    private final Vec3 hitNormal;
    private final BlockPos blockPosition;
    private final BlockState blockState;
    private final double distance;
    /**
     * -1 means no entity; the block and miss constructors both set it.
     */
    private final int entityId;
    
    public RaycastResult(boolean hit, Vec3 hitPosition, Vec3 hitNormal, 
                        BlockPos blockPosition, BlockState blockState, double distance) {
        this.hit = hit;
        this.hitPosition = hitPosition;
        this.hitNormal = hitNormal;
        this.blockPosition = blockPosition;
        this.blockState = blockState;
        this.distance = distance;
        this.entityId = -1;
    }
    
    public RaycastResult(boolean hit, Vec3 hitPosition, Vec3 hitNormal, int entityId, double distance) {
        this.hit = hit;
        this.hitPosition = hitPosition;
        this.hitNormal = hitNormal;
        this.blockPosition = null;
        this.blockState = null;
        this.distance = distance;
        this.entityId = entityId;
    }
    
    public RaycastResult() {
        this.hit = false;
        this.hitPosition = null;
        this.hitNormal = null;
        this.blockPosition = null;
        this.blockState = null;
        // A miss reports the largest double, so it sorts after any hit when results are compared
        // by distance.
        this.distance = Double.MAX_VALUE;
        this.entityId = -1;
    }
    
    // ゲッター
    public boolean isHit() { return hit; }
    public Vec3 getHitPosition() { return hitPosition; }
    public Vec3 getHitNormal() { return hitNormal; }
    public BlockPos getBlockPosition() { return blockPosition; }
    public BlockState getBlockState() { return blockState; }
    public double getDistance() { return distance; }
    public int getEntityId() { return entityId; }
    
    /**
     * An entity-hit result has a null block position, so it never counts as a block hit.
     */
    public boolean hitBlock() { return hit && blockPosition != null; }
    /**
     * An entity hit built with id -1 counts as neither kind.
     */
    public boolean hitEntity() { return hit && entityId != -1; }
    
    @Override
    public String toString() {
        if (!hit) return "RaycastResult{miss}";
        // Any hit that is not a block hit is printed as an entity hit, including one whose id is
        // -1.
        if (hitBlock()) {
            return String.format("RaycastResult{block hit at %s, distance=%.2f}", 
                               blockPosition, distance);
        } else {
            return String.format("RaycastResult{entity hit id=%d, distance=%.2f}", 
                               entityId, distance);
        }
    }
}
