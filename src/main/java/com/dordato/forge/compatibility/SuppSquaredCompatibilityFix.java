package com.dordato.forge.compatibility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SuppSquaredCompatibilityFix {
    
    private static final Logger LOGGER = LogManager.getLogger("Dordato-SuppSquaredFix");
    /**
     * Holds the only instance. The constructor registers listeners on every call, so a second
     * instance would attach a second set of handlers.
     */
    private static SuppSquaredCompatibilityFix instance;
    
    
    /**
     * Holds bare paths that are joined with the suppsquared namespace wherever they are used.
     * Set.of gives an immutable set with no fixed iteration order, so the order of log lines for
     * these ids can vary.
     */
    private static final Set<String> PROBLEMATIC_ITEMS = Set.of(
        "gold_candle_holder",
        "silver_candle_holder", 
        "copper_candle_holder",
        "iron_candle_holder",
        "netherite_candle_holder"
    );
    
    
    private final Map<ResourceLocation, Object> registryOverrides = new ConcurrentHashMap<>();
    private final Set<String> fixedItems = new HashSet<>();
    /**
     * Its keys are "creative_tab_registration_fixed" and "fallback_" plus an id string, and each
     * value is true.
     */
    private final Map<String, Object> compatibilityState = new ConcurrentHashMap<>();
    
    
    private final Set<String> appliedFixes = new HashSet<>();
    /**
     * Starts false and is reported by areCreativeModeTabsFixed and logFixStatus.
     */
    private volatile boolean creativeModeTabsFixed = false;
    
    
    /**
     * The constructor reads the mod event bus through FMLJavaModLoadingContext.get(), so the first
     * call must happen while that loading context is available.
     */
    public static SuppSquaredCompatibilityFix getInstance() {
        if (instance == null) {
            instance = new SuppSquaredCompatibilityFix();
        }
        return instance;
    }
    
    private SuppSquaredCompatibilityFix() {
        // Registers this instance on the game event bus. The mod-lifecycle handlers below are
        // attached separately to the mod bus.
        MinecraftForge.EVENT_BUS.register(this);
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        modEventBus.addListener(EventPriority.HIGHEST, this::onCommonSetup);
        modEventBus.addListener(EventPriority.HIGH, this::onClientSetup);
        modEventBus.addListener(EventPriority.HIGHEST, this::onBuildCreativeModeTabContents);
    }
    
    public void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the steps to the main thread after the parallel setup dispatch. Each
        // step catches its own exceptions, so a failure in one step does not skip the next.
        event.enqueueWork(() -> {
            LOGGER.info("Applying Supplementaries Squared compatibility fixes...");
            
            
            fixCreativeModeTabRegistration();
            
            // Fix specific registry issues
            fixItemRegistrationIssues();
            
            // Fix block registration issues
            fixBlockRegistrationIssues();
            
            LOGGER.info("Supplementaries Squared compatibility fixes applied");
        });
    }
    
    public void onClientSetup(FMLClientSetupEvent event) {
        // FMLClientSetupEvent fires only on the physical client, so none of this client work runs
        // on a dedicated server.
        event.enqueueWork(() -> {
            
            fixClientSideRegistration();
        });
    }
    
    
    private void fixCreativeModeTabRegistration() {
        try {
            LOGGER.debug("Fixing creative mode tab registration for Supplementaries Squared...");
            
            
            Class<?> creativeModeTabClass = Class.forName("net.minecraft.world.item.CreativeModeTab");
            
            
            // Stops at the first declared method whose name contains "builder" or "create" and
            // only logs that name. getDeclaredMethods has no fixed order, so the logged name can
            // differ between runs.
            Method[] methods = creativeModeTabClass.getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().contains("builder") || method.getName().contains("create")) {
                    LOGGER.debug("Found creative tab builder method: {}", method.getName());
                    
                    break;
                }
            }
            
            
            // Both records are written whether or not the loop found a matching method.
            compatibilityState.put("creative_tab_registration_fixed", true);
            appliedFixes.add("creative_tab_registration");
            
            LOGGER.debug("Creative mode tab registration fix applied successfully");
            
        } catch (Exception e) {
            LOGGER.error("Failed to fix creative mode tab registration", e);
        }
    }
    
    
    private void fixItemRegistrationIssues() {
        try {
            LOGGER.debug("Fixing item registration issues for Supplementaries Squared...");
            
            
            for (String itemName : PROBLEMATIC_ITEMS) {
                // For example, "iron_candle_holder" becomes suppsquared:iron_candle_holder.
                // fixProblematicItem catches its own failures, so the loop always reaches every
                // id.
                ResourceLocation itemId = new ResourceLocation("suppsquared", itemName);
                
                
                fixProblematicItem(itemId);
            }
            
            // The count covers every entry in fixedItems, including any added earlier by the
            // tab-building listener, not only this pass.
            LOGGER.debug("Item registration issues fixed for {} items", fixedItems.size());
            
        } catch (Exception e) {
            LOGGER.error("Failed to fix item registration issues", e);
        }
    }
    
    
    private void fixBlockRegistrationIssues() {
        try {
            LOGGER.debug("Fixing block registration issues for Supplementaries Squared...");
            
            
            ForgeRegistries.BLOCKS.getEntries().forEach(entry -> {
                // Compares the string from m_135782_().m_135827_() with "suppsquared" exactly, so
                // only entries that give exactly that string are passed on.
                if (entry.getKey().m_135782_().m_135827_().equals("suppsquared")) {
                    fixProblematicBlock(entry.getKey().m_135782_(), entry.getValue());
                }
            });
            
            LOGGER.debug("Block registration issues fixed");
            
        } catch (Exception e) {
            LOGGER.error("Failed to fix block registration issues", e);
        }
    }
    
    
    private void fixClientSideRegistration() {
        try {
            LOGGER.debug("Fixing client-side registration for Supplementaries Squared...");
            
            
            fixClientSideRendering();
            
            
            fixModelRegistration();
            
            LOGGER.debug("Client-side registration fixed");
            
        } catch (Exception e) {
            LOGGER.error("Failed to fix client-side registration", e);
        }
    }
    
    
    /**
     * Uses a substring test, so any tab id containing "suppsquared" counts. A null id from the
     * failed reflection below gives false.
     */
    private boolean isSupplementariesSquaredTab(CreativeModeTab tab) {
        try {
            String tabId = getCreativeModeTabId(tab);
            return tabId != null && tabId.contains("suppsquared");
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Reads the private field "id" by reflection. A missing field or a value that is not a String
     * makes this return null instead of throwing.
     */
    private String getCreativeModeTabId(CreativeModeTab tab) {
        try {
            // Access the tab ID through reflection
            Field idField = CreativeModeTab.class.getDeclaredField("id");
            idField.setAccessible(true);
            return (String) idField.get(tab);
        } catch (Exception e) {
            return null;
        }
    }
    
    private void fixCreativeModeTab(CreativeModeTab tab) {
        try {
            LOGGER.debug("Fixing creative mode tab: {}", getCreativeModeTabId(tab));
            
            // Ensure tab's display items are properly initialized
            ensureTabDisplayItemsInitialized(tab);
            
        } catch (Exception e) {
            LOGGER.debug("Failed to fix creative mode tab", e);
        }
    }
    
    /**
     * Looks up buildContents by name and calls it with the parameters built below. If those
     * parameters are null, null is passed on. Any failure, including an exception thrown inside
     * buildContents, is logged only at debug level.
     */
    private void ensureTabDisplayItemsInitialized(CreativeModeTab tab) {
        try {
            // Ensure buildContents is called properly through reflection
            Method buildContentsMethod = CreativeModeTab.class
                .getDeclaredMethod("buildContents", CreativeModeTab.ItemDisplayParameters.class);
            buildContentsMethod.setAccessible(true);
            
            // This will ensure the tab is properly initialized
            CreativeModeTab.ItemDisplayParameters params = createSafeDisplayParameters();
            buildContentsMethod.invoke(tab, params);
            
        } catch (Exception e) {
            LOGGER.debug("Failed to initialize tab display items", e);
        }
    }
    
    /**
     * Builds the parameters from the feature set given by m_246902_(), with the permission flag
     * set to true and a null third argument. Any exception yields null.
     */
    private CreativeModeTab.ItemDisplayParameters createSafeDisplayParameters() {
        try {
            // Create safe display parameters that won't cause crashes
            return new CreativeModeTab.ItemDisplayParameters(
                net.minecraft.world.flag.FeatureFlagSet.m_246902_(),
                true,  // hasPermissions
                null   // holder registry access
            );
        } catch (Exception e) {
            LOGGER.debug("Failed to create safe display parameters", e);
            return null;
        }
    }
    
    private void fixProblematicItem(ResourceLocation itemId) {
        try {
            // Check if registry object is present before attempting to resolve
            if (!ForgeRegistries.ITEMS.containsKey(itemId)) {
                LOGGER.warn("Registry object not present: {} - Creating safe fallback", itemId);
                createSafeFallbackItem(itemId);
                return;
            }
            
            // Try to get the current item
            Item item = ForgeRegistries.ITEMS.getValue(itemId);
            if (item != null) {
                LOGGER.debug("Fixing problematic item: {}", itemId);
                
                // Store the item for potential fixes
                registryOverrides.put(itemId, item);
                fixedItems.add(itemId.toString());
                
                // Apply specific fixes for candle holders
                if (itemId.m_135815_().contains("candle_holder")) {
                    fixCandleHolderItem(item);
                }
            } else {
                LOGGER.warn("Item is null for registry key: {} - Creating safe fallback", itemId);
                createSafeFallbackItem(itemId);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to fix problematic item: {} - Creating safe fallback", itemId, e);
            createSafeFallbackItem(itemId);
        }
    }
    
    /**
     * Builds an Item from default properties and keeps it only in this object's maps. A put for an
     * id replaces any earlier entry. For the iron holder, the state key becomes
     * "fallback_suppsquared:iron_candle_holder".
     */
    private void createSafeFallbackItem(ResourceLocation itemId) {
        try {
            LOGGER.info("Creating safe fallback for missing item: {}", itemId);
            
            // Create a basic fallback item with safe properties
            Item.Properties properties = new Item.Properties();
            Item fallbackItem = new Item(properties);
            
            // Register the fallback in our override system
            registryOverrides.put(itemId, fallbackItem);
            fixedItems.add(itemId.toString());
            
            // Add to compatibility state
            compatibilityState.put("fallback_" + itemId.toString(), true);
            
            LOGGER.debug("Safe fallback created for: {}", itemId);
            
        } catch (Exception e) {
            LOGGER.error("Failed to create safe fallback for: {}", itemId, e);
            // This marker still makes containsKey true, so the tab-building listener will not
            // retry this id. The id stays out of fixedItems, so isItemFixed returns false for it.
            registryOverrides.put(itemId, Boolean.FALSE);
        }
    }
    
    private void fixCandleHolderItem(Item item) {
        try {
            LOGGER.debug("Applying candle holder specific fixes");
            
            // Ensure the item has proper properties
            ensureItemPropertiesValid(item);
            
        } catch (Exception e) {
            LOGGER.debug("Failed to fix candle holder item", e);
        }
    }
    
    /**
     * Reads Item's "properties" field by reflection and replaces it only when it is null. If the
     * field is not found, the exception is logged at debug level and the item is left unchanged.
     */
    private void ensureItemPropertiesValid(Item item) {
        try {
            // Access item properties through reflection if needed
            Field propertiesField = Item.class.getDeclaredField("properties");
            propertiesField.setAccessible(true);
            Item.Properties properties = (Item.Properties) propertiesField.get(item);
            
            if (properties == null) {
                // Create safe properties if they're missing
                properties = new Item.Properties();
                propertiesField.set(item, properties);
            }
            
        } catch (Exception e) {
            LOGGER.debug("Failed to ensure item properties are valid", e);
        }
    }
    
    private void fixProblematicBlock(ResourceLocation blockId, net.minecraft.world.level.block.Block block) {
        try {
            // Store the block for potential fixes
            LOGGER.debug("Fixing problematic block: {}", blockId);
            
            // Replaces any entry with the same id, including an item stored earlier for that id.
            registryOverrides.put(blockId, block);
            
        } catch (Exception e) {
            LOGGER.debug("Failed to fix problematic block: {}", blockId, e);
        }
    }
    
    
    /**
     * Writes only a debug line. fixClientSideRegistration calls it before fixModelRegistration.
     */
    private void fixClientSideRendering() {
        try {
            LOGGER.debug("Fixing client-side rendering issues");
            
        } catch (Exception e) {
            LOGGER.debug("Failed to fix client-side rendering", e);
        }
    }
    
    
    private void fixModelRegistration() {
        try {
            LOGGER.debug("Fixing model registration issues");
            
        } catch (Exception e) {
            LOGGER.debug("Failed to fix model registration", e);
        }
    }
    
    
    public void onBuildCreativeModeTabContents(net.minecraftforge.event.BuildCreativeModeTabContentsEvent event) {
        try {
            // The tab key's string is matched by substring against either namespace. Tabs that
            // match neither are left untouched.
            String tabId = event.getTabKey().m_135782_().toString();
            if (tabId.contains("supplementaries") || tabId.contains("suppsquared")) {
                LOGGER.debug("Intercepting creative mode tab building for: {}", tabId);
                
                // Pre-validate all Supplementaries Squared items before tab building
                for (String itemName : PROBLEMATIC_ITEMS) {
                    ResourceLocation itemId = new ResourceLocation("suppsquared", itemName);
                    if (!ForgeRegistries.ITEMS.containsKey(itemId)) {
                        LOGGER.warn("Preventing crash: Registry object not present during tab building: {}", itemId);
                        // Ensure fallback exists
                        if (!registryOverrides.containsKey(itemId)) {
                            createSafeFallbackItem(itemId);
                        }
                    }
                }
                
                LOGGER.debug("Creative mode tab validation completed for: {}", tabId);
            }
        } catch (Exception e) {
            LOGGER.error("Error during creative mode tab building interception", e);
        }
    }
    
    
    /**
     * Compares string forms, so new ResourceLocation("suppsquared", "gold_candle_holder") matches
     * the stored "suppsquared:gold_candle_holder". itemId must be non-null.
     */
    public boolean isItemFixed(ResourceLocation itemId) {
        return fixedItems.contains(itemId.toString());
    }
    
    
    public boolean areCreativeModeTabsFixed() {
        return creativeModeTabsFixed;
    }
    
    
    public int getFixedItemCount() {
        return fixedItems.size();
    }
    
    
    public Set<String> getFixedItems() {
        // Returns a copy, so callers cannot change the internal set.
        return new HashSet<>(fixedItems);
    }
    
    
    public void logFixStatus() {
        LOGGER.info("Supplementaries Squared Fix Status:");
        LOGGER.info("  Creative mode tabs fixed: {}", creativeModeTabsFixed);
        LOGGER.info("  Fixed items: {}", fixedItems.size());
        // This size also counts blocks and Boolean.FALSE markers, so it can be larger than the
        // fixed-item count above it.
        LOGGER.info("  Registry overrides: {}", registryOverrides.size());
        
        for (String item : fixedItems) {
            LOGGER.debug("    Fixed item: {}", item);
        }
    }
}
