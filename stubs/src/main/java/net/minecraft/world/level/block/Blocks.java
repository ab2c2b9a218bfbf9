// Stand-in for Minecraft 1.20.1's Blocks: the two blocks of the stand-in's flat world.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block("air", true);
    public static final Block STONE = new Block("stone", false);
}
