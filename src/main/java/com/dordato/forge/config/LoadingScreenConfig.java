/*
 * Holds the loading-screen tuning settings in memory and keeps them in sync with a Java properties
 * file. The constructor finds the file path, fills every field with defaults, then reads the file
 * over them, or writes a new file if none exists. Getters return the in-memory fields. Each setter
 * writes only when the value changes, clamps some numbers, and rewrites the whole file through
 * saveToFile. One Properties object is shared by loading and saving, so any keys read from the
 * file that this class never sets are written back on every save.
 */
package com.dordato.forge.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadingScreenConfig {
    private static final Logger LOGGER = LogManager.getLogger(LoadingScreenConfig.class);

    /**
     * The same file name is used both inside the config folder and in the working-directory
     * fallback.
     */
    private static final String CONFIG_FILE_NAME = "Dordato-loading.properties";
    private static final boolean DEFAULT_INSTANT_CLOSE = true;
    private static final boolean DEFAULT_REDUCED_DELAY = true;
    private static final boolean DEFAULT_WAIT_FOR_PLAYER_CHUNK = true;
    private static final boolean DEFAULT_WAIT_FOR_SURROUNDING_CHUNKS = false;
    private static final long DEFAULT_MAX_LOADING_TIME = 5000; // 5 seconds
    private static final long DEFAULT_MIN_LOADING_TIME = 100;  // 0.1 seconds
    /**
     * This is measured in chunks. Values read from the file are kept as parsed; only
     * setSurroundingChunkRadius limits the value to 0..32.
     */
    private static final int DEFAULT_SURROUNDING_CHUNK_RADIUS = 2;

    // Configurable options
    private boolean enabled;
    private boolean instantClose;
    private boolean reducedDelay;
    private boolean waitForPlayerChunk;
    private boolean waitForSurroundingChunks;
    private long maxLoadingTime;
    private long minLoadingTime;
    private int surroundingChunkRadius;

    // Configuration file handling
    private final Properties properties;
    /**
     * Resolved once in the constructor, so a later change of working directory does not move the
     * file.
     */
    private final Path configPath;

    /**
     * Order matters here. properties and configPath must be set before loadFromFile uses them.
     * loadDefaults must run first because a missing file makes saveToFile write the current
     * fields, which would otherwise be false and zero.
     */
    public LoadingScreenConfig() {
        this.properties = new Properties();
        this.configPath = getConfigPath();

        // Set defaults
        loadDefaults();

        // Load from file if exists
        loadFromFile();
    }

    /**
     * Get the configuration file path
     */
    private Path getConfigPath() {
        // user.dir is the JVM's working directory.
        String configDir = System.getProperty("user.dir");
        Path minecraftConfig = Paths.get(configDir, "config");

        // Use the config directory if it exists
        if (Files.exists(minecraftConfig)) {
            // For example, with working directory /game and an existing /game/config, the result
            // is /game/config/Dordato-loading.properties. Otherwise a relative path is returned,
            // which resolves against the working directory.
            return minecraftConfig.resolve(CONFIG_FILE_NAME);
        }

        // Fallback to current directory
        return Paths.get(CONFIG_FILE_NAME);
    }

    /**
     * Load default values
     */
    private void loadDefaults() {
        // This field has no constant; true matches the fallback used for it in loadFromFile.
        this.enabled = true;
        this.instantClose = DEFAULT_INSTANT_CLOSE;
        this.reducedDelay = DEFAULT_REDUCED_DELAY;
        this.waitForPlayerChunk = DEFAULT_WAIT_FOR_PLAYER_CHUNK;
        this.waitForSurroundingChunks = DEFAULT_WAIT_FOR_SURROUNDING_CHUNKS;
        this.maxLoadingTime = DEFAULT_MAX_LOADING_TIME;
        this.minLoadingTime = DEFAULT_MIN_LOADING_TIME;
        this.surroundingChunkRadius = DEFAULT_SURROUNDING_CHUNK_RADIUS;
        // These four fields are declared further down the class; methods may refer to them before
        // their declaration.
        this.aggressiveChunkPreloading = true; // Default to aggressive
        this.chunkPreloadRadius = 3; // Default radius
        this.maxConnectionWaitTime = 10000; // 10 seconds
        this.maxChunkWaitTime = 8000; // 8 seconds
    }

    /**
     * Load configuration from file
     */
    public void loadFromFile() {
        // When the file is absent, the current field values are written out. During construction
        // those are the defaults.
        if (!Files.exists(configPath)) {
            LOGGER.info("Loading screen config file not found, creating with defaults: {}", configPath);
            saveToFile(); // Create file with defaults
            return;
        }

        try (InputStream input = Files.newInputStream(configPath)) {
            // load adds to the existing entries. If this method is called again, a key deleted
            // from the file keeps its last loaded or saved value instead of falling back to the
            // default below.
            properties.load(input);

            // Load configuration values
            this.enabled = getBooleanProperty("enabled", true);
            this.instantClose = getBooleanProperty("instantClose", DEFAULT_INSTANT_CLOSE);
            this.reducedDelay = getBooleanProperty("reducedDelay", DEFAULT_REDUCED_DELAY);
            this.waitForPlayerChunk = getBooleanProperty("waitForPlayerChunk", DEFAULT_WAIT_FOR_PLAYER_CHUNK);
            this.waitForSurroundingChunks = getBooleanProperty("waitForSurroundingChunks", DEFAULT_WAIT_FOR_SURROUNDING_CHUNKS);
            this.maxLoadingTime = getLongProperty("maxLoadingTime", DEFAULT_MAX_LOADING_TIME);
            this.minLoadingTime = getLongProperty("minLoadingTime", DEFAULT_MIN_LOADING_TIME);
            this.surroundingChunkRadius = getIntProperty("surroundingChunkRadius", DEFAULT_SURROUNDING_CHUNK_RADIUS);
            this.aggressiveChunkPreloading = getBooleanProperty("aggressiveChunkPreloading", true); // Default to aggressive
            this.chunkPreloadRadius = getIntProperty("chunkPreloadRadius", 3); // Default radius
            this.maxConnectionWaitTime = getLongProperty("maxConnectionWaitTime", 10000L); // 10 seconds
            this.maxChunkWaitTime = getLongProperty("maxChunkWaitTime", 8000L); // 8 seconds

            LOGGER.info("Loaded loading screen configuration from: {}", configPath);

        } catch (IOException e) {
            // On a read failure every field is reset, discarding values from any earlier
            // successful load.
            LOGGER.error("Failed to load loading screen configuration, using defaults", e);
            loadDefaults();
        }
    }

    /**
     * Save configuration to file
     */
    public void saveToFile() {
        // Failures are only logged; callers are not told whether the write succeeded, and the
        // in-memory values stay as set.
        try {
            // Ensure directory exists
            Path parent = configPath.getParent();
            // The relative fallback path has no parent, so no directory is created in that case.
            if (parent != null) {
                Files.createDirectories(parent);
            }

            // Set properties
            properties.setProperty("enabled", String.valueOf(enabled));
            properties.setProperty("instantClose", String.valueOf(instantClose));
            properties.setProperty("reducedDelay", String.valueOf(reducedDelay));
            properties.setProperty("waitForPlayerChunk", String.valueOf(waitForPlayerChunk));
            properties.setProperty("waitForSurroundingChunks", String.valueOf(waitForSurroundingChunks));
            properties.setProperty("maxLoadingTime", String.valueOf(maxLoadingTime));
            properties.setProperty("minLoadingTime", String.valueOf(minLoadingTime));
            properties.setProperty("surroundingChunkRadius", String.valueOf(surroundingChunkRadius));
            properties.setProperty("aggressiveChunkPreloading", String.valueOf(aggressiveChunkPreloading));
            properties.setProperty("chunkPreloadRadius", String.valueOf(chunkPreloadRadius));
            properties.setProperty("maxConnectionWaitTime", String.valueOf(maxConnectionWaitTime));
            properties.setProperty("maxChunkWaitTime", String.valueOf(maxChunkWaitTime));

            // Write with header comments
            try (OutputStream output = Files.newOutputStream(configPath)) {
                // store writes each header line prefixed with # and adds a timestamp line. Entry
                // order in the file is not fixed.
                properties.store(output, generateConfigComments());
            }

            LOGGER.info("Saved loading screen configuration to: {}", configPath);

        } catch (IOException e) {
            LOGGER.error("Failed to save loading screen configuration", e);
        }
    }

    private String generateConfigComments() {
        return "GL Optimizer Loading Screen Configuration\n" +
                "Generated automatically - Edit with caution\n\n" +
                "enabled: Enable/disable loading screen optimization\n" +
                "instantClose: Close loading screen immediately when conditions are met\n" +
                "reducedDelay: Reduce artificial delays in loading screens\n" +
                "waitForPlayerChunk: Wait for player's chunk to load before closing\n" +
                "waitForSurroundingChunks: Wait for surrounding chunks to load\n" +
                "maxLoadingTime: Maximum time to show loading screen (milliseconds)\n" +
                "minLoadingTime: Minimum time to show loading screen (milliseconds)\n" +
                "surroundingChunkRadius: Radius of chunks around player to wait for";
    }

    private boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        // parseBoolean yields true only for "true" in any letter case. A value such as "yes" or
        // "1" becomes false, not the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    private long getLongProperty(String key, long defaultValue) {
        String value = properties.getProperty(key);
        try {
            // Text that is not a plain integer, such as "5000ms" or "5.0", fails to parse and
            // falls back to the default with a warning. Trailing spaces left after the value by
            // Properties.load also make parsing fail.
            return value != null ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid long value for {}: {}, using default: {}", key, value, defaultValue);
            return defaultValue;
        }
    }

    private int getIntProperty(String key, int defaultValue) {
        String value = properties.getProperty(key);
        try {
            // Besides bad text, a number outside int range such as "3000000000" throws here and
            // yields the default.
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid int value for {}: {}, using default: {}", key, value, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Check if loading screen optimizations are enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Check if instant close is enabled
     */
    public boolean isInstantClose() {
        return instantClose;
    }

    /**
     * Check if reduced delay is enabled
     */
    public boolean isReducedDelay() {
        return reducedDelay;
    }

    /**
     * Check if should wait for player chunk
     */
    public boolean isWaitForPlayerChunk() {
        return waitForPlayerChunk;
    }

    /**
     * Check if should wait for surrounding chunks
     */
    public boolean isWaitForSurroundingChunks() {
        return waitForSurroundingChunks;
    }

    /**
     * Get maximum loading time in milliseconds
     */
    public long getMaxLoadingTime() {
        return maxLoadingTime;
    }

    /**
     * Get minimum loading time in milliseconds
     */
    public long getMinLoadingTime() {
        return minLoadingTime;
    }

    /**
     * Get surrounding chunk radius
     */
    public int getSurroundingChunkRadius() {
        return surroundingChunkRadius;
    }

    // Setters with automatic save

    public void setEnabled(boolean enabled) {
        // Each setter compares the raw argument before any clamping, so an unchanged value causes
        // no file write.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            saveToFile();
        }
    }

    public void setInstantClose(boolean instantClose) {
        if (this.instantClose != instantClose) {
            this.instantClose = instantClose;
            saveToFile();
        }
    }

    public void setReducedDelay(boolean reducedDelay) {
        if (this.reducedDelay != reducedDelay) {
            this.reducedDelay = reducedDelay;
            saveToFile();
        }
    }

    public void setWaitForPlayerChunk(boolean waitForPlayerChunk) {
        if (this.waitForPlayerChunk != waitForPlayerChunk) {
            this.waitForPlayerChunk = waitForPlayerChunk;
            saveToFile();
        }
    }

    public void setWaitForSurroundingChunks(boolean waitForSurroundingChunks) {
        if (this.waitForSurroundingChunks != waitForSurroundingChunks) {
            this.waitForSurroundingChunks = waitForSurroundingChunks;
            saveToFile();
        }
    }

    public void setMaxLoadingTime(long maxLoadingTime) {
        if (this.maxLoadingTime != maxLoadingTime) {
            // The maximum is never stored below the current minimum. For example, with min 100,
            // setting max 50 stores 100. To lower both values, set the minimum first. Because the
            // comparison uses the raw argument, this still saves even when the clamped result
            // equals the old value.
            this.maxLoadingTime = Math.max(minLoadingTime, maxLoadingTime);
            saveToFile();
        }
    }

    public void setMinLoadingTime(long minLoadingTime) {
        if (this.minLoadingTime != minLoadingTime) {
            // Clamped into 0..maxLoadingTime. For example, -5 becomes 0, and 9000 with max 5000
            // becomes 5000.
            this.minLoadingTime = Math.min(maxLoadingTime, Math.max(0, minLoadingTime));
            saveToFile();
        }
    }

    public void setSurroundingChunkRadius(int surroundingChunkRadius) {
        if (this.surroundingChunkRadius != surroundingChunkRadius) {
            // Limited to 0..32. For example, 40 is stored as 32, and -3 as 0.
            this.surroundingChunkRadius = Math.max(0, Math.min(32, surroundingChunkRadius));
            saveToFile();
        }
    }

    // Chunk handling configuration fields
    private boolean aggressiveChunkPreloading;
    private int chunkPreloadRadius;
    private long maxConnectionWaitTime;
    private long maxChunkWaitTime;

    /**
     * Check if aggressive chunk preloading is enabled
     */
    public boolean isAggressiveChunkPreloading() {
        return aggressiveChunkPreloading;
    }

    /**
     * Set aggressive chunk preloading
     */
    public void setAggressiveChunkPreloading(boolean aggressiveChunkPreloading) {
        if (this.aggressiveChunkPreloading != aggressiveChunkPreloading) {
            this.aggressiveChunkPreloading = aggressiveChunkPreloading;
            saveToFile();
        }
    }

    /**
     * Get chunk preload radius
     */
    public int getChunkPreloadRadius() {
        return chunkPreloadRadius;
    }

    /**
     * Set chunk preload radius
     */
    public void setChunkPreloadRadius(int chunkPreloadRadius) {
        if (this.chunkPreloadRadius != chunkPreloadRadius) {
            // Limited to 1..8. For example, 0 becomes 1 and 12 becomes 8. The file default of 3
            // lies inside this range.
            this.chunkPreloadRadius = Math.max(1, Math.min(8, chunkPreloadRadius));
            saveToFile();
        }
    }

    /**
     * Get maximum connection wait time
     */
    public long getMaxConnectionWaitTime() {
        return maxConnectionWaitTime;
    }

    /**
     * Set maximum connection wait time
     */
    public void setMaxConnectionWaitTime(long maxConnectionWaitTime) {
        if (this.maxConnectionWaitTime != maxConnectionWaitTime) {
            // Limited to 1000..30000 milliseconds. For example, 500 becomes 1000 and 60000 becomes
            // 30000.
            this.maxConnectionWaitTime = Math.max(1000, Math.min(30000, maxConnectionWaitTime));
            saveToFile();
        }
    }

    /**
     * Get maximum chunk wait time
     */
    public long getMaxChunkWaitTime() {
        return maxChunkWaitTime;
    }

    /**
     * Set maximum chunk wait time
     */
    public void setMaxChunkWaitTime(long maxChunkWaitTime) {
        if (this.maxChunkWaitTime != maxChunkWaitTime) {
            // Limited to 1000..20000 milliseconds, a tighter upper bound than the connection wait.
            this.maxChunkWaitTime = Math.max(1000, Math.min(20000, maxChunkWaitTime));
            saveToFile();
        }
    }

    /**
     * Reset all settings to defaults and save
     */
    public void resetToDefaults() {
        // Only the twelve known keys are reset and written; any other keys held in properties from
        // the file stay in the saved output.
        loadDefaults();
        saveToFile();
        LOGGER.info("Loading screen configuration reset to defaults");
    }

    /**
     * Get configuration summary for logging
     */
    public String getConfigSummary() {
        // Reports the in-memory fields, which may differ from the file if the last save failed.
        return String.format("LoadingScreenConfig{enabled=%s, instant=%s, reduced=%s, " +
                        "playerChunk=%s, surrounding=%s, maxTime=%dms, minTime=%dms, radius=%d, " +
                        "aggressivePreload=%s, preloadRadius=%d, maxConnWait=%dms, maxChunkWait=%dms}",
                enabled, instantClose, reducedDelay, waitForPlayerChunk, waitForSurroundingChunks,
                maxLoadingTime, minLoadingTime, surroundingChunkRadius,
                aggressiveChunkPreloading, chunkPreloadRadius,
                maxConnectionWaitTime, maxChunkWaitTime);
    }
}
