// Stand-in for FML's LoadingModList: every mod file and mod found at discovery.
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public class LoadingModList {
    private static LoadingModList INSTANCE;

    private final List<ModFileInfo> modFiles;

    LoadingModList(List<ModFileInfo> modFiles) {
        this.modFiles = modFiles;
        INSTANCE = this;
    }

    public static LoadingModList get() {
        return INSTANCE;
    }

    public List<ModInfo> getMods() {
        return modFiles.stream().flatMap(file -> file.getMods().stream()).map(ModInfo.class::cast).toList();
    }

    public List<ModFileInfo> getModFiles() {
        return modFiles;
    }

    public ModFileInfo getModFileById(String modId) {
        return modFiles.stream()
                .filter(file -> file.getMods().stream().anyMatch(mod -> mod.getModId().equals(modId)))
                .findFirst().orElse(null);
    }
}
