// Stand-in for Brigadier.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.*;

public class CommandSyntaxException extends Exception {
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();
    final String input;
    final int cursor;
    public CommandSyntaxException(CommandExceptionType type, Message message) { this(type, message, null, -1); }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // Brigadier records stack traces unless its ENABLE_COMMAND_STACK_TRACES flag is turned
        // off.
        super(message.getString(), null, false, false); // control flow: no stack trace
        this.input = input; this.cursor = cursor;
    }

    public String getMessage() {
        if (input == null || cursor < 0) return super.getMessage();
        return super.getMessage() + " at position " + cursor + ": " + (cursor > 10 ? "..." : "") + input.substring(Math.max(0, cursor - 10), cursor) + "<--[HERE]";
    }

}
