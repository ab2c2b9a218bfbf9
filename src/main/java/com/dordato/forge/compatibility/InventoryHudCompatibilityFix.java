package com.dordato.forge.compatibility;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Specialized compatibility fix for Inventory HUD+ mod
 * 
 * This class addresses the specific rendering and key binding conflicts
 * between known mods and Inventory HUD+ by implementing:
 * - Proper GUI rendering coordination
 * - Key binding conflict resolution
 * - Overlay priority management
 * 
 */
public class InventoryHudCompatibilityFix {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-InventoryHudFix");
    private static InventoryHudCompatibilityFix instance;

    // Rendering coordination
    private final AtomicBoolean inventoryScreenOpen = new AtomicBoolean(false);
    private final AtomicBoolean hudRenderingActive = new AtomicBoolean(false);
    private final AtomicBoolean keyBindingsFixed = new AtomicBoolean(false);

    // Compatibility state tracking
    private final Map<String, Object> renderingState = new ConcurrentHashMap<>();
    private final Set<String> appliedFixes = new HashSet<>();

    // Timing coordination
    private volatile Screen lastInventoryScreen = null;
    private volatile boolean suppressHudRendering = false;

    // Priority management
    private volatile int renderPriority = 1000; // Default priority

    /**
     * The first call builds the instance, and the constructor registers it on both event buses.
     * That call must come while the mod loading context is available and before client setup
     * fires, or onClientSetup never runs. Later calls return the stored object.
     */
    public static InventoryHudCompatibilityFix getInstance() {
        if (instance == null) {
            instance = new InventoryHudCompatibilityFix();
        }
        return instance;
    }

    private InventoryHudCompatibilityFix() {
        // The Forge bus delivers the @SubscribeEvent methods. Client setup is a mod-bus event, so
        // it is added to that bus separately.
        MinecraftForge.EVENT_BUS.register(this);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.HIGH, this::onClientSetup);
    }

    /**
     * Initialize compatibility fixes for Inventory HUD+
     */
    public void onClientSetup(FMLClientSetupEvent event) {
        // The steps run in this fixed order on the queued work. Each step catches its own
        // exception, so one failing does not stop the others from adding their names.
        event.enqueueWork(() -> {
            LOGGER.info("Applying Inventory HUD+ compatibility fixes...");
            
            fixKeyBindingConflicts();
            setupGUIRenderingCoordination();
            fixOverlayRenderingPriorities();
            
            LOGGER.info("Inventory HUD+ compatibility fixes applied");
        });
    }

    /**
     * Fix key binding conflicts specific to Inventory HUD+
     */
    private void fixKeyBindingConflicts() {
        try {
            LOGGER.debug("Fixing key binding conflicts for Inventory HUD+...");
            
            final Minecraft minecraft = Minecraft.m_91087_();
            // If this yields null, the pass ends before anything is marked fixed, so the
            // key-binding flag stays false.
            if (minecraft == null) return;

            // Get all key mappings
            final KeyMapping[] keyMappings = minecraft.f_91066_.f_92059_;
            
            // Identify and fix conflicting bindings
            for (final KeyMapping keyMapping : keyMappings) {
                if (isInventoryHudKeyMapping(keyMapping)) {
                    fixConflictingKeyMapping(keyMapping);
                }
            }
            
            keyBindingsFixed.set(true);
            // This is added even when no mapping matched. Adding the same name again leaves the
            // set size unchanged.
            appliedFixes.add("key_bindings");
            
            LOGGER.debug("Key binding conflicts fixed");
            
        } catch (Exception e) {
            LOGGER.error("Failed to fix key binding conflicts", e);
        }
    }

    /**
     * Set up GUI rendering coordination with Inventory HUD+
     */
    private void setupGUIRenderingCoordination() {
        try {
            LOGGER.debug("Setting up GUI rendering coordination for Inventory HUD+...");
            
            // Record rendering coordination state
            renderingState.put("gui_coordination_active", true);
            renderingState.put("render_priority", renderPriority);
            renderingState.put("suppress_conflicts", true);
            
            appliedFixes.add("gui_coordination");
            
            LOGGER.debug("GUI rendering coordination setup complete");
            
        } catch (Exception e) {
            LOGGER.error("Failed to setup GUI rendering coordination", e);
        }
    }

    /**
     * Fix overlay rendering priorities to prevent conflicts
     */
    private void fixOverlayRenderingPriorities() {
        try {
            LOGGER.debug("Fixing overlay rendering priorities for Inventory HUD+...");
            
            // Set overlay priorities to prevent conflicts
            renderingState.put("overlay_priority", "low");
            renderingState.put("inventory_overlay_safe_mode", true);
            renderingState.put("creative_mode_overlay_disabled", true);
            
            appliedFixes.add("overlay_priorities");
            
            LOGGER.debug("Overlay rendering priorities fixed");
            
        } catch (Exception e) {
            LOGGER.error("Failed to fix overlay rendering priorities", e);
        }
    }

    /**
     * Handle screen opening events to track inventory state
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onScreenOpen(ScreenEvent.Opening event) {
        // At HIGHEST priority this records the screen before lower-priority listeners run, so the
        // state is set even if one of them later cancels or replaces the opening.
        final Screen screen = event.getScreen();
        
        // Track inventory screen state
        if (screen instanceof AbstractContainerScreen) {
            inventoryScreenOpen.set(true);
            lastInventoryScreen = screen;
            
            // Apply specific fixes for different inventory types
            applyInventoryScreenFixes(screen);
            
            // Coordinate with other mods
            coordinateInventoryScreenOpening(screen);
        }
    }

    /**
     * Handle screen closing events
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onScreenClose(ScreenEvent.Closing event) {
        final Screen screen = event.getScreen();
        
        // Only the screen recorded at opening clears the state. Closing any other container screen
        // leaves the inventory marked open and suppression unchanged.
        if (screen instanceof AbstractContainerScreen && screen == lastInventoryScreen) {
            inventoryScreenOpen.set(false);
            lastInventoryScreen = null;
            
            // Clean up any temporary fixes
            cleanupInventoryScreenFixes();
        }
    }

    /**
     * Coordinate GUI rendering to prevent conflicts
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onGuiRenderPre(RenderGuiEvent.Pre event) {
        if (!isCompatibilityActive()) return;
        
        // Coordinate rendering with priorities
        coordinateGUIRendering(event);
        
        // Apply rendering fixes
        applyRenderingFixes(event);
    }

    /**
     * Coordinate GUI rendering after other mods
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onGuiRenderPost(RenderGuiEvent.Post event) {
        if (!isCompatibilityActive()) return;
        
        // Clean up any rendering modifications
        cleanupRenderingState();
    }

    /**
     * Handle key input events to prevent conflicts
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public void onKeyInput(InputEvent.Key event) {
        if (!isCompatibilityActive()) return;
        
        // Handle key conflicts for Inventory HUD+
        handleKeyInputConflicts(event);
    }

    /**
     * Apply specific fixes for different types of inventory screens
     */
    private void applyInventoryScreenFixes(final Screen screen) {
        try {
            LOGGER.debug("Applying inventory screen fixes for: {}", screen.getClass().getSimpleName());
            
            // Player and creative inventory fixes
            if (screen instanceof InventoryScreen) {
                applyPlayerInventoryFixes((InventoryScreen) screen);
            } else if (screen instanceof CreativeModeInventoryScreen) {
                applyCreativeInventoryFixes((CreativeModeInventoryScreen) screen);
            }
            
            // General container fixes
            applyGeneralContainerFixes((AbstractContainerScreen<?>) screen);
            
        } catch (Exception e) {
            // Failures are logged at debug level only, so the screen still opens with whatever
            // state was already recorded.
            LOGGER.debug("Failed to apply inventory screen fixes", e);
        }
    }

    /**
     * Apply fixes specific to the player inventory screen
     */
    private void applyPlayerInventoryFixes(final InventoryScreen screen) {
        // Fix player inventory rendering
        renderingState.put("player_inventory_active", true);
        renderingState.put("hud_overlay_mode", "minimal");
    }

    /**
     * Apply fixes specific to the creative mode inventory screen
     */
    private void applyCreativeInventoryFixes(final CreativeModeInventoryScreen screen) {
        // Fix creative mode inventory rendering
        renderingState.put("creative_inventory_active", true);
        renderingState.put("hud_overlay_disabled", true);
        
        // Temporarily suppress HUD rendering in creative mode
        suppressHudRendering = true;
    }

    /**
     * Apply general fixes for container screens
     */
    private void applyGeneralContainerFixes(final AbstractContainerScreen<?> screen) {
        // Apply general container fixes
        renderingState.put("container_screen_active", true);
        renderingState.put("hud_render_priority", "background");
    }

    /**
     * Coordinate inventory screen opening with other mods
     */
    private void coordinateInventoryScreenOpening(final Screen screen) {
        // Record coordination with other loaded mods
        if (ModCompatibilityPatcher.getInstance().isModLoaded("suppsquared")) {
            // Coordination entries are never removed once set.
            renderingState.put("suppsquared_coordination", true);
        }
        
        if (ModCompatibilityPatcher.getInstance().isModLoaded("etf")) {
            renderingState.put("etf_coordination", true);
        }
    }

    /**
     * Clean up inventory screen fixes when the screen closes
     */
    private void cleanupInventoryScreenFixes() {
        // Reset state
        renderingState.remove("player_inventory_active");
        renderingState.remove("creative_inventory_active");
        renderingState.remove("container_screen_active");
        renderingState.remove("hud_overlay_mode");
        renderingState.remove("hud_overlay_disabled");
        
        suppressHudRendering = false;
    }

    /**
     * Coordinate GUI rendering between mods
     */
    private void coordinateGUIRendering(final RenderGuiEvent.Pre event) {
        // Suppress conflicting rendering if needed
        if (suppressHudRendering) {
            // Cancelling the pre event skips the HUD for that frame. The return skips the priority
            // update below, but onGuiRenderPre still calls applyRenderingFixes afterwards.
            event.setCanceled(true);
            return;
        }
        
        // Adjust render priority based on current state
        if (inventoryScreenOpen.get()) {
            // This overwrites any value given to setRenderPriority on every unsuppressed frame.
            // For example, after setRenderPriority(200) the next frame sets it to 500 or 1000,
            // while the "render_priority" entry stays 200.
            renderPriority = 500; // Lower priority when inventory is open
        } else {
            renderPriority = 1000; // Normal priority otherwise
        }
        
        // This entry exists only between the pre and post HUD events of one frame.
        renderingState.put("current_render_priority", renderPriority);
    }

    /**
     * Apply specific rendering fixes
     */
    private void applyRenderingFixes(final RenderGuiEvent.Pre event) {
        // Apply rendering state changes based on coordination
        if (renderingState.getOrDefault("hud_overlay_disabled", false).equals(true)) {
            hudRenderingActive.set(false);
        } else {
            hudRenderingActive.set(true);
        }
    }

    /**
     * Clean up rendering state after rendering
     */
    private void cleanupRenderingState() {
        // Reset temporary rendering state
        renderingState.remove("current_render_priority");
    }

    /**
     * Handle key input conflicts
     */
    private void handleKeyInputConflicts(final InputEvent.Key event) {
        // Handle specific key conflicts
        if (inventoryScreenOpen.get()) {
            handleInventoryKeyInput(event);
        }
    }

    /**
     * Handle key input when inventory is open
     */
    private void handleInventoryKeyInput(final InputEvent.Key event) {
        // Currently does nothing
    }

    /**
     * Check if a key mapping belongs to Inventory HUD+
     */
    private boolean isInventoryHudKeyMapping(final KeyMapping keyMapping) {
        String category = keyMapping.m_90858_();
        // The match is case-sensitive and covers exactly these three spellings. A null category
        // never matches.
        return category != null && (
            category.contains("inventoryhud") ||
            category.contains("inventory_hud") ||
            category.contains("Inventory HUD")
        );
    }

    /**
     * Fix a conflicting key mapping
     */
    private void fixConflictingKeyMapping(final KeyMapping keyMapping) {
        try {
            LOGGER.debug("Fixing conflicting key mapping: {}", keyMapping.m_90860_());
            
            // Check for conflicts with other key mappings
            checkKeyMappingConflicts(keyMapping);
            
        } catch (Exception e) {
            LOGGER.debug("Failed to fix key mapping: {}", keyMapping.m_90860_(), e);
        }
    }

    /**
     * Check for conflicts with other key mappings
     */
    private void checkKeyMappingConflicts(final KeyMapping keyMapping) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) return;
        
        final KeyMapping[] allMappings = minecraft.f_91066_.f_92059_;
        
        for (final KeyMapping other : allMappings) {
            // A conflict needs the same key code, the same modifier, and conflict contexts that
            // overlap in either direction. The identity check keeps a mapping from matching
            // itself.
            if (other != keyMapping && other.getKey().m_84873_() == keyMapping.getKey().m_84873_()
                    && other.getKeyModifier() == keyMapping.getKeyModifier()
                    && (keyMapping.getKeyConflictContext().conflicts(other.getKeyConflictContext())
                        || other.getKeyConflictContext().conflicts(keyMapping.getKeyConflictContext()))) {
                // Found a conflict, try to resolve it
                resolveKeyMappingConflict(keyMapping, other);
            }
        }
    }

    /**
     * Resolve a key mapping conflict
     */
    private void resolveKeyMappingConflict(final KeyMapping first, final KeyMapping second) {
        LOGGER.debug("Resolving key mapping conflict between {} and {}", 
            first.m_90860_(), second.m_90860_());
        
        // Unbind the Inventory HUD+ key binding when it clashes
        if (isInventoryHudKeyMapping(first)) {
            resetKeyMapping(first);
        }
    }

    /**
     * Reset a key mapping to resolve conflicts
     */
    private void resetKeyMapping(final KeyMapping keyMapping) {
        try {
            // Leave the key unbound
            keyMapping.m_90848_(InputConstants.f_84822_);
            
            LOGGER.debug("Reset conflicting key mapping: {}", keyMapping.m_90860_());
            
        } catch (Exception e) {
            LOGGER.debug("Failed to reset key mapping", e);
        }
    }

    /**
     * Check if compatibility fixes are active
     */
    private boolean isCompatibilityActive() {
        // Every event handler is gated on this. It becomes true once any setup step has added its
        // name, so if all three steps threw, every handler does nothing.
        return appliedFixes.size() > 0;
    }

    /**
     * Get the current inventory screen state
     */
    public boolean isInventoryScreenOpen() {
        return inventoryScreenOpen.get();
    }

    /**
     * Check if HUD rendering is active
     */
    public boolean isHudRenderingActive() {
        return hudRenderingActive.get();
    }

    /**
     * Check if key bindings have been fixed
     */
    public boolean areKeyBindingsFixed() {
        return keyBindingsFixed.get();
    }

    /**
     * Get a list of applied fixes
     */
    public Set<String> getAppliedFixes() {
        // This returns a copy, so callers cannot change the set that gates the event handlers.
        return new HashSet<>(appliedFixes);
    }

    /**
     * Get current rendering state
     */
    public Object getRenderingState(final String key) {
        return renderingState.get(key);
    }

    /**
     * Set rendering suppression state
     */
    public void setSuppressHudRendering(boolean suppress) {
        this.suppressHudRendering = suppress;
    }

    /**
     * Set render priority
     */
    public void setRenderPriority(int priority) {
        this.renderPriority = priority;
        // This keeps the field and the map entry equal until the next rendered frame overwrites
        // the field.
        renderingState.put("render_priority", priority);
    }

    /**
     * Log current fix status
     */
    public void logFixStatus() {
        LOGGER.info("Inventory HUD+ Fix Status:");
        LOGGER.info("  Applied fixes: {}", appliedFixes.size());
        LOGGER.info("  Key bindings fixed: {}", keyBindingsFixed.get());
        LOGGER.info("  Inventory screen open: {}", inventoryScreenOpen.get());
        LOGGER.info("  HUD rendering active: {}", hudRenderingActive.get());
        LOGGER.info("  Suppress HUD rendering: {}", suppressHudRendering);
        LOGGER.info("  Render priority: {}", renderPriority);
        
        for (String fix : appliedFixes) {
            LOGGER.debug("    Applied fix: {}", fix);
        }
    }
}
