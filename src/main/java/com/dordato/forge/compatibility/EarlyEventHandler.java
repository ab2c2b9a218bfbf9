/*
 * Installs a fixed sequence of compatibility fixes as early as the Forge mod loading lifecycle
 * allows, and on the client also starts a startup optimizer. Installation is attempted from the
 * class's static initializer, then again on mod construction and on common setup. The shared
 * fixesInstalled flag makes every call after the first success return immediately. A failed
 * attempt leaves the flag unset, so the next call retries.
 */
package com.dordato.forge.compatibility;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles early-phase mod bus events to ensure fixes are in place
 * before mods access ModList.
 */
@Mod.EventBusSubscriber(modid = "dordato_preinit", bus = Mod.EventBusSubscriber.Bus.MOD)
public class EarlyEventHandler {
    
    private static final Logger LOGGER = LogManager.getLogger("Dordato-EarlyEvents");
    /**
     * Set only after all three steps succeed; while false, each call reruns every step, including
     * steps that already completed.
     */
    private static boolean fixesInstalled = false;
    
    // Static initializer to ensure we run as early as possible
    static {
        // Runs when the JVM initializes the class, which can happen before either event arrives.
        try {
            installEarlyFixes();
        } catch (Exception e) {
            System.err.println("[Dordato] Failed to install early fixes in static initializer: " + e.getMessage());
        }
    }
    
    @SubscribeEvent
    public static void onModConstruct(net.minecraftforge.fml.event.lifecycle.FMLConstructModEvent event) {
        LOGGER.info("FMLConstructModEvent received - installing early fixes");
        installEarlyFixes();
        
        // Initialize client optimization if on client side
        if (FMLEnvironment.dist.isClient()) {
            // Class.forName resolves the optimizer class only when this client-only branch runs.
            // getInstance is invoked with a null receiver, so it must be static, and
            // onModConstruct is then called on the object it returns.
            try {
                // Looked up by reflection
                Class<?> clientOptimizerClass = Class.forName("com.dordato.forge.render.client.ClientStartupOptimizer");
                java.lang.reflect.Method getInstance = clientOptimizerClass.getMethod("getInstance");
                Object clientOptimizer = getInstance.invoke(null);
                java.lang.reflect.Method onModConstruct = clientOptimizerClass.getMethod("onModConstruct");
                onModConstruct.invoke(clientOptimizer);
                LOGGER.info("Client startup optimization initiated");
            } catch (Exception e) {
                LOGGER.error("Failed to start client startup optimization", e);
            }
        }
    }
    
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("FMLCommonSetupEvent received - ensuring fixes are installed");
        installEarlyFixes();
    }
    
    /**
     * Install all early compatibility fixes.
     */
    private static void installEarlyFixes() {
        if (fixesInstalled) {
            return;
        }
        
        try {
            // Steps run in this order, and an exception in one skips the ones after it.
            LOGGER.info("Installing early compatibility fixes...");
            
            // 1. Install aggressive ModList replacement first
            AggressiveModListReplacement.ensureInstalled();
            LOGGER.info("Aggressive ModList replacement installed");
            
            // 2. Force static initialization
            StaticModListInitializer.ensureInitialized();
            LOGGER.info("Static ModList initializer executed");
            
            // 3. Initialize ETF handler
            ETFCompatibilityHandler.initialize();
            LOGGER.info("ETF compatibility handler initialized");
            
            fixesInstalled = true;
            LOGGER.info("All early fixes installed successfully");
            
        } catch (Exception e) {
            // The error is logged, not rethrown, so the calling event handler or static
            // initializer still completes normally.
            LOGGER.error("Failed to install early fixes: {}", e.getMessage(), e);
        }
    }
}
