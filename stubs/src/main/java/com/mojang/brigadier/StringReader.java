// Stand-in for Brigadier.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.*;

import static com.mojang.brigadier.exceptions.CommandSyntaxException.BUILT_IN_EXCEPTIONS;

/**
 * Only ints and strings are read here; Brigadier's readLong, readDouble, readFloat, readBoolean,
 * readQuotedString and expect are absent.
 */
public class StringReader implements ImmutableStringReader {
    final String string;
    int cursor;
    public StringReader(String string) { this.string = string; }
    public StringReader(StringReader other) { string = other.string; cursor = other.cursor; }
    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public String getRemaining() { return string.substring(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    public static boolean isAllowedInUnquotedString(char c) { return c < 128 && Character.isLetterOrDigit(c) || "_-.+".indexOf(c) >= 0; }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && "0123456789-.".indexOf(peek()) >= 0) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw BUILT_IN_EXCEPTIONS.readerExpectedInt().createWithContext(this);
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw BUILT_IN_EXCEPTIONS.readerInvalidInt().createWithContext(this, number);
        }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        if (!quoted()) return readUnquotedString();
        char quote = read();
        var out = new StringBuilder();
        for (char c; canRead(); out.append(c)) {
            if ((c = read()) == quote) return out.toString();
            if (c == '\\' && canRead() && (c = read()) != quote && c != '\\') {
                cursor--;
                throw BUILT_IN_EXCEPTIONS.readerInvalidEscape().createWithContext(this, c);
            }
        }
        throw BUILT_IN_EXCEPTIONS.readerExpectedEndOfQuote().createWithContext(this);
    }

    private boolean quoted() { return canRead() && (peek() == '"' || peek() == '\''); }
}
