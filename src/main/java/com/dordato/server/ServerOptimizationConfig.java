package com.dordato.server;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server Optimization Configuration
 *
 * Settings of the server memory manager. It is a COMMON config: ServerMemoryManager reads it
 * during dedicated-server setup, before SERVER configs are loaded. Thresholds are stored as
 * percents of the maximum heap and handed out as fractions; the warning threshold always stays
 * below the critical one.
 */
public class ServerOptimizationConfig {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-ServerConfig");

    // Bounds, shared by the spec and the getters
    private static final int MIN_WARNING_PERCENT = 1;
    private static final int MAX_WARNING_PERCENT = 99;
    private static final int MIN_CRITICAL_PERCENT = 2;
    private static final int MAX_CRITICAL_PERCENT = 100;
    private static final int MIN_CHECK_INTERVAL_SECONDS = 1;
    private static final int MAX_CHECK_INTERVAL_SECONDS = 3600;

    private static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.BooleanValue enableMemoryOptimization;
    private static final ForgeConfigSpec.IntValue memoryWarningThreshold;
    private static final ForgeConfigSpec.IntValue memoryCriticalThreshold;
    private static final ForgeConfigSpec.IntValue memoryCheckInterval;

    // Registration flag to prevent duplicate registrations
    private static final AtomicBoolean registered = new AtomicBoolean(false);

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.comment("Dordato - Server Optimization Configuration")
               .push("server");

        builder.comment("Server Memory Management")
               .push("memory");

        enableMemoryOptimization = builder
            .comment("Monitor heap usage and free memory when it runs high")
            .define("enableMemoryOptimization", true);

        memoryWarningThreshold = builder
            .comment("Heap usage (percent of the maximum heap) above which memory is optimized; kept below the critical threshold")
            .defineInRange("memoryWarningThreshold", 85, MIN_WARNING_PERCENT, MAX_WARNING_PERCENT);

        memoryCriticalThreshold = builder
            .comment("Heap usage (percent of the maximum heap) above which an emergency cleanup runs")
            .defineInRange("memoryCriticalThreshold", 95, MIN_CRITICAL_PERCENT, MAX_CRITICAL_PERCENT);

        memoryCheckInterval = builder
            .comment("Seconds between heap usage checks")
            .defineInRange("memoryCheckInterval", 30, MIN_CHECK_INTERVAL_SECONDS, MAX_CHECK_INTERVAL_SECONDS);

        builder.pop();
        builder.pop();

        SPEC = builder.build();
    }

    /**
     * Register the config with Forge as a COMMON config (dordato-server.toml)
     */
    public static void register() {
        if (!registered.compareAndSet(false, true)) {
            return;
        }

        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "dordato-server.toml");
            LOGGER.info("Dordato server optimization config registered");
        } catch (Exception e) {
            LOGGER.error("Failed to register Dordato server optimization config: {}", e.getMessage());
        }
    }

    /**
     * Get the heap usage fraction above which memory is optimized (always below the critical one)
     */
    public static double getMemoryWarningThreshold() {
        int warning = clamp(memoryWarningThreshold.get(), MIN_WARNING_PERCENT, MAX_WARNING_PERCENT);
        int critical = clamp(memoryCriticalThreshold.get(), MIN_CRITICAL_PERCENT, MAX_CRITICAL_PERCENT);
        return Math.min(warning, critical - 1) / 100.0;
    }

    /**
     * Get the heap usage fraction above which an emergency cleanup runs
     */
    public static double getMemoryCriticalThreshold() {
        return clamp(memoryCriticalThreshold.get(), MIN_CRITICAL_PERCENT, MAX_CRITICAL_PERCENT) / 100.0;
    }

    /**
     * Get the time between heap usage checks, in seconds (at least 1)
     */
    public static int getMemoryCheckInterval() {
        return clamp(memoryCheckInterval.get(), MIN_CHECK_INTERVAL_SECONDS, MAX_CHECK_INTERVAL_SECONDS);
    }

    /**
     * Check whether heap monitoring and optimization are enabled
     */
    public static boolean isMemoryOptimizationEnabled() {
        return enableMemoryOptimization.get();
    }

    /**
     * Keep a value read from the config file within the bounds of its spec
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
