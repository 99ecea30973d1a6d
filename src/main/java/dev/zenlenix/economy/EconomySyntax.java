/*
 * Registers the script words for the economy with the ZenleNix API under one add-on name: three
 * events, one expression rule and one statement rule. Each rule first checks a line with
 * non-consuming peeks in matches, then consumes it in parse and returns a lambda. The lambda calls
 * the given Bank only when the script runs. Every answer, currency name and formatted amount
 * therefore comes from the bank at evaluation time, not at parse time.
 */
package dev.zenlenix.economy;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;

/** The ZenleNix words that talk to the economy itself, like currency and format. */
final class EconomySyntax {

    /**
     * The same name is used to register every rule here and to unregister them all together when
     * the plugin shuts down.
     */
    static final String ADDON = "HyperEconomy";

    /** The bank behind the scripts. */
    interface Bank {
        /** The name scripts speak the currency with. */
        String currency();

        /** Changes that name. */
        void currency(String name);

        /** An amount spoken the way money should be. */
        String format(double amount);

        /**
         * A question asked of the bank: top balances are top, total sums every balance,
         * rank of who is that player's place by balance, and transactions
         * of who is that player's recent moves. An unknown key answers nothing.
         */
        default Object ask(ExecutionContext ctx, String what, Object who) {
            // With this default every key answers null, so an implementer must override it for
            // top, total, rank and transactions to return anything.
            return null;
        }
    }

    /**
     * Only the static register method is meant to be used, so no instances are made.
     */
    private EconomySyntax() {}

    static void register(Bank bank) {
        ZenleNixAPI.registerEvent(ADDON, new String[]{
            "economy deposit", "economy withdraw", "economy pay"});

        ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
            @Override
            public boolean matches(Reader line) {
                // Only peeks are made, so nothing is consumed. The currency and total forms need
                // no third word, while format, transactions and rank must be followed by "of". The
                // top and bare transactions forms stand without "economy". For example, "economy
                // rank of Steve" matches, and "economy top balances" does not.
                return (line.peekWord("economy") && (line.peekWordAt(1, "currency")
                    || line.peekWordAt(1, "total")
                    || (line.peekWordAt(1, "format") && line.peekWordAt(2, "of"))
                    || (line.peekWordAt(1, "transactions") && line.peekWordAt(2, "of"))
                    || (line.peekWordAt(1, "rank") && line.peekWordAt(2, "of"))))
                    || (line.peekWord("top") && line.peekWordAt(1, "balances"))
                    || (line.peekWord("transactions") && line.peekWordAt(1, "of"));
            }

            @Override
            public Node.Expression parse(Reader line) {
                // The check for "top" comes before the optional "economy" because the top form
                // never starts with it.
                if (line.matchWord("top")) {
                    line.expectWord("balances");
                    return ctx -> bank.ask(ctx, "top", null);
                }
                // This match is optional, so "transactions of X" and "economy transactions of X"
                // reach the same branch below.
                line.matchWord("economy");
                if (line.matchWord("total")) {
                    return ctx -> bank.ask(ctx, "total", null);
                }
                if (line.matchWord("rank")) {
                    line.expectWord("of");
                    // The audience is parsed once here but evaluated on every run, so the player
                    // it names is looked up again each time.
                    Node.Expression who = line.audience();
                    return ctx -> bank.ask(ctx, "rank", who.eval(ctx));
                }
                if (line.matchWord("transactions")) {
                    line.expectWord("of");
                    Node.Expression who = line.audience();
                    return ctx -> bank.ask(ctx, "transactions", who.eval(ctx));
                }
                if (line.matchWord("currency")) {
                    return ctx -> bank.currency();
                }
                // Since matches admits no other shape, any line that reaches this point should
                // read "format of".
                line.expectWord("format");
                line.expectWord("of");
                Node.Expression amount = line.value();
                // The amount is coerced to a number only at run time, so a text value is converted
                // when the line executes.
                return ctx -> bank.format(Values.toNumber(amount.eval(ctx)));
            }
        });

        ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
            @Override
            public boolean matches(Reader line) {
                // Only the first three words are checked here; the word "to" is required later in
                // parse.
                return line.peekWord("set") && line.peekWordAt(1, "economy") && line.peekWordAt(2, "currency");
            }

            @Override
            public Node.Statement parse(Reader line) {
                line.expectWord("set");
                line.expectWord("economy");
                line.expectWord("currency");
                line.expectWord("to");
                Node.Expression name = line.value();
                return ctx -> {
                    // Surrounding spaces are trimmed, so "  gems " is stored as "gems". A blank
                    // name is caught at run time, not at parse time.
                    String wanted = Values.text(name.eval(ctx)).trim();
                    if (wanted.isEmpty()) {
                        throw new ScriptException("The economy needs a currency: the name is empty");
                    }
                    bank.currency(wanted);
                };
            }
        });
    }
}
