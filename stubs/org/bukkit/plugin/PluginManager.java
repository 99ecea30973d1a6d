package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's plug-in manager: loads the plug-in whose plugin.yml is on the classpath. */
public final class PluginManager {

    private final File folder;

    public PluginManager(File folder) {
        this.folder = folder;
    }

    /** As a server does: reads plugin.yml, creates its main class in its own data folder, and enables it. */
    public JavaPlugin loadPlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = PluginManager.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
            .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, name));
        enablePlugin(plugin);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    /**
     * This only calls onDisable. Bukkit also cancels tasks and unregisters services.
     */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}
