// Stand-in for Brigadier.
package com.mojang.brigadier.context;

import com.mojang.brigadier.*;
import com.mojang.brigadier.tree.*;

import java.util.*;

public final class CommandContextBuilder<S> {
    final S source;
    final CommandNode<S> rootNode;
    final Map<CommandNode<S>, StringRange> nodes = new LinkedHashMap<>();
    final Map<String, Object> arguments = new HashMap<>();
    final int start;
    int end;
    Command<S> command;
    CommandContextBuilder<S> child;

    public CommandContextBuilder(S source, CommandNode<S> rootNode, int start) {
        this.source = source; this.rootNode = rootNode; this.start = end = start;
    }

    /** A copy plus a node: its value, its command (or none). */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange r, Object value) {
        // Brigadier's withNode adds to this builder and returns it; this stub leaves this builder
        // unchanged and returns a new one.
        var copy = new CommandContextBuilder<>(source, rootNode, start);
        copy.nodes.putAll(nodes);
        copy.nodes.put(node, r);
        copy.arguments.putAll(arguments);
        // Literal nodes are stored here too; Brigadier records only argument values.
        copy.arguments.put(node.getName(), value);
        copy.end = r.getEnd();
        copy.command = node.getCommand();
        return copy;
    }

    public void withChild(CommandContextBuilder<S> child) { this.child = child; }
    public StringRange getRange() { return StringRange.between(start, end); }
    public CommandContextBuilder<S> getLastChild() { return child == null ? this : child.getLastChild(); }
    public Command<S> getCommand() { return command; }
    public S getSource() { return source; }
    public CommandContext<S> build(String input) { return new CommandContext<>(this, input); }

    /** The node whose children complete at {@code cursor}, and their start. */
    public Map.Entry<CommandNode<S>, Integer> findSuggestionContext(int cursor) {
        if (child != null && child.start <= cursor) return child.findSuggestionContext(cursor);
        var parent = rootNode;
        int from = start;
        for (var e : nodes.entrySet()) {
            // Inside or right after a token: complete that token.
            if (cursor <= e.getValue().getEnd()) return Map.entry(parent, e.getValue().getStart());
            parent = e.getKey();
            from = e.getValue().getEnd() + 1;
        }
        return Map.entry(parent, from);
    }
}
