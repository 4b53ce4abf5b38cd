package top.belbevel.commandmcp.mcp;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.class_2168;
import net.minecraft.server.MinecraftServer;

/**
 * The server, its command dispatcher and its console source, snapshotted when the game server
 * has started, and the command search and Tab completion built on them. Every accessor answers
 * {@code null} (and search an empty list) until {@link #build} and after {@link #clear}.
 */
public final class CommandCatalog {

    /** Longest wait for the dispatcher's completion suggestions. */
    public static final long COMPLETION_TIMEOUT_MILLIS = 2_000L;

    private CommandCatalog() {}

    /** One root command: its aliases (root literals that only redirect to it) and usage lines. */
    public record CommandInfo(String name, List<String> aliases, List<String> usage, String help) {}

    /** Tab-completion answer: a summary line plus the suggestion texts. */
    public record CompletionResult(String message, List<String> suggestions) {}

    private record Snapshot(MinecraftServer server, CommandDispatcher<class_2168> dispatcher, class_2168 source) {}

    private static volatile Snapshot snapshot;

    // ---------- Snapshot ----------

    public static void build(MinecraftServer server) {
        snapshot = new Snapshot(server, server.method_3734().method_9235(), server.method_3739());
    }

    public static void clear() {
        snapshot = null;
    }

    public static MinecraftServer snapshotServer() {
        Snapshot current = snapshot;
        return current == null ? null : current.server();
    }

    public static CommandDispatcher<class_2168> snapshotDispatcher() {
        Snapshot current = snapshot;
        return current == null ? null : current.dispatcher();
    }

    public static class_2168 snapshotSource() {
        Snapshot current = snapshot;
        return current == null ? null : current.source();
    }

    // ---------- Search ----------

    /**
     * Root commands whose name or alias contains {@code nameQuery} and whose help contains
     * {@code helpQuery} (both case-insensitive; null or blank matches all), sorted by name, at
     * most {@code limit}.
     */
    public static List<CommandInfo> search(String nameQuery, String helpQuery, int limit) {
        Snapshot current = snapshot;
        if (current == null) {
            return List.of();
        }
        RootCommandNode<class_2168> root = current.dispatcher().getRoot();
        // An alias such as /tell is a root literal that only redirects to another root node; it is
        // listed under that node instead of on its own.
        Map<CommandNode<class_2168>, List<String>> aliases = new HashMap<>();
        for (CommandNode<class_2168> node : root.getChildren()) {
            if (isAlias(root, node)) {
                aliases.computeIfAbsent(node.getRedirect(), target -> new ArrayList<>()).add(node.getName());
            }
        }
        String name = lower(nameQuery);
        String help = lower(helpQuery);
        List<CommandInfo> matches = new ArrayList<>();
        for (CommandNode<class_2168> node : root.getChildren()) {
            if (isAlias(root, node)) {
                continue;
            }
            List<String> nodeAliases = new ArrayList<>(aliases.getOrDefault(node, List.of()));
            nodeAliases.sort(null);
            // The name filter comes first so usage is only built for commands that can still match.
            if (name != null && !node.getName().toLowerCase(Locale.ROOT).contains(name)
                    && nodeAliases.stream().noneMatch(alias -> alias.toLowerCase(Locale.ROOT).contains(name))) {
                continue;
            }
            List<String> usage = new ArrayList<>();
            for (String line : current.dispatcher().getAllUsage(node, current.source(), true)) {
                usage.add(line.isEmpty() ? "/" + node.getName() : "/" + node.getName() + " " + line);
            }
            CommandInfo info = new CommandInfo(node.getName(), List.copyOf(nodeAliases), List.copyOf(usage),
                    helpText(nodeAliases, usage));
            if (help == null || info.help().toLowerCase(Locale.ROOT).contains(help)) {
                matches.add(info);
            }
        }
        matches.sort(Comparator.comparing(CommandInfo::name));
        return matches.size() > limit ? List.copyOf(matches.subList(0, limit)) : matches;
    }

    private static boolean isAlias(RootCommandNode<class_2168> root, CommandNode<class_2168> node) {
        CommandNode<class_2168> target = node.getRedirect();
        return target != null && target != root && node.getCommand() == null && node.getChildren().isEmpty()
                && root.getChild(target.getName()) == target;
    }

    private static String helpText(List<String> aliases, List<String> usage) {
        StringBuilder text = new StringBuilder();
        if (!aliases.isEmpty()) {
            text.append("Aliases: ").append(String.join(", ", aliases)).append('\n');
        }
        text.append("Usage:");
        for (String line : usage) {
            text.append("\n  ").append(line);
        }
        return text.toString();
    }

    private static String lower(String query) {
        return query == null || query.isBlank() ? null : query.trim().toLowerCase(Locale.ROOT);
    }

    // ---------- Completion ----------

    /**
     * Tab completion for a partial command. Only a single leading '/' is dropped: trailing spaces
     * matter ({@code "msg "} completes the next argument).
     */
    public static CompletionResult complete(String command) {
        Snapshot current = snapshot;
        if (current == null) {
            return new CompletionResult("Command catalog is not built (server not running).", List.of());
        }
        String input = command == null ? "" : command;
        if (input.startsWith("/")) {
            input = input.substring(1);
        }
        ParseResults<class_2168> parse = current.dispatcher().parse(input, current.source());
        List<String> suggestions;
        try {
            suggestions = current.dispatcher().getCompletionSuggestions(parse)
                    .get(COMPLETION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    .getList().stream().map(Suggestion::getText).toList();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new CompletionResult("Interrupted while completing '/" + input + "'.", List.of());
        } catch (ExecutionException | TimeoutException e) {
            return new CompletionResult("Could not complete '/" + input + "': " + e + ".", List.of());
        }
        return new CompletionResult(suggestions.size() + " suggestion(s) for '/" + input + "'.", suggestions);
    }
}
