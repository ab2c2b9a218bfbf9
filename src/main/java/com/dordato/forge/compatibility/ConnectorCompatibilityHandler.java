package com.dordato.forge.compatibility;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Compatibility handler for Sinytra Connector (mod id "connectormod"), which runs Fabric mods on Forge.
 * Detects Connector without waiting for the ModList, gives the Connector handlers a ModList without
 * going through SafeModListWrapper (which calls back into this class), and starts those handlers once.
 */
public class ConnectorCompatibilityHandler {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-Connector");

    private static final String CONNECTOR_MOD_ID = "connectormod";

    // Pause before compatibility setup goes on while Connector is present, so its own setup runs first
    private static final int CONNECTOR_INIT_DELAY_MS = 100;

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Start the Connector signature and version handlers, once, when Connector is present.
     * Calls made before Connector can be detected do nothing and may be repeated later.
     */
    public static void initialize() {
        if (!isConnectorDetected() || !initialized.compareAndSet(false, true)) {
            return;
        }

        LOGGER.info("Initializing Sinytra Connector compatibility...");
        ConnectorModSignatureHandler.initialize();
        ConnectorVersionOverrideManager.initialize();
        LOGGER.info("Sinytra Connector compatibility initialized");
    }

    /**
     * Check whether Connector is loaded: from the ModList once FML has built it, before that from
     * the LoadingModList. Answers false while neither exists.
     */
    public static boolean isConnectorDetected() {
        try {
            ModList modList = ModList.get();
            if (modList != null) {
                return modList.isLoaded(CONNECTOR_MOD_ID);
            }
        } catch (RuntimeException e) {
            LOGGER.debug("ModList check for Connector failed: {}", e.getMessage());
        }

        try {
            LoadingModList loadingModList = FMLLoader.getLoadingModList();
            if (loadingModList != null) {
                return loadingModList.getModFileById(CONNECTOR_MOD_ID) != null;
            }
        } catch (RuntimeException e) {
            LOGGER.debug("LoadingModList check for Connector failed: {}", e.getMessage());
        }

        return false;
    }

    /**
     * Get the ModList for Connector code without waiting and without throwing.
     * @return Forge's ModList, or null while FML has not built it
     */
    public static ModList safeGetModListForConnector() {
        try {
            return ModList.get();
        } catch (RuntimeException e) {
            LOGGER.debug("ModList not available for Connector: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Get the delay to apply before Connector compatibility setup goes on.
     * @return the delay in milliseconds, 0 when Connector is not present
     */
    public static int getConnectorInitDelay() {
        return isConnectorDetected() ? CONNECTOR_INIT_DELAY_MS : 0;
    }
}
