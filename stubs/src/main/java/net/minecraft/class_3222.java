// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

/** ServerPlayerEntity: an online player standing where the console does (overworld, 0 64 0). */
public final class class_3222 implements class_2165 {
    private final String name;
    private final MinecraftServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();

    class_3222(String name, MinecraftServer server) {
        this.name = name;
        this.server = server;
    }

    /** getCommandSource: named after the player, output to the player. */
    public class_2168 method_5671() {
        class_2168 console = server.method_3739();
        return new class_2168(this, console.method_9222(), console.method_9225(), name, server);
    }

    /** getEntityName */
    public String method_5820() { return name; }

    /** Stand-in: every message delivered to this player so far, as plain text. */
    public List<String> receivedMessages() { return List.copyOf(received); }

    @Override
    public void method_43496(class_2561 message) { received.add(message.getString()); }

    @Override
    public boolean method_9200() { return true; }

    @Override
    public boolean method_9202() { return true; }

    @Override
    public boolean method_9201() { return false; }
}
