// Stand-in for FML's FMLModContainer: a Java mod, its @Mod class instance and its own mod event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.forgespi.language.IModInfo;

public class FMLModContainer extends ModContainer {
    private final EventBus eventBus;
    private final String modClassName;
    private final ClassLoader classLoader;

    public FMLModContainer(IModInfo modInfo, String modClassName, ClassLoader classLoader) {
        super(modInfo);
        this.modClassName = modClassName;
        this.classLoader = classLoader;
        this.eventBus = new EventBus("mod:" + modInfo.getModId());
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Loads the @Mod class and calls its constructor, as FML's CONSTRUCT stage does. */
    public void constructMod() throws ReflectiveOperationException {
        if (modClassName != null) {
            // Reflection failures escape here as they are; Forge's constructMod wraps them in a
            // ModLoadingException.
            Class.forName(modClassName, true, classLoader).getDeclaredConstructor().newInstance();
        }
    }
}
