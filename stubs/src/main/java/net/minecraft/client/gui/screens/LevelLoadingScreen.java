// Stand-in for Minecraft 1.20.1's LevelLoadingScreen: shown while the integrated server prepares the spawn area.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.m_237113_(""));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
