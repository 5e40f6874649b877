// Stand-in for Bukkit's Material: the blocks, items and tools that the plugin, its config.yml and the console use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    STONE,
    COBBLESTONE,
    SAND,
    RED_SAND,
    GLASS,
    IRON_ORE,
    DEEPSLATE_IRON_ORE,
    GOLD_ORE,
    DEEPSLATE_GOLD_ORE,
    NETHER_GOLD_ORE,
    COPPER_ORE,
    DEEPSLATE_COPPER_ORE,
    ANCIENT_DEBRIS,
    IRON_INGOT,
    GOLD_INGOT,
    COPPER_INGOT,
    NETHERITE_SCRAP,
    WOODEN_PICKAXE,
    STONE_PICKAXE,
    IRON_PICKAXE,
    DIAMOND_PICKAXE,
    NETHERITE_PICKAXE,
    DIAMOND_SHOVEL;

    public static Material matchMaterial(String name) {
        String constantName = name.toUpperCase(Locale.ROOT)
                .replaceFirst("^MINECRAFT:", "")
                .replace(' ', '_');

        try {
            return valueOf(constantName);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Tools do not stack; everything else stacks to 64.
     */
    public int getMaxStackSize() {
        return name().endsWith("_PICKAXE") || name().endsWith("_SHOVEL") ? 1 : 64;
    }
}
