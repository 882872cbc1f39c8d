// Stand-in for Brigadier's CommandSyntaxException: a command or SNBT line that could not be read.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
