package com.dordato.forge.compatibility;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mod signature validation handler for Connector compatibility
 * Handles signature validation issues with mods that commonly fail Connector checks
 */
public class ConnectorModSignatureHandler {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-ConnectorSignature");
    
    // Registry for mods that require special signature handling
    private static final Map<String, ConnectorModInfo> connectorModRegistry = new ConcurrentHashMap<>();
    
    // Set of mods that should bypass signature validation in Connector
    private static final Set<String> bypassValidationMods = ConcurrentHashMap.newKeySet();
    
    // Known problematic mod patterns that frequently cause Connector issues
    private static final String[] PROBLEMATIC_MOD_PATTERNS = {
        "supplementaries",
        "everycomp", 
        "every_compat",
        "diagonal_fences",
        "diagonal_blocks", 
        "diagonal_windows",
        "moonlight",
        "c2me",
        "lithium",
        "sodium",
        "iris",
        "indium",
        "continuity"
    };
    
    /**
     * Initialize the Connector mod signature handler
     */
    public static void initialize() {
        if (!ConnectorCompatibilityHandler.isConnectorDetected()) {
            return;
        }
        
        try {
            LOGGER.debug("Initializing Connector mod signature handler...");
            
            // Register loaded mods that match known problematic patterns
            populateConnectorModRegistry();
            
            // Set up validation bypass for known problematic mods
            setupValidationBypass();
            
            LOGGER.debug("Connector mod signature handler initialized successfully");
            
        } catch (Exception e) {
            LOGGER.warn("Failed to initialize Connector mod signature handler: {}", e.getMessage());
        }
    }
    
    /**
     * Populate the registry with known Connector-problematic mods
     */
    private static void populateConnectorModRegistry() {
        try {
            ModList modList = ConnectorCompatibilityHandler.safeGetModListForConnector();
            if (modList == null) {
                LOGGER.debug("ModList not available for Connector mod registry population");
                return;
            }
            
            for (IModInfo modInfo : modList.getMods()) {
                String modId = modInfo.getModId();
                
                // Check if this mod matches known problematic patterns
                if (isProblematicMod(modId)) {
                    ConnectorModInfo connectorModInfo = new ConnectorModInfo(
                        modId,
                        modInfo.getVersion().toString(),
                        modInfo.getDisplayName(),
                        System.currentTimeMillis()
                    );
                    
                    connectorModRegistry.put(modId, connectorModInfo);
                    LOGGER.debug("Registered Connector mod: {} v{}", modId, connectorModInfo.version);
                }
            }
            
            LOGGER.debug("Populated Connector mod registry with {} entries", connectorModRegistry.size());
            
        } catch (Exception e) {
            LOGGER.debug("Failed to populate Connector mod registry: {}", e.getMessage());
        }
    }
    
    /**
     * Set up validation bypass for known problematic mods
     */
    private static void setupValidationBypass() {
        try {
            // Add known problematic mods to bypass list
            bypassValidationMods.addAll(connectorModRegistry.keySet());
            
            // Add the patterns themselves as bypassed mod IDs
            Collections.addAll(bypassValidationMods, PROBLEMATIC_MOD_PATTERNS);
            
            LOGGER.debug("Set up validation bypass for {} mods", bypassValidationMods.size());
            
        } catch (Exception e) {
            LOGGER.debug("Failed to setup validation bypass: {}", e.getMessage());
        }
    }
    
    /**
     * Check if a mod should bypass signature validation
     * @param modId The mod ID to check
     * @return true if signature validation should be bypassed
     */
    public static boolean shouldBypassValidation(String modId) {
        if (!ConnectorCompatibilityHandler.isConnectorDetected()) {
            return false; // No bypass needed if Connector is not detected
        }
        
        // Check direct bypass list
        if (bypassValidationMods.contains(modId)) {
            LOGGER.debug("Bypassing signature validation for Connector mod: {}", modId);
            return true;
        }
        
        // Check pattern-based bypass
        for (String pattern : PROBLEMATIC_MOD_PATTERNS) {
            if (modId.contains(pattern)) {
                LOGGER.debug("Bypassing signature validation for pattern-matched mod: {}", modId);
                bypassValidationMods.add(modId); // Cache the result
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Check if a mod ID matches known problematic patterns
     * @param modId The mod ID to check
     * @return true if the mod matches problematic patterns
     */
    private static boolean isProblematicMod(String modId) {
        for (String pattern : PROBLEMATIC_MOD_PATTERNS) {
            if (modId.contains(pattern)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get Connector mod information for a given mod ID
     * @param modId The mod ID to look up
     * @return ConnectorModInfo or null if not found
     */
    public static ConnectorModInfo getConnectorModInfo(String modId) {
        return connectorModRegistry.get(modId);
    }
    
    /**
     * Check if two mod versions are compatible for Connector
     * @param modId The mod ID
     * @param serverVersion The server-side version
     * @param clientVersion The client-side version
     * @return true if versions are compatible
     */
    public static boolean areVersionsCompatible(String modId, String serverVersion, String clientVersion) {
        if (!ConnectorCompatibilityHandler.isConnectorDetected()) {
            return serverVersion.equals(clientVersion); // Normal version check
        }
        
        // Bypassed mods only need semantically equivalent versions
        if (shouldBypassValidation(modId)) {
            return areVersionsSemanticallyEquivalent(serverVersion, clientVersion);
        }
        
        // For non-bypassed mods, still check exact version match
        return serverVersion.equals(clientVersion);
    }
    
    /**
     * Check if two versions are equal after normalization
     */
    private static boolean areVersionsSemanticallyEquivalent(String version1, String version2) {
        if (version1.equals(version2)) {
            return true;
        }
        
        String normalized1 = normalizeVersion(version1);
        String normalized2 = normalizeVersion(version2);
        return normalized1.equals(normalized2);
    }
    
    /**
     * Strip loader, build metadata and snapshot suffixes from a version string
     */
    private static String normalizeVersion(String version) {
        if (version == null) {
            return "";
        }
        
        String normalized = version
            .replaceAll("-forge$", "")
            .replaceAll("-fabric$", "")
            .replaceAll("\\+.*$", "")
            .replaceAll("-SNAPSHOT$", "")
            .trim();
        return normalized;
    }
    
    /**
     * Get signature validation status for debugging
     * @return Status string
     */
    public static String getSignatureValidationStatus() {
        StringBuilder status = new StringBuilder();
        status.append("Connector Signature Validation Status:\n");
        status.append("- Registered mods: ").append(connectorModRegistry.size()).append("\n");
        status.append("- Bypass enabled mods: ").append(bypassValidationMods.size()).append("\n");
        status.append("- Connector detected: ").append(ConnectorCompatibilityHandler.isConnectorDetected()).append("\n");
        
        if (!connectorModRegistry.isEmpty()) {
            status.append("- Registered Connector mods:\n");
            connectorModRegistry.forEach((modId, info) -> 
                status.append("  - ").append(modId).append(" v").append(info.version).append("\n"));
        }
        
        return status.toString();
    }
    
    /**
     * Clear the mod signature handler (for cleanup)
     */
    public static void clear() {
        connectorModRegistry.clear();
        bypassValidationMods.clear();
        LOGGER.debug("Connector mod signature handler cleared");
    }
    
    /**
     * Represents information about a Connector mod
     */
    public static class ConnectorModInfo {
        public final String modId;
        public final String version;
        public final String displayName;
        public final long registrationTime;
        
        public ConnectorModInfo(String modId, String version, String displayName, long registrationTime) {
            this.modId = modId;
            this.version = version;
            this.displayName = displayName;
            this.registrationTime = registrationTime;
        }
        
        @Override
        public String toString() {
            return String.format("ConnectorModInfo{modId='%s', version='%s', displayName='%s'}", 
                               modId, version, displayName);
        }
    }
}
