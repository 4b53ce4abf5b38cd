// Stand-in for Brigadier.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.*;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.*;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private IntegerArgumentType() {}
    public static IntegerArgumentType integer() { return new IntegerArgumentType(); }
    public static int getInteger(CommandContext<?> c, String name) { return c.getArgument(name, Integer.class); }
    /**
     * No min or max bound is kept, so unlike Brigadier no range check follows the read.
     */
    public Integer parse(StringReader r) throws CommandSyntaxException { return r.readInt(); }
}
