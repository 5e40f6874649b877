// Stand-in for Bukkit's FileConfiguration: a configuration that loads and saves itself as YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Bukkit's FileConfiguration is abstract; here it parses and writes YAML itself.
 */
public class FileConfiguration extends ConfigurationSection {

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        Object root;

        try {
            root = new Yaml().load(reader);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage());
        }

        // An empty file is an empty configuration; anything else must be a mapping of keys.
        if (root instanceof Map<?, ?> values) {
            addValues(this, values);
        } else if (root != null) {
            throw new InvalidConfigurationException("The top level is not a mapping of keys.");
        }
    }

    /**
     * Bukkit's save creates missing parent folders first; this one does not, so a missing folder
     * makes the write fail with an IOException.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(toMap(this), writer);
        }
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

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();

        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, value instanceof ConfigurationSection child ? toMap(child) : value);
        }

        return map;
    }
}
