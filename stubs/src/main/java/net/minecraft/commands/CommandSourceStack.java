// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command; its chat feedback goes to the given output, failures marked.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    public static final String FAILURE_MARK = "[FAILED] ";

    private final int permissionLevel;
    private final Consumer<String> output;

    public CommandSourceStack(int permissionLevel, Consumer<String> output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /**
     * allowLogging is ignored here; the game uses it to also tell operators.
     */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get().getString());
    }

    public void m_81352_(Component message) {
        output.accept(FAILURE_MARK + message.getString());
    }
}
