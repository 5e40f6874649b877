// Stand-in for Bukkit's YamlConfiguration: a file or reader that is missing, unreadable or invalid loads empty.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import org.bukkit.configuration.InvalidConfigurationException;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();

        if (!file.isFile()) {
            return configuration;
        }

        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            // Bukkit logs this through its server logger; the stub writes to standard error
            // instead.
            System.err.println("Cannot load " + file + ": " + exception.getMessage());
        }

        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();

        try {
            configuration.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            System.err.println("Cannot load configuration from reader: " + exception.getMessage());
        }

        return configuration;
    }
}
