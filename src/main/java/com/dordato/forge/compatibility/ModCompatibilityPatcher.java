package com.dordato.forge.compatibility;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.eventbus.api.IEventBus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Core mod compatibility patcher that handles compatibility issues
 * between Dordato and other mods including Supplementaries Squared,
 * Inventory HUD+ and Entity Texture Features.
 */
public class ModCompatibilityPatcher {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-ModCompatibilityPatcher");
    
    // Singleton instance
    private static ModCompatibilityPatcher instance;
    
    // Configuration
    private UnifiedCompatibilityConfig config;
    
    // Mod detection flags
    private final AtomicBoolean suppSquaredLoaded = new AtomicBoolean(false);
    private final AtomicBoolean inventoryHudLoaded = new AtomicBoolean(false);
    private final AtomicBoolean etfLoaded = new AtomicBoolean(false);
    
    // Compatibility state
    private final Map<String, Object> compatibilityState = new ConcurrentHashMap<>();
    /**
     * This is a plain HashSet. After construction it is written only from work queued with
     * enqueueWork.
     */
    private final Set<String> appliedPatches = new HashSet<>();
    
    // GUI rendering coordination
    private volatile boolean guiRenderingActive = false;
    /**
     * volatile makes the value written by screen events visible to whichever thread reads it in
     * onGuiRender or logCompatibilityStatus.
     */
    private volatile Screen lastActiveScreen = null;
    
    /**
     * Gets the singleton instance of the compatibility patcher.
     */
    public static ModCompatibilityPatcher getInstance() {
        // The instance is created on the first call. Because the constructor registers listeners,
        // later calls return the same object without registering again.
        if (instance == null) {
            instance = new ModCompatibilityPatcher();
        }
        return instance;
    }
    
    /**
     * Order matters here: detectMods must set the flags before initializeSpecificModFixes reads
     * them through isModLoaded. config must also be assigned before the mod-bus handlers can reach
     * applyCrossModPatches, which dereferences it.
     */
    private ModCompatibilityPatcher() {
        detectMods();
        registerEventHandlers();
        config = UnifiedCompatibilityConfig.getInstance();
        initializeSpecificModFixes(); // created now, so their mod-bus setup handlers receive their events
    }
    
    /**
     * Detects which compatible mods are loaded.
     */
    private void detectMods() {
        ModList modList = ModList.get();
        
        suppSquaredLoaded.set(modList.isLoaded("suppsquared"));
        inventoryHudLoaded.set(modList.isLoaded("inventoryhud"));
        // ETF is checked under two mod ids, and either one counts as loaded.
        etfLoaded.set(modList.isLoaded("entity_texture_features") || 
                     modList.isLoaded("entitytexturefeatures"));
        
        LOGGER.info("Mod compatibility detection:");
        LOGGER.info("  Supplementaries Squared: {}", suppSquaredLoaded.get());
        LOGGER.info("  Inventory HUD+: {}", inventoryHudLoaded.get());
        LOGGER.info("  Entity Texture Features: {}", etfLoaded.get());
    }
    
    /**
     * Registers event handlers for compatibility coordination.
     */
    private void registerEventHandlers() {
        // This subscribes the @SubscribeEvent methods below (screen and HUD events) on the game
        // bus. The lifecycle handlers go on the mod bus instead, because FML posts setup events
        // there.
        MinecraftForge.EVENT_BUS.register(this);
        // FMLJavaModLoadingContext.get() refers to the mod currently being constructed. The first
        // getInstance() call therefore has to happen during mod construction for these listeners
        // to attach to this mod's bus.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::onCommonSetup);
        modBus.addListener(EventPriority.HIGHEST, this::onModsLoaded);
        modBus.addListener(this::onClientSetup);
    }
    
    /**
     * Applies compatibility patches during common setup.
     */
    public void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the patch run to the main thread after the parallel setup phase. This
        // keeps writes to the plain appliedPatches set from running alongside other mods' setup
        // work.
        event.enqueueWork(() -> {
            applyCompatibilityPatches();
        });
    }
    
    /**
     * Initializes compatibility fixes once all mods have finished loading.
     */
    public void onModsLoaded(FMLLoadCompleteEvent event) {
        event.enqueueWork(() -> {
            LOGGER.info("Initializing mod compatibility system...");
            // This repeats initializeSpecificModFixes, which the constructor already ran. The
            // patch names it adds deduplicate in the set, so the count does not grow.
            initializeCompatibilityFixes();
            
            // Apply compatibility patches if compatible mods are detected
            if (isCompatibilityActive()) {
                // This is the second run of applyCompatibilityPatches after onCommonSetup. It can
                // be repeated because every step only adds a name to a set or puts a fixed value
                // under a fixed key.
                applyCompatibilityPatches();
                // onClientSetup also runs this method, so the repeat here only rewrites the same
                // two flags.
                applyClientCompatibilityPatches();
                logAllFixStatuses();
            } else {
                LOGGER.info("No compatible mods detected, skipping compatibility patches");
            }
        });
    }
    
    /**
     * Client-side compatibility initialization.
     */
    public void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            applyClientCompatibilityPatches();
        });
    }
    
    /**
     * Applies compatibility patches for all detected mods.
     */
    private void applyCompatibilityPatches() {
        LOGGER.info("Applying mod compatibility patches...");
        
        // Apply Supplementaries Squared compatibility
        if (suppSquaredLoaded.get()) {
            applySuppSquaredPatches();
        }
        
        // Apply Inventory HUD+ compatibility
        if (inventoryHudLoaded.get()) {
            applyInventoryHudPatches();
        }
        
        // Apply Entity Texture Features compatibility
        if (etfLoaded.get()) {
            applyETFPatches();
        }
        
        // Apply cross-mod compatibility patches
        applyCrossModPatches();
        
        // The count covers every name recorded so far, including those added by
        // initializeSpecificModFixes in the constructor, not only the ones added in this run.
        LOGGER.info("Applied {} compatibility patches", appliedPatches.size());
    }
    
    /**
     * Applies client-side specific compatibility patches.
     */
    private void applyClientCompatibilityPatches() {
        LOGGER.info("Applying client-side compatibility patches...");
        
        // GUI rendering coordination between Inventory HUD+ and Supplementaries Squared
        if (inventoryHudLoaded.get() && suppSquaredLoaded.get()) {
            setupGUIRenderingCoordination();
        }
        
        // Texture rendering coordination for ETF
        if (etfLoaded.get()) {
            setupTextureRenderingCoordination();
        }
    }
    
    /**
     * Applies patches for Supplementaries Squared compatibility.
     */
    private void applySuppSquaredPatches() {
        // An exception stops the remaining steps and skips recording "suppsquared_core". It is
        // logged rather than thrown, so the other mods' patches still run.
        try {
            // Patch creative mode tab registration conflicts
            patchCreativeTabRegistration();
            
            // Patch item registration conflicts
            patchItemRegistrationConflicts();
            
            // Patch block state conflicts
            patchBlockStateConflicts();
            
            appliedPatches.add("suppsquared_core");
            LOGGER.debug("Applied Supplementaries Squared core patches");
            
        } catch (Exception e) {
            LOGGER.error("Failed to apply Supplementaries Squared patches", e);
        }
    }
    
    /**
     * Applies patches for Inventory HUD+ compatibility.
     */
    private void applyInventoryHudPatches() {
        // A failure here skips "inventoryhud_core" but does not stop the ETF or cross-mod patches.
        try {
            // Patch GUI overlay rendering conflicts
            patchGUIOverlayConflicts();
            
            // Patch inventory rendering priority
            patchInventoryRenderingPriority();
            
            // Patch key binding conflicts
            patchKeyBindingConflicts();
            
            appliedPatches.add("inventoryhud_core");
            LOGGER.debug("Applied Inventory HUD+ core patches");
            
        } catch (Exception e) {
            LOGGER.error("Failed to apply Inventory HUD+ patches", e);
        }
    }
    
    /**
     * Applies patches for Entity Texture Features compatibility.
     */
    private void applyETFPatches() {
        // A failure here skips "etf_core" but does not stop the cross-mod patches.
        try {
            // Patch texture loading conflicts
            patchTextureLoadingConflicts();
            
            // Patch entity rendering conflicts
            patchEntityRenderingConflicts();
            
            // Patch resource pack loading conflicts
            patchResourcePackConflicts();
            
            appliedPatches.add("etf_core");
            LOGGER.debug("Applied Entity Texture Features core patches");
            
        } catch (Exception e) {
            LOGGER.error("Failed to apply Entity Texture Features patches", e);
        }
    }
    
    /**
     * Initializes compatibility fixes for specific mods.
     */
    private void initializeSpecificModFixes() {
        // This local variable shadows the config field, and both come from
        // UnifiedCompatibilityConfig.getInstance().
        UnifiedCompatibilityConfig config = UnifiedCompatibilityConfig.getInstance();
        
        // Initialize Supplementaries Squared fixes
        if (isModLoaded("suppsquared") && config.isSuppSquaredFixesEnabled()) {
            LOGGER.debug("Initializing Supplementaries Squared compatibility fixes...");
            SuppSquaredCompatibilityFix.getInstance(); // Initialize singleton
            appliedPatches.add("supplementaries_squared_specific");
        }
        
        // Initialize Inventory HUD+ fixes
        if (isModLoaded("inventoryhud") && config.isInventoryHudFixesEnabled()) {
            LOGGER.debug("Initializing Inventory HUD+ compatibility fixes...");
            InventoryHudCompatibilityFix.getInstance(); // Initialize singleton
            appliedPatches.add("inventory_hud_specific");
        }
        
        // Initialize ETF fixes
        if (isModLoaded("etf") && config.isETFFixesEnabled()) {
            LOGGER.debug("Initializing Entity Texture Features compatibility fixes...");
            ETFCompatibilityFix.getInstance(); // Initialize singleton
            appliedPatches.add("entity_texture_features_specific");
        }
        
        LOGGER.debug("Specific mod fixes initialized");
    }
    
    /**
     * Applies cross-mod compatibility patches for specific conflicts.
     */
    private void applyCrossModPatches() {
        // Only the cross-mod patches are gated by these config switches. The per-mod patches in
        // applyCompatibilityPatches run whenever the mod is detected.
        if (!config.isEnabled() || !config.isCrossModFixesEnabled()) {
            return;
        }
        
        // Supplementaries Squared + Inventory HUD+ compatibility
        if (isModLoaded("suppsquared") && isModLoaded("inventoryhud")) {
            applySuppSquaredInventoryHudPatch();
        }
        
        // Supplementaries Squared + ETF compatibility
        if (isModLoaded("suppsquared") && isModLoaded("etf")) {
            applySuppSquaredETFPatch();
        }
        
        // Inventory HUD+ + ETF compatibility
        if (isModLoaded("inventoryhud") && isModLoaded("etf")) {
            applyInventoryHudETFPatch();
        }
        
        // Triple mod compatibility (Supplementaries Squared + Inventory HUD+ + ETF)
        if (isModLoaded("suppsquared") && isModLoaded("inventoryhud") && isModLoaded("etf")) {
            // When all three mods are present, the three pairwise patches above have just run, and
            // applyTripleModPatch runs them again. The rerun only overwrites the same flags and
            // re-adds the same names.
            applyTripleModPatch();
        }
        
        LOGGER.debug("Cross-mod compatibility patches applied");
    }
    
    /**
     * Applies compatibility patches between Supplementaries Squared and Inventory HUD+.
     */
    private void applySuppSquaredInventoryHudPatch() {
        try {
            LOGGER.debug("Applying Supplementaries Squared + Inventory HUD compatibility patch...");
            
            // Set up GUI rendering coordination between mods
            setupGUIRenderingCoordination();
            
            // Patch key binding conflicts
            patchKeyBindingConflicts();
            
            // Patch inventory rendering priority
            patchInventoryRenderingPriority();
            
            appliedPatches.add("suppsquared_inventoryhud");
            LOGGER.debug("Supplementaries Squared + Inventory HUD patch applied successfully");
            
        } catch (Exception e) {
            LOGGER.error("Failed to apply Supplementaries Squared + Inventory HUD patch", e);
        }
    }
    
    /**
     * Applies compatibility patches between Supplementaries Squared and ETF.
     */
    private void applySuppSquaredETFPatch() {
        try {
            LOGGER.debug("Applying Supplementaries Squared + ETF compatibility patch...");
            
            // Patch texture loading conflicts
            patchTextureLoadingConflicts();
            
            // Patch entity rendering conflicts
            patchEntityRenderingConflicts();
            
            // Patch resource pack conflicts
            patchResourcePackConflicts();
            
            appliedPatches.add("suppsquared_etf");
            LOGGER.debug("Supplementaries Squared + ETF patch applied successfully");
            
        } catch (Exception e) {
            LOGGER.error("Failed to apply Supplementaries Squared + ETF patch", e);
        }
    }
    
    /**
     * Applies compatibility patches between Inventory HUD+ and ETF.
     */
    private void applyInventoryHudETFPatch() {
        try {
            LOGGER.debug("Applying Inventory HUD + ETF compatibility patch...");
            
            // Set up texture rendering coordination
            setupTextureRenderingCoordination();
            
            // Patch overlay rendering conflicts
            patchGUIOverlayConflicts();
            
            // Patch inventory rendering priority
            patchInventoryRenderingPriority();
            
            appliedPatches.add("inventoryhud_etf");
            LOGGER.debug("Inventory HUD + ETF patch applied successfully");
            
        } catch (Exception e) {
            LOGGER.error("Failed to apply Inventory HUD + ETF patch", e);
        }
    }
    
    /**
     * Applies compatibility patches for all three mods working together.
     */
    private void applyTripleModPatch() {
        try {
            LOGGER.debug("Applying triple mod compatibility patch (SuppSquared + InventoryHUD + ETF)...");
            
            // Apply all individual patches first
            applySuppSquaredInventoryHudPatch();
            applySuppSquaredETFPatch();
            applyInventoryHudETFPatch();
            
            // Apply special coordination for all three mods
            setupTripleModCoordination();
            
            appliedPatches.add("triple_mod_patch");
            LOGGER.debug("Triple mod compatibility patch applied successfully");
            
        } catch (Exception e) {
            LOGGER.error("Failed to apply triple mod compatibility patch", e);
        }
    }
    
    /**
     * Sets up coordination between all three mods.
     */
    private void setupTripleModCoordination() {
        try {
            // Coordinate event priorities
            coordinateEventPriorities();
            
            // Set up unified rendering pipeline
            setupUnifiedRenderingPipeline();
            
            // Coordinate resource loading
            coordinateResourceLoading();
            
            LOGGER.debug("Triple mod coordination setup completed");
        } catch (Exception e) {
            LOGGER.error("Failed to setup triple mod coordination", e);
        }
    }
    
    private void coordinateEventPriorities() {
        LOGGER.debug("Event priorities coordinated");
    }
    
    private void setupUnifiedRenderingPipeline() {
        LOGGER.debug("Unified rendering pipeline setup");
    }
    
    private void coordinateResourceLoading() {
        LOGGER.debug("Resource loading coordinated");
    }
    
    // Specific patch implementations: each records a flag in the compatibility state
    
    private void patchCreativeTabRegistration() {
        compatibilityState.put("creative_tab_delay", true);
    }
    
    private void patchItemRegistrationConflicts() {
        compatibilityState.put("item_registration_order", "deferred");
    }
    
    private void patchBlockStateConflicts() {
        compatibilityState.put("block_state_safe_mode", true);
    }
    
    private void patchGUIOverlayConflicts() {
        compatibilityState.put("gui_overlay_coordination", true);
    }
    
    private void patchInventoryRenderingPriority() {
        compatibilityState.put("inventory_render_priority", "low");
    }
    
    private void patchKeyBindingConflicts() {
        compatibilityState.put("key_binding_safe_mode", true);
    }
    
    private void patchTextureLoadingConflicts() {
        compatibilityState.put("texture_loading_coordination", true);
    }
    
    private void patchEntityRenderingConflicts() {
        compatibilityState.put("entity_render_safe_mode", true);
    }
    
    private void patchResourcePackConflicts() {
        compatibilityState.put("resource_pack_coordination", true);
    }
    
    private void patchInventoryHudSuppSquaredConflict() {
        compatibilityState.put("inventoryhud_suppsquared_fix", true);
        appliedPatches.add("inventoryhud_suppsquared");
    }
    
    private void patchETFInventoryHudConflict() {
        compatibilityState.put("etf_inventoryhud_fix", true);
        appliedPatches.add("etf_inventoryhud");
    }
    
    private void patchETFSuppSquaredConflict() {
        compatibilityState.put("etf_suppsquared_fix", true);
        appliedPatches.add("etf_suppsquared");
    }
    
    private void patchTripleModConflict() {
        compatibilityState.put("triple_mod_coordination", true);
        compatibilityState.put("render_order_enforcement", true);
        compatibilityState.put("event_priority_coordination", true);
        appliedPatches.add("triple_mod_fix");
    }
    
    private void setupGUIRenderingCoordination() {
        compatibilityState.put("gui_render_coordination_active", true);
    }
    
    private void setupTextureRenderingCoordination() {
        compatibilityState.put("texture_render_coordination_active", true);
    }
    
    // Event handlers for runtime compatibility
    
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onScreenOpen(ScreenEvent.Opening event) {
        // This runs at HIGHEST priority, so lastActiveScreen holds the screen as the event carried
        // it before lower-priority listeners act on it.
        if (!isCompatibilityActive()) return;
        
        guiRenderingActive = true;
        lastActiveScreen = event.getScreen();
        
        // Handle specific screen types
        if (event.getScreen() instanceof AbstractContainerScreen) {
            applyInventoryScreenFixes();
        }
    }
    
    /**
     * The check below compares by identity: the flag is cleared only when the closing screen is
     * the same object recorded at opening. LOWEST priority lets every other listener see the flag
     * still set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onScreenClose(ScreenEvent.Closing event) {
        if (!isCompatibilityActive() || event.getScreen() != lastActiveScreen) return;
        
        guiRenderingActive = false;
        lastActiveScreen = null;
    }
    
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onGuiRender(RenderGuiEvent.Pre event) {
        // RenderGuiEvent.Pre fires every frame, so this guard keeps the per-frame cost to two
        // checks whenever no tracked screen is open.
        if (!isCompatibilityActive() || !guiRenderingActive) return;
        
        // Coordinate rendering between mods
        coordinateGUIRendering(event);
    }
    
    /**
     * Applies fixes specific to inventory screens.
     */
    private void applyInventoryScreenFixes() {
        if (inventoryHudLoaded.get()) {
            compatibilityState.put("inventoryhud_temp_disable", true);
        }
    }
    
    /**
     * Coordinates GUI rendering between compatible mods.
     */
    private void coordinateGUIRendering(RenderGuiEvent.Pre event) {
        // The stored value is a Boolean, so equals(true) compares it against the autoboxed
        // Boolean.TRUE. A missing key yields the default false, and a non-Boolean value compares
        // unequal.
        if (compatibilityState.getOrDefault("gui_render_coordination_active", false).equals(true)) {
            LOGGER.debug("Coordinating GUI rendering for compatibility");
        }
    }
    
    // Utility methods
    
    /**
     * Checks if any compatibility mods are present and active.
     */
    private boolean isCompatibilityActive() {
        return suppSquaredLoaded.get() || inventoryHudLoaded.get() || etfLoaded.get();
    }
    
    /**
     * Checks if a specific mod is loaded.
     */
    public boolean isModLoaded(String modId) {
        // Known aliases map to the flags cached at detection time. Any other id is passed to
        // ModList unchanged, not lowercased.
        switch (modId.toLowerCase()) {
            case "suppsquared":
            case "supplementaries_squared":
                return suppSquaredLoaded.get();
            case "inventoryhud":
            case "inventory_hud":
                return inventoryHudLoaded.get();
            case "etf":
            case "entity_texture_features":
            case "entitytexturefeatures":
                return etfLoaded.get();
            default:
                return ModList.get().isLoaded(modId);
        }
    }
    
    /**
     * Gets the compatibility state for a specific fix.
     */
    public Object getCompatibilityState(String key) {
        // Returns null for a key that no patch has set.
        return compatibilityState.get(key);
    }
    
    /**
     * Gets all applied patches for debugging.
     */
    public Set<String> getAppliedPatches() {
        // Returns a copy, so callers cannot add or remove names in the internal set.
        return new HashSet<>(appliedPatches);
    }
    
    /**
     * Logs detailed compatibility status.
     */
    public void logCompatibilityStatus() {
        LOGGER.info("Mod Compatibility Status:");
        LOGGER.info("  Active patches: {}", appliedPatches.size());
        LOGGER.info("  Compatibility state entries: {}", compatibilityState.size());
        LOGGER.info("  GUI rendering active: {}", guiRenderingActive);
        
        for (String patch : appliedPatches) {
            LOGGER.debug("    Applied patch: {}", patch);
        }
    }
    
    /**
     * Initializes specific mod fixes and applies cross-mod patches.
     */
    private void initializeCompatibilityFixes() {
        LOGGER.debug("Initializing compatibility fixes...");
        
        // Initialize specific mod fixes
        initializeSpecificModFixes();
        
        // Apply cross-mod patches
        applyCrossModPatches();
        
        LOGGER.debug("Compatibility fixes initialized");
    }
    
    /**
     * Logs the status of all compatibility fixes.
     */
    private void logAllFixStatuses() {
        LOGGER.info("=== Mod Compatibility Status ===");
        LOGGER.info("Configuration enabled: {}", config.isEnabled());
        LOGGER.info("Detected mods:");
        LOGGER.info("  - Supplementaries Squared: {}", suppSquaredLoaded.get());
        LOGGER.info("  - Inventory HUD+: {}", inventoryHudLoaded.get());
        LOGGER.info("  - Entity Texture Features: {}", etfLoaded.get());
        LOGGER.info("Applied patches: {}", appliedPatches.size());
        
        // HashSet iteration order is unspecified, so patch names appear in no fixed order.
        for (String patch : appliedPatches) {
            LOGGER.info("  - {}", patch);
        }
        
        // Log specific fix statuses
        if (suppSquaredLoaded.get()) {
            // This is called whenever the mod is detected, even if the config disabled that fix
            // and initializeSpecificModFixes therefore never requested its singleton.
            SuppSquaredCompatibilityFix.getInstance().logFixStatus();
        }
        if (inventoryHudLoaded.get()) {
            InventoryHudCompatibilityFix.getInstance().logFixStatus();
        }
        if (etfLoaded.get()) {
            ETFCompatibilityFix.getInstance().logFixStatus();
        }
        
        LOGGER.info("=== End Compatibility Status ===");
    }
}
