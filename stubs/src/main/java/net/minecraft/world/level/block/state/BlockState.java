// Stand-in for Minecraft 1.20.1's BlockState.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean m_60795_() {
        return block.isAir();
    }

    public Block m_60734_() {
        return block;
    }

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return block.isAir() ? VoxelShape.EMPTY : VoxelShape.BLOCK;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
