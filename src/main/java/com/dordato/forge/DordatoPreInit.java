package com.dordato.forge;

import com.dordato.forge.compatibility.AggressiveModListReplacement;
import com.dordato.forge.compatibility.ETFCompatibilityHandler;
import com.dordato.forge.compatibility.EarlyEventHandler;
import com.dordato.forge.compatibility.EarlyModListPatch;
import com.dordato.forge.compatibility.SafeModListWrapper;
import com.dordato.forge.compatibility.StaticModListInitializer;

import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pre-initialization component for Dordato mod
 * This runs early in the loading process to fix ModList issues
 */
@Mod("dordato_preinit")
public class DordatoPreInit {
    
    private static final Logger LOGGER = LogManager.getLogger("Dordato-PreInit");
    
    public DordatoPreInit() {
        // Install aggressive ModList replacement first
        AggressiveModListReplacement.ensureInstalled();
        StaticModListInitializer.ensureInitialized();
        // Force the early event handler class to load
        EarlyEventHandler.class.getName();
        
        LOGGER.info("Dordato Pre-Initialization starting with aggressive ETF compatibility...");
        
        try {
            // Initialize all compatibility components in order
            SafeModListWrapper.initialize();
            LOGGER.debug("SafeModListWrapper initialized");
            
            // Small delay to ensure initialization is complete
            Thread.sleep(50);
            
            ETFCompatibilityHandler.initialize();
            LOGGER.debug("ETFCompatibilityHandler initialized");
            
            Thread.sleep(50);
            
            EarlyModListPatch.forceEarlyInit();
            
            // Give the patch time to take effect
            Thread.sleep(200);
            
            // Final verification
            try {
                if (SafeModListWrapper.safeGetModList() != null) {
                    LOGGER.info("ModList successfully available after pre-initialization");
                } else {
                    LOGGER.warn("ModList still not available after pre-initialization - ETF may still crash");
                }
            } catch (Exception verifyError) {
                LOGGER.warn("Could not verify ModList availability: {}", verifyError.getMessage());
            }
            
            LOGGER.info("Pre-initialization compatibility patches applied with aggressive ETF support");
        } catch (Exception e) {
            LOGGER.error("Pre-initialization failed: {}", e.getMessage());
        }
    }
}
