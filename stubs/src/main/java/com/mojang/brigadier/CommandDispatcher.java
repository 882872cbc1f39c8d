// Stand-in for Brigadier's CommandDispatcher: the command tree; reads a typed line down it and runs the command reached.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>(null, s -> true) {
        @Override public String getName() { return ""; }

        @Override public void parse(StringReader reader, Map<String, Object> arguments) {}
    };

    /** Adds a top-level command; one already there under the same name is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    /**
     * Reads a line (without a leading slash) down the tree, skipping nodes the source may not use, and runs the
     * command of the last node read. Fails when the line is unknown, incomplete or has a bad argument.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new LinkedHashMap<>(), null, false);
        if (parse.cursor < input.length()) {
            if (parse.errors.size() == 1) throw parse.errors.get(0);
            throw new CommandSyntaxException(parse.matched ? "Incorrect argument for command"
                    : "Unknown or incomplete command, see below for error", input, parse.cursor);
        }
        if (parse.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.cursor);
        }
        return parse.command.run(new CommandContext<>(source, input, parse.arguments));
    }

    /** How far a line was read: its arguments, the command reached, and the errors of the children that failed. */
    private record Parse<S>(Map<String, Object> arguments, Command<S> command, int cursor,
                            List<CommandSyntaxException> errors, boolean matched) {}

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                           Command<S> command, boolean matched) {
        int start = reader.getCursor();
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parse<S> best = null;
        for (CommandNode<S> child : node.relevantChildren(reader)) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> read = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, read);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> found;
            if (reader.canRead(2)) {
                reader.skip();
                found = parse(child, reader, source, read, child.getCommand(), true);
            } else {
                found = new Parse<>(read, child.getCommand(), reader.getCursor(), List.of(), true);
            }
            // The game prefers a reading of the whole line, then one without errors.
            if (best == null || rank(found, reader) < rank(best, reader)) best = found;
        }
        reader.setCursor(start);
        return best != null ? best : new Parse<>(arguments, command, start, errors, matched);
    }

    private static int rank(Parse<?> parse, StringReader reader) {
        return (parse.cursor < reader.getTotalLength() ? 2 : 0) + (parse.errors.isEmpty() ? 0 : 1);
    }
}
