// Stand-in for FML's ModLoader: discovery, the CONSTRUCT stage (with @Mod.EventBusSubscriber injection, as
// FML's AutomaticEventSubscriber does) and the dispatch of lifecycle events to every mod's bus.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLConstructModEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All containers live in one static list that constructMods fills and dispatch reads, so
 * constructMods must come first.
 */
public class ModLoader {
    private static final Logger LOGGER = LogManager.getLogger("FML");
    private static final List<FMLModContainer> containers = new ArrayList<>();

    public static void constructMods(Path gameDir) throws Exception {
        for (ModFileInfo file : FMLLoader.discover(gameDir).getModFiles()) {
            for (IModInfo mod : file.getMods()) {
                if (file.getModClass(mod.getModId()) == null) {
                    LOGGER.error("Mod {} declared in {} has no class annotated @Mod(\"{}\")", mod.getModId(), file.getRoot().toUri(), mod.getModId());
                }
                containers.add(new FMLModContainer(mod, file.getModClass(mod.getModId()), file.getClassLoader()));
            }
        }
        ModList.of(containers);
        LOGGER.info("Found {} mods: {}", containers.size(), ModList.get().getMods());
        // Mods are constructed in discovery order, with no sorting by declared dependencies as FML
        // does.
        for (FMLModContainer container : containers) {
            ModLoadingContext.setActiveContainer(container);
            container.constructMod();
            ModFileInfo file = FMLLoader.getLoadingModList().getModFileById(container.getModId());
            for (ModFileInfo.Subscriber subscriber : file.getSubscribers()) {
                String modId = subscriber.modId().isEmpty() ? container.getModId() : subscriber.modId();
                boolean onThisSide = subscriber.sides().isEmpty() || subscriber.sides().contains(FMLEnvironment.dist.name());
                if (modId.equals(container.getModId()) && onThisSide) {
                    Class<?> subscriberClass = Class.forName(subscriber.className(), true, file.getClassLoader());
                    (Mod.EventBusSubscriber.Bus.MOD.name().equals(subscriber.bus()) ? container.getEventBus()
                            : MinecraftForge.EVENT_BUS).register(subscriberClass);
                    LOGGER.debug("Injected @EventBusSubscriber {} for mod {}", subscriber.className(), modId);
                }
            }
        }
        ModLoadingContext.setActiveContainer(null);
        dispatch(FMLConstructModEvent::new);
    }

    /** Posts one lifecycle event to each mod's bus, then runs the work they queued, on this (main) thread. */
    public static void dispatch(Supplier<? extends Event> factory) {
        // Mods receive the event one after another on the calling thread, whereas FML posts
        // parallel-dispatch events to mods concurrently on worker threads.
        for (FMLModContainer container : containers) {
            ModLoadingContext.setActiveContainer(container);
            container.getEventBus().post(factory.get());
        }
        ModLoadingContext.setActiveContainer(null);
        for (Runnable work; (work = ParallelDispatchEvent.DEFERRED_WORK.poll()) != null; ) {
            work.run();
        }
    }
}
