package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's services manager: the providers plug-ins hand each other. */
public final class ServicesManager {

    private record Provider(Class<?> service, Object provider, JavaPlugin plugin) {}

    private final List<Provider> providers = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, JavaPlugin plugin, ServicePriority priority) {
        providers.add(new Provider(service, provider, plugin));
    }

    public synchronized void unregisterAll(JavaPlugin plugin) {
        providers.removeIf(each -> each.plugin == plugin);
    }

    /**
     * Answers the first registration and ignores priority, whereas Bukkit answers the
     * highest-priority one.
     */
    public synchronized <T> T load(Class<T> service) {
        for (Provider each : providers) {
            if (each.service == service) {
                return service.cast(each.provider);
            }
        }
        return null;
    }
}
