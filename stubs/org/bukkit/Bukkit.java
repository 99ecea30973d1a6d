package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Bukkit server, just enough of one to load and run HyperEconomy:
 * plug-ins, services, a scheduler and the players that joined.
 */
public final class Bukkit {

    private static volatile Thread primary;
    private static PluginManager plugins;
    private static ServicesManager services;
    private static BukkitScheduler scheduler;
    /** The players that joined, by their name in lower case. */
    private static final Map<String, Known> PLAYERS = new ConcurrentHashMap<>();

    private Bukkit() {}

    /** Starts a new, empty server on this thread, which becomes the server thread. */
    public static void start(File pluginsFolder) {
        primary = Thread.currentThread();
        plugins = new PluginManager(pluginsFolder);
        services = new ServicesManager();
        scheduler = new BukkitScheduler();
        PLAYERS.clear();
    }

    public static Player join(String name) {
        return PLAYERS.computeIfAbsent(name.toLowerCase(), key -> new Known(name, offlineId(name), true));
    }

    public static PluginManager getPluginManager() {
        return plugins;
    }

    public static ServicesManager getServicesManager() {
        return services;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static boolean isPrimaryThread() {
        return Thread.currentThread() == primary;
    }

    /**
     * Players never leave in this stub, so anyone who joined since start is found; Bukkit answers
     * only players online at that moment and gives null for the rest.
     */
    public static Player getPlayerExact(String name) {
        return PLAYERS.get(name.toLowerCase());
    }

    /** A name that never joined still has its stable offline id. */
    public static OfflinePlayer getOfflinePlayer(String name) {
        Known joined = PLAYERS.get(name.toLowerCase());
        return joined != null ? joined : new Known(name, offlineId(name), false);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        for (Known each : PLAYERS.values()) {
            if (each.id.equals(id)) {
                return each;
            }
        }
        return new Known(null, id, false);
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return PLAYERS.values().toArray(new OfflinePlayer[0]);
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static final class Known implements Player {
        final String name;
        final UUID id;
        final boolean played;

        Known(String name, UUID id, boolean played) {
            this.name = name;
            this.id = id;
            this.played = played;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean hasPlayedBefore() {
            return played;
        }
    }
}
