// Stand-in for Minecraft 1.20.1's InputConstants: GLFW key codes as keys.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    private static final Map<Integer, Key> KEYS = new ConcurrentHashMap<>();
    public static final Key f_84822_ = key(-1);

    public static Key key(int keyCode) {
        return KEYS.computeIfAbsent(keyCode, Key::new);
    }

    public static final class Key {
        private final int value;

        private Key(int value) {
            this.value = value;
        }

        public int m_84873_() {
            return value;
        }

        @Override
        public String toString() {
            // Key names here end in the numeric GLFW code, unlike the game's, such as
            // key.keyboard.w.
            return value < 0 ? "key.keyboard.unknown" : "key.keyboard." + value;
        }
    }
}
