// Stand-in for Bukkit's YamlConfiguration: loads YAML with SnakeYAML; a file that is missing or unreadable loads empty.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }

        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException | RuntimeException exception) {
            System.err.println("Cannot load " + file + ": " + exception.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();

        if (new Yaml().load(reader) instanceof Map<?, ?> root) {
            addValues(configuration, root);
        }

        return configuration;
    }

    private static void addValues(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());

            if (entry.getValue() instanceof Map<?, ?> childValues) {
                addValues(section.createSection(key), childValues);
            } else {
                section.set(key, entry.getValue());
            }
        }
    }
}
