// Stand-in for Minecraft 1.20.1's Options: the vanilla key mappings (GLFW key codes), and "fullscreen:true" read from
// options.txt in the game directory, with which the game opens its window fullscreen.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Options {
    static boolean fullscreen(Path gameDir) {
        try {
            // Only an exact "fullscreen:true" line counts, and every other option in the file is
            // ignored.
            return Files.readAllLines(gameDir.resolve("options.txt")).contains("fullscreen:true");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Bindings are fixed here, while the game reads rebound keys from options.txt and also has
     * mappings such as attack, use and the hotbar slots.
     */
    public KeyMapping[] f_92059_ = {
            new KeyMapping("key.forward", 87, "key.categories.movement"),
            new KeyMapping("key.left", 65, "key.categories.movement"),
            new KeyMapping("key.back", 83, "key.categories.movement"),
            new KeyMapping("key.right", 68, "key.categories.movement"),
            new KeyMapping("key.jump", 32, "key.categories.movement"),
            new KeyMapping("key.sneak", 340, "key.categories.movement"),
            new KeyMapping("key.sprint", 341, "key.categories.movement"),
            new KeyMapping("key.inventory", 69, "key.categories.inventory"),
            new KeyMapping("key.swapOffhand", 70, "key.categories.inventory"),
            new KeyMapping("key.drop", 81, "key.categories.inventory"),
            new KeyMapping("key.chat", 84, "key.categories.multiplayer"),
            new KeyMapping("key.playerlist", 258, "key.categories.multiplayer"),
            new KeyMapping("key.command", 47, "key.categories.multiplayer"),
            new KeyMapping("key.screenshot", 291, "key.categories.misc"),
            new KeyMapping("key.togglePerspective", 294, "key.categories.misc"),
            new KeyMapping("key.fullscreen", 300, "key.categories.misc"),
    };
}
