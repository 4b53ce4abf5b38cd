/*
 * Runs an MCP endpoint over HTTP that keeps client sessions, answers JSON-RPC messages and exposes
 * Minecraft command and datapack tools. A POST passes through handleExchange's origin and token
 * checks to handlePost. dispatchPost then parses the body, checks the sessions map and routes to
 * initialize or toolsCall, and the returned PostResult becomes the HTTP reply. A GET parks a pool
 * thread on an SseStream held in the streams list until that stream closes. The sessions map and
 * streams list are shared by the HTTP pool and one scheduler thread, which writes keepalives and
 * expires idle sessions; stop tears down streams, scheduler, listener and pool in that order.
 */
package top.belbevel.commandmcp.mcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

import top.belbevel.commandmcp.CommandMcpMod;

/**
 * A minimal MCP server over Streamable HTTP, implemented directly on JDK
 * {@link com.sun.net.httpserver.HttpServer} + Gson, speaking JSON-RPC 2.0.
 *
 * <p>One endpoint ({@value #ENDPOINT_PATH}) serves POST (client messages),
 * GET (open an SSE stream) and DELETE (terminate a session). This implements
 * the subset a tools-only server needs: initialization with
 * {@code Mcp-Session-Id}, request/response correlation, notification
 * handling (202 + empty body), and 400/404 semantics.
 *
 * <p>Threading: HTTP requests run on a daemon thread pool; GET streams stay
 * open, and a scheduler emits keepalive comments, reaps streams whose client
 * disappeared and expires idle sessions. Streams are capped at
 * {@link #MAX_SSE_STREAMS}, and sessions untouched for
 * {@link #SESSION_IDLE_TIMEOUT_MILLIS} are expired.
 */
public final class CommandMcpServer {

    /**
     * Only this exact path is served; handleExchange returns 404 for deeper paths that the context
     * would otherwise match.
     */
    public static final String ENDPOINT_PATH = "/mcp";

    /** Advertised MCP protocol version. */
    public static final String PROTOCOL_VERSION = "2025-06-18";

    /**
     * Reported as serverInfo.name in the initialize result.
     */
    public static final String SERVER_NAME = "command-mcp";

    // JSON-RPC 2.0 error codes
    public static final int PARSE_ERROR = -32700;
    /**
     * Used for non-object bodies, for messages whose method is missing or blank, and for calls
     * without a session header, each with HTTP 400.
     */
    public static final int INVALID_REQUEST = -32600;
    /**
     * Sent with HTTP status 200, so the client reads it as a JSON-RPC error rather than a
     * transport failure.
     */
    public static final int METHOD_NOT_FOUND = -32601;
    /**
     * Returned with HTTP 200 for a missing tool name, an unknown tool, and mistyped command, path
     * or content arguments.
     */
    public static final int INVALID_PARAMS = -32602;
    /**
     * Only the catch-all in handleExchange uses this, paired with HTTP 500.
     */
    public static final int INTERNAL_ERROR = -32603;
    /** Implementation-defined: missing or unknown {@code Mcp-Session-Id}. */
    public static final int SESSION_ERROR = -32001;

    /**
     * Interval between SSE keepalive comments; a failed write also detects a
     * vanished client and closes the stream so its thread is reclaimed.
     */
    static final long SSE_KEEPALIVE_MILLIS = 15_000L;

    /** Cap on simultaneously open GET/SSE streams (each pins a pool thread). */
    static final int MAX_SSE_STREAMS = 8;

    /** Sessions untouched for this long are expired by the idle sweep. */
    static final long SESSION_IDLE_TIMEOUT_MILLIS = 60L * 60L * 1000L;

    /** How often idle sessions are swept. */
    static final long SESSION_SWEEP_MILLIS = 60_000L;

    /** SSE comment line; keeps the stream alive through idle proxies. */
    private static final String SSE_KEEPALIVE_CHUNK = ": keepalive\n\n";

    /**
     * Supplies the bind host and port, the optional auth token and the datapackWrite switch.
     */
    private final CommandMcpConfig config;
    /**
     * Keyed by the random UUID handed out by initialize; read and changed concurrently by HTTP
     * threads and the scheduler thread.
     */
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so the scheduler and closeSessionStreams can iterate a snapshot while HTTP
     * threads add or remove streams, with no ConcurrentModificationException.
     */
    private final List<SseStream> streams = new CopyOnWriteArrayList<>();

    /**
     * Set once by stop and never cleared; handleGet reads it to refuse new streams after shutdown
     * begins.
     */
    private volatile boolean stopping;
    /**
     * Volatile so port() and stop see what startHttp wrote on another thread; stop nulls these out
     * so later calls find nothing left to shut down.
     */
    private volatile HttpServer httpServer;
    private volatile ExecutorService httpExecutor;
    private volatile ScheduledExecutorService scheduler;

    /**
     * Builds an instance with no listener or scheduler; dispatchPost and sweepIdleSessions work on
     * the maps even if startHttp never runs.
     */
    CommandMcpServer(CommandMcpConfig config) {
        this.config = config;
    }

    /**
     * Binds and starts serving before returning; an IOException from binding propagates to the
     * caller.
     */
    public static CommandMcpServer start(CommandMcpConfig config) throws IOException {
        CommandMcpServer server = new CommandMcpServer(config);
        server.startHttp();
        return server;
    }

    private void startHttp() throws IOException {
        // The cached pool adds a thread per concurrent request, which matters because each open
        // SSE stream holds its thread until closed; daemon threads do not keep the JVM alive.
        httpExecutor = Executors.newCachedThreadPool(daemonThreadFactory("command-mcp-http"));
        // Backlog 0 lets the JDK choose its default queue length; port 0 makes the OS pick a free
        // port, readable later through port().
        httpServer = HttpServer.create(new InetSocketAddress(config.host(), config.port()), 0);
        httpServer.setExecutor(httpExecutor);
        // Contexts match by path prefix, so /mcp/anything also lands in handleExchange, which
        // rejects it.
        httpServer.createContext(ENDPOINT_PATH, this::handleExchange);
        httpServer.start();

        // One scheduler thread runs both periodic jobs, so a keepalive pass and an idle sweep
        // never overlap.
        scheduler = Executors.newSingleThreadScheduledExecutor(daemonThreadFactory("command-mcp-sse"));
        scheduler.scheduleAtFixedRate(this::sendKeepalives,
                SSE_KEEPALIVE_MILLIS, SSE_KEEPALIVE_MILLIS, TimeUnit.MILLISECONDS);
        // Each sweep passes the current wall-clock time, the same clock that touchSession writes
        // into lastActive.
        scheduler.scheduleAtFixedRate(() -> sweepIdleSessions(System.currentTimeMillis()),
                SESSION_SWEEP_MILLIS, SESSION_SWEEP_MILLIS, TimeUnit.MILLISECONDS);

        // Read back after start so the log shows the actual port when 0 was configured.
        InetSocketAddress address = httpServer.getAddress();
        CommandMcpMod.LOGGER.info("Command MCP server listening on http://{}:{}{}{}",
                address.getHostString(), address.getPort(), ENDPOINT_PATH,
                config.hasAuthToken() ? " (auth token required)" : "");
    }

    /** Bound port (supports {@code port=0} auto-assignment); -1 if not started. */
    int port() {
        // Copied to a local so a concurrent stop nulling the field cannot cause a
        // NullPointerException between the check and the use.
        HttpServer current = httpServer;
        return current == null ? -1 : current.getAddress().getPort();
    }

    /**
     * Stops serving. HttpServer.stop waits up to one second for in-flight
     * requests.
     */
    public synchronized void stop() {
        // This check-and-set runs under the monitor, so repeated or concurrent calls perform the
        // teardown only once.
        if (stopping) {
            return;
        }
        stopping = true;

        // Closing streams first counts down each latch, so GET threads parked in awaitEnd return
        // before the HTTP server waits for in-flight exchanges.
        for (SseStream stream : streams) {
            stream.close();
        }
        streams.clear();
        // With sessions dropped, any POST arriving during shutdown fails touchSession and gets
        // 404.
        sessions.clear();

        ScheduledExecutorService currentScheduler = scheduler;
        if (currentScheduler != null) {
            scheduler = null;
            // shutdownNow cancels both periodic tasks and interrupts a run in progress.
            currentScheduler.shutdownNow();
        }
        HttpServer current = httpServer;
        if (current != null) {
            httpServer = null;
            current.stop(1);
        }
        ExecutorService executor = httpExecutor;
        if (executor != null) {
            httpExecutor = null;
            // Runs after the listener stops, so no new exchange is handed to a dead pool.
            executor.shutdownNow();
        }
        CommandMcpMod.LOGGER.info("Command MCP server stopped.");
    }

    // ---------- HTTP plumbing ----------

    private void handleExchange(HttpExchange exchange) {
        try {
            // Rejection order is path, then Origin, then auth token, then HTTP method, so a
            // foreign page gets 403 even when it carries a valid token.
            if (!ENDPOINT_PATH.equals(exchange.getRequestURI().getPath())) {
                respond(exchange, 404, null, null);
                return;
            }
            if (!localOrigin(header(exchange, "Origin"))) {
                respondJson(exchange, 403, errorResponse(null, SESSION_ERROR, "Forbidden: origin not allowed."));
                return;
            }
            if (!authorized(exchange)) {
                CommandMcpMod.LOGGER.debug("Rejected unauthorized {} request from {}",
                        exchange.getRequestMethod(), exchange.getRemoteAddress());
                // Tells the client which scheme to retry with after a 401.
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"command-mcp\"");
                respondJson(exchange, 401,
                        errorResponse(null, SESSION_ERROR, "Unauthorized: missing or invalid auth token."));
                return;
            }
            switch (exchange.getRequestMethod()) {
                case "POST" -> handlePost(exchange);
                case "GET" -> handleGet(exchange);
                case "DELETE" -> handleDelete(exchange);
                // Any other method, HEAD and OPTIONS included, gets 405 with an Allow list.
                default -> {
                    exchange.getResponseHeaders().set("Allow", "GET, POST, DELETE");
                    respond(exchange, 405, null, null);
                }
            }
        } catch (Exception e) {
            CommandMcpMod.LOGGER.warn("Error handling MCP request: {}", e.toString());
            // If headers were already sent, as on an open SSE stream, this second send fails and
            // the quiet variant drops the IOException.
            respondJsonQuietly(exchange, 500, errorResponse(null, INTERNAL_ERROR, "Internal error: " + e));
        } finally {
            // Closing here ends every exchange, including GET streams once awaitEnd has returned.
            exchange.close();
        }
    }

    /**
     * Guards against DNS rebinding: a web page's request names the page's origin, and only
     * pages served from this machine are let in. Clients outside a browser send no Origin.
     */
    private static boolean localOrigin(String origin) {
        if (origin == null) {
            return true;
        }
        try {
            // getHost keeps brackets on IPv6 literals, hence the comparison with "[::1]"; the port
            // is ignored, and text with no host yields null and is refused.
            String host = URI.create(origin).getHost();
            return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Checks the configured auth token, constant-time. Accepts
     * {@code Authorization: Bearer <token>} or an {@code X-Auth-Token} header.
     * When no token is configured, every request passes.
     */
    private boolean authorized(HttpExchange exchange) {
        if (!config.hasAuthToken()) {
            return true;
        }
        String token = null;
        List<String> authorization = exchange.getRequestHeaders().get("Authorization");
        if (authorization != null && !authorization.isEmpty()) {
            // Only the first Authorization header is read. Example: "Bearer  abc " trims to
            // "Bearer  abc", whose length 11 passes the > 7 test, and substring(7).trim() gives
            // "abc"; a bare "Bearer" trims to length 6 and falls through.
            String value = authorization.get(0).trim();
            // The scheme is compared case-insensitively, so "bearer abc" is accepted too.
            if (value.length() > 7 && value.regionMatches(true, 0, "Bearer ", 0, 7)) {
                token = value.substring(7).trim();
            }
        }
        // X-Auth-Token is consulted only when Authorization yielded no bearer token, so a
        // malformed Authorization header does not block it.
        if (token == null) {
            List<String> custom = exchange.getRequestHeaders().get("X-Auth-Token");
            if (custom != null && !custom.isEmpty()) {
                token = custom.get(0).trim();
            }
        }
        if (token == null) {
            return false;
        }
        // Both sides are compared as UTF-8 bytes; a length mismatch returns false.
        return MessageDigest.isEqual(
                config.authToken().getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8));
    }

    private void handlePost(HttpExchange exchange) throws IOException {
        String body;
        // The whole body is read into memory before parsing, and try-with-resources closes the
        // request stream.
        try (InputStream input = exchange.getRequestBody()) {
            body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Transport work stays here and JSON-RPC logic in dispatchPost, which sees only the body
        // text and the session header.
        PostResult result = dispatchPost(body, header(exchange, "Mcp-Session-Id"));
        // A null body comes only from PostResult.accepted, giving a 202 with no content.
        if (result.body() == null) {
            respond(exchange, result.status(), null, null);
            return;
        }
        // Only initialize sets a session id, so only its response carries the header.
        if (result.sessionId() != null) {
            exchange.getResponseHeaders().set("Mcp-Session-Id", result.sessionId());
        }
        respondJson(exchange, result.status(), result.body());
    }

    /**
     * Opens an SSE stream and parks on it until the stream is closed: by the
     * server stopping, the session ending, or a failed keepalive write.
     */
    private void handleGet(HttpExchange exchange) throws IOException {
        // No new streams once stop has begun, since stop has already closed the ones it knew
        // about.
        if (stopping) {
            respondJson(exchange, 503, errorResponse(null, SESSION_ERROR, "Server is stopping."));
            return;
        }
        String sessionId = header(exchange, "Mcp-Session-Id");
        // The GET must carry a session created by initialize.
        if (sessionId == null || !sessions.containsKey(sessionId)) {
            respondJson(exchange, 404,
                    errorResponse(null, SESSION_ERROR, "Unknown or missing session; call initialize first."));
            return;
        }
        // Each stream holds a pool thread until it closes; once MAX_SSE_STREAMS are open, further
        // GETs get 503.
        if (streams.size() >= MAX_SSE_STREAMS) {
            respondJson(exchange, 503, errorResponse(null, SESSION_ERROR,
                    "Too many open SSE streams; terminate idle sessions with DELETE /mcp and retry."));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        // Length 0 selects chunked transfer, so the body can stay open indefinitely.
        exchange.sendResponseHeaders(200, 0); // chunked

        SseStream stream = new SseStream(sessionId, exchange.getResponseBody());
        // The stream is registered before the recheck below, so either the recheck sees the
        // session gone or a later terminateSession finds this stream in the list and closes it.
        streams.add(stream);
        try {
            // Covers a DELETE or expiry that ran between the first check and the add; without it
            // the stream could miss closeSessionStreams and stay parked.
            if (sessions.containsKey(sessionId)) {
                // The first event names the POST endpoint; if this write fails the IOException
                // propagates, and the finally still unregisters and closes the stream.
                stream.write("event: endpoint\ndata: " + ENDPOINT_PATH + "\n\n");
            } else {
                stream.close();
            }
            // Blocks this pool thread until close counts down the latch, from stop, session end or
            // a failed keepalive.
            stream.awaitEnd(); // parked until close() or server stop
        } catch (InterruptedException e) {
            // Restores the interrupt flag, as when the pool is shut down with shutdownNow.
            Thread.currentThread().interrupt();
        } finally {
            // Removal and close are both idempotent, so running them after another path has closed
            // the stream does no harm.
            streams.remove(stream);
            stream.close();
        }
    }

    private void handleDelete(HttpExchange exchange) throws IOException {
        String sessionId = header(exchange, "Mcp-Session-Id");
        // A missing header and an unknown id both lead to 404.
        Session removed = sessionId == null ? null : terminateSession(sessionId);
        if (removed == null) {
            respondJson(exchange, 404, errorResponse(null, SESSION_ERROR, "Unknown or missing session."));
            return;
        }
        CommandMcpMod.LOGGER.info("MCP session terminated: {}", sessionId);
        // Uses the client name recorded at initialize.
        notifySessionEvent(class_124.field_1054, "AI disconnected: " + removed.clientName);
        respond(exchange, 200, null, null);
    }

    /**
     * Refreshes a session's idle clock (called for every POST the session
     * sends), together with its existence check. Returns false if the session
     * is gone.
     */
    private boolean touchSession(String sessionId) {
        // computeIfPresent updates the clock atomically with the existence check, so a session
        // removed concurrently is not revived; null means absent.
        return sessions.computeIfPresent(sessionId, (id, session) -> {
            session.lastActive = System.currentTimeMillis();
            return session;
        }) != null;
    }

    /** Removes a session and closes its SSE streams; returns the removed session. */
    private Session terminateSession(String sessionId) {
        // Only the caller that actually removes the session closes streams and gets a non-null
        // result, so two concurrent DELETEs produce one 200 and one 404.
        Session removed = sessions.remove(sessionId);
        if (removed != null) {
            closeSessionStreams(sessionId);
        }
        return removed;
    }

    private void closeSessionStreams(String sessionId) {
        // Iterates a snapshot, so removing from the copy-on-write list inside the loop is allowed;
        // every stream of the session is matched by id and closed.
        for (SseStream stream : streams) {
            if (stream.sessionId.equals(sessionId)) {
                streams.remove(stream);
                stream.close();
            }
        }
    }

    /**
     * Expires sessions idle past {@link #SESSION_IDLE_TIMEOUT_MILLIS}: a client
     * that never sends DELETE would otherwise leave its session (and SSE
     * stream) open forever.
     */
    void sweepIdleSessions(long now) {
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            // Example: lastActive 10,000 and now 3,610,000 differ by exactly 3,600,000, which is
            // not below the timeout, so the session expires, while one millisecond less keeps it;
            // with a sweep each minute, an idle session can last up to about 61 minutes.
            if (now - entry.getValue().lastActive < SESSION_IDLE_TIMEOUT_MILLIS) {
                continue;
            }
            // The two-argument remove succeeds only while the key still maps to this same Session,
            // so a concurrent terminateSession is not repeated and no second notification is sent.
            if (sessions.remove(entry.getKey(), entry.getValue())) {
                CommandMcpMod.LOGGER.info("MCP session expired after {}s idle: {}",
                        SESSION_IDLE_TIMEOUT_MILLIS / 1000, entry.getKey());
                closeSessionStreams(entry.getKey());
                notifySessionEvent(class_124.field_1080,
                        "AI disconnected (session idle timeout): " + entry.getValue().clientName);
            }
        }
    }

    /** Writes a keepalive to every open stream; a failed write reaps the stream. */
    private void sendKeepalives() {
        // Runs on the scheduler thread; iterating a snapshot lets streams be added or removed
        // meanwhile.
        for (SseStream stream : streams) {
            try {
                // Writing to a closed stream throws IOException, so streams closed elsewhere are
                // pruned here as well.
                stream.write(SSE_KEEPALIVE_CHUNK);
            } catch (IOException | RuntimeException e) {
                streams.remove(stream);
                stream.close();
            }
        }
    }

    /** Outcome of an HTTP POST: status, optional JSON body, optional new session id. */
    record PostResult(int status, JsonObject body, String sessionId) {

        /**
         * A null body marks a notification reply, which handlePost sends without content.
         */
        static PostResult accepted() {
            return new PostResult(202, null, null);
        }

        /**
         * HTTP 200 with a result envelope and no session header.
         */
        static PostResult ok(JsonElement id, JsonObject result) {
            return new PostResult(200, response(id, result), null);
        }

        /**
         * status is the HTTP code, separate from the JSON-RPC code; method-level errors use 200
         * and transport-level ones 400 or 404.
         */
        static PostResult error(int status, JsonElement id, int code, String message) {
            return new PostResult(status, errorResponse(id, code, message), null);
        }
    }

    /**
     * Transport-free core of JSON-RPC handling: parses {@code requestBody},
     * routes it, and returns what the POST handler should answer.
     */
    PostResult dispatchPost(String requestBody, String sessionId) {
        JsonElement parsed;
        try {
            // A null body is treated as empty text; both exception types become a 400 with
            // PARSE_ERROR and a null id.
            parsed = JsonParser.parseString(requestBody == null ? "" : requestBody);
        } catch (JsonParseException | IllegalStateException e) {
            return PostResult.error(400, null, PARSE_ERROR, "Parse error: " + e.getMessage());
        }
        // Anything but an object, such as an array, string or number, gets 400.
        if (!parsed.isJsonObject()) {
            // Batching (arrays) is not supported.
            return PostResult.error(400, null, INVALID_REQUEST,
                    "Invalid Request: expected a single JSON-RPC 2.0 object (batching is not supported).");
        }
        JsonObject message = parsed.getAsJsonObject();
        // optString turns any primitive into text, so a numeric method such as 5 becomes "5" and
        // ends in METHOD_NOT_FOUND.
        String method = optString(message, "method");
        // A message with no method, such as a client response, gets its id echoed in the 400
        // error.
        if (method == null || method.isBlank()) {
            // Messages without a method (such as client responses) are rejected.
            return PostResult.error(400, message.get("id"), INVALID_REQUEST, "Invalid Request: missing 'method'.");
        }
        JsonElement id = message.get("id");
        // A missing id and an explicit null id both make the message a notification.
        boolean isRequest = id != null && !id.isJsonNull();

        // initialize runs before any session check because it creates the session; it is answered
        // even without an id.
        if ("initialize".equals(method)) {
            return initialize(id, paramsOf(message));
        }
        // Every other method requires the header, or it gets 400.
        if (sessionId == null || sessionId.isBlank()) {
            return PostResult.error(400, id, INVALID_REQUEST,
                    "Invalid Request: missing Mcp-Session-Id header; call initialize first.");
        }
        // Refreshes the idle clock as a side effect, so each accepted POST, notifications
        // included, postpones expiry.
        if (!touchSession(sessionId)) {
            // Terminated or unknown session ids get a 404.
            return PostResult.error(404, id, SESSION_ERROR, "Unknown or expired session; call initialize again.");
        }
        // Notifications get 202 only after the session checks pass.
        if (!isRequest) {
            // Any notification: accepted without a response body.
            return PostResult.accepted();
        }
        return switch (method) {
            case "ping" -> PostResult.ok(id, new JsonObject());
            case "tools/list" -> PostResult.ok(id, toolsListResult());
            case "tools/call" -> toolsCall(id, paramsOf(message));
            // Unknown methods keep HTTP 200 and report METHOD_NOT_FOUND in the JSON-RPC error.
            default -> PostResult.error(200, id, METHOD_NOT_FOUND, "Method not found: " + method);
        };
    }

    /** Starts a session and answers the handshake; broadcasts the event in game. */
    private PostResult initialize(JsonElement id, JsonObject params) {
        // Each initialize creates a fresh session; calling it again does not reuse or end an
        // earlier one.
        String clientName = clientNameOf(params);
        String sessionId = UUID.randomUUID().toString();
        // Stored before the reply, so a client acting on the returned id finds its session.
        sessions.put(sessionId, new Session(clientName, System.currentTimeMillis()));

        JsonObject result = new JsonObject();
        result.addProperty("protocolVersion", PROTOCOL_VERSION);
        JsonObject capabilities = new JsonObject();
        JsonObject tools = new JsonObject();
        // false because toolsListResult returns the same fixed set on every call.
        tools.addProperty("listChanged", false);
        capabilities.add("tools", tools);
        result.add("capabilities", capabilities);
        JsonObject serverInfo = new JsonObject();
        serverInfo.addProperty("name", SERVER_NAME);
        // Taken from the mod metadata, or "unknown".
        serverInfo.addProperty("version", modVersion());
        result.add("serverInfo", serverInfo);

        CommandMcpMod.LOGGER.info("MCP session initialized: {} ({})", sessionId, clientName);
        notifySessionEvent(class_124.field_1060, "AI connected: " + clientName);
        // Carries sessionId so handlePost adds the Mcp-Session-Id header.
        return new PostResult(200, response(id, result), sessionId);
    }

    /** The client's self-reported name from {@code initialize} params, or "unknown client". */
    static String clientNameOf(JsonObject params) {
        // Each step must match: clientInfo an object and name a string primitive. Example: a name
        // of "  " trims to empty and gives "unknown client", as does a numeric name.
        if (params.get("clientInfo") instanceof JsonObject info
                && info.get("name") instanceof JsonPrimitive primitive
                && primitive.isString()) {
            String name = primitive.getAsString().trim();
            if (!name.isEmpty()) {
                return name;
            }
        }
        return "unknown client";
    }

    /** Broadcasts an MCP session event to all players. */
    private static void notifySessionEvent(class_124 color, String message) {
        // Nothing is broadcast when CommandCatalog has no server or when method_3750 returns true.
        MinecraftServer server = CommandCatalog.snapshotServer();
        if (server == null || server.method_3750()) {
            return;
        }
        // Built on the calling HTTP or scheduler thread; only the send runs on the server thread.
        class_2561 component = class_2561.method_43470("[MCP] ")
                .method_27695(class_124.field_1067, color)
                .method_10852(class_2561.method_43470(message)
                        .method_27692(color));
        try {
            // execute queues the send onto the server's own thread, and method_3750 is checked
            // again there because state may change while the task waits.
            server.execute(() -> {
                if (!server.method_3750()) {
                    server.method_3760().method_43514(component, false);
                }
            });
        } catch (RuntimeException e) {
            // Server is stopping/stopped (RejectedExecution); the broadcast is best-effort.
            CommandMcpMod.LOGGER.debug("Failed to broadcast MCP session event: {}", e.toString());
        }
    }

    /** Per-session bookkeeping: the client's self-reported name and idle clock. */
    private static final class Session {
        /**
         * Taken from the initialize params and never changed.
         */
        final String clientName;
        /**
         * Volatile because HTTP threads write it in touchSession while the scheduler thread reads
         * it in sweepIdleSessions.
         */
        volatile long lastActive;

        Session(String clientName, long now) {
            this.clientName = clientName;
            this.lastActive = now;
        }
    }

    /**
     * Built fresh on each tools/list. Every name here must also appear in the toolsCall switch,
     * and the required lists mirror the argument checks there.
     */
    private JsonObject toolsListResult() {
        JsonArray tools = new JsonArray();
        // An empty required list leaves the required key out of the schema.
        tools.add(tool("list_commands",
                "Search registered Minecraft commands (vanilla and mods) by name/alias or help text. "
                        + "Returns name, aliases and usage templates without executing anything.",
                listCommandsSchema(), List.of()));
        // execute_command and query_command share one schema and one handler and differ only in
        // description text.
        tools.add(tool("execute_command",
                "Execute a Minecraft command as the console (OP level 4) on the server main thread and "
                        + "return the captured output. Syntax errors, unknown commands, offline players and "
                        + "timeouts return readable errors (isError=true).",
                commandSchema("Command to execute, with or without a leading '/'."), List.of("command")));
        tools.add(tool("query_command",
                "Run a read-only query command (e.g. /list, /time query daytime, /locate structure, "
                        + "/data get). Shares the execution engine with execute_command; failures such as "
                        + "unknown targets surface through the command's own error output (isError=true).",
                commandSchema("Query command to run, with or without a leading '/'."), List.of("command")));
        tools.add(tool("get_command_completions",
                "Return Tab-completion suggestions for a partial command string, matching in-game Tab "
                        + "completion (includes argument values and player names).",
                completionsSchema(), List.of("command")));
        // An empty property object means the tool takes no arguments.
        tools.add(tool("get_server_info",
                "Get the game environment before writing datapacks: Minecraft version, data pack "
                        + "pack_format, the directory layout used by this version (PLURAL directory names "
                        + "like functions/ and loot_tables/), the world datapacks folder path and loaded "
                        + "mods. Call this first when unsure about version-specific syntax, pack_format "
                        + "or layout.",
                new JsonObject(), List.of()));
        tools.add(tool("list_datapacks",
                "List datapacks in the world's datapacks folder: name, type (folder or zip), enabled "
                        + "state, pack.mcmeta presence and the namespaces each pack provides. Zipped packs "
                        + "are listed but cannot be read or written.",
                new JsonObject(), List.of()));
        tools.add(tool("read_datapack_file",
                "Read a UTF-8 text file inside the world's datapacks folder. Use list_datapacks to "
                        + "discover pack names first. Binary .nbt files and files larger than 1 MiB are rejected.",
                datapackPathSchema(), List.of("path")));
        // Requires path and content, both checked as strings in toolsCall.
        tools.add(tool("write_datapack_file",
                "Write (create or overwrite) a UTF-8 text file inside the world's datapacks folder, "
                        + "creating parent directories as needed; a missing pack.mcmeta (pack_format 15) "
                        + "is created automatically for the enclosing pack. After writing, call "
                        + "reload_datapacks to apply; a newly created datapack may additionally need "
                        + "'/datapack enable \"file/<name>\"' via execute_command.",
                datapackWriteSchema(), List.of("path", "content")));
        tools.add(tool("delete_datapack_file",
                "Delete a file or directory (recursively) inside the world's datapacks folder; the "
                        + "folder itself cannot be deleted. Run reload_datapacks afterwards to apply.",
                datapackPathSchema(), List.of("path")));
        tools.add(tool("reload_datapacks",
                "Reload datapacks now and WAIT for the reload to finish, then report the result: "
                        + "success or failure plus any warnings/errors captured from the server log "
                        + "during the reload, such as .mcfunction syntax errors with locations, loot "
                        + "table / advancement JSON errors and incompatible pack_format rejections. "
                        + "Newly written files and newly added packs join the game automatically. "
                        + "Always call this after write_datapack_file or delete_datapack_file to load "
                        + "and validate the changes; fix reported errors and repeat.",
                new JsonObject(), List.of()));

        // Wrapped as an object whose tools key holds the array.
        JsonObject result = new JsonObject();
        result.add("tools", tools);
        return result;
    }

    /**
     * tools/call: validates the arguments, runs the tool and wraps the outcome
     * as MCP tool-call content. Tool-level failures are reported in-band via
     * {@code isError} so the model sees them.
     */
    private PostResult toolsCall(JsonElement id, JsonObject params) {
        // paramsOf supplies an empty object when params is absent, so the result is a missing-name
        // error; a numeric name is taken as its text.
        String name = optString(params, "name");
        if (name == null || name.isBlank()) {
            return PostResult.error(200, id, INVALID_PARAMS, "Invalid params: missing tool 'name'.");
        }
        // Absent or non-object arguments become an empty object, so the checks below report the
        // required values as missing.
        JsonObject args = params.get("arguments") instanceof JsonObject object ? object : new JsonObject();
        // These type checks run before dispatch so the getAsString calls in the handlers cannot
        // fail; a number such as 5 is a primitive but not a string and is rejected.
        if (("execute_command".equals(name) || "query_command".equals(name)
                || "get_command_completions".equals(name))
                && !(args.get("command") instanceof JsonPrimitive primitive && primitive.isString())) {
            return PostResult.error(200, id, INVALID_PARAMS, "Invalid params: 'command' must be a string.");
        }
        if (("read_datapack_file".equals(name) || "delete_datapack_file".equals(name))
                && !(args.get("path") instanceof JsonPrimitive primitive && primitive.isString())) {
            return PostResult.error(200, id, INVALID_PARAMS, "Invalid params: 'path' must be a string.");
        }
        if ("write_datapack_file".equals(name)) {
            if (!(args.get("path") instanceof JsonPrimitive primitive && primitive.isString())) {
                return PostResult.error(200, id, INVALID_PARAMS, "Invalid params: 'path' must be a string.");
            }
            if (!(args.get("content") instanceof JsonPrimitive contentValue && contentValue.isString())) {
                return PostResult.error(200, id, INVALID_PARAMS, "Invalid params: 'content' must be a string.");
            }
        }

        // Each branch yields a ToolOutcome; the default null marks an unknown tool.
        ToolOutcome outcome = switch (name) {
            case "list_commands" -> listCommands(args);
            case "execute_command", "query_command" -> executeCommand(args);
            case "get_command_completions" -> completions(args);
            case "get_server_info" -> datapack(DatapackStore.serverInfo());
            case "list_datapacks" -> datapack(DatapackStore.list());
            // Reading, like list and reload, is not gated by datapackWrite; write and delete are.
            case "read_datapack_file" -> datapack(DatapackStore.read(args.get("path").getAsString()));
            case "write_datapack_file" -> datapackWrite(args);
            case "delete_datapack_file" -> datapackDelete(args);
            case "reload_datapacks" -> datapack(DatapackStore.reload());
            default -> null;
        };
        if (outcome == null) {
            // Unknown names skip all the argument checks above and end here.
            return PostResult.error(200, id, INVALID_PARAMS, "Unknown tool: " + name);
        }

        // The outcome becomes a single text item; isError separates tool failure from success
        // while the JSON-RPC reply itself stays a result.
        JsonObject content = new JsonObject();
        content.addProperty("type", "text");
        content.addProperty("text", outcome.text());
        JsonArray contentArray = new JsonArray();
        contentArray.add(content);
        JsonObject result = new JsonObject();
        result.add("content", contentArray);
        result.addProperty("isError", outcome.isError());
        return PostResult.ok(id, result);
    }

    private ToolOutcome listCommands(JsonObject args) {
        // Without a server snapshot the catalog is treated as not built.
        if (CommandCatalog.snapshotServer() == null) {
            return ToolOutcome.error("Command catalog is not built (server not running).");
        }
        String nameQuery = optString(args, "name_query");
        String helpQuery = optString(args, "help_query");
        Integer limit = optInteger(args, "limit");
        // Example: absent, 0 or -3 all become 50, a non-numeric string makes optInteger return
        // null and also becomes 50, and 10 stays 10.
        int effectiveLimit = limit == null || limit <= 0 ? 50 : limit;
        List<CommandCatalog.CommandInfo> matches = CommandCatalog.search(nameQuery, helpQuery, effectiveLimit);
        // A search result is never flagged as an error, even when empty.
        return new ToolOutcome(false, formatCommandList(matches, effectiveLimit));
    }

    /** Shared by execute_command and query_command. */
    private ToolOutcome executeCommand(JsonObject args) {
        // toolsCall has already ensured this is a string.
        String command = args.get("command").getAsString();
        // Validate locally before executing.
        CommandValidator.ValidationResult validation = CommandValidator.validate(command);
        // An invalid command returns the validator's message as a tool error and never reaches
        // CommandRunner.
        if (!validation.valid()) {
            return ToolOutcome.error(validation.message());
        }
        CommandRunner.Position position = null;
        JsonElement positionElement = args.get("position");
        // JSON null counts as absent; any other value must parse, or the call fails.
        if (positionElement != null && !positionElement.isJsonNull()) {
            position = parsePosition(positionElement);
            if (position == null) {
                return ToolOutcome.error("Invalid 'position': expected an object with numeric x / y / z.");
            }
        }
        // source_player and dimension are passed as null when absent, and a numeric value is
        // passed as its text.
        CommandRunner.Result result = CommandRunner.execute(
                command, optString(args, "source_player"), position, optString(args, "dimension"));
        String text = result.message();
        // Example: message "Done" with output lines "a" and "b" gives "Done\na\nb"; empty output
        // leaves the message unchanged.
        if (!result.output().isEmpty()) {
            text = text + "\n" + String.join("\n", result.output());
        }
        // isError is the inverse of the runner's success flag.
        return new ToolOutcome(!result.success(), text);
    }

    private ToolOutcome completions(JsonObject args) {
        String command = args.get("command").getAsString();
        CommandCatalog.CompletionResult result = CommandCatalog.complete(command);
        // The message heads the text and each suggestion follows on its own dash-prefixed line;
        // isError stays false even with no suggestions.
        StringBuilder text = new StringBuilder(result.message());
        for (String suggestion : result.suggestions()) {
            text.append("\n- ").append(suggestion);
        }
        return new ToolOutcome(false, text.toString());
    }

    // ---------- Datapack tools ----------

    private ToolOutcome datapackWrite(JsonObject args) {
        // Write and delete share this gate and return a tool error when it is off.
        if (!config.datapackWrite()) {
            return ToolOutcome.error("Datapack writing is disabled in config (datapackWrite=false).");
        }
        return datapack(DatapackStore.write(args.get("path").getAsString(), args.get("content").getAsString()));
    }

    private ToolOutcome datapackDelete(JsonObject args) {
        if (!config.datapackWrite()) {
            return ToolOutcome.error("Datapack writing is disabled in config (datapackWrite=false).");
        }
        return datapack(DatapackStore.delete(args.get("path").getAsString()));
    }

    /**
     * Inverts DatapackStore's ok flag into isError and keeps its text unchanged.
     */
    private static ToolOutcome datapack(DatapackStore.Outcome outcome) {
        return new ToolOutcome(!outcome.ok(), outcome.text());
    }

    /** Tool-level outcome: text result plus an in-band error flag. */
    record ToolOutcome(boolean isError, String text) {
        /**
         * Shorthand for failures; successes use the constructor directly.
         */
        static ToolOutcome error(String message) {
            return new ToolOutcome(true, message);
        }
    }

    static String formatCommandList(List<CommandCatalog.CommandInfo> matches, int effectiveLimit) {
        // An empty list gets a fixed message with no count.
        if (matches.isEmpty()) {
            return "No commands found matching the given filters.";
        }
        StringBuilder text = new StringBuilder("Found ").append(matches.size()).append(" command(s).");
        // Reaching the limit is treated as possibly truncated. Example: limit 50 with 50 matches
        // adds the hint, while 49 matches do not.
        if (matches.size() >= effectiveLimit) {
            text.append(" Result limited to ").append(effectiveLimit)
                    .append("; raise 'limit' or refine the filters to see more.");
        }
        for (CommandCatalog.CommandInfo info : matches) {
            // Each entry becomes a block separated by a blank line and headed "== /name ==",
            // followed by its help text.
            text.append("\n\n== /").append(info.name()).append(" ==\n").append(info.help());
        }
        return text.toString();
    }

    private static CommandRunner.Position parsePosition(JsonElement element) {
        // Arrays, numbers and other non-objects are rejected.
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        // A missing coordinate makes get return null and throw NullPointerException, and a
        // non-numeric value throws NumberFormatException; both are caught and give null. Example:
        // {"x":1,"y":64} fails for lack of z.
        try {
            return new CommandRunner.Position(
                    object.get("x").getAsDouble(),
                    object.get("y").getAsDouble(),
                    object.get("z").getAsDouble());
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------- JSON schema fragments ----------

    private static JsonObject tool(String name, String description, JsonObject inputSchema, List<String> required) {
        // Assembles one tool descriptor from name, description and an inputSchema wrapping the
        // given properties.
        JsonObject tool = new JsonObject();
        tool.addProperty("name", name);
        tool.addProperty("description", description);
        tool.add("inputSchema", schema(inputSchema, required));
        return tool;
    }

    private static JsonObject schema(JsonObject properties, List<String> required) {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        schema.add("properties", properties);
        // required is left out entirely when empty rather than sent as an empty array.
        if (!required.isEmpty()) {
            JsonArray requiredArray = new JsonArray();
            required.forEach(requiredArray::add);
            schema.add("required", requiredArray);
        }
        return schema;
    }

    private static JsonObject stringProperty(String description) {
        JsonObject property = new JsonObject();
        property.addProperty("type", "string");
        property.addProperty("description", description);
        return property;
    }

    private static JsonObject integerProperty(String description, int defaultValue) {
        JsonObject property = new JsonObject();
        property.addProperty("type", "integer");
        property.addProperty("description", description);
        // The default is only advertised; listCommands applies its own fallback of 50 regardless.
        property.addProperty("default", defaultValue);
        return property;
    }

    private static JsonObject numberProperty(String description) {
        JsonObject property = new JsonObject();
        property.addProperty("type", "number");
        property.addProperty("description", description);
        return property;
    }

    private static JsonObject listCommandsSchema() {
        JsonObject properties = new JsonObject();
        properties.add("name_query", stringProperty(
                "Case-insensitive substring matched against command names and aliases."));
        properties.add("help_query", stringProperty(
                "Case-insensitive substring matched against the synthesized help text (aliases and usage)."));
        // The advertised default of 50 matches the fallback in listCommands.
        properties.add("limit", integerProperty("Maximum number of results.", 50));
        return properties;
    }

    private static JsonObject commandSchema(String commandDescription) {
        JsonObject properties = new JsonObject();
        properties.add("command", stringProperty(commandDescription));
        properties.add("source_player", stringProperty(
                "Execute as this online player instead of the console; the player must be online."));
        // position is a nested object schema with numeric x, y and z and no required list, while
        // parsePosition needs all three.
        JsonObject position = new JsonObject();
        position.addProperty("type", "object");
        position.addProperty("description",
                "Overrides the world position of the execution source (affects @p and similar selectors).");
        JsonObject coordinates = new JsonObject();
        coordinates.add("x", numberProperty("X coordinate."));
        coordinates.add("y", numberProperty("Y coordinate."));
        coordinates.add("z", numberProperty("Z coordinate."));
        position.add("properties", coordinates);
        properties.add("position", position);
        properties.add("dimension", stringProperty(
                "Dimension id such as minecraft:overworld or minecraft:the_nether."));
        return properties;
    }

    private static JsonObject completionsSchema() {
        JsonObject properties = new JsonObject();
        properties.add("command", stringProperty(
                "Partial command string to complete; an empty string suggests the first word."));
        return properties;
    }

    private static JsonObject datapackPathSchema() {
        JsonObject properties = new JsonObject();
        properties.add("path", stringProperty(
                "File path relative to the world's datapacks folder, e.g. 'my_pack/data/myns/functions/tick.mcfunction'."));
        return properties;
    }

    private static JsonObject datapackWriteSchema() {
        JsonObject properties = datapackPathSchema();
        properties.add("content", stringProperty("UTF-8 text content to write (creates or overwrites the file)."));
        return properties;
    }

    /** One open GET/SSE stream; closed when the session ends, the server stops or a write fails. */
    private static final class SseStream {
        /**
         * closeSessionStreams matches on this to find a session's streams.
         */
        final String sessionId;
        private final OutputStream out;
        /**
         * Single count released by close; awaitEnd waits on it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile for visibility, though write and close read and set it under the monitor.
         */
        volatile boolean closed;

        SseStream(String sessionId, OutputStream out) {
            this.sessionId = sessionId;
            this.out = out;
        }

        /**
         * Synchronized with close so a keepalive and the endpoint event cannot interleave bytes,
         * and nothing is written after close.
         */
        synchronized void write(String chunk) throws IOException {
            if (closed) {
                // Lets callers such as sendKeepalives see the failure and reap the stream.
                throw new IOException("Stream already closed.");
            }
            out.write(chunk.getBytes(StandardCharsets.UTF_8));
            // Flushing pushes each event out as it is written instead of buffering it.
            out.flush();
        }

        synchronized void close() {
            // A repeated close only counts down again, which does nothing on a released latch.
            if (closed) {
                done.countDown();
                return;
            }
            closed = true;
            try {
                // Closing the body stream ends the chunked response; handleGet still closes the
                // exchange afterwards.
                out.close();
            } catch (IOException ignored) {
                // Best-effort close of an already-dead connection.
            }
            done.countDown();
        }

        void awaitEnd() throws InterruptedException {
            // Returns at once if close has already run.
            done.await();
        }
    }

    // ---------- JSON-RPC helpers ----------

    private static JsonObject response(JsonElement id, JsonObject result) {
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        // A null id becomes JSON null, so the id key is always present; errorResponse does the
        // same.
        response.add("id", id == null ? JsonNull.INSTANCE : id);
        response.add("result", result);
        return response;
    }

    private static JsonObject errorResponse(JsonElement id, int code, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        response.add("id", id == null ? JsonNull.INSTANCE : id);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        response.add("error", error);
        return response;
    }

    private static JsonObject paramsOf(JsonObject message) {
        // A missing or non-object params is treated as an empty object.
        return message.get("params") instanceof JsonObject object ? object : new JsonObject();
    }

    private static String optString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // JsonNull and objects are not JsonPrimitive and give null; numbers and booleans come back
        // as text.
        return element instanceof JsonPrimitive primitive ? primitive.getAsString() : null;
    }

    private static Integer optInteger(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element instanceof JsonPrimitive primitive) {
            try {
                // A string such as "abc" throws NumberFormatException and gives null.
                return primitive.getAsInt();
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static String header(HttpExchange exchange, String name) {
        List<String> values = exchange.getRequestHeaders().get(name);
        // Only the first value of a repeated header is used.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    // ---------- HTTP response helpers ----------

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // Length -1 tells HttpServer the response has no body at all.
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        // Nonempty bodies are sent with a fixed length, and try-with-resources closes the stream
        // after writing.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void respondJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        // Serialized in compact form as UTF-8 bytes.
        respond(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Used only on the error path, where the client may already be gone.
     */
    private static void respondJsonQuietly(HttpExchange exchange, int status, JsonObject body) {
        try {
            respondJson(exchange, status, body);
        } catch (IOException ignored) {
            // the client is already gone
        }
    }

    private static String modVersion() {
        try {
            // Looks the mod up by its id; an absent container gives "unknown".
            return FabricLoader.getInstance()
                    .getModContainer("command-mcp")
                    .map(container -> container.getMetadata().getVersion().getFriendlyString())
                    .orElse("unknown");
        } catch (RuntimeException | LinkageError e) {
            return "unknown";
        }
    }

    private static ThreadFactory daemonThreadFactory(String prefix) {
        // Each factory has its own counter, so thread names run prefix-1, prefix-2 and so on
        // separately for each pool.
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
            // Daemon threads let the JVM exit even if stop is never called.
            thread.setDaemon(true);
            return thread;
        };
    }
}
