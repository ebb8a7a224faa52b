// Stand-in for brigadier's CommandDispatcher (brigadier): registers command trees, parses and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Returns nothing in this stub, unlike brigadier, whose register returns the newly built
     * literal command node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * Runs the command line. A next word naming a literal child is read only as that literal; of all ways
     * to read the whole line that end on a command, the first registered wins. Unreadable lines throw; so
     * do failing commands.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> p = new Parse<>(input, source);
        p.walk(root, new StringReader(input), new LinkedHashMap<>(), true);
        if (p.best == null) throw p.error != null ? p.error : syntax("Unknown or incomplete command", input, input.length(), true);
        return p.best.run(new CommandContext<>(source, input, p.bestArgs));
    }

    private static CommandSyntaxException syntax(String message, String input, int at, boolean unknown) {
        String before = input.substring(0, at);
        if (before.length() > 10) before = "..." + before.substring(before.length() - 10);
        return new CommandSyntaxException(message + " at position " + at + ": " + before + "<--[HERE]", unknown);
    }

    private static final class Parse<S> {
        final String input;
        final S source;
        Command<S> best;
        Map<String, Object> bestArgs;
        CommandSyntaxException error;
        int errorAt = -1;

        Parse(String input, S source) { this.input = input; this.source = source; }

        void fail(int at, String message, boolean unknown) {
            if (at > errorAt) { errorAt = at; error = syntax(message, input, at, unknown); }
        }

        void walk(ArgumentBuilder<S, ?> node, StringReader reader, Map<String, Object> args, boolean top) {
            int start = reader.getCursor();
            int end = input.indexOf(' ', start);
            String word = input.substring(start, end < 0 ? input.length() : end);
            List<ArgumentBuilder<S, ?>> literal = node.getChildren().stream()
                    .filter(c -> c instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(word)).toList();
            for (ArgumentBuilder<S, ?> child : literal.isEmpty() ? node.getChildren() : literal) {
                if (!child.getRequirement().test(source)) {
                    fail(start, top ? "Unknown or incomplete command" : "Incorrect argument for command", true);
                    continue;
                }
                reader.setCursor(start);
                Map<String, Object> a = new LinkedHashMap<>(args);
                try {
                    Object value = child.parse(reader);
                    if (child.argumentName() != null) a.put(child.argumentName(), value);
                } catch (CommandSyntaxException e) {
                    if (top) fail(start, "Unknown or incomplete command", true);
                    else if (e.isUnknown()) fail(start, "Incorrect argument for command", true);
                    else if (start >= errorAt) { errorAt = start; error = syntax(e.getMessage(), input, start, false); }
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    fail(reader.getCursor(), "Expected whitespace to end one argument, but found trailing data", false);
                } else if (reader.getCursor() + 1 >= input.length()) {
                    if (child.getCommand() == null) fail(input.length(), "Unknown or incomplete command", true);
                    else if (best == null) { best = child.getCommand(); bestArgs = a; }
                } else {
                    reader.skip();
                    walk(child, reader, a, false);
                }
            }
        }
    }
}
