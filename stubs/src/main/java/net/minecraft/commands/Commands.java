// Stand-in for Minecraft 1.20.1's Commands: the server's command dispatcher, and running a typed command as the game does.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogManager.getLogger();

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (with or without its leading slash); errors go to the source as the game sends them. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            // Whole line, marker at its end; the game marks the error position, showing up to ten
            // characters before it.
            source.m_81352_(Component.m_237113_(line + "<--[HERE]"));
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }
}
