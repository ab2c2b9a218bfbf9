// Stand-in for Minecraft 1.20.1's Font (the stand-in measures text, it draws none).
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}
