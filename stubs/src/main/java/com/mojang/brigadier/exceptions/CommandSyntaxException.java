// Stand-in for Mojang Brigadier: a command that cannot be parsed or run, with the message the game shows.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
