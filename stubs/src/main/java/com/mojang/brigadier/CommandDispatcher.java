// Stand-in for Brigadier.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.*;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.*;
import com.mojang.brigadier.suggestion.*;
import com.mojang.brigadier.tree.*;

import java.util.*;
import java.util.concurrent.*;

import static com.mojang.brigadier.exceptions.CommandSyntaxException.BUILT_IN_EXCEPTIONS;

public final class CommandDispatcher<S> {
    final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        var node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }
    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }
    /** Never throws: failures are in the result. */
    public ParseResults<S> parse(StringReader r, S source) { return parseNodes(root, r, new CommandContextBuilder<>(source, root, r.getCursor())); }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader in, CommandContextBuilder<S> context) {
        var errors = new LinkedHashMap<CommandNode<S>, CommandSyntaxException>();
        var found = new ArrayList<ParseResults<S>>();
        int start = in.getCursor();
        // A literal equal to the next word, else all arguments.
        var literal = node.getChild(in.getRemaining().split(" ", 2)[0]);
        for (var child : node.getChildren()) {
            if (literal instanceof LiteralCommandNode ? child != literal : child instanceof LiteralCommandNode) continue;
            var r = new StringReader(in);
            Object value;
            try {
                value = child.parse(r);
                if (r.canRead() && r.peek() != ' ') throw BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(r);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            var ctx = context.withNode(child, StringRange.between(start, r.getCursor()), value);
            var target = child.getRedirect();
            var result = new ParseResults<>(ctx, r, Map.of());
            // A redirect goes on at its target's children: a space will do.
            if (r.canRead(target == null ? 2 : 1)) {
                r.skip();
                if (target == null) result = parseNodes(child, r, ctx);
                else {
                    var sub = parseNodes(target, r, new CommandContextBuilder<>(ctx.getSource(), target, r.getCursor()));
                    ctx.withChild(sub.getContext());
                    result = new ParseResults<>(ctx, sub.getReader(), sub.getExceptions());
                }
            }
            found.add(result);
        }
        return found.stream().min(Comparator.comparing((ParseResults<S> p) -> p.getReader().canRead())
                .thenComparing(p -> p.getExceptions().size())).orElseGet(() -> new ParseResults<>(context, in, errors));
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        var r = parse.getReader();
        if (r.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw (parse.getContext().getRange().isEmpty() ? BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    : BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()).createWithContext(r);
        }
        // Arguments live in the context that parsed them.
        var last = parse.getContext().getLastChild();
        if (last.getCommand() == null) throw BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(r);
        return last.getCommand().run(last.build(r.getString()));
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        var at = parse.getContext().findSuggestionContext(input.length());
        var context = parse.getContext().build(input);
        var all = new ArrayList<Suggestions>();
        for (var child : at.getKey().getChildren()) {
            try {
                // Each child's suggestions are joined here in turn, so the returned future is
                // already complete, and any exception, a failed future included, drops only that
                // child's suggestions; Brigadier catches only a CommandSyntaxException thrown
                // while starting a child, waits on all futures together, and a failed one keeps
                // its combined result from completing.
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, at.getValue())).join());
            } catch (Exception e) { /* lose only its own */ }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(input, all));
    }

    /** Usage lines below {@code node}, without its own name. */
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        // Brigadier, when restricted is true, skips nodes the source cannot use; this stub ignores
        // source and restricted and lists every node.
        var result = new ArrayList<String>();
        usage(node, "", result);
        return result.toArray(new String[0]);
    }

    private void usage(CommandNode<S> node, String prefix, List<String> result) {
        if (node.getCommand() != null) result.add(prefix);
        var target = node.getRedirect();
        // A redirect to the root gives "prefix -> ..." here, where Brigadier writes "prefix ..."
        // without the arrow.
        if (target != null) result.add(prefix + " -> " + (target == root ? "..." : target.getUsageText()));
        else for (var c : node.getChildren()) usage(c, (prefix.isEmpty() ? "" : prefix + " ") + c.getUsageText(), result);
    }
}
