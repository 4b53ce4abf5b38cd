// Stand-in for Brigadier.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.*;

import java.util.*;
import java.util.concurrent.*;

public final class SuggestionsBuilder {
    final String input;
    final int start;
    final List<Suggestion> result = new ArrayList<>();
    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }
    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }
    public String getRemainingLowerCase() { return getRemaining().toLowerCase(Locale.ROOT); }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) result.add(new Suggestion(StringRange.between(start, input.length()), text));
        return this;
    }

    /**
     * Keeps insertion order; Brigadier sorts ignoring case, and ranges an empty result at 0.
     */
    public Suggestions build() { return new Suggestions(StringRange.between(start, input.length()), result); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
