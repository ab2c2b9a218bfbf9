// Stand-in for Minecraft 1.20.1's InventoryScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen() {
        super(new InventoryMenu(), Component.m_237113_("Crafting"));
    }
}
