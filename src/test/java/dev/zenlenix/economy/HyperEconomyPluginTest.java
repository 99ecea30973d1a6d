/*
 * Exercises the HyperEconomy plug-in end to end, both as other plug-ins reach it through the Vault
 * Economy service and as scripts reach it through ZenleNix lines. Before each test a fresh server
 * starts on the test thread in a temporary plugins folder, a listener records every fired event
 * into heard, and the plug-in is loaded and enabled, which yields the Economy provider. After each
 * test the plug-in is disabled. Tests check balances, responses, formatted text and the exact
 * order of recorded events, and restartWith reloads the plug-in under a different config.yml.
 */
package dev.zenlenix.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.ScriptException;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// HyperEconomy as the stand-in server loads it; ZenleNix keeps its ledger, so each test has its own players
final class HyperEconomyPluginTest {

    /**
     * A new folder for each test serves as the server's plugins folder, so the plug-in's
     * config.yml lives under HyperEconomy inside it.
     */
    @TempDir
    File plugins;
    /**
     * Thread-safe because offThread makes provider calls from a second thread.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private JavaPlugin plugin;
    private Economy economy;

    @BeforeEach
    void start() throws Exception {
        // Must run first: it makes this thread the server thread and replaces the managers and the
        // joined players, so the provider loaded below belongs to this test.
        Bukkit.start(plugins);
        // The TreeMap sorts the locals by key, so an event always reads with its fields in the
        // same order, such as amount, balance, currency, name, and can be compared as a string.
        ZenleNixAPI.listen((event, locals) -> heard.add(event + " " + new TreeMap<>(locals)));
        plugin = Bukkit.getPluginManager().loadPlugin();
        economy = Bukkit.getServicesManager().load(Economy.class);
    }

    @AfterEach
    void stop() {
        // setEnabled acts only when the state changes, so a test that already called stop is not
        // disabled twice when this runs afterwards.
        Bukkit.getPluginManager().disablePlugin(plugin);
    }

    /**
     * The config is written between disable and load so that the next enable reads it. The whole
     * file is replaced, and the HyperEconomy folder already exists because the first load saved
     * the default config there.
     */
    private void restartWith(String config) throws Exception {
        stop();
        Files.writeString(new File(plugins, "HyperEconomy/config.yml").toPath(), config);
        plugin = Bukkit.getPluginManager().loadPlugin();
        economy = Bukkit.getServicesManager().load(Economy.class);
    }

    private static Object run(String line) {
        return ZenleNixAPI.run(line, null);
    }

    /**
     * join makes the caller wait until the move has finished; the new thread is not the one that
     * start made the server thread.
     */
    private static void offThread(Runnable move) throws InterruptedException {
        Thread shop = new Thread(move);
        shop.start();
        shop.join();
    }

    @Test
    void loadsWithItsConfigAndUnregistersOnDisable() {
        assertTrue(new File(plugins, "HyperEconomy/config.yml").isFile());
        assertEquals("HyperEconomy", economy.getName());
        assertEquals("coins", run("economy currency"));
        // After disable, both the Economy service and the plug-in's script words are gone, so the
        // same line finds nothing that understands it.
        stop();
        assertNull(Bukkit.getServicesManager().load(Economy.class));
        assertThrows(ScriptException.class, () -> run("economy currency"));
    }

    @Test
    void movesMoneyByNameAndByPlayer() {
        OfflinePlayer dana = Bukkit.join("Dana");
        // At two decimals 10.126 rounds to 10.13, and the response reports the rounded amount.
        EconomyResponse in = economy.depositPlayer("Dana", 10.126);
        assertTrue(in.transactionSuccess());
        assertEquals(10.13, in.amount);
        assertTrue(economy.has(dana, 10.13));
        assertFalse(economy.has("Dana", "world", 10.14));
        // The world name makes no difference: withdrawing 3 from 10.13 leaves 7.13 under either
        // overload.
        assertEquals(7.13, economy.withdrawPlayer(dana, "world", 3).balance, 1e-9);
        assertEquals(7.13, economy.getBalance("Dana"), 1e-9);
        assertEquals("There is no such player", economy.depositPlayer("", 5).errorMessage);
        // A null name answers false rather than throwing.
        assertFalse(economy.hasAccount((String) null));
    }

    @Test
    void speaksAsOneCurrencyWithNoBanks() {
        assertEquals("coin", economy.currencyNameSingular());
        assertEquals("coins", economy.currencyNamePlural());
        assertEquals(2, economy.fractionalDigits());
        // Erin never joined, yet she already has an account.
        assertTrue(economy.isEnabled() && economy.hasAccount("Erin"));
        assertTrue(economy.createPlayerAccount(Bukkit.getOfflinePlayer("Erin")));
        assertFalse(economy.hasBankSupport());
        EconomyResponse bank = economy.createBank("vault", "Erin");
        assertEquals(EconomyResponse.ResponseType.NOT_IMPLEMENTED, bank.type);
        assertEquals("HyperEconomy has no banks", bank.errorMessage);
        assertTrue(economy.getBanks().isEmpty());
    }

    @Test
    void firesAnEventForEachMoveAndAPayForAMatchedPair() {
        Bukkit.join("Finn");
        Bukkit.join("Gus");
        economy.depositPlayer("Finn", 5);
        economy.withdrawPlayer("Finn", 2);
        economy.depositPlayer("Gus", 2);
        // The deposit of 2 to Gus right after Finn's withdrawal of 2 is matched into a pay event,
        // which is recorded before Gus's own deposit event.
        assertEquals(List.of(
            "economy deposit {amount=5.0, balance=5.0, currency=coins, name=Finn}",
            "economy withdraw {amount=2.0, balance=3.0, currency=coins, name=Finn}",
            "economy pay {amount=2.0, currency=coins, payer=Finn, receiver=Gus}",
            "economy deposit {amount=2.0, balance=2.0, currency=coins, name=Gus}"), heard);
    }

    @Test
    void movesOffTheServerThreadFireAtTheNextTickWhileEnabled() throws Exception {
        // The deposit runs off the server thread, so its event waits for the next scheduler tick
        // instead of reaching heard at once.
        offThread(() -> economy.depositPlayer("Hal", 1));
        assertTrue(heard.isEmpty());
        Bukkit.getScheduler().tick();
        assertEquals(1, heard.size());
        offThread(() -> economy.depositPlayer("Hal", 1));
        // Disabling before the tick drops the queued event, so the count stays at 1.
        stop();
        Bukkit.getScheduler().tick();
        assertEquals(1, heard.size());
    }

    @Test
    void currencyChangesAndIsKeptForTheNextStart() throws Exception {
        run("set economy currency to \"gems\"");
        economy.depositPlayer("Ivy", 4);
        assertEquals(4, ZenleNixAPI.balance(Bukkit.getOfflinePlayer("Ivy").getUniqueId(), "gems"));
        stop();
        // Loading again reads the currency kept in config.yml, so gems survives instead of the
        // default coins.
        plugin = Bukkit.getPluginManager().loadPlugin();
        assertEquals("gems", run("economy currency"));
    }

    @Test
    void refusesACurrencyWithoutToOrWithoutName() {
        // The reader meets 'gems' where it expects 'to', and its error quotes the missing word.
        assertTrue(assertThrows(ScriptException.class, () -> run("set economy currency gems"))
            .getMessage().contains("'to'"));
        assertEquals("The economy needs a currency: the name is empty",
            assertThrows(ScriptException.class, () -> run("set economy currency to \" \"")).getMessage());
        assertEquals("coins", run("economy currency"));
    }

    @Test
    void formatsAmountsForScripts() {
        // Thousands are grouped and a fraction shows two decimals; a whole 1 drops the decimals
        // and takes the singular.
        assertEquals("1,234.50 coins", run("economy format of 1234.5"));
        assertEquals("1 coin", run("economy format of 1"));
    }

    @Test
    void ranksThePlayersTheServerKnows() {
        Bukkit.join("Jo");
        Bukkit.join("Kai");
        Bukkit.join("Lea");
        economy.depositPlayer("Jo", 5);
        economy.depositPlayer("Kai", 20.5);
        // Lea holds nothing and is left out; Kai's 20.5 ranks above Jo's 5.
        assertEquals(List.of("Kai", "Jo"), run("top balances"));
        assertEquals(25.5, run("economy total"));
        // Names match regardless of case, and the rank comes back as a number.
        assertEquals(2.0, run("economy rank of jo"));
        assertNull(run("economy rank of Lea"));
        // the ranking is kept for ten seconds
        economy.depositPlayer("Lea", 1);
        assertEquals(25.5, run("economy total"));
    }

    @Test
    void keepsEachPlayersLastTwentyMoves() {
        Bukkit.join("Max");
        for (int i = 0; i < 20; i++) {
            // These 20 deposits plus the two moves below make 22, so the two oldest are dropped.
            economy.depositPlayer("Max", 1);
        }
        economy.depositPlayer("Max", 12.5);
        economy.withdrawPlayer("Max", 2);
        List<?> moves = (List<?>) run("transactions of Max");
        assertEquals(20, moves.size());
        // The newest move comes first; whole amounts show no decimals, 1 takes the singular, and a
        // withdrawal carries a minus sign.
        assertEquals(List.of("-2 coins", "+12.50 coins", "+1 coin"), moves.subList(0, 3));
        assertEquals(moves, run("economy transactions of max"));
        // Ned never joined, and his deposit leaves no recorded moves.
        economy.depositPlayer("Ned", 1);
        assertEquals(List.of(), run("transactions of Ned"));
    }

    // the Ledger's rules, through the provider that answers for it

    @Test
    void roundsToDecimalsHeldBetweenZeroAndSix() throws Exception {
        // The default of two decimals rounds 0.126 to 0.13.
        assertEquals(0.13, economy.depositPlayer("Ola", 0.126).amount);
        restartWith("decimals: 9");
        // A setting of 9 decimals is held to the top of the range, 6, so 0.1234567 rounds to
        // 0.123457.
        assertEquals(6, economy.fractionalDigits());
        assertEquals(0.123457, economy.depositPlayer("Ola", 0.1234567).amount);
        restartWith("decimals: -1");
        // A setting of -1 is raised to 0 decimals, so 2.6 rounds to a whole 3.
        assertEquals(0, economy.fractionalDigits());
        assertEquals(3, economy.depositPlayer("Ola", 2.6).amount);
    }

    @Test
    void refusesBadAmountsAndRollsBackPastTheCeiling() {
        economy.depositPlayer("Pia", 5);
        assertEquals("An amount cannot be negative", economy.depositPlayer("Pia", -1).errorMessage);
        // NaN is refused with the same message as a negative amount.
        assertEquals("An amount cannot be negative", economy.withdrawPlayer("Pia", Double.NaN).errorMessage);
        // 5.01 is more than Pia's balance of 5.
        assertEquals("Not enough coins", economy.withdrawPlayer("Pia", 5.01).errorMessage);
        EconomyResponse tooMuch = economy.depositPlayer("Pia", 1e300);
        assertEquals(EconomyResponse.ResponseType.FAILURE, tooMuch.type);
        assertEquals("That is more coins than a player can have", tooMuch.errorMessage);
        // The refused deposit is rolled back, leaving 5, and only the first deposit fired an
        // event.
        assertEquals(5, economy.getBalance("Pia"));
        assertEquals(1, heard.size());
    }

    @Test
    void formatsWholeFractionalAndGroupedAmounts() {
        assertEquals("3 coins", economy.format(3));
        assertEquals("2.50 coins", economy.format(2.5));
        assertEquals("1,234,567.89 coins", economy.format(1234567.891));
        // 0.999 rounds to 1.00 at two decimals and so reads as one coin, in the singular.
        assertEquals("1 coin", economy.format(0.999));
    }
}
