// Stand-in for Brigadier.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.*;

/**
 * Unlike Brigadier's Suggestion, has no tooltip, equality or ordering.
 */
public final class Suggestion {
    final StringRange range;
    final String text;
    public Suggestion(StringRange range, String text) { this.range = range; this.text = text; }
    public String getText() { return text; }
    public StringRange getRange() { return range; }
}
