// Stand-in for Brigadier.
package com.mojang.brigadier;

public final class LiteralMessage implements Message {
    final String string;
    public LiteralMessage(String string) { this.string = string; }
    public String getString() { return string; }
    public String toString() { return string; }
}
