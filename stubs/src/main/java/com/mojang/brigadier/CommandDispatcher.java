// Stand-in for Mojang Brigadier: the command tree, and the parsing and running of a typed command line.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line word by word down the tree (literals first, then arguments) and runs its command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        // Each argument here is exactly one whitespace-separated word, while Brigadier reads
        // arguments with a StringReader, so quoted or greedy strings may span spaces.
        String[] words = input.strip().split("\\s+");
        int consumed = 0;
        for (String word : words) {
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof LiteralCommandNode && child.getName().equals(word) && child.canUse(source)) {
                    next = child;
                    break;
                }
            }
            for (CommandNode<S> child : node.getChildren()) {
                if (next == null && child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(word));
                        next = child;
                    } catch (CommandSyntaxException e) {
                        argumentError = e;
                    }
                }
            }
            if (next == null) {
                throw argumentError != null ? argumentError : new CommandSyntaxException(node == root
                        ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command");
            }
            node = next;
            consumed++;
        }
        if (node == root || node.getCommand() == null || consumed == 0) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
