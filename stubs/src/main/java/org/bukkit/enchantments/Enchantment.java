// Stand-in for Bukkit's Enchantment: Silk Touch, which the plugin checks, and a few more for tools.
package org.bukkit.enchantments;

public enum Enchantment {
    SILK_TOUCH,
    FORTUNE,
    EFFICIENCY,
    UNBREAKING
}
