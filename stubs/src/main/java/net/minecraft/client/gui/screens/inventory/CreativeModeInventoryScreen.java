// Stand-in for Minecraft 1.20.1's CreativeModeInventoryScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    public CreativeModeInventoryScreen() {
        // Unlike the game's, built with no player or inventory.
        super(new ItemPickerMenu(), Component.m_237113_(""));
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
    }
}
