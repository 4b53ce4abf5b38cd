// Stand-in for Brigadier.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.*;

public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    final String literal;
    private LiteralArgumentBuilder(String literal) { this.literal = literal; }
    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }
    /**
     * Unlike Brigadier, no requirement, redirect modifier or fork reaches the node.
     */
    public LiteralCommandNode<S> build() { return withChildren(new LiteralCommandNode<>(literal, command, redirect)); }
}
