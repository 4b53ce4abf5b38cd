// Stand-in for Brigadier.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.*;
import com.mojang.brigadier.tree.*;

import java.util.*;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    final List<CommandNode<S>> children = new ArrayList<>();
    Command<S> command;
    CommandNode<S> redirect;
    ArgumentBuilder() {}
    /**
     * Brigadier rejects mixing children and a redirect with IllegalStateException; this stub never
     * checks.
     */
    public T then(ArgumentBuilder<S, ?> child) { children.add(child.build()); return self(); }
    public T executes(Command<S> command) { this.command = command; return self(); }
    public T redirect(CommandNode<S> target) { redirect = target; return self(); }
    public abstract CommandNode<S> build();

    <N extends CommandNode<S>> N withChildren(N node) {
        children.forEach(node::addChild);
        return node;
    }

    @SuppressWarnings("unchecked")
    private T self() { return (T) this; }
}
