// Stand-in for Brigadier.
package com.mojang.brigadier.context;

/**
 * Lacks Brigadier's get, getLength and encompassing methods.
 */
public final class StringRange {
    final int start, end;
    private StringRange(int start, int end) { this.start = start; this.end = end; }
    public static StringRange at(int pos) { return new StringRange(pos, pos); }
    public static StringRange between(int start, int end) { return new StringRange(start, end); }
    public int getStart() { return start; }
    public int getEnd() { return end; }
    public boolean isEmpty() { return start == end; }
    public boolean equals(Object o) { return o instanceof StringRange r && r.start == start && r.end == end; }
    public int hashCode() { return 31 * start + end; }
}
