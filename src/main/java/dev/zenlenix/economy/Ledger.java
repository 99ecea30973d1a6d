package dev.zenlenix.economy;

import java.util.Locale;
import java.util.UUID;

/**
 * The bank itself: rules for moving money on an account, free of Vault
 * and of Bukkit. Money is whatever is on the ZenleNix ledger.
 */
final class Ledger {

    /** The ledger underneath, kept behind an interface. */
    interface Balances {
        double get(UUID player, String currency);

        /** Sets the ledger but may leave fewer than it was asked, and says how many it kept. */
        double set(UUID player, String currency, double amount);
    }

    /** What a move came to and what it left behind. */
    static final class Result {
        final boolean ok;
        /** What actually changed hands; zero when a move fails. */
        final double amount;
        /** What is left on the account afterwards. */
        final double balance;
        /** Why a move failed, phrased to be read aloud; null when it did not. */
        final String why;

        Result(boolean ok, double amount, double balance, String why) {
            this.ok = ok;
            this.amount = amount;
            this.balance = balance;
            this.why = why;
        }
    }

    private final Balances balances;
    /**
     * volatile because scripts can change the currency while Vault calls read it on other threads.
     */
    private volatile String currency;
    private volatile String singular;
    private volatile String plural;
    private volatile int decimals;

    Ledger(Balances balances, String currency, String singular, String plural, int decimals) {
        this.balances = balances;
        this.currency = currency;
        this.singular = singular;
        this.plural = plural;
        // Clamped to 0..6; for example, 9 becomes 6 and -1 becomes 0.
        this.decimals = Math.max(0, Math.min(6, decimals));
    }

    String currency() {
        return currency;
    }

    void currency(String name) {
        this.currency = name;
    }

    String singular() {
        return singular;
    }

    String plural() {
        return plural;
    }

    int decimals() {
        return decimals;
    }

    /** An amount cut to the number of fractional digits this bank deals in. */
    double rounded(double amount) {
        double scale = Math.pow(10, decimals);
        // Example with decimals 2: 1.234 becomes 123.4, rounds to 123, and comes back as 1.23.
        // With decimals 0, 2.5 becomes 3.
        return Math.round(amount * scale) / scale;
    }

    double balance(UUID player) {
        return player == null ? 0 : balances.get(player, currency);
    }

    /** Adds to an account. Amounts can never be negative or cross the ledger's ceiling. */
    Result deposit(UUID player, double wanted) {
        if (player == null) {
            return new Result(false, 0, 0, "There is no such player");
        }
        double before = balances.get(player, currency);
        double amount = rounded(wanted);
        // Checks the raw value because Math.round(NaN) is 0, so a NaN would otherwise pass as a
        // zero move. A tiny negative that rounds to zero is accepted as zero.
        if (Double.isNaN(wanted) || amount < 0) {
            return new Result(false, 0, before, "An amount cannot be negative");
        }
        double after = balances.set(player, currency, before + amount);
        // the ledger kept less than it was offered, so put the old balance back
        if (after + 1e-9 < before + amount) {
            balances.set(player, currency, before);
            return new Result(false, 0, before, "That is more " + plural + " than a player can have");
        }
        return new Result(true, amount, after, null);
    }

    /** Takes from an account. Money never leaves an account if it would end up less than nothing. */
    Result withdraw(UUID player, double wanted) {
        if (player == null) {
            return new Result(false, 0, 0, "There is no such player");
        }
        double before = balances.get(player, currency);
        double amount = rounded(wanted);
        if (Double.isNaN(wanted) || amount < 0) {
            return new Result(false, 0, before, "An amount cannot be negative");
        }
        // The same 1e-9 tolerance lets a balance of 9.9999999999 pay 10.
        if (before + 1e-9 < amount) {
            return new Result(false, 0, before, "Not enough " + plural);
        }
        return new Result(true, amount, balances.set(player, currency, before - amount), null);
    }

    /** An amount spoken: thousands grouped, fractions the configured decimals deep unless whole. */
    String format(double amount) {
        double value = rounded(amount);
        // Whole values print without a fraction: 1500 gives "1,500 coins", and 1500.5 with 2
        // decimals gives "1,500.50 coins". Locale.ROOT keeps the comma grouping and dot decimal on
        // every server locale.
        boolean whole = value == Math.rint(value);
        String number = String.format(Locale.ROOT, "%,." + (whole ? 0 : decimals) + "f", value);
        // Only exactly 1 is singular; 0, 0.5 and -1 use the plural.
        return number + " " + (value == 1 ? singular : plural);
    }
}
