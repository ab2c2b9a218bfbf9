// Stand-in for Minecraft 1.20.1's ChunkAccess: a 16x16 column of the flat world, its blocks computed on demand.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements BlockGetter {
    private final ChunkPos pos;

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    public int m_141937_() {
        return -64;
    }

    public int m_151558_() {
        return 320;
    }

    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        return y >= m_141937_() && y < 64 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }
}
