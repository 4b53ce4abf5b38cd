// Stand-in for Brigadier.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.*;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.*;

public final class StringArgumentType implements ArgumentType<String> {
    final int kind; // 0 word, 1 maybe quoted, 2 rest of input
    private StringArgumentType(int kind) { this.kind = kind; }
    public static StringArgumentType word() { return new StringArgumentType(0); }
    public static StringArgumentType string() { return new StringArgumentType(1); }
    public static StringArgumentType greedyString() { return new StringArgumentType(2); }
    public static String getString(CommandContext<?> c, String name) { return c.getArgument(name, String.class); }

    public String parse(StringReader r) throws CommandSyntaxException {
        if (kind < 2) return kind == 0 ? r.readUnquotedString() : r.readString();
        String rest = r.getRemaining();
        r.setCursor(r.getString().length());
        return rest;
    }
}
