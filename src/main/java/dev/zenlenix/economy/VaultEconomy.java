package dev.zenlenix.economy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Vault's money-talk, answered by the ledger. One currency only: it is what the
 * ledger calls its currency.
 */
final class VaultEconomy implements Economy {

    /** Told after every successful move, so a script can be fired. */
    interface Watcher {
        void moved(UUID player, boolean deposit, double amount, double balance);
    }

    private final Ledger ledger;
    private final Watcher watcher;

    VaultEconomy(Ledger ledger, Watcher watcher) {
        this.ledger = ledger;
        this.watcher = watcher;
    }

    private static UUID id(String name) {
        // A null or empty name yields null, which the ledger answers as "There is no such player".
        // Any other name resolves to some UUID.
        return name == null || name.isEmpty() ? null : Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    private static UUID id(OfflinePlayer player) {
        return player == null ? null : player.getUniqueId();
    }

    private EconomyResponse answer(UUID player, boolean deposit, Ledger.Result result) {
        // Failed moves and zero-amount moves tell the watcher nothing, so no script event fires
        // for them.
        if (result.ok && result.amount > 0) {
            watcher.moved(player, deposit, result.amount, result.balance);
        }
        // On failure the amount is zero and the balance is what it was before; why is null only on
        // success.
        return new EconomyResponse(result.amount, result.balance,
            result.ok ? EconomyResponse.ResponseType.SUCCESS : EconomyResponse.ResponseType.FAILURE,
            result.why);
    }

    private static EconomyResponse noBanks() {
        // NOT_IMPLEMENTED tells callers that banks are unsupported, which is different from a move
        // that failed.
        return new EconomyResponse(0, 0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, "HyperEconomy has no banks");
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return EconomySyntax.ADDON;
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        return ledger.decimals();
    }

    @Override
    public String format(double amount) {
        return ledger.format(amount);
    }

    @Override
    public String currencyNamePlural() {
        return ledger.plural();
    }

    @Override
    public String currencyNameSingular() {
        return ledger.singular();
    }

    @Override
    public boolean hasAccount(String playerName) {
        // every player has an account, they simply start with nothing on it
        return id(playerName) != null;
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        // Every non-null player counts as having an account; there is nothing to create.
        return player != null;
    }

    @Override
    public boolean hasAccount(String playerName, String worldName) {
        // The world is ignored everywhere: one ledger serves all worlds.
        return hasAccount(playerName);
    }

    @Override
    public boolean hasAccount(OfflinePlayer player, String worldName) {
        return hasAccount(player);
    }

    @Override
    public boolean createPlayerAccount(String playerName) {
        // Creates nothing, since accounts exist implicitly. It reports only whether the player
        // resolves.
        return hasAccount(playerName);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        return hasAccount(player);
    }

    @Override
    public boolean createPlayerAccount(String playerName, String worldName) {
        return hasAccount(playerName);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
        return hasAccount(player);
    }

    @Override
    public double getBalance(String playerName) {
        return ledger.balance(id(playerName));
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return ledger.balance(id(player));
    }

    @Override
    public double getBalance(String playerName, String world) {
        return getBalance(playerName);
    }

    @Override
    public double getBalance(OfflinePlayer player, String world) {
        return getBalance(player);
    }

    @Override
    public boolean has(String playerName, double amount) {
        // Uses the same 1e-9 tolerance as withdraw, but compares the amount as given, not rounded
        // to the bank's decimals.
        return getBalance(playerName) + 1e-9 >= amount;
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) + 1e-9 >= amount;
    }

    @Override
    public boolean has(String playerName, String worldName, double amount) {
        return has(playerName, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, String worldName, double amount) {
        return has(player, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, double amount) {
        UUID player = id(playerName);
        // A name that resolves to null fails inside the ledger and fires nothing.
        return answer(player, false, ledger.withdraw(player, amount));
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return answer(id(player), false, ledger.withdraw(id(player), amount));
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
        return withdrawPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
        return withdrawPlayer(player, amount);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, double amount) {
        UUID player = id(playerName);
        return answer(player, true, ledger.deposit(player, amount));
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return answer(id(player), true, ledger.deposit(id(player), amount));
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
        return depositPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
        return depositPlayer(player, amount);
    }

    @Override
    public EconomyResponse createBank(String name, String player) {
        return noBanks();
    }

    @Override
    public EconomyResponse createBank(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public EconomyResponse deleteBank(String name) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankWithdraw(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String name, String playerName) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String name, String playerName) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public List<String> getBanks() {
        return new ArrayList<>();
    }
}
