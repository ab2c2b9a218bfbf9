// Stand-in for FML's ModConfig: a registered config spec (the stand-in keeps values in memory, no file).
package net.minecraftforge.fml.config;

public record ModConfig(Type type, IConfigSpec<?> spec, String modId, String fileName) {
    /**
     * Forge's ModConfig.Type also has SERVER; this stub has only CLIENT and COMMON.
     */
    public enum Type {
        CLIENT, COMMON
    }
}
