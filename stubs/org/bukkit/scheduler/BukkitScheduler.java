package org.bukkit.scheduler;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's scheduler: tasks queued from any thread run on the server thread at the next tick. */
public final class BukkitScheduler {

    private final Queue<Map.Entry<JavaPlugin, Runnable>> tasks = new ConcurrentLinkedQueue<>();

    /**
     * Queues even for a disabled plug-in, unlike Bukkit, which throws.
     */
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(new AbstractMap.SimpleEntry<>(plugin, task));
    }

    /** One tick; a task whose plug-in was disabled since is dropped, as a server cancels it. */
    public void tick() {
        for (Map.Entry<JavaPlugin, Runnable> each; (each = tasks.poll()) != null; ) {
            if (each.getKey().isEnabled()) {
                each.getValue().run();
            }
        }
    }
}
