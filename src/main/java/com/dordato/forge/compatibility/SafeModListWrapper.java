/*
 * Keeps a cached Forge ModList reference plus per-mod "loaded" flags and version strings, so
 * callers can ask about mods while ModList.get() may not yet return a usable instance.
 * initialize() runs its setup once: an immediate attempt to obtain the ModList, a daemon thread
 * that polls for it and fills the caches, and a preload of selected mod ids from the
 * LoadingModList. Each query method checks its cache first, then the live ModList through
 * safeGetModList, then the LoadingModList, and stores what it finds. All state is static and
 * shared between the monitor thread and callers; clearCache empties it but leaves the initialized
 * flag set.
 */
package com.dordato.forge.compatibility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides a safe interface to ModList operations, avoiding early-access exceptions
 * that can occur during mod initialization phases. It implements caching and fallback mechanisms
 * to ensure mod information is available when needed.
 * Enhanced with ModList initialization forcing to prevent "ModList not yet initialized" errors.
 */
public class SafeModListWrapper {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-SafeModList");

    /**
     * Written by the monitor thread and by callers; null means no ModList has been obtained yet,
     * and once set it is returned by safeGetModList without being checked again.
     */
    private static final AtomicReference<ModList> cachedModList = new AtomicReference<>();
    /**
     * Set once by the first initialize() call and never reset, not even by clearCache, so the
     * setup cannot run twice.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * False answers are cached too, so a mod reported as absent early on stays absent until
     * clearCache is called.
     */
    private static final Map<String, Boolean> modLoadedCache = new ConcurrentHashMap<>();
    private static final Map<String, String> modVersionCache = new ConcurrentHashMap<>();

    /**
     * The monitor loop stops at whichever limit it reaches first; 50 attempts times 100 ms of
     * sleep comes to about the same 5000 ms as the time limit.
     */
    private static final int MAX_RETRY_ATTEMPTS = 50;
    private static final long RETRY_DELAY_MS = 100;
    private static final long MAX_WAIT_TIME_MS = 5000; // Wait up to 5 seconds

    /**
     * Initialize the ModList cache system with immediate monitoring
     */
    public static void initialize() {
        // compareAndSet lets exactly one caller run the setup even under concurrent calls; the
        // flag becomes true before the setup finishes, so isInitialized can report true while
        // setup is still in progress.
        if (initialized.compareAndSet(false, true)) {
            LOGGER.info("Initializing Safe ModList Wrapper...");

            // Force ModList initialization immediately
            forceModListInitialization();

            // Start continuous monitoring
            startModListMonitoring();

            // Pre-cache known critical mods immediately
            preloadKnownMods();
        }
    }

    /**
     * Force ModList initialization through multiple strategies
     */
    private static void forceModListInitialization() {
        // Only success in this first direct attempt returns early; otherwise the reflective
        // attempt and the delayed retry both run, and the retry may overwrite a ModList the
        // reflective path just cached.
        try {
            LOGGER.debug("Attempting to force ModList initialization...");

            // Strategy 1: Direct access (most likely to work)
            ModList modList = ModList.get();
            if (modList != null) {
                cachedModList.set(modList);
                LOGGER.debug("ModList successfully initialized via direct access");
                return;
            }
        } catch (Exception e) {
            LOGGER.debug("Direct ModList access failed during force init: {}", e.getMessage());
        }

        // Strategy 2: Force through LoadingModList if available
        try {
            forceModListFromLoadingModList();
        } catch (Exception e) {
            LOGGER.debug("LoadingModList-based initialization failed: {}", e.getMessage());
        }

        // Strategy 3: Schedule immediate retry
        try {
            // Blocks the calling thread for 10 ms before the final attempt.
            Thread.sleep(10); // Minimal delay
            ModList modList = ModList.get();
            if (modList != null) {
                cachedModList.set(modList);
                LOGGER.debug("ModList successfully initialized via delayed access");
            }
        } catch (Exception e) {
            LOGGER.debug("Delayed ModList access failed during force init: {}", e.getMessage());
        }
    }

    /**
     * Try to create ModList from LoadingModList if possible
     */
    private static void forceModListFromLoadingModList() {
        // Does nothing when the loader has no LoadingModList yet.
        try {
            LoadingModList loadingModList = FMLLoader.getLoadingModList();
            if (loadingModList == null) {
                return;
            }

            // Try to find a way to create ModList from LoadingModList
            Class<?> modListClass = ModList.class;
            try {
                // Try to create via the static "of" factory method
                Method ofMethod = modListClass.getDeclaredMethod("of", LoadingModList.class);
                ofMethod.setAccessible(true);
                ModList modList = (ModList) ofMethod.invoke(null, loadingModList);

                if (modList != null) {
                    // Try to set it as the static instance
                    Field instanceField = null;
                    // Takes the first static field whose type can hold a ModList and treats it as
                    // the instance field that ModList.get() reads.
                    for (Field field : modListClass.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) &&
                                ModList.class.isAssignableFrom(field.getType())) {
                            instanceField = field;
                            break;
                        }
                    }

                    // If no such field is found, the newly built ModList is discarded and not
                    // cached either.
                    if (instanceField != null) {
                        instanceField.setAccessible(true);
                        instanceField.set(null, modList);
                        cachedModList.set(modList);
                        LOGGER.debug("Successfully forced ModList creation from LoadingModList");
                    }
                }

            } catch (Exception e) {
                LOGGER.debug("Could not create ModList via reflection: {}", e.getMessage());
            }

        } catch (Exception e) {
            LOGGER.debug("Failed to force ModList from LoadingModList: {}", e.getMessage());
        }
    }

    /**
     * Start monitoring in background thread to cache ModList as soon as it's available
     */
    private static void startModListMonitoring() {
        // Polls ModList.get() in the background so the caches fill as soon as the ModList appears,
        // without blocking the thread that called initialize().
        Thread monitor = new Thread(() -> {
            try {
                LOGGER.debug("Starting ModList monitoring...");
                long startTime = System.currentTimeMillis();
                int attempts = 0;

                while (attempts < MAX_RETRY_ATTEMPTS &&
                        (System.currentTimeMillis() - startTime) < MAX_WAIT_TIME_MS) {

                    try {
                        ModList modList = ModList.get();
                        // Breaking right after success means populateModCache runs at most once
                        // per monitor thread.
                        if (modList != null) {
                            cachedModList.set(modList);
                            LOGGER.info("ModList successfully cached (attempt {})", attempts + 1);

                            // Immediately populate mod cache with common mods
                            populateModCache(modList);
                            break;
                        }
                    } catch (Exception e) {
                        LOGGER.debug("ModList access attempt {} failed: {}", attempts + 1, e.getMessage());
                    }

                    // The sleep happens only after a failed attempt and before the counter is
                    // incremented, so the count in the warning equals the number of failed tries.
                    Thread.sleep(RETRY_DELAY_MS);
                    attempts++;
                }

                // Reads the shared cache, so no warning is logged if another thread cached the
                // ModList meanwhile.
                if (cachedModList.get() == null) {
                    LOGGER.warn("ModList monitoring timed out after {} attempts", attempts);
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag that Thread.sleep cleared when it threw.
                Thread.currentThread().interrupt();
                LOGGER.debug("ModList monitoring interrupted");
            } catch (Exception e) {
                LOGGER.error("ModList monitoring failed: {}", e.getMessage());
            }
        });

        // A daemon thread does not keep the JVM alive if polling is still running at shutdown.
        monitor.setDaemon(true);
        monitor.setName("Dordato-SafeModList-Monitor");
        monitor.setPriority(Thread.MAX_PRIORITY); // High priority thread
        monitor.start();
    }

    /**
     * Preload critical mod information from LoadingModList if available
     */
    private static void preloadKnownMods() {
        try {
            LoadingModList loadingModList = FMLLoader.getLoadingModList();
            if (loadingModList != null) {
                // Ids are compared with String.equals, so matching is case-sensitive and "Dordato"
                // matches only that exact spelling.
                String[] knownMods = {"entity_texture_features", "entity_model_features", "optifine", "connectormod", "Dordato"};

                for (String modId : knownMods) {
                    try {
                        // Check if mod is in the list of loaded mod files
                        boolean loaded = loadingModList.getModFiles().stream()
                                .anyMatch(modFile -> modFile.getMods().stream()
                                        .anyMatch(modInfo -> modInfo.getModId().equals(modId)));

                        // Stored even when false, so a later safeIsModLoaded for this id answers
                        // from the cache.
                        modLoadedCache.put(modId, loaded);

                        if (loaded) {
                            // Try to get version
                            loadingModList.getModFiles().stream()
                                    .flatMap(modFile -> modFile.getMods().stream())
                                    .filter(modInfo -> modInfo.getModId().equals(modId))
                                    .findFirst()
                                    .ifPresent(modInfo -> {
                                        modVersionCache.put(modId, modInfo.getVersion().toString());
                                        LOGGER.debug("Preloaded mod info: {} v{}", modId, modInfo.getVersion());
                                    });
                        }

                    } catch (Exception e) {
                        // A failed lookup is recorded as not loaded, so later checks return false
                        // from the cache instead of trying again.
                        modLoadedCache.put(modId, false);
                        LOGGER.debug("Could not preload mod {}: {}", modId, e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Mod preloading failed: {}", e.getMessage());
        }
    }

    /**
     * Populate cache with common mod information from available ModList
     */
    private static void populateModCache(ModList modList) {
        try {
            // Extends the preload list with "minecraft" and "forge", which can only be filled from
            // the live ModList.
            String[] commonMods = {"entity_texture_features", "entity_model_features", "optifine", "connectormod", "Dordato", "minecraft", "forge"};

            for (String modId : commonMods) {
                // Each id has its own try, so a failure for one id skips only that id.
                try {
                    boolean loaded = modList.isLoaded(modId);
                    modLoadedCache.put(modId, loaded);

                    if (loaded) {
                        Optional<? extends IModInfo> modInfo = modList.getModContainerById(modId)
                                .map(container -> container.getModInfo());
                        if (modInfo.isPresent()) {
                            modVersionCache.put(modId, modInfo.get().getVersion().toString());
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Could not cache mod {}: {}", modId, e.getMessage());
                }
            }

            // The count covers the whole cache, including entries written earlier by
            // preloadKnownMods or by callers.
            LOGGER.debug("Populated mod cache with {} entries", modLoadedCache.size());

        } catch (Exception e) {
            LOGGER.debug("Mod cache population failed: {}", e.getMessage());
        }
    }

    /**
     * Safely get the ModList instance with multiple fallback strategies
     */
    public static ModList safeGetModList() {
        // Quick return from cache
        ModList cached = cachedModList.get();
        // A cached reference is returned without asking Forge again; only clearCache forces a
        // fresh lookup.
        if (cached != null) {
            return cached;
        }

        // Try direct access first
        try {
            ModList modList = ModList.get();
            if (modList != null) {
                cachedModList.set(modList);
                return modList;
            }
        } catch (Exception e) {
            LOGGER.debug("Direct ModList access failed: {}", e.getMessage());
        }

        // Try forced initialization
        try {
            // The reflective path may install an instance into ModList's static field, which is
            // why ModList.get() is asked again right afterwards.
            forceModListFromLoadingModList();
            ModList modList = ModList.get();
            if (modList != null) {
                cachedModList.set(modList);
                LOGGER.debug("ModList obtained after forced initialization");
                return modList;
            }
        } catch (Exception e) {
            LOGGER.debug("Forced ModList initialization failed: {}", e.getMessage());
        }

        // Final wait-and-retry with timeout
        for (int attempt = 0; attempt < MAX_RETRY_ATTEMPTS; attempt++) {
            try {
                Thread.sleep(RETRY_DELAY_MS);

                ModList modList = ModList.get();
                if (modList != null) {
                    cachedModList.set(modList);
                    LOGGER.debug("ModList obtained after {} attempts", attempt + 1);
                    return modList;
                }

            } catch (Exception e) {
                LOGGER.debug("ModList retry attempt {} failed: {}", attempt + 1, e.getMessage());
            }

            // Check timeout
            if ((attempt + 1) * RETRY_DELAY_MS >= MAX_WAIT_TIME_MS) {
                break;
            }
        }

        LOGGER.debug("ModList not available after {} attempts", MAX_RETRY_ATTEMPTS);
        // Callers must handle null, which means every strategy failed within the time limit.
        return null;
    }

    /**
     * Safely check if a mod is loaded with multiple fallback strategies
     */
    public static boolean safeIsModLoaded(String modId) {
        // Check cache first
        Boolean cached = modLoadedCache.get(modId);
        // A cached false from an earlier lookup is returned as is, even if the mod has since
        // become visible.
        if (cached != null) {
            return cached;
        }

        // Try ModList first
        ModList modList = safeGetModList();
        if (modList != null) {
            try {
                boolean loaded = modList.isLoaded(modId);
                modLoadedCache.put(modId, loaded);
                return loaded;
            } catch (Exception e) {
                LOGGER.debug("ModList.isLoaded failed for {}: {}", modId, e.getMessage());
            }
        }

        // Fallback: Check through LoadingModList
        try {
            LoadingModList loadingModList = FMLLoader.getLoadingModList();

            if (loadingModList != null) {
                // Uses the same id match as preloadKnownMods, so both code paths agree on what
                // counts as loaded.
                boolean loaded = loadingModList.getModFiles().stream()
                        .anyMatch(modFile -> modFile.getMods().stream()
                                .anyMatch(modInfo -> modInfo.getModId().equals(modId)));

                modLoadedCache.put(modId, loaded);
                return loaded;
            }
        } catch (Exception e) {
            LOGGER.debug("LoadingModList fallback failed for {}: {}", modId, e.getMessage());
        }

        // Final fallback: assume not loaded, uncached, as neither list exists yet
        return false;
    }

    /**
     * Safely get mod version with fallback strategies
     */
    public static String safeGetModVersion(String modId) {
        // Check cache first
        String cached = modVersionCache.get(modId);
        // Only real versions are cached; a miss always repeats the full lookup, including the
        // possibly blocking safeGetModList.
        if (cached != null) {
            return cached;
        }

        // Try ModList first
        ModList modList = safeGetModList();
        if (modList != null) {
            try {
                Optional<? extends IModInfo> modInfo = modList.getModContainerById(modId)
                        .map(container -> container.getModInfo());

                // A mod without a container here falls through to the LoadingModList search rather
                // than returning immediately.
                if (modInfo.isPresent()) {
                    String version = modInfo.get().getVersion().toString();
                    modVersionCache.put(modId, version);
                    return version;
                }
            } catch (Exception e) {
                LOGGER.debug("ModList version lookup failed for {}: {}", modId, e.getMessage());
            }
        }

        // Fallback: try through LoadingModList
        try {
            LoadingModList loadingModList = FMLLoader.getLoadingModList();

            if (loadingModList != null) {
                // Returns the version of the first mod info with this id across all mod files.
                Optional<String> version = loadingModList.getModFiles().stream()
                        .flatMap(modFile -> modFile.getMods().stream())
                        .filter(modInfo -> modInfo.getModId().equals(modId))
                        .findFirst()
                        .map(modInfo -> modInfo.getVersion().toString());

                if (version.isPresent()) {
                    modVersionCache.put(modId, version.get());
                    return version.get();
                }
            }
        } catch (Exception e) {
            LOGGER.debug("LoadingModList version fallback failed for {}: {}", modId, e.getMessage());
        }

        // The "unknown" placeholder is not cached, so the next call searches again.
        return "unknown";
    }

    /**
     * Convenience methods for common mod checks
     */
    public static boolean isETFLoaded() {
        // Each helper below goes through safeIsModLoaded, so it shares its cache and its blocking
        // fallback.
        return safeIsModLoaded("entity_texture_features");
    }

    public static boolean isEMFLoaded() {
        return safeIsModLoaded("entity_model_features");
    }

    public static boolean isConnectorLoaded() {
        return safeIsModLoaded("connectormod");
    }

    public static boolean isForgifiedFabricApiLoaded() {
        // This id is absent from both preload lists, so its first check always goes through the
        // full lookup.
        return safeIsModLoaded("forgified_fabric_api");
    }

    /**
     * Check if we're in a Connector environment
     */
    public static boolean isConnectorEnvironment() {
        // Short-circuits, so the Forgified Fabric API id is only looked up when the Connector mod
        // is present.
        return isConnectorLoaded() && isForgifiedFabricApiLoaded();
    }

    /**
     * Get mod list with Connector-specific handling
     */
    public static ModList safeGetModListForConnector() {
        // Use Connector compatibility handler if available
        if (isConnectorLoaded()) {
            // Hands the lookup to ConnectorCompatibilityHandler whenever the Connector mod reports
            // as loaded.
            return ConnectorCompatibilityHandler.safeGetModListForConnector();
        }

        // Fallback to regular method
        return safeGetModList();
    }
    public static String getETFVersion() {
        // Returns "unknown" rather than null when the version cannot be found.
        return safeGetModVersion("entity_texture_features");
    }

    /**
     * Clear caches (for debugging or configuration reload)
     */
    public static void clearCache() {
        // The monitor thread, if it is still running, can fill these caches again after they are
        // cleared.
        modLoadedCache.clear();
        modVersionCache.clear();
        cachedModList.set(null);
        LOGGER.debug("SafeModListWrapper cache cleared");
    }

    /**
     * Get cache statistics
     */
    public static String getCacheStats() {
        // Reports cache sizes and whether a ModList reference is currently held, without
        // triggering any lookup.
        return String.format("ModLoadedCache: %d entries, VersionCache: %d entries, ModList cached: %s",
                modLoadedCache.size(), modVersionCache.size(), cachedModList.get() != null);
    }

    /**
     * Check if the wrapper has been initialized
     */
    public static boolean isInitialized() {
        // True from the moment the first initialize() call begins, not only once its setup has
        // completed.
        return initialized.get();
    }
}
