// Stand-in for Minecraft 1.20.1's EmptyBlockGetter: a level with nothing in it.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE
}
