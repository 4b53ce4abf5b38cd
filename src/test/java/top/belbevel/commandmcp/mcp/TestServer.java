package top.belbevel.commandmcp.mcp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in dedicated server through its launcher, as the README does, in a temporary
 * game directory whose config names a free port, and speaks HTTP to the mod's endpoint.
 */
final class TestServer {

    static Path gameDir;
    static int port;
    /** Extra request headers, e.g. the auth token, sent by {@link #initialize} and {@link #call}. */
    static String[] auth = {};

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private TestServer() {}

    /** Launches {@code net.minecraft.server.Main} with {@code config} (JSON keys besides the port). */
    static void start(String config, String... players) throws Exception {
        gameDir = Files.createTempDirectory("command-mcp-test");
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/command-mcp.json"), "{\"port\": " + port + config + "}");
        List<String> args = new ArrayList<>(List.of("--gameDir", gameDir.toString()));
        for (String player : players) {
            args.addAll(List.of("--player", player));
        }
        Thread launcher = new Thread(() -> {
            try {
                net.minecraft.server.Main.main(args.toArray(String[]::new));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "test-launcher");
        launcher.setDaemon(true);
        launcher.start();
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("MCP endpoint did not open on port " + port, e);
                }
                Thread.sleep(50);
            }
        }
    }

    /** Sends a request to {@code /mcp}; {@code headers} are name/value pairs. */
    static HttpResponse<String> send(String method, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/mcp"))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String[] with(String[] headers, String... more) {
        List<String> all = new ArrayList<>(List.of(headers));
        all.addAll(List.of(more));
        return all.toArray(String[]::new);
    }

    /** Opens a session as {@code clientName} and returns its id. */
    static String initialize(String clientName) throws Exception {
        HttpResponse<String> response = send("POST", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\","
                + "\"params\":{\"clientInfo\":{\"name\":\"" + clientName + "\"}}}", auth);
        return response.headers().firstValue("Mcp-Session-Id").orElseThrow();
    }

    /** Calls a tool and returns the JSON-RPC {@code result} (content text and isError). */
    static JsonObject call(String sessionId, String tool, String arguments) throws Exception {
        HttpResponse<String> response = send("POST", "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\","
                + "\"params\":{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}}",
                with(auth, "Mcp-Session-Id", sessionId));
        return JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("result");
    }

    static String text(JsonObject result) {
        return result.getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
    }

    static boolean isError(JsonObject result) {
        return result.get("isError").getAsBoolean();
    }
}
