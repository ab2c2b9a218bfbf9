// Stand-in for Minecraft 1.20.1's VoxelShape: a block's shape; the stand-in knows the full cube and the empty shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    public static final VoxelShape BLOCK = new VoxelShape() {
        @Override
        public AABB m_83215_() {
            return new AABB(0, 0, 0, 1, 1, 1);
        }
    };
    public static final VoxelShape EMPTY = new VoxelShape() {
        @Override
        public AABB m_83215_() {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
    };

    public abstract AABB m_83215_();

    public boolean m_83281_() {
        return this == EMPTY;
    }
}
