// Stand-in for Fabric API (no registry serves it here).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Fired on the server thread: once it runs, and as it stops. */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(ls -> s -> ls.forEach(l -> l.onServerStarted(s)));
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(ls -> s -> ls.forEach(l -> l.onServerStopping(s)));

    private ServerLifecycleEvents() {}

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}
