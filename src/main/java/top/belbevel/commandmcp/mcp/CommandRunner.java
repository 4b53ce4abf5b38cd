package top.belbevel.commandmcp.mcp;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Runs a command on the server thread as the console or an online player, optionally at a
 * position and in a dimension, and captures what the command says back.
 */
public final class CommandRunner {

    /** Longest wait for a command on the server thread; the command may still finish later. */
    public static final long EXECUTE_TIMEOUT_SECONDS = 30;

    /** Cap on values named by {@link #contextHint}. */
    public static final int MAX_HINT_VALUES = 10;

    private CommandRunner() {}

    /** World coordinates the command runs at. */
    public record Position(double x, double y, double z) {}

    /** Outcome of a run: success flag, summary and the captured output lines. */
    public record Result(boolean success, String message, List<String> output) {
        static Result failure(String message) {
            return new Result(false, message, List.of());
        }
    }

    /**
     * Runs {@code command} (leading '/' optional) and waits at most
     * {@link #EXECUTE_TIMEOUT_SECONDS}. Must not be called on the server thread.
     */
    public static Result execute(String command, String sourcePlayer, Position position, String dimension) {
        MinecraftServer server = CommandCatalog.snapshotServer();
        CommandDispatcher<class_2168> dispatcher = CommandCatalog.snapshotDispatcher();
        if (server == null || dispatcher == null) {
            return Result.failure("Command catalog is not built (server not running).");
        }
        CompletableFuture<Result> future;
        try {
            future = CompletableFuture.supplyAsync(
                    () -> run(server, dispatcher, command, sourcePlayer, position, dimension), server);
        } catch (RejectedExecutionException e) {
            return Result.failure("Server rejected the command (shutting down).");
        }
        try {
            return future.get(EXECUTE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return Result.failure("Command timed out after " + EXECUTE_TIMEOUT_SECONDS
                    + "s on the server thread; it may still finish.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Result.failure("Interrupted while waiting for the command.");
        } catch (ExecutionException e) {
            return Result.failure("Command failed: " + e.getCause());
        }
    }

    /** Builds the source and runs the command; called on the server thread. */
    private static Result run(MinecraftServer server, CommandDispatcher<class_2168> dispatcher, String command,
                              String sourcePlayer, Position position, String dimension) {
        class_2168 source = server.method_3739();
        if (sourcePlayer != null && !sourcePlayer.isBlank()) {
            class_3222 player = server.method_3760().method_14566(sourcePlayer);
            if (player == null) {
                List<String> online = List.of(server.method_3760().method_14580());
                return Result.failure("Player '" + sourcePlayer + "' is not online. Online players: "
                        + (online.isEmpty() ? "(none)" : contextHint(online)) + ".");
            }
            source = player.method_5671();
        }
        if (dimension != null && !dimension.isBlank()) {
            class_2960 id = class_2960.method_12829(dimension);
            class_3218 world = null;
            List<String> known = new ArrayList<>();
            for (class_3218 candidate : server.method_3738()) {
                class_2960 key = candidate.method_27983().method_29177();
                known.add(key.toString());
                if (key.equals(id)) {
                    world = candidate;
                }
            }
            if (world == null) {
                return Result.failure("Unknown dimension '" + dimension + "'. Dimensions: " + contextHint(known) + ".");
            }
            source = source.method_9227(world);
        }
        if (position != null) {
            source = source.method_9208(new class_243(position.x(), position.y(), position.z()));
        }
        CapturedOutput output = new CapturedOutput();
        source = source.method_36321(output);
        try {
            int value = dispatcher.execute(CommandValidator.normalize(command), source);
            return new Result(true, "Command executed (result " + value + ").", List.copyOf(output.lines));
        } catch (CommandSyntaxException e) {
            return new Result(false, "Command failed: " + e.getMessage(), List.copyOf(output.lines));
        } catch (RuntimeException e) {
            return new Result(false, "Command threw " + e, List.copyOf(output.lines));
        }
    }

    /** {@code values} joined with ", ", the ones past {@link #MAX_HINT_VALUES} counted instead. */
    public static String contextHint(List<String> values) {
        if (values.size() <= MAX_HINT_VALUES) {
            return String.join(", ", values);
        }
        return String.join(", ", values.subList(0, MAX_HINT_VALUES))
                + ", ...and " + (values.size() - MAX_HINT_VALUES) + " more";
    }

    /** Keeps every message the command sends back, feedback included. */
    private static final class CapturedOutput implements class_2165 {
        final List<String> lines = new ArrayList<>();

        @Override
        public void method_43496(class_2561 message) {
            lines.add(message.getString());
        }

        @Override
        public boolean method_9200() {
            return true;
        }

        @Override
        public boolean method_9202() {
            return true;
        }

        @Override
        public boolean method_9201() {
            return false;
        }
    }
}
