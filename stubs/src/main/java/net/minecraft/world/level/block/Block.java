// Stand-in for Minecraft 1.20.1's Block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final boolean air;
    private final BlockState defaultState;

    public Block(String name, boolean air) {
        this.name = name;
        this.air = air;
        this.defaultState = new BlockState(this);
    }

    public String m_7705_() {
        return "block.minecraft." + name;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isAir() {
        return air;
    }

    @Override
    public String toString() {
        return "Block{minecraft:" + name + "}";
    }
}
