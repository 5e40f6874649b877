// Stand-in for a player's inventory: 36 slots, slot 0 the main hand, stacks filled before empty slots.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {

    private final ItemStack[] slots = new ItemStack[36];

    /**
     * Returns what did not fit, keyed by the index of the argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();

        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = fillSimilarStacks(item, item.getAmount());

            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    int placed = Math.min(remaining, item.getType().getMaxStackSize());
                    slots[slot] = item.clone();
                    slots[slot].setAmount(placed);
                    remaining -= placed;
                }
            }

            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }

        return leftovers;
    }

    private int fillSimilarStacks(ItemStack item, int remaining) {
        for (ItemStack stack : slots) {
            if (remaining > 0 && stack != null && stack.isSimilar(item)) {
                int placed = Math.min(remaining, item.getType().getMaxStackSize() - stack.getAmount());
                stack.setAmount(stack.getAmount() + placed);
                remaining -= placed;
            }
        }

        return remaining;
    }

    public ItemStack getItemInMainHand() {
        // The main hand is always slot 0 here, whereas Bukkit uses the player's selected hotbar
        // slot.
        return slots[0] != null ? slots[0] : new ItemStack(Material.AIR);
    }

    public ItemStack[] getContents() {
        // This gives only the 36 storage slots, whereas Bukkit's contents also include the armor
        // and off-hand slots.
        return slots.clone();
    }
}
