// Stand-in for Brigadier's CommandSyntaxException: a command or SNBT line that could not be read, with where it went wrong.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** An error at a place in a typed line. */
    public CommandSyntaxException(String message, String input, int cursor) {
        // This never records a stack trace, while Brigadier records one unless
        // ENABLE_COMMAND_STACK_TRACES is false.
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message without the place. */
    public String getRawMessage() { return rawMessage; }

    /** The line read, or null. */
    public String getInput() { return input; }

    /** Where in the line reading stopped, or -1. */
    public int getCursor() { return cursor; }

    /** The last few characters read before the error, ending in {@code <--[HERE]}; null without a line. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        return (at > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, at - CONTEXT_AMOUNT), at) + "<--[HERE]";
    }

    @Override public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }
}
