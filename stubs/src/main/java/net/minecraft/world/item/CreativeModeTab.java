// Stand-in for Minecraft 1.20.1's CreativeModeTab.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTab {
    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
    }
}
