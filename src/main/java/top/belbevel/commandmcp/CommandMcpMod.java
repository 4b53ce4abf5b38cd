package top.belbevel.commandmcp;

import java.io.IOException;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belbevel.commandmcp.mcp.CommandCatalog;
import top.belbevel.commandmcp.mcp.CommandMcpConfig;
import top.belbevel.commandmcp.mcp.CommandMcpServer;

/**
 * Fabric entrypoint: the MCP endpoint starts once the game server has started (so the command
 * tree and worlds exist) and stops with it.
 */
public final class CommandMcpMod implements ModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("command-mcp");

    private static volatile CommandMcpServer mcpServer;

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            CommandMcpConfig config = CommandMcpConfig.load(FabricLoader.getInstance().getConfigDir().resolve("command-mcp.json"));
            CommandCatalog.build(server);
            try {
                mcpServer = CommandMcpServer.start(config);
            } catch (IOException e) {
                // A taken port must not take the game server down with it.
                LOGGER.error("Could not start the Command MCP server on {}:{}: {}", config.host(), config.port(), e.toString());
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            CommandMcpServer current = mcpServer;
            mcpServer = null;
            if (current != null) {
                current.stop();
            }
            CommandCatalog.clear();
        });
    }
}
