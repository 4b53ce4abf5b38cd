// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

import java.util.List;
import net.minecraft.server.MinecraftServer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** PlayerManager: the fixed set of online players. */
public final class class_3324 {
    private static final Logger LOGGER = LogManager.getLogger();
    private final List<class_3222> players;

    public class_3324(MinecraftServer server, List<String> names) {
        players = names.stream().map(n -> new class_3222(n, server)).toList();
    }

    /** getPlayer: null when offline. */
    public class_3222 method_14566(String name) {
        return players.stream().filter(p -> p.method_5820().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** getPlayerNames */
    public String[] method_14580() { return players.stream().map(class_3222::method_5820).toArray(String[]::new); }

    /** broadcast: logged as chat and delivered to every player. */
    public void method_43514(class_2561 message, boolean overlay) {
        LOGGER.info("[CHAT] {}", message.getString());
        players.forEach(p -> p.method_43496(message));
    }
}
