// Stand-in for Bukkit's NamespacedKey: the plugin's lower-cased name and a key, equal by both.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public class NamespacedKey {

    private final String text;

    public NamespacedKey(Plugin plugin, String key) {
        // The key keeps its case and is never checked, unlike Bukkit, which lower-cases and
        // validates it.
        this.text = plugin.getName().toLowerCase(Locale.ROOT) + ":" + key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey key && key.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
