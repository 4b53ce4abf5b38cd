/*
 * Checks the exact text verdicts of CommandValidator.validateSync against a small Brigadier
 * dispatcher with plain Object sources, so no game server is needed. The dispatcher is rebuilt for
 * each verdict and holds time set <int> plus many, a literal with five alternative integer
 * arguments. The alternatives are there to make one bad token produce several recorded parse
 * errors at once.
 */
package top.belbevel.commandmcp.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import org.junit.jupiter.api.Test;

/** The parse verdicts that execute_command and query_command rest on. */
class CommandValidatorTest {

    private static CommandDispatcher<Object> dispatcher() {
        CommandDispatcher<Object> dispatcher = new CommandDispatcher<>();
        dispatcher.register(LiteralArgumentBuilder.literal("time").then(LiteralArgumentBuilder.literal("set")
                .then(RequiredArgumentBuilder.argument("value", IntegerArgumentType.integer()).executes(c -> 1))));
        // Five sibling integer arguments n1 to n5: a non-integer token fails each one, which gives
        // five errors.
        LiteralArgumentBuilder<Object> many = LiteralArgumentBuilder.literal("many");
        for (int i = 1; i <= 5; i++) {
            many.then(RequiredArgumentBuilder.argument("n" + i, IntegerArgumentType.integer()).executes(c -> 1));
        }
        dispatcher.register(many);
        return dispatcher;
    }

    private static String verdict(String command) {
        return CommandValidator.validateSync(dispatcher(), new Object(), command).toString();
    }

    @Test
    void acceptsCompleteCommandsOnly() {
        // Surrounding spaces and one leading slash are dropped before parsing.
        assertEquals("valid", verdict(" /time set 5 "));
        // Parsing reaches set, but set has no executes of its own, so the command is incomplete.
        assertEquals("Validation failed for '/time set': Incomplete command: no executable action at this position.",
                verdict("time set"));
        // A lone slash leaves nothing to parse and counts as empty.
        assertEquals("Command is null or empty.", verdict("/"));
    }

    @Test
    void unknownCommandAndDoubledSlash() {
        assertEquals("Validation failed for '/frob': Unknown command at position 0: <--[HERE]", verdict("frob"));
        // Only one slash is removed; the second becomes part of the command name, which is then
        // unknown.
        assertTrue(verdict("//time set 5").startsWith("Validation failed for '//time set 5': Unknown command"));
    }

    @Test
    void singleRecordedExceptionIsTheReason() {
        String result = verdict("time set x");
        // Position 9 is the index of x: "time " takes 5 characters and "set " takes 4.
        assertTrue(result.startsWith("Validation failed for '/time set x': Expected integer at position 9"), result);
        assertTrue(!result.contains("Details"), result);
    }

    @Test
    void severalExceptionsAreCappedDetails() {
        String result = verdict("many x");
        // Position 5 is where the token after "many " starts. With five alternatives failing
        // there, the result is a general message followed by details.
        assertTrue(result.startsWith("Validation failed for '/many x': Incorrect argument for command at position 5"), result);
        // The details list 3 of the 5 integer errors, and 5 − 3 = 2 is reported as "...and 2
        // more".
        assertEquals(3, result.split("\n  - Expected integer", -1).length - 1, result);
        assertTrue(result.endsWith("\n  - ...and 2 more"), result);
    }
}
