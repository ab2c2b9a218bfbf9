/*
 * Defines the client-side compatibility options as a Forge config spec and exposes them through
 * one lazily created instance. The instance also keeps a small in-memory set of fix names and a
 * map of per-mod modes. A static initializer builds ClientConfig against a
 * ForgeConfigSpec.Builder, which nests every option under grouped sections, and then builds
 * CLIENT_SPEC from it. The private constructor registers that spec as a CLIENT config once and
 * seeds the in-memory defaults. Most accessors read a value straight from CLIENT, while
 * isFixEnabled combines the config's forced and disabled lists with the in-memory enabled set. The
 * set and the mode map change only through the setters here and are never written back to the
 * spec.
 */
package com.dordato.forge.compatibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Unified Compatibility Configuration System
 * 
 * Centralizes all compatibility settings for the Dordato GL Optimizer,
 * providing a single configuration interface for managing compatibility
 * with various mods including Supplementaries Squared, Inventory HUD+,
 * and Entity Texture Features.
 */
public class UnifiedCompatibilityConfig {
    
    /**
     * One named logger shared by the constructor, the setters and the status dump; the setters'
     * debug messages appear only when Log4j's level for this name allows DEBUG.
     */
    private static final Logger LOGGER = LogManager.getLogger("Dordato-UnifiedConfig");
    
    // Singleton instance
    private static UnifiedCompatibilityConfig instance;
    
    // Configuration spec
    public static final ForgeConfigSpec CLIENT_SPEC;
    /**
     * CLIENT holds the typed handle for every option, and CLIENT_SPEC is the built spec that Forge
     * loads the file into; both are fixed once the static initializer below has run.
     */
    public static final ClientConfig CLIENT;
    
    // Configuration storage
    private final Map<String, Object> configValues = new ConcurrentHashMap<>();
    /**
     * Names of fixes that count as on when neither config list mentions them; isFixEnabled
     * consults this set last, after the forced and disabled lists.
     */
    private final Set<String> enabledFixes = new HashSet<>();
    /**
     * Maps a mod id to a CompatibilityMode stored as its name() string; getModCompatibilityMode
     * turns the string back into the enum. It is kept apart from the per-mod EnumValue options in
     * ClientConfig.
     */
    private final Map<String, String> modCompatibilityModes = new HashMap<>();
    
    // Registration flag to prevent duplicate registrations
    private static boolean isConfigRegistered = false;
    
    static {
        ForgeConfigSpec.Builder clientBuilder = new ForgeConfigSpec.Builder();
        // CLIENT must be constructed before build() because its constructor calls define on this
        // builder for every option; anything defined after build() would not be part of
        // CLIENT_SPEC.
        CLIENT = new ClientConfig(clientBuilder);
        // This built spec is what the constructor later registers with Forge.
        CLIENT_SPEC = clientBuilder.build();
    }
    
    /**
     * Client configuration class with all compatibility settings
     */
    public static class ClientConfig {
        
        // General compatibility settings
        public final ForgeConfigSpec.BooleanValue enableCompatibilitySystem;
        /**
         * Defaults to off, like enableDiagnostics and logCompatibilityEvents; every other boolean
         * option in this class defaults to on.
         */
        public final ForgeConfigSpec.BooleanValue enableDebugLogging;
        public final ForgeConfigSpec.BooleanValue enableSafeMode;
        public final ForgeConfigSpec.BooleanValue enableAutoFixes;
        
        // Supplementaries Squared compatibility
        public final ForgeConfigSpec.BooleanValue enableSuppSquaredFixes;
        public final ForgeConfigSpec.BooleanValue fixSuppSquaredCreativeTabs;
        public final ForgeConfigSpec.BooleanValue fixSuppSquaredItemRegistration;
        public final ForgeConfigSpec.BooleanValue fixSuppSquaredBlockRegistration;
        public final ForgeConfigSpec.BooleanValue fixSuppSquaredRendering;
        public final ForgeConfigSpec.EnumValue<CompatibilityMode> suppSquaredCompatibilityMode;
        
        // Inventory HUD+ compatibility
        public final ForgeConfigSpec.BooleanValue enableInventoryHudFixes;
        public final ForgeConfigSpec.BooleanValue fixInventoryHudGUI;
        public final ForgeConfigSpec.BooleanValue fixInventoryHudKeyBindings;
        public final ForgeConfigSpec.BooleanValue fixInventoryHudOverlays;
        public final ForgeConfigSpec.BooleanValue suppressInventoryHudInCreative;
        public final ForgeConfigSpec.IntValue inventoryHudRenderPriority;
        public final ForgeConfigSpec.EnumValue<CompatibilityMode> inventoryHudCompatibilityMode;
        
        // Entity Texture Features compatibility
        public final ForgeConfigSpec.BooleanValue enableETFFixes;
        public final ForgeConfigSpec.BooleanValue fixETFTextureLoading;
        public final ForgeConfigSpec.BooleanValue fixETFEntityRendering;
        public final ForgeConfigSpec.BooleanValue fixETFModelRegistration;
        public final ForgeConfigSpec.BooleanValue enableETFSafeMode;
        public final ForgeConfigSpec.BooleanValue enableETFTextureRedirects;
        public final ForgeConfigSpec.EnumValue<CompatibilityMode> etfCompatibilityMode;
        
        // Cross-mod compatibility
        public final ForgeConfigSpec.BooleanValue enableCrossModFixes;
        public final ForgeConfigSpec.BooleanValue coordinateGUIRendering;
        public final ForgeConfigSpec.BooleanValue coordinateTextureLoading;
        public final ForgeConfigSpec.BooleanValue coordinateEventHandling;
        public final ForgeConfigSpec.IntValue globalRenderPriority;
        
        // Performance settings
        public final ForgeConfigSpec.BooleanValue enablePerformanceOptimizations;
        public final ForgeConfigSpec.IntValue maxCacheSize;
        public final ForgeConfigSpec.IntValue errorRecoveryThreshold;
        public final ForgeConfigSpec.BooleanValue enableAsyncProcessing;
        
        // Diagnostic and troubleshooting
        public final ForgeConfigSpec.BooleanValue enableDiagnostics;
        public final ForgeConfigSpec.BooleanValue logCompatibilityEvents;
        public final ForgeConfigSpec.BooleanValue enableFixStatusReporting;
        /**
         * Free-form fix names; isFixEnabled matches them against its argument with List.contains,
         * so the comparison is exact and case-sensitive.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> disabledFixes;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> forcedFixes;
        
        /**
         * Every option is defined inside a push/pop pair, so its key in the file is nested under
         * the outer section and then its own section, e.g. compatibility.performance.maxCacheSize.
         */
        public ClientConfig(ForgeConfigSpec.Builder builder) {
            // Opens the outer section that the last pop at the end of this constructor closes; the
            // text given to comment is written above the section in the file.
            builder.comment("Dordato GL Optimizer - Unified Compatibility Configuration")
                   .push("compatibility");
            
            // General settings
            builder.comment("General Compatibility Settings")
                   .push("general");
            
            enableCompatibilitySystem = builder
                .comment("Enable the unified compatibility system")
                .define("enableCompatibilitySystem", true);
            
            enableDebugLogging = builder
                .comment("Enable debug logging for compatibility fixes")
                .define("enableDebugLogging", false);
            
            enableSafeMode = builder
                .comment("Enable safe mode for maximum compatibility")
                .define("enableSafeMode", true);
            
            enableAutoFixes = builder
                .comment("Automatically apply compatibility fixes")
                .define("enableAutoFixes", true);
            
            // Each section's pop returns the builder to the outer level, so the next push starts a
            // sibling section rather than nesting inside this one.
            builder.pop();
            
            // Supplementaries Squared settings
            builder.comment("Supplementaries Squared Compatibility Settings")
                   .push("supplementaries_squared");
            
            enableSuppSquaredFixes = builder
                .comment("Enable Supplementaries Squared compatibility fixes")
                .define("enableSuppSquaredFixes", true);
            
            fixSuppSquaredCreativeTabs = builder
                .comment("Fix creative tab registration issues")
                .define("fixSuppSquaredCreativeTabs", true);
            
            fixSuppSquaredItemRegistration = builder
                .comment("Fix item registration conflicts")
                .define("fixSuppSquaredItemRegistration", true);
            
            fixSuppSquaredBlockRegistration = builder
                .comment("Fix block registration conflicts")
                .define("fixSuppSquaredBlockRegistration", true);
            
            fixSuppSquaredRendering = builder
                .comment("Fix rendering issues")
                .define("fixSuppSquaredRendering", true);
            
            // defineEnum accepts only CompatibilityMode constants; AUTOMATIC is the default here
            // and for the other two per-mod mode options.
            suppSquaredCompatibilityMode = builder
                .comment("Compatibility mode for Supplementaries Squared")
                .defineEnum("suppSquaredCompatibilityMode", CompatibilityMode.AUTOMATIC);
            
            builder.pop();
            
            // Inventory HUD+ settings
            builder.comment("Inventory HUD+ Compatibility Settings")
                   .push("inventory_hud");
            
            enableInventoryHudFixes = builder
                .comment("Enable Inventory HUD+ compatibility fixes")
                .define("enableInventoryHudFixes", true);
            
            fixInventoryHudGUI = builder
                .comment("Fix GUI overlay conflicts")
                .define("fixInventoryHudGUI", true);
            
            fixInventoryHudKeyBindings = builder
                .comment("Fix key binding conflicts")
                .define("fixInventoryHudKeyBindings", true);
            
            fixInventoryHudOverlays = builder
                .comment("Fix overlay rendering issues")
                .define("fixInventoryHudOverlays", true);
            
            suppressInventoryHudInCreative = builder
                .comment("Suppress HUD in creative mode to prevent conflicts")
                .define("suppressInventoryHudInCreative", true);
            
            // The accepted range is 0 to 10000 with a default of 1000. Going by the comment's
            // "higher = rendered later", this default sits below the global priority default of
            // 5000 defined in the cross-mod section.
            inventoryHudRenderPriority = builder
                .comment("Render priority for Inventory HUD+ (higher = rendered later)")
                .defineInRange("inventoryHudRenderPriority", 1000, 0, 10000);
            
            inventoryHudCompatibilityMode = builder
                .comment("Compatibility mode for Inventory HUD+")
                .defineEnum("inventoryHudCompatibilityMode", CompatibilityMode.AUTOMATIC);
            
            builder.pop();
            
            // Entity Texture Features settings
            builder.comment("Entity Texture Features Compatibility Settings")
                   .push("entity_texture_features");
            
            enableETFFixes = builder
                .comment("Enable Entity Texture Features compatibility fixes")
                .define("enableETFFixes", true);
            
            fixETFTextureLoading = builder
                .comment("Fix texture loading conflicts")
                .define("fixETFTextureLoading", true);
            
            fixETFEntityRendering = builder
                .comment("Fix entity rendering conflicts")
                .define("fixETFEntityRendering", true);
            
            fixETFModelRegistration = builder
                .comment("Fix model registration issues")
                .define("fixETFModelRegistration", true);
            
            enableETFSafeMode = builder
                .comment("Enable safe mode for ETF rendering")
                .define("enableETFSafeMode", true);
            
            enableETFTextureRedirects = builder
                .comment("Enable texture redirects for problematic textures")
                .define("enableETFTextureRedirects", true);
            
            etfCompatibilityMode = builder
                .comment("Compatibility mode for Entity Texture Features")
                .defineEnum("etfCompatibilityMode", CompatibilityMode.AUTOMATIC);
            
            builder.pop();
            
            // Cross-mod compatibility settings
            builder.comment("Cross-Mod Compatibility Settings")
                   .push("cross_mod");
            
            enableCrossModFixes = builder
                .comment("Enable cross-mod compatibility fixes")
                .define("enableCrossModFixes", true);
            
            coordinateGUIRendering = builder
                .comment("Coordinate GUI rendering between mods")
                .define("coordinateGUIRendering", true);
            
            coordinateTextureLoading = builder
                .comment("Coordinate texture loading between mods")
                .define("coordinateTextureLoading", true);
            
            coordinateEventHandling = builder
                .comment("Coordinate event handling between mods")
                .define("coordinateEventHandling", true);
            
            // Same 0 to 10000 range as the per-mod render priority, with a default of 5000;
            // getGlobalRenderPriority returns it.
            globalRenderPriority = builder
                .comment("Global render priority for compatibility system")
                .defineInRange("globalRenderPriority", 5000, 0, 10000);
            
            builder.pop();
            
            // Performance settings
            builder.comment("Performance Settings")
                   .push("performance");
            
            enablePerformanceOptimizations = builder
                .comment("Enable performance optimizations")
                .define("enablePerformanceOptimizations", true);
            
            // defineInRange limits this option to 100 through 10000, with a default of 1000.
            maxCacheSize = builder
                .comment("Maximum cache size for compatibility data")
                .defineInRange("maxCacheSize", 1000, 100, 10000);
            
            // The range is 1 through 100 errors, with a default of 10, as returned by
            // getErrorRecoveryThreshold.
            errorRecoveryThreshold = builder
                .comment("Number of errors before triggering recovery")
                .defineInRange("errorRecoveryThreshold", 10, 1, 100);
            
            enableAsyncProcessing = builder
                .comment("Enable asynchronous processing for compatibility fixes")
                .define("enableAsyncProcessing", true);
            
            builder.pop();
            
            // Troubleshooting settings
            builder.comment("Troubleshooting Settings")
                   .push("troubleshooting");
            
            enableDiagnostics = builder
                .comment("Enable diagnostic information collection")
                .define("enableDiagnostics", false);
            
            logCompatibilityEvents = builder
                .comment("Log compatibility events for debugging")
                .define("logCompatibilityEvents", false);
            
            enableFixStatusReporting = builder
                .comment("Enable fix status reporting")
                .define("enableFixStatusReporting", true);
            
            // The element validator admits only Strings. Both fix lists start empty, so by default
            // isFixEnabled falls through to the in-memory enabled set.
            disabledFixes = builder
                .comment("List of fixes to disable")
                .defineList("disabledFixes", new ArrayList<>(), obj -> obj instanceof String);
            
            // isFixEnabled checks names in this list first, so a name here wins even if it also
            // appears in disabledFixes.
            forcedFixes = builder
                .comment("List of fixes to force enable")
                .defineList("forcedFixes", new ArrayList<>(), obj -> obj instanceof String);
            
            // Closes the troubleshooting section.
            builder.pop();
            // Closes the outer compatibility section, leaving the pushes and pops balanced before
            // the static initializer calls build().
            builder.pop();
        }
    }
    
    /**
     * Compatibility modes for different configuration levels
     */
    public enum CompatibilityMode {
        /**
         * Each constant carries a human-readable description returned by getDescription. The mode
         * map stores the constant's name(), not this description.
         */
        DISABLED("Disabled - No compatibility fixes applied"),
        MINIMAL("Minimal - Only critical fixes applied"),
        AUTOMATIC("Automatic - Smart compatibility detection and fixes"),
        AGGRESSIVE("Aggressive - Maximum compatibility fixes applied"),
        CUSTOM("Custom - User-defined compatibility settings");
        
        private final String description;
        
        CompatibilityMode(String description) {
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
    }
    
    /**
     * Get singleton instance of UnifiedCompatibilityConfig
     */
    public static UnifiedCompatibilityConfig getInstance() {
        // The instance is created on the first call and reused afterwards. That first call also
        // performs config registration in the constructor, so its timing decides when the spec is
        // registered.
        if (instance == null) {
            instance = new UnifiedCompatibilityConfig();
        }
        return instance;
    }
    
    /**
     * Private constructor for singleton pattern
     */
    private UnifiedCompatibilityConfig() {
        // Register config first
        if (!isConfigRegistered) {
            // The static flag limits registration to one attempt per class load. It is set after a
            // failure as well as after success, so a later construction never retries.
            try {
                // Registers the spec as a CLIENT config under an explicitly given TOML file name
                // rather than a name derived from the mod id.
                ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC, "dordato-compatibility.toml");
                isConfigRegistered = true;
            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace. Construction then
                // continues, and the accessors still read their values from CLIENT.
                LOGGER.error("Failed to register Dordato compatibility config: {}", e.getMessage());
                // Don't throw - just log and continue
                isConfigRegistered = true; // Prevent retry attempts
            }
        }
        // Seeding the in-memory defaults runs whether or not registration succeeded.
        initializeDefaults();
        LOGGER.info("Unified Compatibility Configuration initialized");
    }
    
    /**
     * Initialize default configuration values
     */
    private void initializeDefaults() {
        // Set default mod compatibility modes
        modCompatibilityModes.put("suppsquared", CompatibilityMode.AUTOMATIC.name());
        // All three mod ids start at AUTOMATIC, matching the defineEnum defaults in ClientConfig,
        // but the two sources are stored separately and can diverge.
        modCompatibilityModes.put("inventoryhud", CompatibilityMode.AUTOMATIC.name());
        modCompatibilityModes.put("entity_texture_features", CompatibilityMode.AUTOMATIC.name());
        
        // Set default enabled fixes
        enabledFixes.add("creative_tab_fixes");
        // These five names make isFixEnabled return true when neither config list mentions them;
        // any other name returns false by default.
        enabledFixes.add("gui_overlay_fixes");
        enabledFixes.add("texture_loading_fixes");
        enabledFixes.add("entity_rendering_fixes");
        enabledFixes.add("key_binding_fixes");
        
        LOGGER.debug("Default configuration values initialized");
    }
    
    // Configuration accessor methods
    
    public boolean isCompatibilitySystemEnabled() {
        // Each accessor below reads CLIENT on every call, and this class keeps no copy, so the
        // result follows whatever Forge has currently loaded.
        return CLIENT.enableCompatibilitySystem.get();
    }
    
    public boolean isDebugLoggingEnabled() {
        return CLIENT.enableDebugLogging.get();
    }
    
    public boolean isSafeModeEnabled() {
        return CLIENT.enableSafeMode.get();
    }
    
    public boolean isAutoFixesEnabled() {
        return CLIENT.enableAutoFixes.get();
    }
    
    // Supplementaries Squared specific methods
    
    public boolean isSuppSquaredFixesEnabled() {
        // A master switch for one mod; the individual fix flags below are read on their own and
        // are not combined with it in this class.
        return CLIENT.enableSuppSquaredFixes.get();
    }
    
    public boolean isSuppSquaredCreativeTabFixEnabled() {
        return CLIENT.fixSuppSquaredCreativeTabs.get();
    }
    
    public boolean isSuppSquaredItemRegistrationFixEnabled() {
        return CLIENT.fixSuppSquaredItemRegistration.get();
    }
    
    public boolean isSuppSquaredBlockRegistrationFixEnabled() {
        return CLIENT.fixSuppSquaredBlockRegistration.get();
    }
    
    public boolean isSuppSquaredRenderingFixEnabled() {
        return CLIENT.fixSuppSquaredRendering.get();
    }
    
    public CompatibilityMode getSuppSquaredCompatibilityMode() {
        // This reads the enum option from the config file, which is separate from
        // getModCompatibilityMode, since that method reads the in-memory map.
        return CLIENT.suppSquaredCompatibilityMode.get();
    }
    
    // Inventory HUD+ specific methods
    
    public boolean isInventoryHudFixesEnabled() {
        return CLIENT.enableInventoryHudFixes.get();
    }
    
    public boolean isInventoryHudGUIFixEnabled() {
        return CLIENT.fixInventoryHudGUI.get();
    }
    
    public boolean isInventoryHudKeyBindingFixEnabled() {
        return CLIENT.fixInventoryHudKeyBindings.get();
    }
    
    public boolean isInventoryHudOverlayFixEnabled() {
        return CLIENT.fixInventoryHudOverlays.get();
    }
    
    public boolean isSuppressInventoryHudInCreativeEnabled() {
        return CLIENT.suppressInventoryHudInCreative.get();
    }
    
    public int getInventoryHudRenderPriority() {
        // Comes from an option limited to 0 through 10000, with a default of 1000.
        return CLIENT.inventoryHudRenderPriority.get();
    }
    
    public CompatibilityMode getInventoryHudCompatibilityMode() {
        return CLIENT.inventoryHudCompatibilityMode.get();
    }
    
    // Entity Texture Features specific methods
    
    public boolean isETFFixesEnabled() {
        // A master switch for one mod; the ETF fix flags below are returned without being combined
        // with it.
        return CLIENT.enableETFFixes.get();
    }
    
    public boolean isETFTextureLoadingFixEnabled() {
        return CLIENT.fixETFTextureLoading.get();
    }
    
    public boolean isETFEntityRenderingFixEnabled() {
        return CLIENT.fixETFEntityRendering.get();
    }
    
    public boolean isETFModelRegistrationFixEnabled() {
        return CLIENT.fixETFModelRegistration.get();
    }
    
    public boolean isETFSafeModeEnabled() {
        return CLIENT.enableETFSafeMode.get();
    }
    
    public boolean isETFTextureRedirectsEnabled() {
        return CLIENT.enableETFTextureRedirects.get();
    }
    
    public CompatibilityMode getETFCompatibilityMode() {
        // This reads the config option, not the in-memory mode map that getModCompatibilityMode
        // uses.
        return CLIENT.etfCompatibilityMode.get();
    }
    
    // Cross-mod compatibility methods
    
    public boolean isCrossModFixesEnabled() {
        return CLIENT.enableCrossModFixes.get();
    }
    
    public boolean isGUIRenderingCoordinationEnabled() {
        return CLIENT.coordinateGUIRendering.get();
    }
    
    public boolean isTextureLoadingCoordinationEnabled() {
        return CLIENT.coordinateTextureLoading.get();
    }
    
    public boolean isEventHandlingCoordinationEnabled() {
        return CLIENT.coordinateEventHandling.get();
    }
    
    public int getGlobalRenderPriority() {
        return CLIENT.globalRenderPriority.get();
    }
    
    // Performance methods
    
    public boolean isPerformanceOptimizationsEnabled() {
        return CLIENT.enablePerformanceOptimizations.get();
    }
    
    public int getMaxCacheSize() {
        return CLIENT.maxCacheSize.get();
    }
    
    public int getErrorRecoveryThreshold() {
        return CLIENT.errorRecoveryThreshold.get();
    }
    
    public boolean isAsyncProcessingEnabled() {
        return CLIENT.enableAsyncProcessing.get();
    }
    
    // Diagnostic methods
    
    public boolean isDiagnosticsEnabled() {
        return CLIENT.enableDiagnostics.get();
    }
    
    public boolean isCompatibilityEventLoggingEnabled() {
        return CLIENT.logCompatibilityEvents.get();
    }
    
    public boolean isFixStatusReportingEnabled() {
        return CLIENT.enableFixStatusReporting.get();
    }
    
    public List<? extends String> getDisabledFixes() {
        return CLIENT.disabledFixes.get();
    }
    
    public List<? extends String> getForcedFixes() {
        return CLIENT.forcedFixes.get();
    }
    
    /**
     * Check if a specific fix is enabled
     */
    public boolean isFixEnabled(String fixName) {
        // Precedence is forced list, then disabled list, then the in-memory set. For example, with
        // forcedFixes empty and disabledFixes holding "gui_overlay_fixes", a call for that name
        // returns false although it was seeded as enabled. Adding the same name to forcedFixes
        // turns the result back to true.
        List<? extends String> disabledFixes = getDisabledFixes();
        List<? extends String> forcedFixes = getForcedFixes();
        
        // Forced fixes always take precedence
        if (forcedFixes.contains(fixName)) {
            // Because this check comes first, a name listed in both config lists counts as
            // enabled.
            return true;
        }
        
        // Disabled fixes override default behavior
        if (disabledFixes.contains(fixName)) {
            // Reached only for names that are not forced.
            return false;
        }
        
        // Otherwise, check if it's in the enabled fixes set
        return enabledFixes.contains(fixName);
    }
    
    /**
     * Enable or disable a specific fix
     */
    public void setFixEnabled(String fixName, boolean enabled) {
        // Only the in-memory set changes, so the config lists still take precedence.
        // setFixEnabled("x", true) leaves isFixEnabled("x") false while "x" is in disabledFixes.
        // Adding a name already present, or removing one that is absent, leaves the set as it was.
        if (enabled) {
            enabledFixes.add(fixName);
        } else {
            enabledFixes.remove(fixName);
        }
        
        LOGGER.debug("Fix '{}' {}", fixName, enabled ? "enabled" : "disabled");
    }
    
    /**
     * Get compatibility mode for a specific mod
     */
    public CompatibilityMode getModCompatibilityMode(String modId) {
        // An id that was never set yields null here and falls through to AUTOMATIC. A seeded id
        // returns whatever mode was last stored for it.
        String mode = modCompatibilityModes.get(modId);
        if (mode != null) {
            try {
                // valueOf needs the exact, case-sensitive constant name; any other string throws
                // IllegalArgumentException, which is caught below before falling back to
                // AUTOMATIC.
                return CompatibilityMode.valueOf(mode);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Invalid compatibility mode '{}' for mod '{}', using AUTOMATIC", mode, modId);
            }
        }
        return CompatibilityMode.AUTOMATIC;
    }
    
    /**
     * Set compatibility mode for a specific mod
     */
    public void setModCompatibilityMode(String modId, CompatibilityMode mode) {
        // Storing name() lets the value round-trip through valueOf in getModCompatibilityMode. A
        // null mode throws NullPointerException here before anything is stored.
        modCompatibilityModes.put(modId, mode.name());
        LOGGER.debug("Set compatibility mode for '{}' to '{}'", modId, mode.name());
    }
    
    /**
     * Get configuration value by key
     */
    public Object getConfigValue(String key) {
        // Returns null when the key is absent. ConcurrentHashMap throws NullPointerException for a
        // null key.
        return configValues.get(key);
    }
    
    /**
     * Get configuration value by key with default
     */
    public Object getConfigValue(String key, Object defaultValue) {
        // defaultValue is returned only when the key is absent. The map cannot hold null values,
        // so a stored entry is never mistaken for absence.
        return configValues.getOrDefault(key, defaultValue);
    }
    
    /**
     * Set configuration value
     */
    public void setConfigValue(String key, Object value) {
        // ConcurrentHashMap rejects null keys and values, so a null for either throws
        // NullPointerException. This generic store is separate from CLIENT and from the fix and
        // mode collections.
        configValues.put(key, value);
        LOGGER.debug("Set config value '{}' to '{}'", key, value);
    }
    
    /**
     * Get enabled fixes set
     */
    public Set<String> getEnabledFixes() {
        // Returns a new HashSet, so a caller can modify it without affecting isFixEnabled; lasting
        // changes go through setFixEnabled.
        return new HashSet<>(enabledFixes);
    }
    
    /**
     * Get mod compatibility modes map
     */
    public Map<String, String> getModCompatibilityModes() {
        // A new HashMap, so changes a caller makes do not reach getModCompatibilityMode; use
        // setModCompatibilityMode instead.
        return new HashMap<>(modCompatibilityModes);
    }
    
    /**
     * Check if compatibility system is enabled
     */
    public boolean isEnabled() {
        // Reads the same option as isCompatibilitySystemEnabled.
        return CLIENT.enableCompatibilitySystem.get();
    }
    
    /**
     * Log current configuration status
     */
    public void logConfigurationStatus() {
        // Logs at INFO only the general switches and the mod, cross-mod, performance and reporting
        // switches. The individual fix flags, priorities, the fix lists and the in-memory set and
        // map are not logged.
        LOGGER.info("=== Unified Compatibility Configuration ===");
        LOGGER.info("Compatibility system enabled: {}", CLIENT.enableCompatibilitySystem.get());
        LOGGER.info("Debug logging enabled: {}", CLIENT.enableDebugLogging.get());
        LOGGER.info("Safe mode enabled: {}", CLIENT.enableSafeMode.get());
        LOGGER.info("Auto fixes enabled: {}", CLIENT.enableAutoFixes.get());
        LOGGER.info("Mod-specific fixes:");
        LOGGER.info("  - Supplementaries Squared: {}", CLIENT.enableSuppSquaredFixes.get());
        LOGGER.info("  - Inventory HUD+: {}", CLIENT.enableInventoryHudFixes.get());
        LOGGER.info("  - Entity Texture Features: {}", CLIENT.enableETFFixes.get());
        LOGGER.info("Cross-mod fixes enabled: {}", CLIENT.enableCrossModFixes.get());
        LOGGER.info("Performance optimizations enabled: {}", CLIENT.enablePerformanceOptimizations.get());
        LOGGER.info("Fix status reporting enabled: {}", CLIENT.enableFixStatusReporting.get());
        LOGGER.info("=== End Configuration ===");
    }
}
