// Stand-in for Minecraft 1.20.1's GuiGraphics: the 2D drawing calls of a screen. The stand-in renders no text or GUI art; fills are
// drawn for real with the scissor test, so a screen's layout shows in the window.
package net.minecraft.client.gui;

import static org.lwjgl.opengl.GL11.*;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final int windowHeight;

    public GuiGraphics(int windowHeight) {
        this.windowHeight = windowHeight;
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280488_(font, text.getString(), centerX - font.width(text.getString()) / 2, y, color);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return x + font.width(text);
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
        glEnable(GL_SCISSOR_TEST);
        glScissor(Math.min(minX, maxX), windowHeight - Math.max(minY, maxY), Math.abs(maxX - minX), Math.abs(maxY - minY));
        glClearColor((color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f);
        glClear(GL_COLOR_BUFFER_BIT);
        glDisable(GL_SCISSOR_TEST);
    }
}
