// Stand-in for FML's ModList: the loaded mods. Like Forge's, it keeps a private static INSTANCE, which
// is null until FML has built it.
package net.minecraftforge.fml;

import java.util.List;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static ModList INSTANCE;

    private final List<? extends ModContainer> containers;

    private ModList(List<? extends ModContainer> containers) {
        this.containers = containers;
    }

    static ModList of(List<? extends ModContainer> containers) {
        INSTANCE = new ModList(containers);
        return INSTANCE;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(container -> container.getModId().equals(modId)).findFirst();
    }

    public List<IModInfo> getMods() {
        return containers.stream().map(ModContainer::getModInfo).toList();
    }
}
