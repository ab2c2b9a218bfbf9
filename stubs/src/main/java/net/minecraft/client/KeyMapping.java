// Stand-in for Minecraft 1.20.1's KeyMapping: a named key binding in a category.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping {
    private final String name;
    private final String category;
    private volatile InputConstants.Key key;

    /**
     * Unlike the game's, this constructor registers the mapping nowhere.
     */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = InputConstants.key(keyCode);
    }

    public String m_90858_() {
        return category;
    }

    public String m_90860_() {
        return name;
    }

    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public KeyModifier getKeyModifier() {
        return KeyModifier.NONE;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return KeyConflictContext.UNIVERSAL;
    }

    @Override
    public String toString() {
        return name + "=" + key;
    }
}
