// Stand-in for Minecraft 1.20.1's HolderLookup (a type only, to the mod).
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
