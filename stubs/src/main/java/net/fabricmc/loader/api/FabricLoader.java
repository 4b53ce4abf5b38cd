// Stand-in for Fabric Loader (no registry serves it here).
package net.fabricmc.loader.api;

import com.google.gson.*;
import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import org.apache.logging.log4j.LogManager;

/** The mods of the class path's {@code fabric.mod.json} files, beside minecraft, fabricloader and java. */
public final class FabricLoader {
    private static FabricLoader instance;
    private final Path gameDir;
    private final List<ModContainer> mods;

    private FabricLoader(Path gameDir, List<ModContainer> mods) {
        this.gameDir = gameDir;
        this.mods = mods;
    }

    /**
     * Null until load has run; Fabric Loader's getInstance is always available.
     */
    public static FabricLoader getInstance() { return instance; }

    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    public Collection<ModContainer> getAllMods() { return mods; }

    /** {@code <gameDir>/config}, created when missing. */
    public Path getConfigDir() {
        try {
            return Files.createDirectories(gameDir.resolve("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stand-in: reads the mods, then runs their {@code main} entrypoints. */
    public static void load(Path gameDir) {
        // minecraft and fabricloader get fixed versions rather than detected ones.
        List<ModContainer> mods = new ArrayList<>(List.of(new Mod("minecraft", "1.20.1"),
                new Mod("fabricloader", "0.14.21"), new Mod("java", System.getProperty("java.specification.version"))));
        List<String> mains = new ArrayList<>();
        ClassLoader loader = FabricLoader.class.getClassLoader();
        try {
            // Only id, version and main entrypoints are read; dependencies go unchecked and a
            // duplicate id is kept, where Fabric Loader refuses to start.
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    mods.add(new Mod(json.get("id").getAsString(), json.get("version").getAsString()));
                    JsonObject entrypoints = json.getAsJsonObject("entrypoints");
                    if (entrypoints != null && entrypoints.has("main")) {
                        // Each entry must be a class-name string; Fabric Loader also accepts
                        // objects with an adapter and value.
                        for (JsonElement main : entrypoints.getAsJsonArray("main")) mains.add(main.getAsString());
                    }
                }
            }
            LogManager.getLogger().info("Loading {} mods: {}", mods.size(), mods);
            instance = new FabricLoader(gameDir, List.copyOf(mods));
            for (String main : mains) {
                ((ModInitializer) Class.forName(main, true, loader).getConstructor().newInstance()).onInitialize();
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the mods", e);
        }
    }

    /** Container, metadata and version in one; the components are the getters. */
    private record Mod(String getId, String getFriendlyString) implements ModContainer, ModMetadata, Version {
        public ModMetadata getMetadata() { return this; }

        public Version getVersion() { return this; }

        @Override
        public String toString() { return getId + " " + getFriendlyString; }
    }
}
