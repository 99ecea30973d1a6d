package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.TreeMap;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.Values;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The start, a stand-in: plays a server and its console around the plug-in in plugins/.
 * Lines: join NAME, vault METHOD ARG..., stop, or a ZenleNix script line.
 */
public final class Console {

    public static void main(String[] args) throws Exception {
        Bukkit.start(new File("plugins"));
        ZenleNixAPI.listen((event, locals) -> System.out.println(event + " " + new TreeMap<>(locals)));
        JavaPlugin plugin = Bukkit.getPluginManager().loadPlugin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("join")) {
                    Bukkit.join(words[1]);
                } else if (words[0].equals("vault")) {
                    System.out.println(vault(words));
                } else if (!line.isBlank()) {
                    System.out.println(Values.text(ZenleNixAPI.run(line, null)));
                }
            } catch (RuntimeException e) {
                System.out.println(e.getMessage());
            }
            Bukkit.getScheduler().tick();
        }
        Bukkit.getPluginManager().disablePlugin(plugin);
    }

    /** Calls the Economy provider as another plug-in would: numbers as double, other words as names. */
    private static String vault(String[] words) throws ReflectiveOperationException {
        Object[] args = new Object[Math.max(0, words.length - 2)];
        for (int i = 0; i < args.length; i++) {
            try {
                args[i] = Double.parseDouble(words[i + 2]);
            } catch (NumberFormatException e) {
                args[i] = words[i + 2];
            }
        }
        for (Method method : Economy.class.getMethods()) {
            if (method.getName().equals(words.length > 1 ? words[1] : "") && fits(method.getParameterTypes(), args)) {
                Object answer = method.invoke(Bukkit.getServicesManager().load(Economy.class), args);
                if (answer instanceof EconomyResponse response) {
                    return response.type + " amount=" + response.amount + " balance=" + response.balance
                        + (response.errorMessage == null ? "" : " " + response.errorMessage);
                }
                return String.valueOf(answer);
            }
        }
        return "Economy has no such call";
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (!(types[i] == double.class ? args[i] instanceof Double : types[i].isInstance(args[i]))) {
                return false;
            }
        }
        return true;
    }
}
