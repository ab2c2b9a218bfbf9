package com.dordato.forge.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Oculus Compatibility Layer
 * Detects the Oculus shader mod (mod id {@code oculus}) when the client's
 * optimizations start and logs whether it is present. Holds no OpenGL objects:
 * {@link #cleanup()} may run on any thread, the JVM shutdown thread included.
 */
@OnlyIn(Dist.CLIENT)
public class OculusCompatibilityLayer {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-Oculus");

    private static final String OCULUS_MOD_ID = "oculus";

    private final boolean oculusDetected;

    public OculusCompatibilityLayer() {
        ModList modList = ModList.get();
        oculusDetected = modList != null && modList.isLoaded(OCULUS_MOD_ID);

        if (oculusDetected) {
            LOGGER.info("Oculus detected (mod id '{}')", OCULUS_MOD_ID);
        } else {
            LOGGER.info("Oculus not detected");
        }
    }

    /**
     * Release the layer. It holds no OpenGL objects, so any thread may call this.
     */
    public void cleanup() {
        LOGGER.info("OculusCompatibilityLayer cleaned up (Oculus {})", oculusDetected ? "present" : "absent");
    }
}
