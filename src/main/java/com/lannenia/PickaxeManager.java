/*
 * Creates a diamond pickaxe marked with a byte under a plugin-namespaced key in its persistent
 * data container, and later recognises such items by that key. The name and lore are only
 * cosmetic; identity rests solely on the data tag. SmeltManager relies on the check when
 * settings.require-smeltpickup-pickaxe is on.
 */
package com.lannenia;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class PickaxeManager {

    private final NamespacedKey smeltPickupPickaxeKey;
    private final MessageManager messageManager;

    public PickaxeManager(SmeltPickupPlugin plugin, MessageManager messageManager) {
        this.smeltPickupPickaxeKey = new NamespacedKey(plugin, "smeltpickup_pickaxe");
        this.messageManager = messageManager;
    }

    public ItemStack createPickaxe() {
        ItemStack item = new ItemStack(Material.DIAMOND_PICKAXE);
        ItemMeta meta = item.getItemMeta();

        meta.displayName(messageManager.color("<aqua>SmeltPickup Pickaxe"));

        meta.lore(List.of(
                messageManager.color("<gray>Auto-smelts supported mined ores."),
                messageManager.color("<gray>Sends drops directly to your inventory."),
                messageManager.color("<dark_gray>Special SmeltPickup tool")
        ));

        // The stored value is only a marker. isSmeltPickupPickaxe checks for the key under the
        // BYTE type and never reads the value, so renaming the item or editing its lore does not
        // affect recognition.
        meta.getPersistentDataContainer().set(smeltPickupPickaxeKey, PersistentDataType.BYTE, (byte) 1);

        item.setItemMeta(meta);
        return item;
    }

    public boolean isSmeltPickupPickaxe(ItemStack item) {
        // An item without meta cannot carry the tag, so plain stacks are rejected before their
        // meta is read.
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().has(smeltPickupPickaxeKey, PersistentDataType.BYTE);
    }
}
