package top.belbevel.commandmcp.mcp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_155;
import net.minecraft.class_3264;
import net.minecraft.class_3283;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Creates, edits and deletes datapacks stored as plain folders in the world's {@code datapacks}
 * directory. A pack is a folder containing {@code pack.mcmeta} plus {@code data/<namespace>/...}
 * content (functions, loot tables, advancements, recipes, tags, ...).
 *
 * <p>Safety rules:
 * <ul>
 *   <li>Every path is resolved against the datapacks root and must stay inside it
 *       ({@code ../} escapes are rejected).</li>
 *   <li>Zipped packs ({@code .zip}) can be listed but not read or written.</li>
 *   <li>Files larger than {@link #MAX_FILE_BYTES} are never read.</li>
 * </ul>
 */
public final class DatapackStore {

    /** Largest file {@link #read} will load into memory. */
    public static final long MAX_FILE_BYTES = 1024 * 1024;

    /** Worst-case wait for {@link #reload()} to complete; the reload may outlive this if hung. */
    public static final int RELOAD_TIMEOUT_SECONDS = 60;

    /** {@code pack_format} written into created {@code pack.mcmeta} files and used as a fallback. */
    public static final int PACK_FORMAT = 15;

    /** Cap on captured reload warnings/errors included in the tool result. */
    public static final int MAX_RELOAD_LOG_LINES = 200;

    private DatapackStore() {}

    /** Minimal {@code pack.mcmeta} written when creating a pack. */
    static final String PACK_MCMETA_TEMPLATE =
            "{\"pack\":{\"pack_format\":" + PACK_FORMAT + ",\"description\":\"Created by command-mcp\"}}";

    /** ID prefix of the packs, folders and zips alike, in the world datapacks folder. */
    static final String WORLD_PACK_ID_PREFIX = "file/";

    /** Outcome of a datapack operation: a human-readable message plus a success flag. */
    record Outcome(boolean ok, String text) {
        static Outcome error(String message) {
            return new Outcome(false, message);
        }
    }

    // --- Tool entry points ----------------------------------------------------

    /** The world datapacks folder, or {@code null} when no server is running. */
    static Path datapacksRoot() {
        MinecraftServer server = CommandCatalog.snapshotServer();
        return server == null || server.method_3750() ? null : datapacksRootOf(server);
    }

    private static Path datapacksRootOf(MinecraftServer server) {
        return server.method_27050(class_5218.field_24186).toAbsolutePath().normalize();
    }

    public static Outcome list() {
        MinecraftServer server = CommandCatalog.snapshotServer();
        if (server == null || server.method_3750()) {
            return Outcome.error("Datapacks unavailable: server is not running.");
        }
        return list(datapacksRootOf(server), selectedIdsOf(server));
    }

    public static Outcome read(String path) {
        Path root = datapacksRoot();
        return root == null ? Outcome.error("Datapacks unavailable: server is not running.") : read(root, path);
    }

    public static Outcome write(String path, String content) {
        Path root = datapacksRoot();
        return root == null ? Outcome.error("Datapacks unavailable: server is not running.") : write(root, path, content);
    }

    public static Outcome delete(String path) {
        Path root = datapacksRoot();
        return root == null ? Outcome.error("Datapacks unavailable: server is not running.") : delete(root, path);
    }

    /**
     * Reloads the server's datapacks and waits up to {@link #RELOAD_TIMEOUT_SECONDS} seconds for
     * completion. Must not be called on the server thread. Warnings and errors logged during the
     * reload are appended to the result.
     */
    public static synchronized Outcome reload() {
        // Reloads are serialized because the collector changes the global root logger's level and
        // appenders. Overlapping reloads would restore those levels out of order.
        MinecraftServer server = CommandCatalog.snapshotServer();
        if (server == null || server.method_3750()) {
            return Outcome.error("Datapacks unavailable: server is not running.");
        }
        // Waiting on the server thread would block the reload it is supposed to run.
        if (server.method_18854()) {
            return Outcome.error("Datapack reload must be dispatched off the server thread.");
        }
        // Attached before the reload starts so warnings from its first steps are captured. The
        // finally block always detaches it, including on the rejected-task return.
        ReloadLogCollector logs = ReloadLogCollector.attach();
        try {
            final CompletableFuture<Void> future;
            try {
                future = server.method_29439(selectionForReload(server));
            } catch (RejectedExecutionException e) {
                return Outcome.error("Server rejected the reload task (shutting down)." + logs.section());
            }
            // The future is not cancelled on timeout. Anything the reload logs after detach is no
            // longer captured.
            future.get(RELOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return new Outcome(true, "Datapacks reloaded successfully (" + server.method_3836()
                    .method_29210().size() + " packs enabled)." + logs.section());
        } catch (TimeoutException e) {
            return Outcome.error("Datapack reload timed out after " + RELOAD_TIMEOUT_SECONDS
                    + "s; the reload may still finish in the background." + logs.section());
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller after the wait was interrupted.
            Thread.currentThread().interrupt();
            return Outcome.error("Interrupted while waiting for the datapack reload." + logs.section());
        } catch (ExecutionException e) {
            // Reports the reload's own failure, falling back to the wrapper when no cause is set.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            return Outcome.error("Datapack reload failed: " + cause + logs.section());
        } finally {
            logs.detach();
        }
    }

    /**
     * Rescans the pack repository and returns the currently enabled pack IDs followed by every
     * available pack that is not in the world's disabled list.
     */
    static Collection<String> selectionForReload(MinecraftServer server) {
        class_3283 repository = server.method_3836();
        // The rescan happens before the selection is built so folders written since the last scan
        // can be selected.
        repository.method_14445();
        // Currently enabled IDs come first, in their existing order. Available IDs are appended
        // only if absent and not in the world's disabled list, so a disabled pack stays disabled.
        List<String> selection = new ArrayList<>(repository.method_29210());
        List<String> disabled = server.method_27728().method_29589().comp_1010().method_29550();
        for (String id : repository.method_29206()) {
            if (!disabled.contains(id) && !selection.contains(id)) {
                selection.add(id);
            }
        }
        return selection;
    }

    // --- Pure, path-parameterized cores ---------------------------------------

    public static Outcome serverInfo() {
        MinecraftServer server = CommandCatalog.snapshotServer();
        if (server == null || server.method_3750()) {
            return Outcome.error("Server is not running.");
        }
        int packFormat;
        try {
            packFormat = class_155.method_16673()
                    .method_48017(class_3264.field_14190);
        } catch (RuntimeException e) {
            // A failing lookup falls back to the constant so serverInfo still succeeds.
            packFormat = PACK_FORMAT;
        }
        StringBuilder text = new StringBuilder()
                .append("Minecraft version: ").append(server.method_3827())
                .append(" (server: ").append(server.getServerModName()).append(')')
                .append('\n')
                .append("Data pack pack_format: ").append(packFormat)
                .append('\n')
                .append("World datapacks folder: ").append(datapacksRootOf(server))
                .append("\n\nData pack directory layout on this version (directory names are PLURAL):")
                .append("\n- <pack>/pack.mcmeta")
                .append("\n- <pack>/data/<namespace>/functions/<name>.mcfunction")
                .append("\n- <pack>/data/<namespace>/loot_tables/<name>.json")
                .append("\n- <pack>/data/<namespace>/advancements/<name>.json")
                .append("\n- <pack>/data/<namespace>/predicates/<name>.json")
                .append("\n- <pack>/data/<namespace>/recipes/<name>.json")
                .append("\n- <pack>/data/<namespace>/item_modifiers/<name>.json")
                .append("\n- <pack>/data/<namespace>/tags/<type>/<name>.json (e.g. tags/functions, tags/loot_tables)")
                .append("\n- Tick/load hooks: data/minecraft/tags/functions/tick.json and load.json\n");
        List<String> mods = new ArrayList<>();
        try {
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                mods.add(mod.getMetadata().getId() + ' '
                        + mod.getMetadata().getVersion().getFriendlyString());
            }
        } catch (RuntimeException ignored) {
            // Best effort: the mod list is informational only
        }
        // Sort for deterministic output.
        mods.sort(String.CASE_INSENSITIVE_ORDER);
        text.append("\nLoaded mods (").append(mods.size()).append("): ")
                .append(mods.isEmpty() ? "(none)" : CommandRunner.contextHint(mods));
        return new Outcome(true, text.toString());
    }

    /**
     * Resolves {@code relative} to an absolute path strictly inside {@code root}, or {@code null}
     * when the path is empty, escapes the root via {@code ..}, or is absolute.
     */
    static Path resolve(Path root, String relative) {
        if (relative == null || relative.isBlank()) {
            return null;
        }
        // Backslashes become slashes so Windows-style input splits into the same segments on every
        // platform.
        String input = relative.trim().replace('\\', '/');
        final Path raw;
        try {
            raw = Path.of(input);
        } catch (InvalidPathException e) {
            return null;
        }
        if (raw.isAbsolute()) {
            return null;
        }
        // Reject drive-qualified paths such as "C:/file", which are not absolute on Windows.
        if (input.length() >= 2 && input.charAt(1) == ':' && Character.isLetter(input.charAt(0))) {
            return null;
        }
        // Any ".." segment is refused, even one that would normalize back inside the root. For
        // example, "pack/../pack/x" is rejected.
        for (Path segment : raw) {
            if ("..".equals(segment.toString())) {
                return null;
            }
        }
        // The final containment check relies on root being absolute and normalized, as
        // datapacksRootOf produces. For example, "pack/./data/x" resolves to root/pack/data/x.
        Path resolved = root.resolve(raw).normalize();
        return resolved.startsWith(root) ? resolved : null;
    }

    static Outcome list(Path root, Set<String> enabledIds) {
        if (!Files.isDirectory(root)) {
            return Outcome.error("Datapacks folder does not exist: " + root + ".");
        }
        List<Path> entries = new ArrayList<>();
        try (var stream = Files.newDirectoryStream(root)) {
            for (Path entry : stream) {
                entries.add(entry);
            }
        } catch (IOException e) {
            return Outcome.error("Failed to scan datapacks folder: " + e + ".");
        }
        entries.sort(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));

        List<String> packs = new ArrayList<>();
        for (Path entry : entries) {
            String name = entry.getFileName().toString();
            if (Files.isDirectory(entry)) {
                packs.add(formatFolderPack(entry, name, enabledIds));
            } else if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                packs.add(formatZipPack(name, enabledIds));
            }
        }
        if (packs.isEmpty()) {
            return new Outcome(true, "No datapacks found in the world datapacks folder.");
        }
        return new Outcome(true, "Found " + packs.size() + " datapack(s).\n" + String.join("\n", packs));
    }

    private static String formatFolderPack(Path entry, String name, Set<String> enabledIds) {
        StringBuilder text = new StringBuilder("== ").append(name).append(" == ")
                .append("type=folder").append(", ")
                .append(enabledIds.contains(WORLD_PACK_ID_PREFIX + name) ? "enabled" : "disabled")
                .append(", ")
                .append("pack.mcmeta=").append(Files.isRegularFile(entry.resolve("pack.mcmeta")) ? "present" : "MISSING");
        Path data = entry.resolve("data");
        if (Files.isDirectory(data)) {
            List<String> namespaces = new ArrayList<>();
            // Only subdirectories of data count as namespaces. Loose files there are ignored.
            try (var stream = Files.newDirectoryStream(data, candidate -> Files.isDirectory(candidate))) {
                for (Path namespace : stream) {
                    namespaces.add(namespace.getFileName().toString());
                }
            } catch (IOException ignored) {
                // Best-effort listing; a partial namespace list is still useful
            }
            namespaces.sort(String.CASE_INSENSITIVE_ORDER);
            if (!namespaces.isEmpty()) {
                text.append(", ").append("namespaces: ").append(CommandRunner.contextHint(namespaces));
            }
        }
        return text.toString();
    }

    private static String formatZipPack(String name, Set<String> enabledIds) {
        // Zipped packs keep the whole file name in their ID, so "mypack.zip" is "file/mypack.zip".
        return "== " + name + " == type=zip, "
                + (enabledIds.contains(WORLD_PACK_ID_PREFIX + name) ? "enabled" : "disabled")
                + " (zipped packs cannot be read or written; extract to a folder to edit)";
    }

    static Outcome read(Path root, String path) {
        Path resolved = resolve(root, path);
        if (resolved == null) {
            return Outcome.error("Invalid path '" + path + "': must be relative and stay inside the datapacks folder.");
        }
        if (!Files.exists(resolved)) {
            return Outcome.error("No such file: '" + path + "'.");
        }
        if (Files.isDirectory(resolved)) {
            return Outcome.error("'" + path + "' is a directory; read a file instead.");
        }
        if (!Files.isRegularFile(resolved)) {
            return Outcome.error("'" + path + "' is not a regular file.");
        }
        // Binary structure files cannot be returned as text.
        if (path.toLowerCase(Locale.ROOT).endsWith(".nbt")) {
            return Outcome.error("'" + path + "' is an .nbt binary file; only UTF-8 text files are supported.");
        }
        long size;
        try {
            size = Files.size(resolved);
        } catch (IOException e) {
            return Outcome.error("Failed to stat '" + path + "': " + e + ".");
        }
        // Oversized files are rejected from their size alone and are never loaded.
        if (size > MAX_FILE_BYTES) {
            return Outcome.error("'" + path + "' is " + size + " bytes; reads are limited to " + MAX_FILE_BYTES + " bytes.");
        }
        String content;
        try {
            // Malformed UTF-8 makes readString throw, which is reported as a read failure.
            content = Files.readString(resolved, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return Outcome.error("Failed to read '" + path + "' as UTF-8 text: " + e + ".");
        }
        return new Outcome(true, "Read '" + path + "' (" + size + " bytes).\n\n" + content);
    }

    static Outcome write(Path root, String path, String content) {
        Path resolved = resolve(root, path);
        if (resolved == null) {
            return Outcome.error("Invalid path '" + path + "': must be relative and stay inside the datapacks folder.");
        }
        Path relative = root.relativize(resolved);
        if (relative.getNameCount() == 0) {
            return Outcome.error("Invalid path '" + path + "': expected a file path, not the datapacks folder itself.");
        }
        String firstSegment = relative.getName(0).toString();
        // Only the first segment is checked, so "pack.zip/data/x" is refused even though no such
        // folder exists yet.
        if (firstSegment.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return Outcome.error("'" + path + "' points into zipped pack '" + firstSegment
                    + "'; zipped packs cannot be written. Extract it to a folder first.");
        }
        if (Files.isDirectory(resolved)) {
            return Outcome.error("'" + path + "' is a directory; write a file path instead.");
        }

        boolean createdMcmeta = false;
        try {
            // pack.mcmeta is ensured before the target file. If creating it fails, the target is
            // not written.
            createdMcmeta = ensurePackMcmeta(root, resolved, relative);
            Files.createDirectories(resolved.getParent());
            // Null content writes an empty file. An existing file is truncated and replaced.
            Files.writeString(resolved, content == null ? "" : content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return Outcome.error("Failed to write '" + path + "': " + e + ".");
        }
        // Counts UTF-16 chars, not bytes written.
        String message = "Wrote " + (content == null ? 0 : content.length()) + " chars to '" + path + "'.";
        if (createdMcmeta) {
            message += " Created missing pack.mcmeta (pack_format " + PACK_FORMAT + ") for '" + firstSegment + "'.";
        }
        message += "\nChanges take effect after reload_datapacks; a newly created datapack may additionally need '/datapack enable \""
                + WORLD_PACK_ID_PREFIX + firstSegment + "\"' via execute_command.";
        return new Outcome(true, message);
    }

    /**
     * Writes {@code pack.mcmeta} for the pack containing {@code resolved} when the path is two or
     * more segments below the root and that file doesn't exist yet.
     *
     * @return {@code true} when {@code pack.mcmeta} was created
     */
    private static boolean ensurePackMcmeta(Path root, Path resolved, Path relative) throws IOException {
        // For example, "pack/data/ns/functions/a.mcfunction" has 5 segments and gets
        // root/pack/pack.mcmeta. "notes.txt" has 1 and gets none.
        if (relative.getNameCount() < 2) {
            return false; // file directly in the datapacks folder — not inside a pack
        }
        Path mcmeta = root.resolve(relative.getName(0)).resolve("pack.mcmeta");
        if (resolved.equals(mcmeta)) {
            return false; // we are writing pack.mcmeta ourselves
        }
        // An existing pack.mcmeta is never overwritten.
        if (Files.exists(mcmeta)) {
            return false;
        }
        Files.createDirectories(mcmeta.getParent());
        Files.writeString(mcmeta, PACK_MCMETA_TEMPLATE, StandardCharsets.UTF_8);
        return true;
    }

    static Outcome delete(Path root, String path) {
        Path resolved = resolve(root, path);
        if (resolved == null) {
            return Outcome.error("Invalid path '" + path + "': must be relative and stay inside the datapacks folder.");
        }
        // resolve can return the root itself, for example for ".", so deleting the whole folder is
        // refused here.
        if (resolved.equals(root)) {
            return Outcome.error("Refusing to delete the datapacks folder itself.");
        }
        if (!Files.exists(resolved)) {
            return Outcome.error("No such file or directory: '" + path + "'.");
        }
        try {
            if (Files.isDirectory(resolved)) {
                try (var walk = Files.walk(resolved)) {
                    // Reverse path order puts every child before its parent directory, so each
                    // directory is already empty when it is deleted.
                    List<Path> paths = walk.sorted(Comparator.reverseOrder()).toList();
                    for (Path target : paths) {
                        // A failure partway through leaves earlier deletions in place, and the
                        // error outcome is returned.
                        Files.deleteIfExists(target);
                    }
                }
            } else {
                Files.deleteIfExists(resolved);
            }
        } catch (IOException e) {
            return Outcome.error("Failed to delete '" + path + "': " + e + ".");
        }
        return new Outcome(true, "Deleted '" + path + "'. Run reload_datapacks to apply (a deleted pack disappears from the game after the next reload).");
    }

    /** World repository pack IDs currently selected, or empty when unobtainable. */
    static Set<String> selectedIdsOf(MinecraftServer server) {
        try {
            // Any runtime failure yields an empty set, so the listing shows every pack as disabled
            // instead of failing.
            return Set.copyOf(server.method_3836().method_29210());
        } catch (RuntimeException e) {
            return Set.of();
        }
    }

    /**
     * Captures WARN+ log records emitted during a reload by temporarily attaching an appender to
     * the Log4j 2 root logger; {@link #detach()} removes it and restores the root level.
     */
    static final class ReloadLogCollector extends AbstractAppender {

        private final Queue<String> lines = new ConcurrentLinkedQueue<>();
        private final LoggerContext context;
        private final Level previousRootLevel;

        private ReloadLogCollector(LoggerContext context, Level previousRootLevel) {
            // detach removes the appender by this name, so the two must match.
            super("command-mcp-reload-capture", null, null, true, Property.EMPTY_ARRAY);
            this.context = context;
            this.previousRootLevel = previousRootLevel;
        }

        static ReloadLogCollector attach() {
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            var configuration = context.getConfiguration();
            var root = configuration.getRootLogger();
            Level previous = root.getLevel();
            // Only ever lowers a stricter root level, such as ERROR, down to WARN so warnings
            // reach the appender. A more verbose level is left alone.
            if (previous.isMoreSpecificThan(Level.WARN)) {
                root.setLevel(Level.WARN);
            }
            ReloadLogCollector collector = new ReloadLogCollector(context, previous);
            // Log4j only delivers events to started appenders.
            collector.start();
            // Registered at WARN so INFO and below never reach append.
            root.addAppender(collector, Level.WARN, null);
            // Loggers keep their old configuration until updateLoggers is called.
            context.updateLoggers(configuration);
            return collector;
        }

        @Override
        public void append(LogEvent event) {
            // Lines beyond the cap are dropped silently. The queue tolerates events arriving from
            // other threads while section() reads it.
            if (lines.size() >= MAX_RELOAD_LOG_LINES) {
                return;
            }
            StringBuilder line = new StringBuilder("[").append(event.getLevel()).append("] ")
                    .append(abbreviateLogger(event.getLoggerName())).append(": ")
                    .append(event.getMessage().getFormattedMessage());
            Throwable thrown = event.getThrown();
            if (thrown != null) {
                line.append(" <- ").append(thrown);
            }
            lines.add(line.toString());
        }

        /** Tool-result suffix with captured log lines, or empty when nothing was logged. */
        String section() {
            if (lines.isEmpty()) {
                return "";
            }
            StringBuilder text = new StringBuilder("\n\nCaptured ").append(lines.size())
                    .append(" warning(s)/error(s) from the server log during reload:");
            for (String line : lines) {
                text.append("\n- ").append(line);
            }
            return text.toString();
        }

        /** Remove the appender and restore the root logger's previous level. */
        void detach() {
            var configuration = context.getConfiguration();
            var root = configuration.getRootLogger();
            root.removeAppender(getName());
            // Restores the saved level unconditionally, whether or not attach changed it.
            root.setLevel(previousRootLevel);
            context.updateLoggers(configuration);
        }

        private static String abbreviateLogger(String name) {
            if (name == null) {
                return "?";
            }
            int dot = name.lastIndexOf('.');
            // Keeps only the last dotted segment, so "a.b.Foo" becomes "Foo".
            return dot < 0 ? name : name.substring(dot + 1);
        }
    }
}
