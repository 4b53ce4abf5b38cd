// Stand-in for Brigadier.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.*;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.*;
import com.mojang.brigadier.suggestion.*;

import java.util.*;
import java.util.concurrent.*;

public abstract class CommandNode<S> {
    final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    final String name;
    final CommandNode<S> redirect;
    Command<S> command;

    CommandNode(String name, Command<S> command, CommandNode<S> redirect) {
        this.name = name; this.command = command; this.redirect = redirect;
    }

    public String getName() { return name; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public CommandNode<S> getChild(String name) { return children.get(name); }

    /** A same-named child gets the node's children and (if any) command. */
    public void addChild(CommandNode<S> node) {
        var old = children.putIfAbsent(node.name, node);
        if (old == null) return;
        if (node.command != null) old.command = node.command;
        node.getChildren().forEach(old::addChild);
    }

    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRedirect() { return redirect; }
    public abstract String getUsageText();

    /** Dispatcher hook: reads the token, returns its value; by default the name as a word. */
    public Object parse(StringReader r) throws CommandSyntaxException {
        if (!r.getRemaining().split(" ", 2)[0].equals(name)) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.literalIncorrect().createWithContext(r, name);
        r.setCursor(r.getCursor() + name.length());
        return null;
    }

    /** Dispatcher hook; by default the name if it starts with the typed text. */
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) throws CommandSyntaxException {
        return (name.toLowerCase(Locale.ROOT).startsWith(b.getRemainingLowerCase()) ? b.suggest(name) : b).buildFuture();
    }
}
