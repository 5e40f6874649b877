// Stand-in for Bukkit's ConfigurationSection: nested sections addressed by dotted paths, keys kept in order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bukkit's ConfigurationSection is an interface with a defaults section behind it; this class has
 * no defaults, so a missing key falls to the given fallback or null.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Only this section's own keys; nothing here asks for the deep ones.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        int dot = path.indexOf('.');

        if (dot < 0) {
            return values.get(path);
        }

        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1))
                : null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');

        if (dot >= 0) {
            String childName = path.substring(0, dot);
            ConfigurationSection child = getConfigurationSection(childName);
            (child != null ? child : createSection(childName)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String defaultValue) {
        Object value = get(path);
        return value != null ? value.toString() : defaultValue;
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return get(path) instanceof Boolean value ? value : defaultValue;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int defaultValue) {
        return get(path) instanceof Number value ? value.intValue() : defaultValue;
    }

    public long getLong(String path, long defaultValue) {
        return get(path) instanceof Number value ? value.longValue() : defaultValue;
    }

    public double getDouble(String path, double defaultValue) {
        return get(path) instanceof Number value ? value.doubleValue() : defaultValue;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();

        // Bukkit turns only strings and primitive wrappers into list entries; this stub adds the
        // toString of any non-null item.
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    strings.add(item.toString());
                }
            }
        }

        return strings;
    }
}
