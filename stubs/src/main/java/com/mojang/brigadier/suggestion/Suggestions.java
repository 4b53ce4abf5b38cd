// Stand-in for Brigadier.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.*;

import java.util.*;
import java.util.concurrent.*;

public final class Suggestions {
    final StringRange range;
    final List<Suggestion> list;
    public Suggestions(StringRange range, List<Suggestion> list) { this.range = range; this.list = list; }
    public List<Suggestion> getList() { return list; }
    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(StringRange.at(0), List.of())); }

    /** One per text, sorted; the dispatcher's builders share one range. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        // Brigadier drops only exact duplicates; here case-variant texts collapse to the first one
        // seen.
        var byText = new TreeMap<String, Suggestion>(String.CASE_INSENSITIVE_ORDER);
        input.forEach(s -> s.list.forEach(x -> byText.putIfAbsent(x.getText(), x)));
        var all = List.copyOf(byText.values());
        return new Suggestions(all.isEmpty() ? StringRange.at(0) : all.get(0).getRange(), all);
    }
}
