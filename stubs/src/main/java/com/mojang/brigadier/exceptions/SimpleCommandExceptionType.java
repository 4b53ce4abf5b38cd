// Stand-in for Brigadier.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.*;

public final class SimpleCommandExceptionType implements CommandExceptionType {
    final Message message;
    public SimpleCommandExceptionType(Message message) { this.message = message; }
    public CommandSyntaxException create() { return new CommandSyntaxException(this, message); }
    public CommandSyntaxException createWithContext(ImmutableStringReader r) { return new CommandSyntaxException(this, message, r.getString(), r.getCursor()); }
}
