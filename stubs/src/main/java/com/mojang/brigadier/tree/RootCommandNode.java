// Stand-in for Brigadier.
package com.mojang.brigadier.tree;

public final class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super("", null, null); }
    public String getUsageText() { return ""; }
}
