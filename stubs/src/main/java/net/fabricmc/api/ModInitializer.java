// Stand-in for Fabric Loader (no registry serves it here).
package net.fabricmc.api;

/** A mod's `main` entrypoint, run by {@code FabricLoader.load}. */
public interface ModInitializer {
    void onInitialize();
}
