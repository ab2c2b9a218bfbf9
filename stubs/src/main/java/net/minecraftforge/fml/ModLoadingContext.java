// Stand-in for FML's ModLoadingContext: the mod being loaded on this thread, and the configs it registers.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ThreadLocal<ModLoadingContext> CONTEXT = ThreadLocal.withInitial(() -> new ModLoadingContext(null));
    /** Every config registered, as FML's ConfigTracker keeps them. */
    public static final List<ModConfig> CONFIGS = new CopyOnWriteArrayList<>();

    private final ModContainer activeContainer;

    private ModLoadingContext(ModContainer activeContainer) {
        this.activeContainer = activeContainer;
    }

    public static ModLoadingContext get() {
        return CONTEXT.get();
    }

    static void setActiveContainer(ModContainer container) {
        CONTEXT.set(new ModLoadingContext(container));
    }

    public ModContainer getActiveContainer() {
        return activeContainer;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        CONFIGS.add(new ModConfig(type, spec, activeContainer == null ? null : activeContainer.getModId(), fileName));
    }
}
