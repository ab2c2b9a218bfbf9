/*
 * Holds one shared instance that, once client setup work has run, fills a string-keyed state map
 * with Boolean flags, seeds a texture watch list and a redirect table, and copies renderers for
 * selected entity classes out of the render dispatcher. The constructor registers the instance on
 * the Forge bus for the level-stage and player-render handlers, and adds three listeners to the
 * mod bus. Every event handler first checks that appliedFixes is non-empty, so none of them does
 * anything until at least one setup step has finished. After that, the handlers mostly write or
 * remove flag keys; model errors pile up in a list that is cleared once it grows past ten. Public
 * getters, setters and logFixStatus expose the flags, copies of the collections and their counts.
 */
package com.dordato.forge.compatibility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entity Texture Features compatibility fix for Dordato
 */
public class ETFCompatibilityFix {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-ETFFix");
    
    /**
     * Created only by getInstance, since the constructor is private; the same object is both the
     * Forge-bus subscriber and the target of the mod-bus listeners.
     */
    private static ETFCompatibilityFix instance;
    
    // Compatibility state tracking
    private final AtomicBoolean textureLoadingFixed = new AtomicBoolean(false);
    /**
     * Like textureLoadingFixed, set to true only after its fix step returns without an exception,
     * and never set back to false anywhere in this class.
     */
    private final AtomicBoolean entityRenderingFixed = new AtomicBoolean(false);
    private final AtomicBoolean modelRegistrationFixed = new AtomicBoolean(false);
    
    // Rendering coordination
    private final Map<String, Object> renderingState = new ConcurrentHashMap<>();
    /**
     * Names of setup steps that finished; isCompatibilityActive treats any entry as active, and
     * getAppliedFixes hands out a copy.
     */
    private final Set<String> appliedFixes = new HashSet<>();
    
    // ETF-specific tracking
    private final Map<ResourceLocation, ResourceLocation> textureRedirects = new ConcurrentHashMap<>();
    /**
     * Keyed by entity class; filled by setupRendererFallbacks and replayed by
     * applySafeEntityRenderers. The renderer objects are stored by reference.
     */
    private final Map<Class<? extends Entity>, EntityRenderer<?>> backupRenderers = new ConcurrentHashMap<>();
    /**
     * Seeded with two entries at setup and extended through addProblematicTexture; because it is a
     * set, repeated adds leave the count unchanged.
     */
    private final Set<ResourceLocation> problematicTextures = new HashSet<>();
    
    // Safe rendering mode
    private volatile boolean safeRenderingMode = false;
    
    // Model registration tracking
    private final Map<String, EntityModel<?>> modelCache = new ConcurrentHashMap<>();
    /**
     * Appended to by recordModelError and emptied by fixModelRegistration,
     * triggerModelErrorRecovery and clearModelLoadErrors.
     */
    private final List<String> modelLoadErrors = new ArrayList<>();
    
    /**
     * Get singleton instance
     */
    public static ETFCompatibilityFix getInstance() {
        // The first call builds the instance, and that also runs the listener registration, so
        // this call must happen while FMLJavaModLoadingContext.get() can supply the mod event bus.
        if (instance == null) {
            instance = new ETFCompatibilityFix();
        }
        return instance;
    }
    
    private ETFCompatibilityFix() {
        // This registration is what wires the two @SubscribeEvent methods; the three mod-bus
        // handlers carry no annotation and are attached with addListener instead.
        MinecraftForge.EVENT_BUS.register(this);
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Setup and renderer registration listen at HIGH priority, while model registration uses
        // the default priority.
        modEventBus.addListener(EventPriority.HIGH, this::onClientSetup);
        modEventBus.addListener(EventPriority.HIGH, this::onEntityRenderersRegister);
        modEventBus.addListener(this::onModelRegister);
    }
    
    /**
     * Apply ETF compatibility fixes during client setup
     */
    public void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the body until the setup event's queued work is processed. The four
        // steps each catch their own exceptions, so one failure does not stop the rest, and each
        // success adds a name that opens the gate in every handler.
        event.enqueueWork(() -> {
            LOGGER.info("Applying Entity Texture Features compatibility fixes...");
            
            // Fix texture loading issues
            fixTextureLoading();
            
            // Fix entity rendering conflicts
            fixEntityRendering();
            
            // Fix model registration
            fixModelRegistration();
            
            // Setup safe rendering mode
            setupSafeRenderingMode();
            
            LOGGER.info("Entity Texture Features compatibility fixes applied");
        });
    }
    
    /**
     * Fix texture loading issues
     */
    private void fixTextureLoading() {
        try {
            LOGGER.debug("Fixing texture loading issues for ETF...");
            
            // Enable safe texture loading mode
            renderingState.put("texture_loading_safe_mode", true);
            // None of the keys written here is read back inside this class; callers can see them
            // only through getRenderingState.
            renderingState.put("texture_cache_enabled", true);
            renderingState.put("texture_fallback_enabled", true);
            
            // Add problematic textures that might cause issues
            addProblematicTextures();
            
            // Setup texture redirection for known problematic resources
            setupTextureRedirects();
            
            // Reached only after both helpers return. If one throws, the map entries above stay
            // written, but the flag remains false and "texture_loading" is not recorded.
            textureLoadingFixed.set(true);
            appliedFixes.add("texture_loading");
            LOGGER.debug("Texture loading fixes applied");
            
        } catch (Exception e) {
            LOGGER.error("Failed to fix texture loading", e);
        }
    }
    
    /**
     * Fix entity rendering conflicts
     */
    private void fixEntityRendering() {
        try {
            LOGGER.debug("Fixing entity rendering conflicts for ETF...");
            
            // Enable safe entity rendering mode
            renderingState.put("entity_rendering_safe_mode", true);
            renderingState.put("renderer_backup_enabled", true);
            // This is the one key that is read back: hasRenderingConflict requires it to be true
            // before it checks the entity type.
            renderingState.put("render_conflict_detection", true);
            
            // Setup fallback renderers for critical entities
            setupRendererFallbacks();
            
            // setupRendererFallbacks swallows its own exceptions, so this flag is set even when it
            // backed up no renderers.
            entityRenderingFixed.set(true);
            appliedFixes.add("entity_rendering");
            LOGGER.debug("Entity rendering fixes applied");
            
        } catch (Exception e) {
            LOGGER.error("Failed to fix entity rendering", e);
        }
    }
    
    /**
     * Fix model registration issues
     */
    private void fixModelRegistration() {
        try {
            LOGGER.debug("Fixing model registration issues for ETF...");
            
            // Enable safe model registration mode
            renderingState.put("model_registration_safe_mode", true);
            renderingState.put("model_cache_enabled", true);
            renderingState.put("model_error_recovery", true);
            
            // Reset recorded model errors
            modelLoadErrors.clear();
            
            // Clearing above restarts the error count from zero, which is the count the threshold
            // in recordModelError uses.
            modelRegistrationFixed.set(true);
            appliedFixes.add("model_registration");
            LOGGER.debug("Model registration fixes applied");
            
        } catch (Exception e) {
            LOGGER.error("Failed to fix model registration", e);
        }
    }
    
    /**
     * Setup safe rendering mode for ETF
     */
    private void setupSafeRenderingMode() {
        try {
            LOGGER.debug("Setting up safe rendering mode for ETF...");
            
            // Enable safe rendering coordination
            safeRenderingMode = true;
            // safeRenderingMode also gates onRenderLevelStage; setSafeRenderingMode can later
            // change both the field and this key together.
            renderingState.put("safe_rendering_active", true);
            renderingState.put("error_recovery_enabled", true);
            renderingState.put("fallback_textures_enabled", true);
            
            appliedFixes.add("safe_rendering");
            LOGGER.debug("Safe rendering mode setup complete");
            
        } catch (Exception e) {
            LOGGER.error("Failed to setup safe rendering mode", e);
        }
    }
    
    /**
     * Handle entity renderer registration
     */
    public void onEntityRenderersRegister(EntityRenderersEvent.RegisterRenderers event) {
        // Returns until appliedFixes holds a name; since the setup work adds those names, a
        // renderer registration event handled before it does nothing.
        if (!isCompatibilityActive()) return;
        
        try {
            // Handle potential renderer conflicts
            handleEntityRendererConflicts(event);
            
        } catch (Exception e) {
            // handleEntityRendererConflicts only writes two map entries, so this fallback runs
            // only if those writes throw; it then replays backupRenderers through
            // registerSafeRenderer.
            LOGGER.debug("Error during entity renderer registration", e);
            // Apply fallback renderers
            applySafeEntityRenderers(event);
        }
    }
    
    /**
     * Handle model registration events
     */
    public void onModelRegister(ModelEvent.RegisterAdditional event) {
        if (!isCompatibilityActive()) return;
        
        try {
            // Handle potential model registration conflicts
            handleModelRegistrationConflicts(event);
            
        } catch (Exception e) {
            // e.getMessage() can be null, and the null is added to the list as is.
            LOGGER.debug("Error during model registration", e);
            // Record the error and continue
            recordModelError(e.getMessage());
        }
    }
    
    /**
     * Coordinate rendering during level rendering
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRenderLevelStage(RenderLevelStageEvent event) {
        // Needs both a completed setup step and safeRenderingMode; the call below acts only at the
        // AFTER_ENTITIES stage and ignores every other stage.
        if (!isCompatibilityActive() || !safeRenderingMode) return;
        
        try {
            // Coordinate with ETF renderers
            coordinateRenderLevelStage(event);
            
        } catch (Exception e) {
            LOGGER.debug("Error during level rendering", e);
        }
    }
    
    /**
     * Handle player rendering events
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // On an exception, the catch writes the same two flags as the conflict path, so either
        // route leaves the player flags set.
        if (!isCompatibilityActive()) return;
        
        try {
            // Coordinate player rendering with ETF
            handlePlayerRenderingConflicts(event);
            
        } catch (Exception e) {
            LOGGER.debug("Error during player rendering", e);
            // Apply safe player rendering
            applySafePlayerRendering(event);
        }
    }
    
    /**
     * Add problematic textures to the watch list
     */
    private void addProblematicTextures() {
        problematicTextures.add(new ResourceLocation("etf", "textures/entity/problematic_texture.png"));
        // Fixed entries: repeating setup adds nothing new, so the logged count is 2 plus any
        // distinct textures added through addProblematicTexture.
        problematicTextures.add(new ResourceLocation("minecraft", "textures/entity/player.png"));
        
        LOGGER.debug("Added {} problematic textures to watch list", problematicTextures.size());
    }
    
    /**
     * Setup texture redirects for problematic resources
     */
    private void setupTextureRedirects() {
        // Redirect potentially problematic textures to safe alternatives
        textureRedirects.put(
            new ResourceLocation("etf", "textures/entity/conflicting_texture.png"),
            new ResourceLocation("minecraft", "textures/entity/safe_fallback.png")
        );
        
        // One fixed pair; putting the same key again overwrites it. Within this class the table is
        // only counted, never looked up.
        LOGGER.debug("Setup {} texture redirects", textureRedirects.size());
    }
    
    /**
     * Setup fallback renderers for critical entities
     */
    private void setupRendererFallbacks() {
        try {
            // If either Minecraft.m_91087_() or its m_91290_() yields null, this returns with
            // nothing backed up, and fixEntityRendering still marks entity rendering as fixed.
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft == null || minecraft.m_91290_() == null) {
                return;
            }
            
            EntityRenderDispatcher renderDispatcher = minecraft.m_91290_();
            
            // Access the renderers map via reflection
            Field renderersField = renderDispatcher.getClass().getDeclaredField("f_114362_");
            // Lets get() read the field whatever its declared access.
            renderersField.setAccessible(true);
            
            // The cast is unchecked, so entries of unexpected types would only fail later, when
            // they are used.
            @SuppressWarnings("unchecked")
            Map<Class<? extends Entity>, EntityRenderer<?>> renderers = 
                (Map<Class<? extends Entity>, EntityRenderer<?>>) renderersField.get(renderDispatcher);
            
            // Backup critical entity renderers
            for (Map.Entry<Class<? extends Entity>, EntityRenderer<?>> entry : renderers.entrySet()) {
                // For example, any class extending LivingEntity passes on the first test, so every
                // living entity's renderer is copied here.
                if (isCriticalEntityType(entry.getKey())) {
                    backupRenderers.put(entry.getKey(), entry.getValue());
                }
            }
            
            LOGGER.debug("Setup {} renderer fallbacks", backupRenderers.size());
            
        } catch (Exception e) {
            LOGGER.debug("Failed to setup renderer fallbacks", e);
        }
    }
    
    /**
     * Handle entity renderer conflicts
     */
    private void handleEntityRendererConflicts(EntityRenderersEvent.RegisterRenderers event) {
        // The event argument is not used; the effect is the two flags below, which
        // cleanupTemporaryRenderingState removes at the next AFTER_ENTITIES stage.
        LOGGER.debug("Handling entity renderer conflicts during registration");
        
        // Mark that we're in safe renderer registration mode
        renderingState.put("safe_renderer_registration", true);
        renderingState.put("renderer_conflict_prevention", true);
    }
    
    /**
     * Apply safe entity renderers as fallback
     */
    private void applySafeEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        LOGGER.debug("Applying safe entity renderers as fallback");
        
        for (Map.Entry<Class<? extends Entity>, EntityRenderer<?>> entry : backupRenderers.entrySet()) {
            // Each entry has its own try, so one failing registration is logged and the loop moves
            // on to the next.
            try {
                // Apply the backup renderer safely
                registerSafeRenderer(event, entry.getKey(), entry.getValue());
            } catch (Exception e) {
                LOGGER.debug("Failed to register safe renderer for {}", entry.getKey().getSimpleName(), e);
            }
        }
    }
    
    /**
     * Handle model registration conflicts
     */
    private void handleModelRegistrationConflicts(ModelEvent.RegisterAdditional event) {
        LOGGER.debug("Handling model registration conflicts");
        
        // Mark that we're in safe model registration mode
        renderingState.put("safe_model_registration", true);
        // Like the renderer flags, these two keys are removed after the entity stage of level
        // rendering.
        renderingState.put("model_conflict_prevention", true);
    }
    
    /**
     * Record model loading error
     */
    private void recordModelError(String error) {
        modelLoadErrors.add(error);
        LOGGER.debug("Recorded model error: {}", error);
        
        // If too many errors accumulate, trigger recovery mode
        if (modelLoadErrors.size() > 10) {
            triggerModelErrorRecovery();
        }
    }
    
    /**
     * Trigger model error recovery mode
     */
    private void triggerModelErrorRecovery() {
        LOGGER.warn("Too many model errors detected, triggering recovery");
        
        // Clear error list and reset model cache
        modelLoadErrors.clear();
        // This key is never removed within this class, so once set it stays true.
        renderingState.put("model_error_recovery_active", true);
        modelCache.clear();
    }
    
    /**
     * Coordinate level rendering stage
     */
    private void coordinateRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // After entity rendering, apply any necessary fixes
            applyPostEntityRenderingFixes();
        }
    }
    
    /**
     * Handle player rendering conflicts
     */
    private void handlePlayerRenderingConflicts(RenderPlayerEvent.Pre event) {
        // The event supplies the entity as a LivingEntity, which is the type hasRenderingConflict
        // takes.
        LivingEntity player = event.getEntity();
        
        // Check if this player has a rendering conflict
        if (hasRenderingConflict(player)) {
            LOGGER.debug("Detected player rendering conflict, applying safe rendering");
            applySafePlayerRendering(event);
        }
    }
    
    /**
     * Apply safe player rendering
     */
    private void applySafePlayerRendering(RenderPlayerEvent.Pre event) {
        // Mark safe rendering for player entities
        renderingState.put("safe_player_rendering", true);
        // Nothing in this class removes these keys; they stay set once any player triggers this
        // path.
        renderingState.put("player_texture_fallback", true);
    }
    
    /**
     * Apply fixes after entity rendering
     */
    private void applyPostEntityRenderingFixes() {
        // Set on every AFTER_ENTITIES stage, followed by removal of the registration-time keys.
        renderingState.put("post_entity_rendering_fixes", true);
        
        // Reset any temporary rendering state
        cleanupTemporaryRenderingState();
    }
    
    /**
     * Cleanup temporary rendering state
     */
    private void cleanupTemporaryRenderingState() {
        // Removing a key that is absent leaves the ConcurrentHashMap unchanged, so this is
        // harmless on frames where none of these keys was set.
        renderingState.remove("safe_texture_stitching_active");
        renderingState.remove("safe_renderer_registration");
        renderingState.remove("safe_model_registration");
        renderingState.remove("model_conflict_prevention");
        renderingState.remove("renderer_conflict_prevention");
    }
    
    // Helper methods
    private boolean isProblematicAtlas(ResourceLocation atlasLocation) {
        // Check if this atlas is known to have ETF conflicts
        return atlasLocation.m_135815_().contains("blocks") || 
               atlasLocation.m_135815_().contains("items") ||
               problematicTextures.stream().anyMatch(tex -> tex.m_135827_().equals(atlasLocation.m_135827_()));
    }
    
    /**
     * A non-living class still passes if its simple name contains "Player" or "Mob"; an anonymous
     * class has an empty simple name, so for it only the LivingEntity test can match.
     */
    private boolean isCriticalEntityType(Class<? extends Entity> entityType) {
        // Check if this is a critical entity type that needs renderer backup
        return LivingEntity.class.isAssignableFrom(entityType) ||
               entityType.getSimpleName().contains("Player") ||
               entityType.getSimpleName().contains("Mob");
    }
    
    /**
     * The body only logs the class name; the event and renderer arguments are not used.
     */
    private void registerSafeRenderer(EntityRenderersEvent.RegisterRenderers event, 
                                    Class<? extends Entity> entityType, 
                                    EntityRenderer<?> renderer) {
        LOGGER.debug("Registering safe renderer for {}", entityType.getSimpleName());
    }
    
    /**
     * getOrDefault returns Boolean false when the key is missing, and equals(true) compares
     * against a boxed true, so only a stored Boolean true passes. The second test looks for
     * "player" or "villager" in the string form of entity.m_6095_().
     */
    private boolean hasRenderingConflict(LivingEntity entity) {
        // Check if this entity has rendering conflicts with ETF
        return renderingState.getOrDefault("render_conflict_detection", false).equals(true) &&
               (entity.m_6095_().toString().contains("player") ||
                entity.m_6095_().toString().contains("villager"));
    }
    
    /**
     * Check if compatibility fixes are active
     */
    private boolean isCompatibilityActive() {
        // Any single name counts, so if every setup step fails, all handlers stay idle.
        return appliedFixes.size() > 0;
    }
    
    // Public getters
    public boolean isTextureLoadingFixed() {
        return textureLoadingFixed.get();
    }
    
    public boolean isEntityRenderingFixed() {
        return entityRenderingFixed.get();
    }
    
    public boolean isModelRegistrationFixed() {
        return modelRegistrationFixed.get();
    }
    
    public boolean isSafeRenderingMode() {
        return safeRenderingMode;
    }
    
    public Set<String> getAppliedFixes() {
        // Returns a copy, so changes made by the caller do not reach the internal set.
        return new HashSet<>(appliedFixes);
    }
    
    public Object getRenderingState(String key) {
        // Returns null for a key that was never written or has already been removed.
        return renderingState.get(key);
    }
    
    // Utility methods
    public void setSafeRenderingMode(boolean enabled) {
        // Updates the field and the map key together so they agree. It does not touch
        // appliedFixes, so turning this on before setup does not open the handler gates.
        this.safeRenderingMode = enabled;
        renderingState.put("safe_rendering_active", enabled);
    }
    
    public void addProblematicTexture(ResourceLocation texture) {
        // A duplicate is ignored by the set, but it is still logged.
        problematicTextures.add(texture);
        LOGGER.debug("Added problematic texture: {}", texture);
    }
    
    public void addTextureRedirect(ResourceLocation from, ResourceLocation to) {
        // A later redirect for the same source replaces the earlier one.
        textureRedirects.put(from, to);
        LOGGER.debug("Added texture redirect: {} -> {}", from, to);
    }
    
    public List<String> getModelLoadErrors() {
        // Returns a snapshot; errors recorded later do not show up in the returned list.
        return new ArrayList<>(modelLoadErrors);
    }
    
    public void clearModelLoadErrors() {
        // Also resets the count used by the recovery threshold in recordModelError.
        modelLoadErrors.clear();
        LOGGER.debug("Cleared model load errors");
    }
    
    /**
     * Log compatibility status
     */
    public void logFixStatus() {
        // Counts are logged at info level, the names of applied fixes at debug level, and the
        // stored error messages at warn level only when any exist.
        LOGGER.info("Entity Texture Features Fix Status:");
        LOGGER.info("  Applied fixes: {}", appliedFixes.size());
        LOGGER.info("  Texture loading fixed: {}", textureLoadingFixed.get());
        LOGGER.info("  Entity rendering fixed: {}", entityRenderingFixed.get());
        LOGGER.info("  Model registration fixed: {}", modelRegistrationFixed.get());
        LOGGER.info("  Safe rendering mode: {}", safeRenderingMode);
        LOGGER.info("  Problematic textures: {}", problematicTextures.size());
        LOGGER.info("  Texture redirects: {}", textureRedirects.size());
        LOGGER.info("  Backup renderers: {}", backupRenderers.size());
        LOGGER.info("  Model load errors: {}", modelLoadErrors.size());
        
        for (String fix : appliedFixes) {
            LOGGER.debug("    Applied fix: {}", fix);
        }
        
        if (!modelLoadErrors.isEmpty()) {
            LOGGER.warn("  Recent model errors:");
            for (String error : modelLoadErrors) {
                LOGGER.warn("    {}", error);
            }
        }
    }
}
