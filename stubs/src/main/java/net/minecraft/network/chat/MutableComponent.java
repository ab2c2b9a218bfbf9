// Stand-in for Minecraft 1.20.1's MutableComponent (the stand-in keeps the text; styles do not change it).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    /**
     * The format is ignored here, so the text and its look never change; Minecraft applies it to
     * the component's style.
     */
    public MutableComponent m_130940_(ChatFormatting format) {
        return this;
    }

    @Override
    public String toString() {
        return "literal{" + text + "}";
    }
}
