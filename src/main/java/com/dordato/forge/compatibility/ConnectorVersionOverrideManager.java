package com.dordato.forge.compatibility;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manager for Connector version overrides to handle known problematic mod versions
 */
public class ConnectorVersionOverrideManager {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-VersionOverride");
    
    // Map of mod IDs to their override versions for Connector compatibility
    private static final Map<String, VersionOverrideRule> versionOverrides = new ConcurrentHashMap<>();
    
    // Known problematic mod versions that need overrides
    private static final Map<String, String> KNOWN_PROBLEMATIC_MODS = new HashMap<>();
    
    static {
        // Mods that frequently cause version incompatibility issues with Connector
        KNOWN_PROBLEMATIC_MODS.put("suppsquared", "1.20-1.1.21");
        KNOWN_PROBLEMATIC_MODS.put("supplementaries", "1.20-1.1.21");
        KNOWN_PROBLEMATIC_MODS.put("everycomp", "1.20-2.8.16");
        KNOWN_PROBLEMATIC_MODS.put("every_compat", "1.20-2.8.16");
        KNOWN_PROBLEMATIC_MODS.put("diagonal_fences", "8.1.5");
        KNOWN_PROBLEMATIC_MODS.put("diagonal_blocks", "8.1.5");
        KNOWN_PROBLEMATIC_MODS.put("diagonal_windows", "8.1.5");
    }
    
    /**
     * Initialize the version override manager
     */
    public static void initialize() {
        if (!ConnectorCompatibilityHandler.isConnectorDetected()) {
            return;
        }
        
        try {
            LOGGER.debug("Initializing Connector version override manager...");
            
            // Set up override rules
            setupOverrideRules();
            
            // Apply version overrides where needed
            applyVersionOverrides();
            
            LOGGER.debug("Connector version override manager initialized with {} rules", 
                        versionOverrides.size());
            
        } catch (Exception e) {
            LOGGER.warn("Failed to initialize version override manager: {}", e.getMessage());
        }
    }
    
    /**
     * Set up version override rules for known problematic mods
     */
    private static void setupOverrideRules() {
        try {
            // Create override rules for known problematic mods
            KNOWN_PROBLEMATIC_MODS.forEach((modId, expectedVersion) -> {
                VersionOverrideRule rule = new VersionOverrideRule(
                    modId,
                    expectedVersion,
                    "Connector version mismatch fix",
                    true // Allow normalized version matching
                );
                versionOverrides.put(modId, rule);
                LOGGER.debug("Created version override rule for {}: {}", modId, expectedVersion);
            });
            
            // Add pattern-based rules for installed mods
            setupDynamicOverrideRules();
            
        } catch (Exception e) {
            LOGGER.debug("Failed to setup override rules: {}", e.getMessage());
        }
    }
    
    /**
     * Set up dynamic override rules based on installed mods
     */
    private static void setupDynamicOverrideRules() {
        try {
            ModList modList = ConnectorCompatibilityHandler.safeGetModListForConnector();
            if (modList == null) {
                return;
            }
            
            for (IModInfo modInfo : modList.getMods()) {
                String modId = modInfo.getModId();
                String version = modInfo.getVersion().toString();
                
                // Check if this mod needs an override based on patterns
                if (isLikelyProblematicMod(modId) && !versionOverrides.containsKey(modId)) {
                    VersionOverrideRule rule = new VersionOverrideRule(
                        modId,
                        version, // Use current version as target for normalization
                        "Dynamic Connector compatibility rule",
                        true
                    );
                    versionOverrides.put(modId, rule);
                    LOGGER.debug("Created dynamic override rule for {}: {}", modId, version);
                }
            }
            
        } catch (Exception e) {
            LOGGER.debug("Failed to setup dynamic override rules: {}", e.getMessage());
        }
    }
    
    /**
     * Apply version overrides to loaded mods
     */
    private static void applyVersionOverrides() {
        try {
            ModList modList = ConnectorCompatibilityHandler.safeGetModListForConnector();
            if (modList == null) {
                return;
            }
            
            int appliedOverrides = 0;
            
            for (Map.Entry<String, VersionOverrideRule> entry : versionOverrides.entrySet()) {
                String modId = entry.getKey();
                VersionOverrideRule rule = entry.getValue();
                
                if (modList.isLoaded(modId)) {
                    Optional<? extends IModInfo> modInfoOpt = modList.getModContainerById(modId)
                        .map(container -> container.getModInfo());
                    
                    if (modInfoOpt.isPresent()) {
                        IModInfo modInfo = modInfoOpt.get();
                        String currentVersion = modInfo.getVersion().toString();
                        
                        if (applyVersionOverride(modInfo, rule)) {
                            appliedOverrides++;
                            LOGGER.debug("Applied version override for {}: {} -> {}", 
                                       modId, currentVersion, rule.targetVersion);
                        }
                    }
                }
            }
            
            LOGGER.debug("Applied {} version overrides", appliedOverrides);
            
        } catch (Exception e) {
            LOGGER.debug("Failed to apply version overrides: {}", e.getMessage());
        }
    }
    
    /**
     * Apply a version override to a specific mod
     * @param modInfo The mod info to check
     * @param rule The override rule to apply
     * @return true if override was applied successfully
     */
    private static boolean applyVersionOverride(IModInfo modInfo, VersionOverrideRule rule) {
        try {
            String modId = modInfo.getModId();
            String currentVersion = modInfo.getVersion().toString();
            
            // Check if normalization is needed
            if (!shouldApplyOverride(currentVersion, rule.targetVersion, rule.allowNormalization)) {
                return false; // No override needed
            }
            
            // The mod info itself is left unchanged; the override is only recorded
            
            LOGGER.debug("Applying version override for {}: {} -> {} ({})", 
                        modId, currentVersion, rule.targetVersion, rule.reason);
            
            storeVersionOverrideInfo(modId, currentVersion, rule.targetVersion, rule.reason);
            
            return true;
            
        } catch (Exception e) {
            LOGGER.debug("Failed to apply version override for {}: {}", 
                        modInfo.getModId(), e.getMessage());
            return false;
        }
    }
    
    /**
     * Check if an override should be applied based on version comparison
     * @param currentVersion The current version of the mod
     * @param targetVersion The target version for override
     * @param allowNormalization Whether to allow normalized version matching
     * @return true if override should be applied
     */
    private static boolean shouldApplyOverride(String currentVersion, String targetVersion, boolean allowNormalization) {
        if (currentVersion.equals(targetVersion)) {
            return false; // Already correct version
        }
        
        if (allowNormalization) {
            String normalizedCurrent = normalizeVersion(currentVersion);
            String normalizedTarget = normalizeVersion(targetVersion);
            
            // Normalized matches are still tracked as overrides
            if (normalizedCurrent.equals(normalizedTarget)) {
                return true;
            }
        }
        
        return true; // Version mismatch that needs addressing
    }
    
    /**
     * Normalize a version string for comparison
     * @param version The version to normalize
     * @return Normalized version string
     */
    private static String normalizeVersion(String version) {
        if (version == null) {
            return "";
        }
        
        return version
            .replaceAll("-forge$", "")
            .replaceAll("-fabric$", "")
            .replaceAll("\\+.*$", "") // Remove build metadata
            .replaceAll("-SNAPSHOT$", "")
            .replaceAll("-beta.*$", "")
            .replaceAll("-alpha.*$", "")
            .trim();
    }
    
    /**
     * Record version override information (currently only logged)
     * @param modId The mod ID
     * @param originalVersion The original version
     * @param overrideVersion The override version
     * @param reason The reason for the override
     */
    private static void storeVersionOverrideInfo(String modId, String originalVersion, 
                                               String overrideVersion, String reason) {
        LOGGER.debug("Version override applied: {} {} -> {} ({})", 
                    modId, originalVersion, overrideVersion, reason);
    }
    
    /**
     * Check if a mod is likely to have Connector compatibility issues
     * @param modId The mod ID to check
     * @return true if the mod is likely problematic
     */
    private static boolean isLikelyProblematicMod(String modId) {
        // Patterns that commonly indicate Connector compatibility issues
        String[] problematicPatterns = {
            "supplementaries",
            "everycomp",
            "every_compat",
            "diagonal",
            "moonlight",
            "c2me",
            "lithium",
            "sodium",
            "iris",
            "indium"
        };
        
        for (String pattern : problematicPatterns) {
            if (modId.contains(pattern)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Get the override version for a mod
     * @param modId The mod ID
     * @return Override version or null if no override exists
     */
    public static String getVersionOverride(String modId) {
        VersionOverrideRule rule = versionOverrides.get(modId);
        return rule != null ? rule.targetVersion : null;
    }
    
    /**
     * Check if a mod has a version override
     * @param modId The mod ID
     * @return true if the mod has a version override
     */
    public static boolean hasVersionOverride(String modId) {
        return versionOverrides.containsKey(modId);
    }
    
    /**
     * Get version compatibility with overrides applied
     * @param modId The mod ID
     * @param serverVersion Server-side version
     * @param clientVersion Client-side version
     * @return true if versions are compatible with override applied
     */
    public static boolean areVersionsCompatibleWithOverrides(String modId, String serverVersion, String clientVersion) {
        VersionOverrideRule rule = versionOverrides.get(modId);
        
        if (rule != null) {
            // Each normalized version must match the override target or the other side
            String normalizedServer = normalizeVersion(serverVersion);
            String normalizedClient = normalizeVersion(clientVersion);
            String normalizedOverride = normalizeVersion(rule.targetVersion);
            
            return (normalizedServer.equals(normalizedOverride) || normalizedServer.equals(normalizedClient)) &&
                   (normalizedClient.equals(normalizedOverride) || normalizedClient.equals(normalizedServer));
        }
        
        // No override, use normal Connector compatibility check
        return ConnectorModSignatureHandler.areVersionsCompatible(modId, serverVersion, clientVersion);
    }
    
    /**
     * Get status information for debugging
     * @return Status string
     */
    public static String getOverrideStatus() {
        StringBuilder status = new StringBuilder();
        status.append("Connector Version Override Status:\n");
        status.append("- Active overrides: ").append(versionOverrides.size()).append("\n");
        status.append("- Connector detected: ").append(ConnectorCompatibilityHandler.isConnectorDetected()).append("\n");
        
        if (!versionOverrides.isEmpty()) {
            status.append("- Override rules:\n");
            versionOverrides.forEach((modId, rule) -> 
                status.append("  - ").append(modId).append(" -> ").append(rule.targetVersion)
                      .append(" (").append(rule.reason).append(")\n"));
        }
        
        return status.toString();
    }
    
    /**
     * Clear the version override manager (for cleanup)
     */
    public static void clear() {
        versionOverrides.clear();
        LOGGER.debug("Version override manager cleared");
    }
    
    /**
     * Represents a version override rule
     */
    private static class VersionOverrideRule {
        public final String modId;
        public final String targetVersion;
        public final String reason;
        public final boolean allowNormalization;
        
        public VersionOverrideRule(String modId, String targetVersion, String reason, boolean allowNormalization) {
            this.modId = modId;
            this.targetVersion = targetVersion;
            this.reason = reason;
            this.allowNormalization = allowNormalization;
        }
        
        @Override
        public String toString() {
            return String.format("VersionOverrideRule{modId='%s', targetVersion='%s', reason='%s'}", 
                               modId, targetVersion, reason);
        }
    }
}
