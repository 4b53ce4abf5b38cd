// Stand-in for Brigadier.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.*;

public final class LiteralCommandNode<S> extends CommandNode<S> {
    /**
     * Takes no requirement, modifier or fork arguments, unlike Brigadier.
     */
    public LiteralCommandNode(String literal, Command<S> command, CommandNode<S> redirect) { super(literal, command, redirect); }
    public String getUsageText() { return getName(); }
}
