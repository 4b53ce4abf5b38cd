// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

import static com.mojang.brigadier.arguments.IntegerArgumentType.*;
import static com.mojang.brigadier.arguments.StringArgumentType.*;

import com.mojang.brigadier.*;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.*;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.*;
import com.mojang.brigadier.suggestion.*;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import net.minecraft.server.MinecraftServer;

/** CommandManager: a few vanilla commands, working on the stand-in state. */
public final class class_2170 {
    private static final DynamicCommandExceptionType FAILED = new DynamicCommandExceptionType(m -> new LiteralMessage((String) m));
    private static final Predicate<String> ID = t -> class_2960.method_12829(t) != null;
    private static final Token COORDINATE = new Token("coordinate", Pattern.compile("~|~?-?(\\d+(\\.\\d*)?|\\.\\d+)").asMatchPredicate());
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /**
     * No command checks a permission level; vanilla limits say, time, setblock, function and
     * datapack to operators.
     */
    public class_2170() {
        CommandDispatcher<class_2168> d = dispatcher;
        d.register(literal("list").executes(c -> {
            String[] names = players(c).method_14580();
            // The maximum is fixed at 20; vanilla reports the server's configured player limit.
            return feedback(c, "There are " + names.length + " of a max of 20 players online: " + String.join(", ", names), names.length);
        }));
        // A plain greedy string, so selectors in the text stay unresolved, unlike vanilla's
        // message argument.
        d.register(literal("say").then(argument("message", greedyString()).executes(c -> {
            players(c).method_43514(class_2561.method_43470("[" + c.getSource().method_9214() + "] " + getString(c, "message")), false);
            return 1;
        })));
        // Targets is one player name, matched ignoring case; vanilla takes entity selectors and
        // several players.
        LiteralCommandNode<class_2168> msg = d.register(literal("msg").then(argument("targets", word())
                .suggests((c, b) -> suggest(b, List.of(players(c).method_14580())))
                .then(argument("message", greedyString()).executes(class_2170::msg))));
        d.register(literal("tell").redirect(msg));
        d.register(literal("w").redirect(msg));
        // Only a plain tick count is taken, without vanilla's d, s and t units, named times or
        // time add; query gametime gives server ticks, not the world's game time.
        d.register(literal("time").then(literal("set").then(argument("time", integer()).executes(c -> {
            int time = getInteger(c, "time");
            for (class_3218 world : server(c).method_3738()) world.method_29199(time);
            return feedback(c, "Set the time to " + time, time);
        }))).then(literal("query")
                .then(literal("daytime").executes(c -> time(c, (int) Math.floorMod(c.getSource().method_9225().method_8532(), 24000L))))
                .then(literal("gametime").executes(c -> time(c, server(c).method_3780())))));
        // Only absolute or ~ coordinates and a bare id, never checked to be a real block; vanilla
        // also takes ^ coordinates, block states, data tags and a replace, keep or destroy mode.
        d.register(literal("setblock").then(argument("x", COORDINATE).then(argument("y", COORDINATE).then(argument("z", COORDINATE)
                .then(argument("block", new Token("block", ID)).executes(class_2170::setblock))))));
        // One function id only; vanilla also accepts #tag ids.
        d.register(literal("function").then(argument("name", new Token("function id", ID))
                .suggests((c, b) -> suggest(b, server(c).functions().keySet())).executes(this::function)));
        // Only list and enable exist, and enable always appends; vanilla also has disable, list
        // filters and first, last, before and after placement.
        d.register(literal("datapack").then(literal("list").executes(class_2170::listPacks))
                .then(literal("enable").then(argument("name", string()).executes(class_2170::enablePack)
                        .suggests((c, b) -> suggest(b, disabled(c).stream().map(n -> '"' + n + '"').toList())))));
    }

    /** getDispatcher */
    public CommandDispatcher<class_2168> method_9235() { return dispatcher; }

    // ---------- Commands ----------

    private static int msg(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_3222 target = players(c).method_14566(getString(c, "targets"));
        if (target == null) throw FAILED.create("No player was found");
        String text = getString(c, "message");
        target.method_43496(class_2561.method_43470(c.getSource().method_9214() + " whispers to you: " + text));
        return feedback(c, "You whisper to " + target.method_5820() + ": " + text, 1);
    }

    private static int setblock(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_243 pos = c.getSource().method_9222();
        int x = coordinate(c, "x", pos.field_1352), y = coordinate(c, "y", pos.field_1351), z = coordinate(c, "z", pos.field_1350);
        String block = class_2960.method_12829(getString(c, "block")).toString();
        if (!c.getSource().method_9225().setBlock(x, y, z, block)) throw FAILED.create("Could not set the block");
        return feedback(c, "Changed the block at " + x + ", " + y + ", " + z, 1);
    }

    private int function(CommandContext<class_2168> c) throws CommandSyntaxException {
        String id = class_2960.method_12829(getString(c, "name")).toString();
        List<String> lines = server(c).functions().get(id);
        if (lines == null) throw FAILED.create("Unknown function " + id);
        for (String line : lines) {
            try {
                dispatcher.execute(line, c.getSource());
            } catch (CommandSyntaxException e) {
                // as in vanilla, a failing line does not stop the function
            }
        }
        return feedback(c, "Executed " + lines.size() + " command(s) from function " + id, lines.size());
    }

    private static int listPacks(CommandContext<class_2168> c) {
        Collection<String> enabled = server(c).method_3836().method_29210();
        List<String> available = disabled(c);
        feedback(c, "There are " + enabled.size() + " data pack(s) enabled: " + bracketed(enabled), 0);
        return feedback(c, available.isEmpty() ? "There are no more data packs available"
                : "There are " + available.size() + " data pack(s) available: " + bracketed(available), enabled.size());
    }

    private static int enablePack(CommandContext<class_2168> c) throws CommandSyntaxException {
        String name = getString(c, "name");
        List<String> selection = new ArrayList<>(server(c).method_3836().method_29210());
        if (!server(c).method_3836().method_29206().contains(name)) throw FAILED.create("Unknown data pack '" + name + "'");
        if (selection.contains(name)) throw FAILED.create("Pack '" + name + "' is already enabled!");
        feedback(c, "Enabling pack " + name, 0);
        selection.add(name);
        server(c).method_29439(selection); // not awaited: it is queued behind this command on the server thread
        return selection.size();
    }

    // ---------- Helpers ----------

    // Typed builders, so chained calls infer the source type.
    private static LiteralArgumentBuilder<class_2168> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    private static <T> RequiredArgumentBuilder<class_2168, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    private static MinecraftServer server(CommandContext<class_2168> c) { return c.getSource().method_9211(); }

    private static class_3324 players(CommandContext<class_2168> c) { return server(c).method_3760(); }

    private static int feedback(CommandContext<class_2168> c, String text, int result) {
        c.getSource().method_9226(() -> class_2561.method_43470(text), false);
        return result;
    }

    private static int time(CommandContext<class_2168> c, int time) { return feedback(c, "The time is " + time, time); }

    /** An absolute coordinate or {@code ~offset} from {@code base}, floored to a block coordinate. */
    private static int coordinate(CommandContext<class_2168> c, String name, double base) {
        String t = getString(c, name);
        return (int) Math.floor(!t.startsWith("~") ? Double.parseDouble(t) : base + (t.length() > 1 ? Double.parseDouble(t.substring(1)) : 0));
    }

    private static List<String> disabled(CommandContext<class_2168> c) {
        class_3283 packs = server(c).method_3836();
        return packs.method_29206().stream().filter(n -> !packs.method_29210().contains(n)).toList();
    }

    private static String bracketed(Collection<String> names) { return String.join(", ", names.stream().map(n -> "[" + n + "]").toList()); }

    private static CompletableFuture<Suggestions> suggest(SuggestionsBuilder b, Collection<String> options) {
        options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(b.getRemainingLowerCase())).forEach(b::suggest);
        return b.buildFuture();
    }

    /** A token up to the next space, checked by {@code valid}: coordinates and ids. */
    private record Token(String what, Predicate<String> valid) implements ArgumentType<String> {
        @Override
        public String parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String token = reader.getString().substring(start, reader.getCursor());
            if (valid.test(token)) return token;
            reader.setCursor(start);
            throw FAILED.createWithContext(reader, "Invalid " + what + " '" + token + "'");
        }
    }
}
