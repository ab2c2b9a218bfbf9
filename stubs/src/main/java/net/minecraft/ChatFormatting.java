// Stand-in for Minecraft 1.20.1's ChatFormatting.
package net.minecraft;

public enum ChatFormatting {
    /**
     * Only eight of the game's formatting values.
     */
    GOLD, GRAY, BLUE, GREEN, AQUA, RED, YELLOW, WHITE
}
