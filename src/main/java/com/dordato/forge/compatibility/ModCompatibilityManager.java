package com.dordato.forge.compatibility;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Centralized compatibility manager with safe ModList access
 */
public class ModCompatibilityManager {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-Compatibility");
    private static ModCompatibilityManager instance;
    
    // Safe ModList access
    private volatile boolean modListInitialized = false;
    private volatile boolean etfCompatibilityActive = false;
    
    private ModCompatibilityManager() {
        // Private constructor for singleton
    }
    
    public static ModCompatibilityManager getInstance() {
        if (instance == null) {
            synchronized (ModCompatibilityManager.class) {
                if (instance == null) {
                    instance = new ModCompatibilityManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Early initialization
     */
    public void initializeEarly() {
        LOGGER.info("Initializing mod compatibility manager...");
        
        // Register for events to confirm ModList availability later
        FMLJavaModLoadingContext.get().getModEventBus().register(this);
        
        // Try to access ModList safely
        try {
            ModList modList = ModList.get();
            if (modList != null) {
                modListInitialized = true;
                LOGGER.info("ModList is available, compatibility manager ready");
            }
        } catch (Exception e) {
            LOGGER.debug("ModList not yet available during early init: {}", e.getMessage());
        }
        
        // Initialize ETF compatibility detection with safer approach
        setupETFCompatibility();
        setupEMFCompatibility();
        setupConnectorCompatibility();
        
        // Activate ETF compatibility mode if detected
        if (SafeModListWrapper.safeIsModLoaded("entity_texture_features")) {
            LOGGER.info("ETF detected - activating enhanced compatibility mode");
            ETFCompatibilityHandler.activateETFMode();
        }
        
        // Activate Connector compatibility mode if detected
        if (SafeModListWrapper.isConnectorLoaded()) {
            LOGGER.info("Connector detected - activating enhanced Connector compatibility mode");
            ConnectorCompatibilityHandler.initialize();
        }
    }
    
    /**
     * Listen for FML common setup to ensure ModList is available
     */
    @SubscribeEvent
    public void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            try {
                ModList modList = ModList.get();
                if (modList != null) {
                    modListInitialized = true;
                    LOGGER.info("ModList confirmed initialized during common setup");
                }
            } catch (Exception e) {
                LOGGER.warn("ModList still not available during common setup: {}", e.getMessage());
            }
        });
    }
    
    /**
     * Safe ModList access with fallback
     */
    public ModList safeGetModList() {
        try {
            ModList modList = ModList.get();
            if (modList != null) {
                modListInitialized = true;
                return modList;
            }
        } catch (Exception e) {
            LOGGER.debug("ModList access failed: {}", e.getMessage());
        }
        
        // If ModList is not available, wait a bit and try again
        if (!modListInitialized) {
            try {
                Thread.sleep(50); // Brief delay
                ModList modList = ModList.get();
                if (modList != null) {
                    modListInitialized = true;
                    return modList;
                }
            } catch (Exception e) {
                LOGGER.debug("Delayed ModList access also failed: {}", e.getMessage());
            }
        }
        
        return null;
    }
    
    /**
     * Setup ETF compatibility with timing safety
     */
    private void setupETFCompatibility() {
        try {
            // Use FMLLoader as fallback if ModList isn't ready
            if (FMLLoader.getLoadingModList().getModFileById("entity_texture_features") != null) {
                LOGGER.info("Entity Texture Features detected, setting up compatibility...");
                etfCompatibilityActive = true;
                
                // Create a delayed initialization for ETF
                createETFMonitorThread();
            }
        } catch (Exception e) {
            LOGGER.debug("ETF compatibility setup failed: {}", e.getMessage());
        }
    }
    
    /**
     * Setup EMF compatibility
     */
    private void setupEMFCompatibility() {
        try {
            // Use FMLLoader as fallback if ModList isn't ready
            if (FMLLoader.getLoadingModList().getModFileById("entity_model_features") != null) {
                LOGGER.info("Entity Model Features detected, setting up compatibility...");
            }
        } catch (Exception e) {
            LOGGER.debug("EMF compatibility setup failed: {}", e.getMessage());
        }
    }
    
    /**
     * Setup Connector compatibility
     */
    private void setupConnectorCompatibility() {
        try {
            // Check for Sinytra Connector
            if (FMLLoader.getLoadingModList().getModFileById("connectormod") != null) {
                LOGGER.info("Sinytra Connector detected, setting up enhanced compatibility...");
                // Apply initialization delay if needed
                int connectorDelay = ConnectorCompatibilityHandler.getConnectorInitDelay();
                if (connectorDelay > 0) {
                    LOGGER.debug("Applying Connector initialization delay: {}ms", connectorDelay);
                    // This blocks the thread running initializeEarly for the returned number of
                    // milliseconds. A value of zero or less skips the wait.
                    Thread.sleep(connectorDelay);
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Connector compatibility setup failed: {}", e.getMessage());
        }
    }
    
    /**
     * Create a monitoring thread for ETF that waits for ModList
     */
    private void createETFMonitorThread() {
        // The worst case is a 1000 ms wait plus 50 tries 100 ms apart, about 6 s, before the
        // timeout warning. The thread stops early as soon as any path sets the flag.
        Thread etfMonitor = new Thread(() -> {
            try {
                Thread.sleep(1000); // Wait for mod loading to progress
                
                // Try to get ModList again
                int attempts = 0;
                while (!modListInitialized && attempts < 50) {
                    try {
                        ModList modList = ModList.get();
                        if (modList != null) {
                            modListInitialized = true;
                            LOGGER.info("ModList now available for ETF compatibility");
                            break;
                        }
                    } catch (Exception e) {
                        // Continue trying
                    }
                    
                    Thread.sleep(100);
                    attempts++;
                }
                
                if (!modListInitialized) {
                    LOGGER.warn("ModList initialization monitoring timed out");
                }
                
            } catch (InterruptedException e) {
                // This restores the interrupt flag that the sleep cleared.
                Thread.currentThread().interrupt();
            }
        });
        
        // As a daemon thread, the monitor never keeps the JVM alive on exit.
        etfMonitor.setDaemon(true);
        etfMonitor.setName("Dordato-ETF-Monitor");
        etfMonitor.start();
    }
    
    /**
     * Check if a mod is loaded safely
     */
    public boolean isModSafelyLoaded(String modId) {
        ModList modList = safeGetModList();
        if (modList != null) {
            try {
                return modList.isLoaded(modId);
            } catch (Exception e) {
                LOGGER.debug("Safe mod check failed for {}: {}", modId, e.getMessage());
                return false;
            }
        }
        // The result is false both when ModList is unavailable and when the lookup throws, so
        // callers cannot tell these cases apart.
        return false;
    }
    
    /**
     * Get ETF compatibility status
     */
    public boolean isETFCompatibilityActive() {
        return etfCompatibilityActive;
    }
    
    /**
     * Check if ModList is initialized
     */
    public boolean isModListInitialized() {
        return modListInitialized;
    }
}
