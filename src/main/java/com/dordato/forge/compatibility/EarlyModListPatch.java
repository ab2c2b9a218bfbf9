package com.dordato.forge.compatibility;

import net.minecraftforge.fml.ModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Early-loading class that prepares safe ModList access and monitors
 * ModList initialization.
 */
public class EarlyModListPatch {
    /**
     * The first use of any static member of this class triggers the static block below, so callers
     * such as forceEarlyInit only need to touch the class.
     */
    private static final Logger LOGGER = LogManager.getLogger("Dordato-EarlyPatch");
    /**
     * Written only by the monitor thread once ModList.get() returns non-null. It stays false
     * before that and after a timeout.
     */
    private static boolean patchApplied = false;
    
    // Static initializer to ensure early execution
    static {
        // Exceptions are caught here so that a failed patch does not fail class initialization.
        try {
            applyEarlyPatch();
        } catch (Exception e) {
            LOGGER.error("Failed to apply early ModList patch: {}", e.getMessage());
        }
    }
    
    /**
     * Apply early patches to prevent ModList access issues.
     */
    private static void applyEarlyPatch() {
        LOGGER.info("Applying early ModList compatibility patch...");
        
        try {
            // Initialize the safe wrapper immediately
            SafeModListWrapper.initialize();
            
            // Initialize ETF compatibility handler safely
            ETFCompatibilityHandler.initialize();
            
            // Preload the ModList class
            LOGGER.debug("ModList class loaded: {}", ModList.class.getName());
            
            // Start a separate thread to monitor ModList initialization
            Thread earlyMonitor = new Thread(() -> {
                try {
                    int attempts = 0;
                    // 100 attempts × 100 ms sleep, about 10 s.
                    while (attempts < 100) { // Try for about 10 seconds
                        try {
                            ModList modList = ModList.get();
                            if (modList != null) {
                                LOGGER.info("ModList successfully initialized early");
                                patchApplied = true;
                                break;
                            }
                        } catch (Exception e) {
                            // Expected during early loading
                        }
                        Thread.sleep(100);
                        attempts++;
                    }
                    
                    // A successful break sets patchApplied first, so the warning only fires on
                    // timeout.
                    if (!patchApplied) {
                        LOGGER.warn("Early ModList patch timed out");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            
            earlyMonitor.setDaemon(true);
            earlyMonitor.setName("Dordato-EarlyModListPatch");
            earlyMonitor.setPriority(Thread.MAX_PRIORITY);
            earlyMonitor.start();
            
            LOGGER.info("Early ModList patch monitoring started");
            
        } catch (Exception e) {
            LOGGER.error("Early patch application failed: {}", e.getMessage());
        }
    }
    
    /**
     * Safe replacement for ModList.get() calls.
     * Mods can call this instead of ModList.get() for crash-safe access.
     */
    public static ModList safeGetModList() {
        // This delegates to SafeModListWrapper and does not use the ETF handler's cache.
        return SafeModListWrapper.safeGetModList();
    }
    
    /**
     * Safe replacement for ModList.get().isLoaded() calls.
     */
    public static boolean safeIsModLoaded(String modId) {
        return SafeModListWrapper.safeIsModLoaded(modId);
    }
    
    /**
     * Force the patch to be applied if not already done.
     * This can be called from other compatibility classes.
     */
    public static void forceEarlyInit() {
        // This method exists to ensure the static initializer runs
        // The actual patching happens in the static block
        LOGGER.debug("Early patch force initialization called");
    }
    
    /**
     * Check if the early patch was successfully applied.
     */
    public static boolean isPatchApplied() {
        return patchApplied;
    }
}
