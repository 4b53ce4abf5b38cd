// Stand-in for Brigadier.
package com.mojang.brigadier.context;

public final class CommandContext<S> {
    final CommandContextBuilder<S> parsed;
    final String input;
    CommandContext(CommandContextBuilder<S> parsed, String input) { this.parsed = parsed; this.input = input; }
    public S getSource() { return parsed.getSource(); }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = parsed.arguments.get(name);
        // int.class always throws here; Brigadier maps primitives to their wrapper classes.
        if (!clazz.isInstance(value)) throw new IllegalArgumentException("No " + clazz.getSimpleName() + " argument " + name);
        return clazz.cast(value);
    }

}
