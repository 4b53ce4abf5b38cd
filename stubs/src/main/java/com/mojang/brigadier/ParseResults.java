// Stand-in for Brigadier.
package com.mojang.brigadier;

import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.*;
import com.mojang.brigadier.tree.*;

import java.util.Map;

/** How far a parse got; {@code getReader().canRead()} means input was left over. */
public final class ParseResults<S> {
    final CommandContextBuilder<S> context;
    final ImmutableStringReader reader;
    final Map<CommandNode<S>, CommandSyntaxException> exceptions;
    /**
     * Package-private here; Brigadier's constructor is public.
     */
    ParseResults(CommandContextBuilder<S> c, ImmutableStringReader r, Map<CommandNode<S>, CommandSyntaxException> e) { context = c; reader = r; exceptions = e; }
    public CommandContextBuilder<S> getContext() { return context; }
    public ImmutableStringReader getReader() { return reader; }
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }
}
