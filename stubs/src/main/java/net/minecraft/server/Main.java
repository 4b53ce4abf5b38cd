// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.*;
import net.fabricmc.loader.api.FabricLoader;
import org.apache.logging.log4j.LogManager;

/** The stand-in dedicated server launcher. */
public final class Main {
    private Main() {}

    /** {@code --gameDir DIR} (default: the working directory), {@code --player NAME} (repeatable). */
    public static void main(String[] args) throws InterruptedException {
        Path gameDir = Path.of("");
        List<String> players = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--player" -> players.add(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        gameDir = gameDir.toAbsolutePath();
        LogManager.getLogger().info("Starting stand-in Minecraft 1.20.1 server in {} with players {}", gameDir, players);
        FabricLoader.load(gameDir);
        MinecraftServer server = new MinecraftServer(gameDir, players);
        // Ctrl-C: SERVER_STOPPING still fires.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.start();
        server.thread.join();
    }
}
