package com.dordato.forge.compatibility;

import net.minecraftforge.fml.ModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Makes Forge's ModList reachable through the compatibility layer as early as it exists.
 *
 * FML builds the ModList once, while it loads the mods; until then ModList.get() answers null.
 * This class never builds or replaces a ModList: once FML has put one in place it hands that one
 * to SafeModListWrapper, whose cache the other compatibility classes read. Before that, from the
 * Java agent's premain or from inside a class-file transformer, it does nothing and can simply
 * be called again later.
 */
public class AggressiveModListReplacement {

    private static final String MOD_LIST_CLASS = "net.minecraftforge.fml.ModList";

    private static volatile boolean installed = false;

    /**
     * Hand Forge's ModList to SafeModListWrapper once FML has built it.
     * Safe to call again, from several threads, from premain and from class-file transformers;
     * it never throws.
     */
    public static void ensureInstalled() {
        if (installed || isInsideClassFileTransformer()) {
            return;
        }

        try {
            if (!isModListVisible()) {
                // premain before FML, or a class loader that cannot see Forge
                return;
            }

            synchronized (AggressiveModListReplacement.class) {
                if (installed || ModList.get() == null) {
                    // FML has not built the ModList yet
                    return;
                }
                SafeModListWrapper.initialize();
                installed = true;
            }
            Log.LOGGER.info("Forge ModList is in place and served by SafeModListWrapper");
        } catch (LinkageError | RuntimeException e) {
            try {
                Log.LOGGER.warn("Could not hand the ModList to the compatibility layer: {}", e.toString());
            } catch (LinkageError logError) {
                System.err.println("[Dordato] Could not hand the ModList to the compatibility layer: " + e);
            }
        }
    }

    /**
     * A class-file transformer may run while the ModList class itself is being defined; loading
     * it again from there would define it twice, so transformer calls are left for later.
     * The JDK runs every java.lang.instrument transformer through sun.instrument.TransformerManager.
     */
    private static boolean isInsideClassFileTransformer() {
        return StackWalker.getInstance().walk(frames -> frames.anyMatch(
                frame -> frame.getClassName().equals("sun.instrument.TransformerManager")));
    }

    /**
     * Check that this class loader sees the ModList class, without initializing it.
     */
    private static boolean isModListVisible() {
        try {
            Class.forName(MOD_LIST_CLASS, false, AggressiveModListReplacement.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * The logger is created on first use, so premain does not start log4j before the game does.
     */
    private static final class Log {
        private static final Logger LOGGER = LogManager.getLogger("Dordato-ModListReplacement");
    }
}
