package top.belbevel.commandmcp.mcp;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import top.belbevel.commandmcp.CommandMcpMod;

/**
 * Settings read from {@code config/command-mcp.json}.
 *
 * @param host          address the HTTP endpoint binds to
 * @param port          TCP port of the endpoint ({@code 0} picks a free one)
 * @param authToken     token clients must send; blank means no auth
 * @param datapackWrite whether write_datapack_file and delete_datapack_file may change files
 */
public record CommandMcpConfig(String host, int port, String authToken, boolean datapackWrite) {

    /** Used for a missing file, a missing key and an unreadable file. */
    public static final CommandMcpConfig DEFAULTS = new CommandMcpConfig("127.0.0.1", 25585, "", true);

    public boolean hasAuthToken() {
        return authToken != null && !authToken.isBlank();
    }

    /**
     * Reads the config; a missing file is written with the defaults so users find every key,
     * a missing key takes its default, and an unreadable file logs a warning and yields the defaults.
     */
    public static CommandMcpConfig load(Path file) {
        if (!Files.exists(file)) {
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULTS),
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                CommandMcpMod.LOGGER.warn("Could not write default config {}: {}", file, e.toString());
            }
            return DEFAULTS;
        }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            return new CommandMcpConfig(
                    json.has("host") ? json.get("host").getAsString() : DEFAULTS.host(),
                    json.has("port") ? json.get("port").getAsInt() : DEFAULTS.port(),
                    json.has("authToken") ? json.get("authToken").getAsString() : DEFAULTS.authToken(),
                    json.has("datapackWrite") ? json.get("datapackWrite").getAsBoolean() : DEFAULTS.datapackWrite());
        } catch (IOException | RuntimeException e) {
            CommandMcpMod.LOGGER.warn("Could not read config {} ({}); using defaults.", file, e.toString());
            return DEFAULTS;
        }
    }
}
