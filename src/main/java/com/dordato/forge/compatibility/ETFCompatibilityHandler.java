/*
 * Detects the Entity Texture Features mod from the loader's early mod list and, when it is
 * present, starts a background daemon thread that polls until the runtime ModList is available and
 * caches it in a shared atomic reference. initialize runs its body once, and the detection flag it
 * sets gates the fix steps, the direct patches and the extra retry in safeGetModListForETF.
 * Callers read the cache through safeGetModListForETF and safeIsModLoadedForETF, which fall back
 * to ModList.get() and store any non-null result. It also wraps the process-wide uncaught
 * exception handler so that errors are logged, with ETF-related ones tagged, before being passed
 * to the previous handler.
 */
package com.dordato.forge.compatibility;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraftforge.fml.ModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Specific compatibility handler for Entity Texture Features (ETF) mod.
 * Caches ModList for ETF and detects related mods such as Sinytra Connector.
 */
public class ETFCompatibilityHandler {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-ETF");
    /**
     * Set by the first initialize call and never reset, so every later call returns at once, even
     * when detection failed.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Written only by detectETF; it stays false when the loading mod list is null or the lookup
     * throws, which skips every ETF measure and the delayed retry.
     */
    private static final AtomicBoolean etfDetected = new AtomicBoolean(false);
    /**
     * Shared by the monitor threads and the safe getters; once it holds a non-null ModList,
     * safeGetModListForETF returns it without calling ModList.get() again.
     */
    private static final AtomicReference<ModList> cachedModList = new AtomicReference<>();
    
    // ETF specific constants
    private static final String ETF_MOD_ID = "entity_texture_features";
    private static final String EMF_MOD_ID = "entity_model_features";
    private static final String CONNECTOR_MOD_ID = "connectormod"; // Sinytra Connector
    
    /**
     * Initialize ETF-specific compatibility measures.
     */
    public static void initialize() {
        // Only the caller that flips false to true proceeds, so repeated or concurrent calls
        // cannot start a second monitor thread or wrap the exception handler twice.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        
        LOGGER.info("Initializing ETF compatibility handler...");
        
        // Check if ETF is present
        detectETF();
        
        // Without ETF, nothing is started here, and the cache is filled only lazily by
        // safeGetModListForETF.
        if (etfDetected.get()) {
            LOGGER.info("ETF detected - applying comprehensive compatibility measures");
            applyETFCompatibilityFixes();
            
            // Apply direct ETF patches
            ETFDirectPatcher.applyETFPatches();
        }
    }
    
    /**
     * Detect if ETF mod is loaded.
     */
    private static void detectETF() {
        try {
            // Looks mods up by mod file id on the loader's loading list, which does not depend on
            // the runtime ModList that the rest of this class waits for.
            net.minecraftforge.fml.loading.LoadingModList loadingModList = net.minecraftforge.fml.loading.FMLLoader.getLoadingModList();
            
            if (loadingModList != null) {
                // Check for ETF mod
                if (loadingModList.getModFileById(ETF_MOD_ID) != null) {
                    etfDetected.set(true);
                    LOGGER.info("Entity Texture Features mod detected");
                }
                
                // Also check for EMF
                if (loadingModList.getModFileById(EMF_MOD_ID) != null) {
                    LOGGER.info("Entity Model Features mod also detected");
                }
                
                // Check for Sinytra Connector (Fabric compatibility layer)
                if (loadingModList.getModFileById(CONNECTOR_MOD_ID) != null) {
                    LOGGER.info("Sinytra Connector detected - applying enhanced compatibility");
                    // The Connector handler is initialized whenever that mod file is present,
                    // whether or not ETF itself was found.
                    ConnectorCompatibilityHandler.initialize();
                }
            }
        } catch (Exception e) {
            // Logged at debug only; etfDetected keeps whatever value it had, so a failure before
            // the ETF check leaves all ETF measures off.
            LOGGER.debug("ETF detection failed: {}", e.getMessage());
        }
    }
    
    /**
     * Apply specific compatibility fixes for ETF mod.
     */
    private static void applyETFCompatibilityFixes() {
        // Start ETF-specific ModList monitoring
        startETFModListMonitoring();
        
        // Coordinate with Mixin compatibility framework
        applyMixinCompatibilityFixes();
        
        // Set up ETF-specific error handling
        setupETFErrorHandling();
    }
    
    /**
     * Monitor ModList specifically for ETF needs.
     */
    private static void startETFModListMonitoring() {
        // Check if Fabric Screen API is present
        if (isFabricScreenApiPresent()) {
            // Use slower, delayed monitoring when Fabric Screen API is present
            LOGGER.info("Fabric Screen API detected - using safer ETF monitoring approach");
            // Returning here ensures exactly one monitor thread is started, either this delayed
            // one or the faster one below.
            startSafeETFMonitoring();
            return;
        }
        
        Thread etfMonitor = new Thread(() -> {
            try {
                LOGGER.debug("Starting ETF ModList monitoring thread...");
                
                Thread.sleep(500);
                
                int attempts = 0;
                // Worst case before the timeout warning is 500 ms plus 200 × 100 ms, about 20.5 s,
                // not counting time spent inside ModList.get().
                int maxAttempts = 200;
                
                while (attempts < maxAttempts) {
                    try {
                        ModList modList = ModList.get();
                        if (modList != null) {
                            cachedModList.set(modList);
                            LOGGER.info("ModList successfully cached for ETF compatibility (attempt {})", attempts + 1);
                            
                            if (modList.isLoaded(ETF_MOD_ID)) {
                                LOGGER.info("ETF successfully loaded and accessible via ModList");
                            }
                            
                            // Breaking before attempts++ keeps attempts below maxAttempts, so the
                            // timeout warning below fires only when no ModList was ever returned.
                            break;
                        }
                    } catch (Exception e) {
                        LOGGER.debug("ModList not ready (attempt {}): {}", attempts + 1, e.getMessage());
                    }
                    
                    Thread.sleep(100);
                    attempts++;
                }
                
                if (attempts >= maxAttempts) {
                    LOGGER.warn("ETF ModList monitoring timed out after {} attempts", maxAttempts);
                }
                
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, then lets the thread end without
                // caching anything.
                Thread.currentThread().interrupt();
                LOGGER.debug("ETF monitoring thread interrupted");
            } catch (Exception e) {
                LOGGER.error("ETF monitoring thread failed: {}", e.getMessage());
            }
        });
        
        // Daemon, so this polling thread never keeps the JVM alive on shutdown.
        etfMonitor.setDaemon(true);
        etfMonitor.setName("Dordato-ETF-Monitor");
        etfMonitor.setPriority(Thread.MAX_PRIORITY); // Highest priority for ETF
        etfMonitor.start();
    }
    
    /**
     * Apply Mixin compatibility fixes coordinated with the compatibility framework.
     */
    private static void applyMixinCompatibilityFixes() {
        try {
            LOGGER.debug("Applying Mixin compatibility fixes for ETF...");
            
            // Pre-load ETF target classes
            preloadETFTargetClasses();
            
        } catch (Exception e) {
            LOGGER.debug("Mixin compatibility fix application failed: {}", e.getMessage());
        }
    }
    
    /**
     * Pre-load classes that ETF mixins will target.
     */
    private static void preloadETFTargetClasses() {
        try {
            // Class.forName(String) loads and initializes each class through this class's own
            // loader; a name that cannot be found is logged and skipped, and the loop goes on to
            // the next one.
            String[] targetClasses = {
                "net.minecraft.client.renderer.entity.EntityRenderDispatcher",
                "net.minecraft.client.renderer.entity.layers.ArmorFeatureRenderer",
                "net.minecraft.client.Minecraft"
            };
            
            for (String className : targetClasses) {
                try {
                    Class.forName(className);
                    LOGGER.debug("Preloaded ETF target class: {}", className);
                } catch (ClassNotFoundException e) {
                    LOGGER.debug("Could not preload class {}: {}", className, e.getMessage());
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Class preloading failed: {}", e.getMessage());
        }
    }
    
    /**
     * Set up ETF-specific error handling.
     */
    private static void setupETFErrorHandling() {
        // Wrap the default uncaught exception handler for all threads
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured before the replacement, so the chained call below
        // reaches the old handler and not this lambda. The replacement is process-wide and applies
        // to every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            // Thread names count too, so a failure in this class's own "Dordato-ETF-Monitor" or
            // "Dordato-ETF-SafeMonitor" thread is logged as ETF-related even when its message does
            // not mention the mod id.
            if (thread.getName().contains("ETF") || 
                (exception.getMessage() != null && exception.getMessage().contains("entity_texture_features"))) {
                LOGGER.error("ETF-related error caught in thread {}: {}", thread.getName(), exception.getMessage(), exception);
            } else {
                LOGGER.error("Uncaught exception in thread {}: {}", thread.getName(), exception.getMessage(), exception);
            }
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, exception);
            }
        });
    }
    
    /**
     * Get a safe ModList specifically for ETF operations.
     */
    public static ModList safeGetModListForETF() {
        // First try cached version
        ModList cached = cachedModList.get();
        // The cache is never cleared, so once any path has stored a ModList, this call returns it
        // without touching ModList.get().
        if (cached != null) {
            return cached;
        }
        
        // Try direct access with ETF-specific safety
        try {
            ModList modList = ModList.get();
            if (modList != null) {
                cachedModList.set(modList);
                return modList;
            }
        } catch (Exception e) {
            LOGGER.debug("Direct ModList access failed for ETF: {}", e.getMessage());
        }
        
        // When ETF is present, wait briefly and retry once
        if (etfDetected.get()) {
            try {
                Thread.sleep(100); // Brief wait for ETF
                ModList modList = ModList.get();
                if (modList != null) {
                    cachedModList.set(modList);
                    return modList;
                }
            } catch (Exception e) {
                LOGGER.debug("Delayed ModList access also failed for ETF: {}", e.getMessage());
            }
        }
        
        // Null means both the cache and every direct attempt came up empty, so callers must check
        // for it.
        return null;
    }
    
    /**
     * ETF-safe mod loading check.
     */
    public static boolean safeIsModLoadedForETF(String modId) {
        ModList modList = safeGetModListForETF();
        
        if (modList != null) {
            try {
                return modList.isLoaded(modId);
            } catch (Exception e) {
                LOGGER.debug("Safe mod check failed for {} (ETF context): {}", modId, e.getMessage());
            }
        }
        
        // Returns false both when no ModList is available and when isLoaded throws, so false does
        // not separate "not loaded" from "could not tell".
        return false;
    }
    
    /**
     * Check if ETF is detected.
     */
    public static boolean isETFDetected() {
        return etfDetected.get();
    }
    
    /**
     * Check if ETF compatibility handler is initialized.
     */
    public static boolean isInitialized() {
        return initialized.get();
    }
    
    /**
     * Get ETF mod version if available.
     */
    public static String getETFVersion() {
        try {
            net.minecraftforge.fml.loading.LoadingModList loadingModList = net.minecraftforge.fml.loading.FMLLoader.getLoadingModList();
            if (loadingModList != null) {
                // Scans the mods inside every mod file for an exact id match and returns the first
                // match's version; it yields "unknown" when there is no match, the list is null or
                // the lookup throws.
                return loadingModList.getModFiles().stream()
                    .flatMap(modFile -> modFile.getMods().stream())
                    .filter(modInfo -> modInfo.getModId().equals(ETF_MOD_ID))
                    .findFirst()
                    .map(modInfo -> modInfo.getVersion().toString())
                    .orElse("unknown");
            }
        } catch (Exception e) {
            LOGGER.debug("Could not get ETF version: {}", e.getMessage());
        }
        
        return "unknown";
    }
    
    // ETF Compatibility State
    private static final AtomicBoolean etfCompatibilityActive = new AtomicBoolean(false);
    
    /**
     * Check if ETF compatibility mode is active.
     */
    public static boolean isETFCompatibilityActive() {
        // Independent of initialize and detection: this flag changes only through activateETFMode.
        return etfCompatibilityActive.get();
    }
    
    /**
     * Activate ETF compatibility mode.
     */
    public static void activateETFMode() {
        etfCompatibilityActive.set(true);
        LOGGER.info("ETF compatibility mode activated");
    }
    
    /**
     * Check if Fabric Screen API is present.
     */
    private static boolean isFabricScreenApiPresent() {
        try {
            net.minecraftforge.fml.loading.LoadingModList loadingModList = net.minecraftforge.fml.loading.FMLLoader.getLoadingModList();
            if (loadingModList != null) {
                // Checks by mod file id, the same lookup that detectETF uses.
                return loadingModList.getModFileById("fabric-screen-api-v1") != null;
            }
        } catch (Exception e) {
            LOGGER.debug("Could not check for fabric-screen-api-v1: {}", e.getMessage());
        }
        // False when the list is null or the check throws, which selects the faster, high-priority
        // monitor.
        return false;
    }
    
    /**
     * Start safer ETF monitoring for Fabric Screen API compatibility.
     */
    private static void startSafeETFMonitoring() {
        Thread safeMonitor = new Thread(() -> {
            try {
                LOGGER.debug("Starting safe ETF monitoring for fabric-screen-api-v1 compatibility...");
                
                // Longer initial wait
                Thread.sleep(2000);
                
                int attempts = 0;
                // Worst case is 2000 ms plus 50 × 500 ms, about 27 s, longer overall than the fast
                // path's 20.5 s but with fewer calls to ModList.get().
                int maxAttempts = 50; // Fewer attempts but longer intervals
                
                while (attempts < maxAttempts) {
                    try {
                        ModList modList = ModList.get();
                        if (modList != null) {
                            cachedModList.set(modList);
                            LOGGER.info("ModList safely cached for ETF compatibility (attempt {})", attempts + 1);
                            
                            if (modList.isLoaded(ETF_MOD_ID)) {
                                LOGGER.info("ETF successfully loaded and accessible via safe monitoring");
                            }
                            
                            break;
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Safe ModList access not ready (attempt {}): {}", attempts + 1, e.getMessage());
                    }
                    
                    Thread.sleep(500); // Longer intervals
                    attempts++;
                }
                
                if (attempts >= maxAttempts) {
                    LOGGER.warn("Safe ETF monitoring timed out after {} attempts", maxAttempts);
                }
                
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.debug("Safe ETF monitoring thread interrupted");
            } catch (Exception e) {
                LOGGER.error("Safe ETF monitoring thread failed: {}", e.getMessage());
            }
        });
        
        safeMonitor.setDaemon(true);
        safeMonitor.setName("Dordato-ETF-SafeMonitor");
        // Runs at normal priority, while the fast monitor runs at maximum priority.
        safeMonitor.setPriority(Thread.NORM_PRIORITY); // Normal priority
        safeMonitor.start();
    }
}
