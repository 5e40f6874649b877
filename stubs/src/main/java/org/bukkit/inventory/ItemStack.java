// Stand-in for Bukkit's ItemStack: a material, an amount, enchantments and optional meta.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private int amount;
    private final Map<Enchantment, Integer> enchantments = new HashMap<>();
    private ItemMeta itemMeta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return itemMeta != null;
    }

    /**
     * An item without meta gets a fresh one, which setItemMeta must store.
     */
    public ItemMeta getItemMeta() {
        // Bukkit hands back a copy of stored meta; this stub returns the stored object, so edits
        // apply without setItemMeta.
        return itemMeta != null ? itemMeta : new ItemMeta();
    }

    public void setItemMeta(ItemMeta itemMeta) {
        this.itemMeta = itemMeta;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return enchantments.containsKey(enchantment);
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return Map.copyOf(enchantments);
    }

    public boolean isSimilar(ItemStack other) {
        return other.type == type
                && Objects.equals(other.itemMeta, itemMeta)
                && other.enchantments.equals(enchantments);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.enchantments.putAll(enchantments);
        // Bukkit's clone copies the meta too; here both stacks share one.
        copy.itemMeta = itemMeta;
        return copy;
    }
}
