/*
 * Tests the endpoint's transport and session rules over real HTTP against a test server that
 * requires an auth token and has Steve online. TestServer.auth is set first so that later helper
 * calls carry the token. Idle expiry and config loading are tested without HTTP, on a
 * CommandMcpServer that is never started or on CommandMcpConfig.load directly. Only
 * endpointStopsWithTheServer has an order set, and it has the largest one, so it runs after the
 * others. It has to, because it stops the game server every other test depends on.
 */
package top.belbevel.commandmcp.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Start, session rules, SSE, auth, idle expiry, in-game broadcasts and config loading. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class McpSessionTest {

    /**
     * Header name and value pair, in the form HttpRequest headers takes.
     */
    private static final String[] BEARER = {"Authorization", "Bearer s3cret"};

    @BeforeAll
    static void startServer() throws Exception {
        // The fragment adds authToken to the test server's config, and Steve is the one online
        // player.
        TestServer.start(", \"authToken\": \"s3cret\"", "Steve");
        TestServer.auth = BEARER;
    }

    @Test
    void authTokenIsRequired() throws Exception {
        String init = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}";
        // No token, or a wrong X-Auth-Token, is rejected with 401.
        assertEquals(401, TestServer.send("POST", init).statusCode());
        assertEquals(401, TestServer.send("POST", init, "X-Auth-Token", "wrong").statusCode());
        // Both an Authorization Bearer header and X-Auth-Token are accepted when they carry the
        // token.
        assertEquals(200, TestServer.send("POST", init, BEARER).statusCode());
        assertEquals(200, TestServer.send("POST", init, "X-Auth-Token", "s3cret").statusCode());
    }

    @Test
    void foreignOriginIsRefused() throws Exception {
        String init = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}";
        // A foreign Origin is refused with 403 even when the token is right, while a localhost
        // origin on any port passes.
        assertEquals(403, TestServer.send("POST", init, TestServer.with(BEARER, "Origin", "http://evil.example")).statusCode());
        assertEquals(200, TestServer.send("POST", init, TestServer.with(BEARER, "Origin", "http://localhost:6274")).statusCode());
    }

    @Test
    void sessionLifecycle() throws Exception {
        HttpResponse<String> init = TestServer.send("POST",
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{}}", BEARER);
        // The session id comes back in a response header, not in the JSON body.
        String session = init.headers().firstValue("Mcp-Session-Id").orElseThrow();
        JsonObject result = JsonParser.parseString(init.body()).getAsJsonObject().getAsJsonObject("result");
        assertEquals("2025-06-18", result.get("protocolVersion").getAsString());
        JsonObject serverInfo = result.getAsJsonObject("serverInfo");
        assertEquals("command-mcp", serverInfo.get("name").getAsString());
        assertTrue(serverInfo.get("version").getAsString().matches("\\d+\\.\\d+\\.\\d+"), serverInfo.toString());

        String[] headers = TestServer.with(BEARER, "Mcp-Session-Id", session);
        HttpResponse<String> ping = TestServer.send("POST", "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"ping\"}", headers);
        // ping answers with an empty result object.
        assertEquals("{}", JsonParser.parseString(ping.body()).getAsJsonObject().get("result").toString());
        HttpResponse<String> note = TestServer.send("POST",
                "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}", headers);
        // A notification has no id, so it gets 202 Accepted with an empty body.
        assertEquals(202, note.statusCode());
        assertEquals("", note.body());
        HttpResponse<String> tools = TestServer.send("POST", "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/list\"}", headers);
        JsonArray toolList = JsonParser.parseString(tools.body()).getAsJsonObject()
                .getAsJsonObject("result").getAsJsonArray("tools");
        // Ten tools are listed. Index 4 is expected to be get_server_info, so the next check
        // depends on the order of the tool list.
        assertEquals(10, toolList.size());
        // get_server_info takes no arguments: its schema's properties are empty
        assertEquals("{}", toolList.get(4).getAsJsonObject().getAsJsonObject("inputSchema").get("properties").toString());

        // A request other than initialize without Mcp-Session-Id is rejected with 400.
        assertEquals(400, TestServer.send("POST", "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"ping\"}", BEARER).statusCode());
        HttpResponse<String> malformed = TestServer.send("POST", "{not json", headers);
        assertEquals(400, malformed.statusCode());
        // -32700 is the JSON-RPC parse error code.
        assertTrue(malformed.body().contains("-32700"), malformed.body());

        // DELETE ends the session; the same id is then unknown and gets 404.
        assertEquals(200, TestServer.send("DELETE", null, headers).statusCode());
        assertEquals(404, TestServer.send("POST", "{\"jsonrpc\":\"2.0\",\"id\":5,\"method\":\"ping\"}", headers).statusCode());
    }

    @Test
    void sseStreamNeedsASession() throws Exception {
        // A GET without a session cannot open the event stream.
        assertEquals(404, TestServer.send("GET", null, BEARER).statusCode());
        String session = TestServer.initialize("sse-client");
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.port + "/mcp"))
                .headers(TestServer.with(BEARER, "Mcp-Session-Id", session)).GET().build();
        // ofInputStream returns as soon as the headers arrive, so the open stream can be read line
        // by line.
        HttpResponse<InputStream> stream = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        assertEquals(200, stream.statusCode());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream.body(), StandardCharsets.UTF_8))) {
            // The stream opens with an endpoint event that names /mcp.
            assertEquals("event: endpoint", reader.readLine());
            assertEquals("data: /mcp", reader.readLine());
        }
    }

    @Test
    void playersSeeConnectAndDisconnect() throws Exception {
        String session = TestServer.initialize("tester");
        TestServer.send("DELETE", null, TestServer.with(BEARER, "Mcp-Session-Id", session));
        class_3222 steve = CommandCatalog.snapshotServer().method_3760().method_14566("Steve");
        // The disconnect message may reach Steve after DELETE returns, so the test polls every 20
        // ms for up to 5 s.
        long deadline = System.currentTimeMillis() + 5_000;
        while (!steve.receivedMessages().contains("[MCP] AI disconnected: tester") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        List<String> received = steve.receivedMessages();
        // Both broadcasts carry the client name given at initialize.
        assertTrue(received.contains("[MCP] AI connected: tester"), received.toString());
        assertTrue(received.contains("[MCP] AI disconnected: tester"), received.toString());
    }

    @Test
    void idleSessionsExpire() {
        // A server that is never started, with default config, driven only through dispatchPost.
        CommandMcpServer server = new CommandMcpServer(CommandMcpConfig.DEFAULTS);
        String session = server.dispatchPost("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}", null).sessionId();
        String ping = "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"ping\"}";
        long now = System.currentTimeMillis();
        // Sweeping at the current time keeps a session that was just used.
        server.sweepIdleSessions(now);
        assertEquals(200, server.dispatchPost(ping, session).status());
        // Sweeping a full timeout later expires the session, since its last use is at least
        // SESSION_IDLE_TIMEOUT_MILLIS before that moment.
        server.sweepIdleSessions(System.currentTimeMillis() + CommandMcpServer.SESSION_IDLE_TIMEOUT_MILLIS);
        assertEquals(404, server.dispatchPost(ping, session).status());
    }

    @Test
    void configFallsBackToDefaults(@TempDir Path dir) throws IOException {
        Path missing = dir.resolve("config/command-mcp.json");
        // The first load writes the missing file with the defaults, and the second load reads that
        // file back; both must equal DEFAULTS.
        assertEquals(CommandMcpConfig.DEFAULTS, CommandMcpConfig.load(missing));
        assertEquals(CommandMcpConfig.DEFAULTS, CommandMcpConfig.load(missing));
        Path partial = Files.writeString(dir.resolve("partial.json"), "{\"port\": 4000, \"authToken\": \"t\"}");
        assertEquals(new CommandMcpConfig("127.0.0.1", 4000, "t", true), CommandMcpConfig.load(partial));
        Path broken = Files.writeString(dir.resolve("broken.json"), "[1,");
        // "[1," is not valid JSON, so load falls back to the defaults.
        assertEquals(CommandMcpConfig.DEFAULTS, CommandMcpConfig.load(broken));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void endpointStopsWithTheServer() {
        // Stopping the game server runs the stopping handler, which stops the endpoint and clears
        // the catalog. The snapshot is then null and the port refuses connections.
        CommandCatalog.snapshotServer().stop();
        assertNull(CommandCatalog.snapshotServer());
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", TestServer.port).close());
    }
}
