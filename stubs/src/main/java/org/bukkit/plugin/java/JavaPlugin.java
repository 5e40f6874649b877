// Stand-in for Bukkit's JavaPlugin: its data folder, config.yml, bundled resources, commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class JavaPlugin implements Plugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private PluginMeta pluginMeta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /**
     * The loader hands in what a server reads from plugin.yml before the plugin is enabled.
     */
    public final void initialize(
            Server server,
            PluginMeta pluginMeta,
            File dataFolder,
            Collection<String> commandNames
    ) {
        this.server = server;
        this.pluginMeta = pluginMeta;
        this.dataFolder = dataFolder;

        for (String commandName : commandNames) {
            commands.put(commandName, new PluginCommand(commandName));
        }

        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.print(record.getLevel() + " [" + getName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return pluginMeta.getName();
    }

    public PluginMeta getPluginMeta() {
        return pluginMeta;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        // Only the exact name is looked up here, whereas Bukkit lowercases the name and also finds
        // the command by alias or by its plugin-prefixed form.
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }

        return config;
    }

    public void reloadConfig() {
        // This loads only the file, whereas Bukkit also sets the bundled config.yml as defaults,
        // so a key missing from the file falls back to it there but reads as absent here.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);

        if (target.exists() && !replace) {
            logger.warning("Could not save " + resourcePath + ": it already exists.");
            return;
        }

        try (InputStream resource = getResource(resourcePath)) {
            if (resource == null) {
                throw new IllegalArgumentException("The plugin has no resource " + resourcePath);
            }

            target.getParentFile().mkdirs();
            Files.copy(resource, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + resourcePath + ": " + exception.getMessage());
        }
    }
}
