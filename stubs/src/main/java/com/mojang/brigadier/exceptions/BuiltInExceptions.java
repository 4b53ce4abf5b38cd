// Stand-in for Brigadier.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.*;

/**
 * Only eight exception types; Brigadier also has range, boolean, float and other types, and its
 * class implements BuiltInExceptionProvider.
 */
public final class BuiltInExceptions {
    BuiltInExceptions() {}
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return simple("Unknown command"); }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return simple("Incorrect argument for command"); }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return simple("Expected whitespace to end one argument, but found trailing data"); }
    public SimpleCommandExceptionType readerExpectedInt() { return simple("Expected integer"); }
    public DynamicCommandExceptionType readerInvalidInt() { return dynamic("Invalid integer '%s'"); }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return simple("Unclosed quoted string"); }
    public DynamicCommandExceptionType readerInvalidEscape() { return dynamic("Invalid escape sequence '\\%s' in quoted string"); }
    public DynamicCommandExceptionType literalIncorrect() { return dynamic("Expected literal %s"); }
    // New per call: nothing compares types.
    private static SimpleCommandExceptionType simple(String text) { return new SimpleCommandExceptionType(new LiteralMessage(text)); }
    private static DynamicCommandExceptionType dynamic(String format) { return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(format, a))); }
}
