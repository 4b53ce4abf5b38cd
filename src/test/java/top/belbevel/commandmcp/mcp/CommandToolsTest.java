/*
 * Drives the command tools end to end through the test server's /mcp endpoint, which is started
 * once for the class, and every test shares one MCP session. Each test sends tool arguments as raw
 * JSON strings and checks the text the tool answers with. Some tests also read game state back
 * through CommandCatalog's snapshot server to confirm that a command really took effect. Several
 * checks depend on the order of calls inside their own test, such as setting the time before
 * querying it, or placing a block before placing it again.
 */
package top.belbevel.commandmcp.mcp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.belbevel.commandmcp.mcp.TestServer.call;
import static top.belbevel.commandmcp.mcp.TestServer.isError;
import static top.belbevel.commandmcp.mcp.TestServer.text;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** list_commands, execute_command, query_command and get_command_completions through /mcp. */
class CommandToolsTest {

    /**
     * Session id returned by initialize, reused by every tool call in this class.
     */
    private static String session;

    @BeforeAll
    static void startServer() throws Exception {
        // Empty config fragment; the remaining arguments are the players that the assertions below
        // expect to be online.
        TestServer.start("", "Steve", "Alex");
        session = TestServer.initialize("tools-test");
    }

    /**
     * Shorthand for execute_command, which takes the whole argument object as a JSON string.
     */
    private static JsonObject run(String arguments) throws Exception {
        return call(session, "execute_command", arguments);
    }

    @Test
    void listCommandsFindsAliasesAndFilters() throws Exception {
        // The upper-case query reaches /msg only through its alias tell, because search lowercases
        // the query and the name msg does not contain it. The aliases are listed sorted under the
        // target command rather than as commands of their own.
        String msg = text(call(session, "list_commands", "{\"name_query\":\"TELL\"}"));
        assertTrue(msg.startsWith("Found 1 command(s).\n\n== /msg ==\nAliases: tell, w\nUsage:\n  /msg <targets> <message>"), msg);
        // The help filter searches the help text, and that text includes every usage line, so a
        // word found only in a subcommand still matches.
        String time = text(call(session, "list_commands", "{\"help_query\":\"daytime\"}"));
        assertTrue(time.startsWith("Found 1 command(s).") && time.contains("/time query daytime"), time);
        assertTrue(text(call(session, "list_commands", "{\"limit\":2}")).contains("Result limited to 2"));
        assertTrue(text(call(session, "list_commands", "{\"name_query\":\"nothing-like-this\"}"))
                .equals("No commands found matching the given filters."));
    }

    @Test
    void executeCommandRunsAndCapturesOutput() throws Exception {
        // No leading slash here: the command is normalized before dispatch.
        assertFalse(isError(run("{\"command\":\"time set 1000\"}")));
        // The time reported is the 1000 set by the previous call, so these two calls must stay in
        // this order.
        assertTrue(text(run("{\"command\":\"/time query daytime\"}")).contains("The time is 1000"));
        // source_player makes Steve the sender; the whisper is then checked on Alex's side.
        JsonObject whisper = run("{\"command\":\"/msg Alex hi\",\"source_player\":\"Steve\"}");
        assertFalse(isError(whisper), text(whisper));
        assertTrue(CommandCatalog.snapshotServer().method_3760().method_14566("Alex").receivedMessages()
                .contains("Steve whispers to you: hi"));
    }

    @Test
    void executeCommandReportsWhatFails() throws Exception {
        JsonObject unknown = run("{\"command\":\"frobnicate\"}");
        assertTrue(isError(unknown) && text(unknown).contains("Unknown command"), text(unknown));
        String badArgs = text(run("{\"command\":\"time nonsense\"}"));
        // Bad arguments to a known root add a usage block for that root command.
        assertTrue(badArgs.contains("\nUsage for /time:\n  /time set <time>"), badArgs);
        JsonObject offline = run("{\"command\":\"list\",\"source_player\":\"Herobrine\"}");
        // The offline error lists online players in the order the player list returns them.
        assertTrue(isError(offline) && text(offline).contains("Online players: Steve, Alex"), text(offline));
        JsonObject moon = run("{\"command\":\"list\",\"dimension\":\"minecraft:moon\"}");
        assertTrue(isError(moon) && text(moon).contains("minecraft:overworld, minecraft:the_nether, minecraft:the_end"),
                text(moon));
    }

    @Test
    void positionAndDimensionMoveTheSource() throws Exception {
        // ~1 is relative to the given position, so x = 10 + 1 = 11, giving the block at 11, 64,
        // 10.
        String setblock = "\"command\":\"setblock ~1 ~ ~ stone\",\"position\":{\"x\":10,\"y\":64,\"z\":10}";
        JsonObject overworld = run("{" + setblock + "}");
        assertTrue(text(overworld).contains("Changed the block at 11, 64, 10"), text(overworld));
        // The same coordinates in the nether succeed, because that world has not been touched yet.
        assertFalse(isError(run("{" + setblock + ",\"dimension\":\"minecraft:the_nether\"}")));
        JsonObject again = run("{" + setblock + ",\"dimension\":\"minecraft:overworld\"}");
        // Back in the overworld the stone placed by the first call is already there, so setblock
        // fails. That shows the dimension argument picked the world each time.
        assertTrue(isError(again) && text(again).contains("Could not set the block"), text(again));
    }

    @Test
    void queryCommandSharesTheEngine() throws Exception {
        String list = text(call(session, "query_command", "{\"command\":\"list\"}"));
        // query_command goes through the same runner, so its output captures the list feedback.
        assertTrue(list.contains("There are 2 of a max of 20 players online: Steve, Alex"), list);
    }

    @Test
    void completionsSuggestNextWords() throws Exception {
        // The single leading slash is dropped and ti is completed to time.
        assertTrue(text(call(session, "get_command_completions", "{\"command\":\"/ti\"}")).contains("\n- time"));
        // The trailing space asks for the next argument, which for msg is a player name.
        String players = text(call(session, "get_command_completions", "{\"command\":\"msg \"}"));
        assertTrue(players.contains("\n- Alex") && players.contains("\n- Steve"), players);
        // Empty input completes the root literals.
        String first = text(call(session, "get_command_completions", "{\"command\":\"\"}"));
        assertTrue(first.contains("\n- list") && first.contains("\n- time"), first);
    }
}
