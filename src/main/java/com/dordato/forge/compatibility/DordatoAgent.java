package com.dordato.forge.compatibility;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * Java agent for early ModList replacement.
 */
public class DordatoAgent {

    public static void premain(String agentArgs, Instrumentation inst) {
        System.out.println("[Dordato] Java agent starting - installing early ModList fixes");

        // Add our transformer
        inst.addTransformer(new ETFCompatibilityTransformer());
        inst.addTransformer(new ETFBytecodeTransformer());

        // Install aggressive replacement immediately
        try {
            AggressiveModListReplacement.ensureInstalled();
            System.out.println("[Dordato] Aggressive ModList replacement installed via agent");
        } catch (Exception e) {
            System.err.println("[Dordato] Failed to install ModList replacement: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        // Called if the agent is attached to a running JVM
        premain(agentArgs, inst);
    }

    /**
     * Watches ETF and ModList class loading to ensure our ModList replacement is in place.
     */
    private static class ETFCompatibilityTransformer implements ClassFileTransformer {

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                              ProtectionDomain protectionDomain, byte[] classfileBuffer) {

            // Intercept ETF classes and ensure our replacement is loaded
            if (className != null && className.startsWith("traben/entity_texture_features/")) {
                System.out.println("[Dordato] Intercepting ETF class: " + className);

                // Ensure our aggressive replacement is installed before ETF loads
                try {
                    AggressiveModListReplacement.ensureInstalled();
                } catch (Exception e) {
                    System.err.println("[Dordato] Failed to ensure ModList during ETF loading: " + e.getMessage());
                }
            }

            // Also intercept ModList class to ensure our replacement is used
            if (className != null && className.equals("net/minecraftforge/fml/ModList")) {
                System.out.println("[Dordato] Intercepting ModList class loading");
                try {
                    AggressiveModListReplacement.ensureInstalled();
                } catch (Exception e) {
                    System.err.println("[Dordato] Failed to install replacement during ModList loading: " + e.getMessage());
                }
            }

            return null; // Don't modify the bytecode
        }
    }
}
