package top.belbevel.commandmcp.mcp;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2168;

/**
 * Dry-runs a command against the server's Brigadier command tree via {@link CommandDispatcher#parse}
 * without executing it.
 *
 * <p>A <b>"valid"</b> verdict is <b>syntactic</b>: the whole string parsed and ended at a point where
 * Brigadier has an executable action ({@code context.getLastChild().getCommand() != null}). It is
 * <b>not</b> a guarantee that the command succeeds when executed.
 */
public final class CommandValidator {

    private CommandValidator() {}

    /** Cap on expanded parse-exception details. */
    public static final int MAX_DETAIL_ERRORS = 3;
    /** Cap on usage lines appended as a hint to an invalid verdict. */
    public static final int MAX_USAGE_HINTS = 3;

    /** Result of a dry-run. {@code valid} is a syntactic verdict — see the class javadoc for its limits. */
    public record ValidationResult(boolean valid, String message) {
        static final ValidationResult OK = new ValidationResult(true, "OK");

        @Override
        public String toString() {
            return valid ? "valid" : message;
        }
    }

    public static ValidationResult validate(String command) {
        CommandDispatcher<class_2168> dispatcher = CommandCatalog.snapshotDispatcher();
        class_2168 source = CommandCatalog.snapshotSource();
        // Either snapshot being null is reported as an invalid verdict instead of throwing.
        if (dispatcher == null || source == null) {
            return new ValidationResult(false, "Command catalog is not built (server not running).");
        }
        ValidationResult result = validateSync(dispatcher, source, command);
        if (result.valid()) {
            return result;
        }
        // The usage hint is computed only for invalid results. An empty hint leaves the message
        // unchanged.
        String hint = usageHint(command);
        return hint.isEmpty() ? result : new ValidationResult(false, result.message() + hint);
    }

    /** Generic parse check against any dispatcher and source. */
    static <S> ValidationResult validateSync(CommandDispatcher<S> dispatcher, S source, String command) {
        String input = normalize(command);
        if (input.isEmpty()) {
            return new ValidationResult(false, "Command is null or empty.");
        }
        ParseResults<S> parse = dispatcher.parse(input, source);
        if (parse.getReader().canRead()) {
            // Reader left unconsumed input -> invalid.
            Map<CommandNode<S>, CommandSyntaxException> exceptions = parse.getExceptions();
            // A single recorded exception is the most specific reason available, so its message
            // replaces the generic unknown-command or unknown-argument text.
            if (exceptions.size() == 1) {
                return invalid(input, exceptions.values().iterator().next().getMessage());
            }
            CommandSyntaxException error;
            // An empty context range means not even the first literal matched, so the whole input
            // is an unknown command; otherwise a prefix parsed and the failure lies at an
            // argument.
            if (parse.getContext().getRange().isEmpty()) {
                error = CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                        .createWithContext(parse.getReader());
            } else {
                error = CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()
                        .createWithContext(parse.getReader());
            }
            String reason = error.getMessage();
            // Details are added only in the multi-exception case. Zero exceptions leave the
            // generic reason alone.
            if (!exceptions.isEmpty()) {
                reason += "\nDetails:\n  - " + String.join("\n  - ", detailMessages(exceptions));
            }
            return invalid(input, reason);
        }
        // Fully parsed; the deepest context must still carry an executable command.
        CommandContextBuilder<S> deepest = parse.getContext().getLastChild();
        // Parsing can consume all input yet stop on a node with no action attached, such as a
        // literal that still requires arguments.
        if (deepest.getCommand() == null) {
            return invalid(input, "Incomplete command: no executable action at this position.");
        }
        return ValidationResult.OK;
    }

    /** Trim, drop a single leading '/' (single removal — a doubled slash must surface as a real parse error). */
    static String normalize(String command) {
        // Null becomes empty, which validateSync reports as "null or empty".
        String input = command == null ? "" : command.trim();
        if (input.startsWith("/")) {
            input = input.substring(1);
        }
        return input;
    }

    private static ValidationResult invalid(String input, String reason) {
        // Echoes the normalized input with exactly one leading slash restored.
        return new ValidationResult(false, "Validation failed for '/" + input + "': " + reason);
    }

    private static List<String> detailMessages(Map<? extends CommandNode<?>, CommandSyntaxException> exceptions) {
        List<String> messages = new ArrayList<>();
        int omitted = 0;
        for (CommandSyntaxException exception : exceptions.values()) {
            // Keeps the first MAX_DETAIL_ERRORS messages in map iteration order and counts the
            // rest. For example, 5 exceptions give 3 messages plus "...and 2 more".
            if (messages.size() < MAX_DETAIL_ERRORS) {
                messages.add(exception.getMessage());
            } else {
                omitted++;
            }
        }
        if (omitted > 0) {
            messages.add("...and " + omitted + " more");
        }
        return messages;
    }

    // ---------------------------------------------------------------------
    // Usage hint (looked up from the command catalog)
    // ---------------------------------------------------------------------

    private static String usageHint(String command) {
        String first = normalize(command);
        int space = first.indexOf(' ');
        if (space >= 0) {
            first = first.substring(0, space);
        }
        if (first.isEmpty()) {
            return "";
        }
        String token = first.toLowerCase(Locale.ROOT);
        // The catalog result is filtered down to an exact case-insensitive name or alias match, so
        // a hint is never shown for a different command.
        CommandCatalog.CommandInfo info = CommandCatalog.search(token, null, Integer.MAX_VALUE).stream()
                .filter(candidate -> candidate.name().toLowerCase(Locale.ROOT).equals(token)
                        || candidate.aliases().stream().anyMatch(alias -> alias.toLowerCase(Locale.ROOT).equals(token)))
                .findFirst()
                .orElse(null);
        if (info == null || info.usage().isEmpty()) {
            return "";
        }
        StringBuilder hint = new StringBuilder("\nUsage for /").append(info.name()).append(':');
        // For example, 5 usage lines show 3, followed by "...and 2 more usage variants".
        int shown = Math.min(info.usage().size(), MAX_USAGE_HINTS);
        for (int i = 0; i < shown; i++) {
            hint.append('\n').append("  ").append(info.usage().get(i));
        }
        if (info.usage().size() > shown) {
            hint.append('\n').append("  ...and ").append(info.usage().size() - shown).append(" more usage variants");
        }
        return hint.toString();
    }
}
