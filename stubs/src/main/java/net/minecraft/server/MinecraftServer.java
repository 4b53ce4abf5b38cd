// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft.server;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.*;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The stand-in dedicated server; its tasks run on its "Server thread". */
public class MinecraftServer implements Executor, class_2165 {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Pattern FUNCTION = Pattern.compile("([^/]+)/functions/(.+)\\.mcfunction");
    private final Path gameDir;
    private final List<class_3218> worlds = Stream.of("overworld", "the_nether", "the_end")
            .map(n -> new class_3218(new class_5321(new class_2960("minecraft", n)))).toList();
    /**
     * One console source, fixed at 0 64 0, is built once and reused here, whereas Minecraft builds
     * a new console source on each call and places it at the overworld spawn point.
     */
    private final class_2168 console = new class_2168(this, new class_243(0, 64, 0), worlds.get(0), "Server", this);
    private final class_3324 players;
    private final class_2170 commands = new class_2170();
    private final Path datapacks;
    private final class_3283 packs;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile class_5219 saveProperties;
    private volatile Map<String, List<String>> functions = Map.of();
    private volatile boolean stopRequested, stopped;
    private volatile int ticks;
    volatile Thread thread;

    public MinecraftServer(Path gameDir, List<String> playerNames) {
        this.gameDir = gameDir;
        players = new class_3324(this, playerNames);
        datapacks = method_27050(class_5218.field_24186);
        packs = new class_3283(datapacks);
    }

    // ---------- Lifecycle ----------

    /** Stand-in: enables every pack (a new world), loads the functions, starts the server thread. */
    public void start() {
        try {
            Files.createDirectories(datapacks);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        packs.method_14445();
        reload(packs.method_29206());
        thread = new Thread(this::run, "Server thread");
        thread.start();
    }

    /** Stand-in: stops the server thread and, unless on it, waits for it. */
    public void stop() {
        stopRequested = true;
        Thread t = thread;
        if (t == null || method_18854()) return;
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        logFailure(() -> ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this));
        try {
            while (!stopRequested) {
                Runnable task = tasks.poll(50, TimeUnit.MILLISECONDS);
                // This counts every loop: once per polled task and once per idle 50 ms, so queued
                // work makes it climb faster. In Minecraft the counter advances once per 50 ms
                // game tick, whatever tasks are queued.
                ticks++;
                if (task != null) logFailure(task);
            }
        } catch (InterruptedException e) {
            LOGGER.warn("Server thread interrupted");
        }
        logFailure(() -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this));
        stopped = true;
        // Tasks queued while stopping still run: no caller waits in vain.
        for (Runnable task; (task = tasks.poll()) != null; ) logFailure(task);
    }

    private static void logFailure(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOGGER.error("Task failed on the server thread", e);
        }
    }

    /** Queues the task for the server thread. */
    @Override
    public void execute(Runnable task) {
        if (stopped) throw new RejectedExecutionException("The server has stopped");
        tasks.add(task);
    }

    /** isStopped */
    public boolean method_3750() { return stopped; }

    /** isOnThread */
    public boolean method_18854() { return Thread.currentThread() == thread; }

    /** getTicks: server thread loops so far (one per task or idle 50 ms). */
    public int method_3780() { return ticks; }

    // ---------- Data packs and functions ----------

    /** reloadResources: on the server thread, enables the selection and reloads the functions. */
    public CompletableFuture<Void> method_29439(Collection<String> selection) {
        List<String> copy = List.copyOf(selection);
        return CompletableFuture.runAsync(() -> reload(copy), this);
    }

    private void reload(Collection<String> selection) {
        packs.method_14445();
        packs.method_14447(selection);
        List<String> enabled = List.copyOf(packs.method_29210());
        List<String> disabled = packs.method_29206().stream().filter(n -> !enabled.contains(n)).toList();
        saveProperties = new class_5219(new class_7712(new class_5359(disabled)));
        try {
            functions = loadFunctions(enabled);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {@code data/<ns>/functions/<path>.mcfunction} of enabled folder packs; a later pack wins. */
    private Map<String, List<String>> loadFunctions(List<String> enabled) throws IOException {
        Map<String, List<String>> loaded = new HashMap<>();
        for (String pack : enabled) {
            Path dir = datapacks.resolve(pack.substring(pack.indexOf('/') + 1));
            if (!pack.startsWith("file/") || !Files.isDirectory(dir)) continue; // vanilla has none; zips are only listed
            if (!Files.isRegularFile(dir.resolve("pack.mcmeta"))) {
                LogManager.getLogger("net.minecraft.server.packs.repository.Pack").warn("Missing metadata in pack {}", pack);
                continue;
            }
            Path data = dir.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    Matcher m = FUNCTION.matcher(data.relativize(file).toString().replace('\\', '/'));
                    if (!m.matches()) continue;
                    String id = m.group(1) + ":" + m.group(2);
                    try {
                        loaded.put(id, parseFunction(file));
                    } catch (IllegalArgumentException e) {
                        LogManager.getLogger("net.minecraft.server.function.FunctionLoader").error("Failed to load function {}", id, e);
                    }
                }
            }
        }
        return loaded;
    }

    /** The command lines, each parsed as the console; the first failure throws. */
    private List<String> parseFunction(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file), commands = new ArrayList<>();
        for (int n = 1; n <= lines.size(); n++) {
            String line = lines.get(n - 1).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            ParseResults<class_2168> parse = this.commands.method_9235().parse(line, console);
            if (parse.getReader().canRead()) {
                Collection<CommandSyntaxException> errors = parse.getExceptions().values();
                BuiltInExceptions builtIn = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
                CommandSyntaxException e = errors.size() == 1 ? errors.iterator().next()
                        : (parse.getContext().getRange().isEmpty() ? builtIn.dispatcherUnknownCommand()
                        : builtIn.dispatcherUnknownArgument()).createWithContext(parse.getReader());
                throw new IllegalArgumentException("Whilst parsing command on line " + n + ": " + e.getMessage());
            }
            commands.add(line);
        }
        return commands;
    }

    /** Stand-in: the loaded functions, id -> command lines. */
    public Map<String, List<String>> functions() { return functions; }

    /** getDataPackManager */
    public class_3283 method_3836() { return packs; }

    /** getSaveProperties */
    public class_5219 method_27728() { return saveProperties; }

    /** getSavePath: {@code <gameDir>/world/<relative path>} */
    public Path method_27050(class_5218 path) { return gameDir.resolve("world").resolve(path.relativePath()); }

    // ---------- World, players and commands ----------

    /** getPlayerManager */
    public class_3324 method_3760() { return players; }

    /** getCommandManager */
    public class_2170 method_3734() { return commands; }

    /** getCommandSource: the console, "Server" in the overworld at 0 64 0. */
    public class_2168 method_3739() { return console; }

    /** getWorlds: overworld, the_nether, the_end */
    public Iterable<class_3218> method_3738() { return worlds; }

    /** getVersion */
    public String method_3827() { return class_155.method_16673().method_48019(); }

    public String getServerModName() { return "fabric"; }

    // ---------- Console output ----------

    @Override
    public void method_43496(class_2561 message) { LOGGER.info(message.getString()); }

    @Override
    public boolean method_9200() { return true; }

    @Override
    public boolean method_9202() { return true; }

    @Override
    public boolean method_9201() { return true; }
}
