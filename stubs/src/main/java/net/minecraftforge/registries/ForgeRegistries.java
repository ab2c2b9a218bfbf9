// Stand-in for Forge 47's ForgeRegistries: the block and item registries, holding a few vanilla entries.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Only the few entries below are held, where Forge's registries hold every vanilla block and item.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new Registry<>("block");
    public static final IForgeRegistry<Item> ITEMS = new Registry<>("item");

    static {
        BLOCKS.register(new ResourceLocation("minecraft", "air"), Blocks.AIR);
        BLOCKS.register(new ResourceLocation("minecraft", "stone"), Blocks.STONE);
        ITEMS.register(new ResourceLocation("minecraft", "stone"), new Item(new Item.Properties()));
    }

    private static class Registry<V> implements IForgeRegistry<V> {
        private final ResourceLocation name;
        private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();

        Registry(String name) {
            this.name = new ResourceLocation("minecraft", name);
        }

        @Override
        public synchronized Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
            return entries.entrySet().stream()
                    .collect(Collectors.toMap(e -> ResourceKey.<V>create(name, e.getKey()), Map.Entry::getValue,
                            (a, b) -> a, LinkedHashMap::new))
                    .entrySet();
        }

        @Override
        public synchronized V getValue(ResourceLocation key) {
            // An unknown key gives null here, while Forge's block and item registries give their
            // default entry, air.
            return entries.get(key);
        }

        @Override
        public synchronized boolean containsKey(ResourceLocation key) {
            return entries.containsKey(key);
        }

        @Override
        public synchronized void register(ResourceLocation key, V value) {
            entries.put(key, value);
        }
    }
}
