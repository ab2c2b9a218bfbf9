// Stand-in for Forge 47's IForgeRegistry.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    Set<Map.Entry<ResourceKey<V>, V>> getEntries();

    V getValue(ResourceLocation key);

    boolean containsKey(ResourceLocation key);

    /** Registers an entry (what a mod's registry events do in Forge). */
    void register(ResourceLocation key, V value);
}
