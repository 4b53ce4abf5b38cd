// Stand-in for Brigadier.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.*;
import com.mojang.brigadier.arguments.*;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.*;
import com.mojang.brigadier.suggestion.*;

import java.util.concurrent.*;

public final class ArgumentCommandNode<S, T> extends CommandNode<S> {
    final ArgumentType<T> type;
    final SuggestionProvider<S> suggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, SuggestionProvider<S> suggestions, Command<S> command, CommandNode<S> redirect) {
        super(name, command, redirect);
        this.type = type; this.suggestions = suggestions == null ? type::listSuggestions : suggestions;
    }

    public String getUsageText() { return "<" + getName() + ">"; }
    /**
     * Returns the value; Brigadier's parse instead stores the argument in a context builder and
     * returns nothing.
     */
    public T parse(StringReader r) throws CommandSyntaxException { return type.parse(r); }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) throws CommandSyntaxException {
        return suggestions.getSuggestions(c, b);
    }
}
