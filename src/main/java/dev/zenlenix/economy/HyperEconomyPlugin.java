/*
 * Provides a Vault economy backed by ZenleNix balance storage through a Ledger, and also serves as
 * the Bank that the script syntax calls. When enabled, it checks that the storage API exists and
 * builds the ledger from config. It then registers the script words and publishes a VaultEconomy
 * whose callback is moved. Every deposit or withdrawal passes through moved, which keeps a short
 * per-player history and fires script events on the server thread. A withdrawal followed within
 * 100ms by an equal deposit to someone else also fires a pay event. Top, rank and total read a
 * ranking that is rebuilt at most every ten seconds.
 */
package dev.zenlenix.economy;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.ExecutionContext;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class HyperEconomyPlugin extends JavaPlugin implements EconomySyntax.Bank {

    private Ledger ledger;
    private boolean registered;
    /** The last player money was taken from, so a matching deposit can be called a pay. */
    private UUID lastPayer;
    /**
     * These hold the amount and time of the remembered withdrawal, and both are compared against
     * the next deposit.
     */
    private double lastTaken;
    private long lastTakenAt;

    @Override
    public void onEnable() {
        // This writes the bundled config only if none exists yet, so the getConfig reads below
        // find the defaults.
        saveDefaultConfig();

        // without the ZenleNix balance storage this bank has no books of its own
        try {
            // The lookup fails when the method or the class itself is absent. The plugin then
            // disables itself and returns before registered is set, so onDisable skips the
            // unregister.
            ZenleNixAPI.class.getMethod("balance", UUID.class, String.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            getLogger().severe("HyperEconomy needs ZenleNix 1.7.29 or newer. Update ZenleNix and restart.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // The ledger reads and writes balances straight through the ZenleNix API. Config keys fall
        // back to coins, coin, coins and 2 decimals.
        ledger = new Ledger(new Ledger.Balances() {
            @Override
            public double get(UUID player, String currency) {
                return ZenleNixAPI.balance(player, currency);
            }

            @Override
            public double set(UUID player, String currency, double amount) {
                return ZenleNixAPI.setBalance(player, currency, amount);
            }
        }, getConfig().getString("currency", "coins"),
            getConfig().getString("singular", "coin"),
            getConfig().getString("plural", "coins"),
            getConfig().getInt("decimals", 2));

        EconomySyntax.register(this);
        // This is set only after registration has succeeded, so onDisable unregisters only what
        // was actually registered.
        registered = true;

        // Highest priority makes Vault prefer this provider over any provider registered at lower
        // priority.
        Bukkit.getServicesManager().register(Economy.class,
            new VaultEconomy(ledger, this::moved), this, ServicePriority.Highest);

        getLogger().info("Vault now pays in the currency \"" + ledger.currency()
            + "\". Scripts can use 'on economy deposit:', 'on economy withdraw:' and 'economy format of 100'.");
    }

    @Override
    public void onDisable() {
        Bukkit.getServicesManager().unregisterAll(this);
        if (registered) {
            ZenleNixAPI.unregister(EconomySyntax.ADDON);
        }
    }

    /**
     * A move happened, wherever it came from, a command, a shop plugin or another
     * script. Fire the event a script is listening for, on the server thread
     * because a Vault call can arrive from anywhere.
     */
    private void moved(UUID player, boolean deposit, double amount, double balance) {
        // a deposit of the same amount to someone else within 100ms of a withdrawal
        // is taken as a pay from the player withdrawn from
        UUID payer = null;
        // Moves can arrive from any thread, so reading and updating the remembered withdrawal are
        // done together under this lock.
        synchronized (this) {
            long now = System.currentTimeMillis();
            // Each withdrawal replaces the one remembered before it. For example, Alice withdraws
            // 50 at t=1000 and Bob gets a deposit of 50 at t=1060, so Alice becomes the payer.
            // Clearing lastPayer keeps a second deposit of 50 from pairing with the same
            // withdrawal.
            if (!deposit) {
                lastPayer = player;
                lastTaken = amount;
                lastTakenAt = now;
            } else if (lastPayer != null && !lastPayer.equals(player)
                && Math.abs(lastTaken - amount) < 1e-6 && now - lastTakenAt <= 100) {
                payer = lastPayer;
                lastPayer = null;
            }
        }

        // a move made by a command, a shop or another plugin counts just the same
        // as one a script made
        synchronized (moves) {
            // Each entry reads like "+1,250.50 coins" when decimals is 2. New entries go at the
            // front, and at most 20 are kept, so the oldest falls off the end.
            Deque<String> theirs = moves.computeIfAbsent(player, whose -> new ArrayDeque<>());
            theirs.addFirst((deposit ? "+" : "-") + ledger.format(amount));
            while (theirs.size() > 20) {
                theirs.removeLast();
            }
        }

        // This copy is effectively final, so the lambda below can capture it.
        UUID from = payer;
        // The pay event is fired before the deposit event. Names fall back to the UUID text when
        // the server knows no name.
        Runnable tell = () -> {
            if (from != null) {
                Map<String, Object> paid = new HashMap<>();
                String payerName = Bukkit.getOfflinePlayer(from).getName();
                String receiverName = Bukkit.getOfflinePlayer(player).getName();
                paid.put("amount", amount);
                paid.put("payer", payerName == null ? from.toString() : payerName);
                paid.put("receiver", receiverName == null ? player.toString() : receiverName);
                paid.put("currency", ledger.currency());
                ZenleNixAPI.fire("economy pay", ledger.currency(), paid, from);
            }
            Map<String, Object> locals = new HashMap<>();
            locals.put("amount", amount);
            locals.put("balance", balance);
            locals.put("currency", ledger.currency());
            String name = Bukkit.getOfflinePlayer(player).getName();
            locals.put("name", name == null ? player.toString() : name);
            ZenleNixAPI.fire(deposit ? "economy deposit" : "economy withdraw", ledger.currency(), locals, player);
        };

        // On the main thread the events fire at once. Otherwise they are scheduled, but only while
        // the plugin is enabled, so moves that arrive after disabling fire no event.
        if (Bukkit.isPrimaryThread()) {
            tell.run();
        } else if (isEnabled()) {
            Bukkit.getScheduler().runTask(this, tell);
        }
    }

    // ---- the books ----
    /** A player's most recent moves, newest first, kept in memory. */
    private final Map<UUID, Deque<String>> moves = new HashMap<>();
    /**
     * The cached ranking and the time it was built. rankedAt starts at zero, so the first call
     * always builds the list.
     */
    private List<Map.Entry<String, Double>> ranked = new ArrayList<>();
    private long rankedAt;

    /**
     * Every named player with a nonzero balance on the ledger, best off first.
     * Rebuilt at most once every ten seconds.
     */
    private List<Map.Entry<String, Double>> ranked() {
        long now = System.currentTimeMillis();
        if (now - rankedAt < 10_000) {
            return ranked;
        }
        List<Map.Entry<String, Double>> all = new ArrayList<>();
        for (OfflinePlayer each : Bukkit.getOfflinePlayers()) {
            if (each.getName() != null) {
                double has = ledger.balance(each.getUniqueId());
                // Zero balances are left out, while negative ones are kept and sort to the end.
                if (has != 0) {
                    all.add(new AbstractMap.SimpleEntry<>(each.getName(), has));
                }
            }
        }
        // Sorted in descending order, so index 0 holds the largest balance.
        all.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        ranked = all;
        rankedAt = now;
        return all;
    }

    // ---- Economy Syntax ----
    @Override
    public Object ask(ExecutionContext ctx, String what, Object who) {
        switch (what) {
            case "top": {
                List<Object> names = new ArrayList<>();
                for (Map.Entry<String, Double> each : ranked()) {
                    // The list stops at 100 names or at the first balance that is not positive.
                    if (names.size() >= 100 || each.getValue() <= 0) {
                        break;
                    }
                    names.add(each.getKey());
                }
                return names;
            }
            case "rank": {
                // Without who, the name falls back to the player running the script. If there is
                // neither, name is null, equalsIgnoreCase never matches, and null is returned.
                String name = who != null ? String.valueOf(who)
                    : ctx.player instanceof Player ? ((Player) ctx.player).getName() : null;
                // Place is a double, so first place is returned as 1.0.
                double place = 0;
                for (Map.Entry<String, Double> each : ranked()) {
                    place++;
                    if (each.getKey().equalsIgnoreCase(name)) {
                        return place;
                    }
                }
                return null;
            }
            case "total": {
                double total = 0;
                for (Map.Entry<String, Double> each : ranked()) {
                    total += each.getValue();
                }
                // The total counts only named players on the cached list, and the result is
                // rounded to the ledger's decimals.
                return ledger.rounded(total);
            }
            default: {
                // The transactions key and any unknown key land here. An exact online name is
                // tried first, then an offline player who has played before. The result is a copy
                // taken under the lock, newest first, or an empty list.
                Player online = who == null ? (ctx.player instanceof Player ? (Player) ctx.player : null)
                    : Bukkit.getPlayerExact(String.valueOf(who));
                UUID id = online != null ? online.getUniqueId() : null;
                if (id == null && who != null) {
                    OfflinePlayer known = Bukkit.getOfflinePlayer(String.valueOf(who));
                    id = known.hasPlayedBefore() ? known.getUniqueId() : null;
                }
                synchronized (moves) {
                    Deque<String> theirs = id == null ? null : moves.get(id);
                    return theirs == null ? new ArrayList<Object>() : new ArrayList<Object>(theirs);
                }
            }
        }
    }

    @Override
    public String currency() {
        return ledger.currency();
    }

    @Override
    public void currency(String name) {
        ledger.currency(name);
        // The new name is also saved to config, so it is read back on the next enable.
        getConfig().set("currency", name);
        saveConfig();
    }

    @Override
    public String format(double amount) {
        return ledger.format(amount);
    }
}
