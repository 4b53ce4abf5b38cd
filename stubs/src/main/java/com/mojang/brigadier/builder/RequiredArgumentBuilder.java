// Stand-in for Brigadier.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.*;
import com.mojang.brigadier.suggestion.*;
import com.mojang.brigadier.tree.*;

public final class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    final String name;
    final ArgumentType<T> type;
    SuggestionProvider<S> suggestions;
    private RequiredArgumentBuilder(String name, ArgumentType<T> type) { this.name = name; this.type = type; }
    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) { return new RequiredArgumentBuilder<>(name, type); }
    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider) { suggestions = provider; return this; }
    /**
     * Unlike Brigadier, no requirement, redirect modifier or fork reaches the node.
     */
    public ArgumentCommandNode<S, T> build() { return withChildren(new ArgumentCommandNode<>(name, type, suggestions, command, redirect)); }
}
