package dev.zenlenix.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.ExecutionContext;

/**
 * Stand-in for the ZenleNix scripting plug-in's API: an in-memory ledger, the words
 * and events addons register, and a runner for one script line at a time.
 */
public final class ZenleNixAPI {

    public interface ExpressionRule {
        boolean matches(Reader line);

        Node.Expression parse(Reader line);
    }

    public interface StatementRule {
        boolean matches(Reader line);

        Node.Statement parse(Reader line);
    }

    /** The most one player can hold of one currency. */
    static final double CEILING = 1_000_000_000_000d;

    private static final Map<String, Double> BALANCES = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> EVENTS = new LinkedHashMap<>();
    private static final Map<String, List<ExpressionRule>> EXPRESSIONS = new LinkedHashMap<>();
    private static final Map<String, List<StatementRule>> STATEMENTS = new LinkedHashMap<>();
    private static volatile BiConsumer<String, Map<String, Object>> listener = (event, locals) -> {};

    private ZenleNixAPI() {}

    public static double balance(UUID player, String currency) {
        return BALANCES.getOrDefault(player + "/" + currency, 0d);
    }

    /** Keeps the amount between nothing and the ceiling, and answers what it kept. */
    public static double setBalance(UUID player, String currency, double amount) {
        double kept = Math.max(0, Math.min(CEILING, amount));
        BALANCES.put(player + "/" + currency, kept);
        return kept;
    }

    public static synchronized void registerEvent(String addon, String[] events) {
        EVENTS.computeIfAbsent(addon, key -> new ArrayList<>()).addAll(Arrays.asList(events));
    }

    public static synchronized void registerExpression(String addon, ExpressionRule rule) {
        EXPRESSIONS.computeIfAbsent(addon, key -> new ArrayList<>()).add(rule);
    }

    public static synchronized void registerStatement(String addon, StatementRule rule) {
        STATEMENTS.computeIfAbsent(addon, key -> new ArrayList<>()).add(rule);
    }

    public static synchronized void unregister(String addon) {
        EVENTS.remove(addon);
        EXPRESSIONS.remove(addon);
        STATEMENTS.remove(addon);
    }

    /** Who hears the events scripts would listen for; the start prints them, the tests keep them. */
    public static void listen(BiConsumer<String, Map<String, Object>> heard) {
        listener = heard;
    }

    /** Hands a registered event to its listener; one that no addon registered has none. */
    public static void fire(String event, String currency, Map<String, Object> locals, UUID player) {
        synchronized (ZenleNixAPI.class) {
            if (EVENTS.values().stream().noneMatch(events -> events.contains(event))) {
                return;
            }
        }
        listener.accept(event, locals);
    }

    /** Runs one script line for a player, or the console when null: a statement, else an expression's value. */
    public static synchronized Object run(String line, Object player) {
        ExecutionContext ctx = new ExecutionContext(player);
        // a rule only peeks while it matches, so the same reader goes on to parse
        for (List<StatementRule> rules : STATEMENTS.values()) {
            for (StatementRule rule : rules) {
                Reader reader = new Reader(line);
                if (rule.matches(reader)) {
                    rule.parse(reader).run(ctx);
                    return null;
                }
            }
        }
        for (List<ExpressionRule> rules : EXPRESSIONS.values()) {
            for (ExpressionRule rule : rules) {
                Reader reader = new Reader(line);
                if (rule.matches(reader)) {
                    return rule.parse(reader).eval(ctx);
                }
            }
        }
        throw new ScriptException("Nothing understands '" + line.trim() + "'");
    }
}
