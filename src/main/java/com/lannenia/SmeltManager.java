/*
 * Handles block breaks. When a chain of config, permission, per-player, tool, region, list and
 * chance checks all pass, it replaces the block's drops with either copies of the normal drops or
 * one smelted stack taken from smeltMappings. It then charges or pays through the economy hook,
 * delivers the items to the inventory or the ground, grants XP and records stats. smeltMappings is
 * filled from config in the constructor and again whenever loadSmeltMappings is called, which
 * clears the map first. Two per-player timestamp maps throttle repeated inventory-full and
 * no-money messages.
 */
package com.lannenia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public class SmeltManager implements Listener {

    private final SmeltPickupPlugin plugin;
    private final Random random = new Random();

    /**
     * Holds the epoch-millis time of the last inventory-full message sent to each player. A
     * missing entry reads as 0, so a player's first message always passes the cooldown.
     */
    private final Map<UUID, Long> inventoryFullMessageTimes = new HashMap<>();
    private final Map<UUID, Long> noMoneyMessageTimes = new HashMap<>();
    /**
     * Maps a block material to its smelted output and optional XP. Only entries that are enabled
     * and resolve to valid materials are stored.
     */
    private final Map<Material, SmeltMapping> smeltMappings = new HashMap<>();

    public SmeltManager(SmeltPickupPlugin plugin) {
        this.plugin = plugin;
        loadSmeltMappings();
    }

    /**
     * Main mining event.
     *
     * Runs at HIGHEST priority so plugins with lower priorities have already had a chance
     * to cancel the event; cancelled events are ignored.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        ItemStack tool = player.getInventory().getItemInMainHand();

        // When this is false, processing is off for every player, whatever their own toggle says.
        if (!plugin.getConfig().getBoolean("settings.enabled-by-default", true)) {
            return;
        }

        // The handler stops only when both features are off; with either one on, there is still
        // work to do.
        if (!plugin.getConfig().getBoolean("settings.auto-smelt", true)
                && !plugin.getConfig().getBoolean("settings.auto-pickup", true)) {
            return;
        }

        if (!hasPermission(player, "autosmelt.use")) {
            return;
        }

        if (!plugin.getPlayerDataManager().isEnabled(player)) {
            return;
        }

        if (plugin.getConfig().getBoolean("settings.require-smeltpickup-pickaxe", false)
                && !plugin.getPickaxeManager().isSmeltPickupPickaxe(tool)) {
            return;
        }

        // Unlike the inventory-full and no-money messages, this one has no cooldown and is sent on
        // every blocked break.
        if (!canUseWorldGuard(player, block)) {
            plugin.getMessageManager().send(player, "worldguard-blocked");
            return;
        }

        // With Silk Touch the event is left alone, so the block drops as vanilla decides.
        if (tool.containsEnchantment(Enchantment.SILK_TOUCH)) {
            return;
        }

        if (plugin.getConfig().getBoolean("settings.only-works-with-enchanted-tools", false)
                && tool.getEnchantments().isEmpty()) {
            return;
        }

        if (isWorldBlocked(block.getWorld().getName())) {
            return;
        }

        if (isMaterialBlocked("blocks", block.getType())) {
            return;
        }

        // A bare hand (AIR) skips the tool lists, so a non-empty tools whitelist does not stop
        // breaking blocks by hand.
        if (tool.getType() != Material.AIR && isMaterialBlocked("tools", tool.getType())) {
            return;
        }

        // The roll comes before any drops are touched, so a failed roll leaves the vanilla drops
        // in place.
        if (!passesSmeltChance()) {
            return;
        }

        // Drops are computed for this tool and player, so enchantments such as Fortune raise the
        // count, and the smelted stack keeps that count.
        Collection<ItemStack> normalDrops = block.getDrops(tool, player);

        if (normalDrops.isEmpty()) {
            return;
        }

        boolean autoSmelt = plugin.getConfig().getBoolean("settings.auto-smelt", true);
        boolean autoPickup = plugin.getConfig().getBoolean("settings.auto-pickup", true);
        // supportedBlock only gates stats. With auto-smelt off, an unmapped block is still picked
        // up but is not counted in stats.
        boolean supportedBlock = getSmeltMapping(block.getType()) != null;

        // With auto-smelt on, an unmapped block yields an empty list and the handler returns,
        // leaving the vanilla drops.
        List<ItemStack> finalDrops = getFinalDrops(block.getType(), normalDrops, autoSmelt);

        if (finalDrops.isEmpty()) {
            return;
        }

        int itemAmount = countItems(finalDrops);

        // Economy runs before normal drops are disabled, so a refused charge leaves the vanilla
        // drops intact.
        EconomyResult economyResult = handleEconomy(player, itemAmount);

        if (!economyResult.allowed()) {
            return;
        }

        /*
         * Normal drops are disabled only after every check above has passed,
         * so the player never gets both the normal and the processed drops.
         */
        if (plugin.getConfig().getBoolean("settings.prevent-duplication-checks", true)) {
            // With this setting false, the vanilla drops still fall alongside the processed items.
            event.setDropItems(false);
        }

        if (autoPickup) {
            giveItemsToPlayer(player, block, finalDrops);
        } else {
            dropItemsOnGround(block, finalDrops);
        }

        // XP comes from the final drops and is added on top of the event's own experience drop,
        // which is not changed here.
        int xpGained = giveSmeltingXp(player, block.getType(), finalDrops);

        if (plugin.getConfig().getBoolean("stats.enabled", true) && supportedBlock) {
            plugin.getStatsManager().addProcessedBlock(
                    player,
                    itemAmount,
                    economyResult.moneySpent(),
                    economyResult.moneyEarned(),
                    xpGained
            );
        }
    }

    /**
     * Returns true (allowed) when the integration is off, when regions are ignored or when the
     * player bypasses; otherwise the hook's build check at the block's location decides.
     */
    private boolean canUseWorldGuard(Player player, Block block) {
        if (!plugin.getConfig().getBoolean("worldguard.enabled", true)) {
            return true;
        }

        if (!plugin.getConfig().getBoolean("worldguard.respect-regions", true)) {
            return true;
        }

        String bypassPermission = plugin.getConfig().getString(
                "worldguard.bypass-permission",
                "autosmelt.worldguard.bypass"
        );

        if (hasPermission(player, bypassPermission)) {
            return true;
        }

        return plugin.getWorldGuardHook().canBuild(player, block.getLocation());
    }

    /**
     * Returns whether processing may continue, plus the money moved. An unavailable economy lets
     * processing go on for free after a message.
     */
    private EconomyResult handleEconomy(Player player, int itemAmount) {
        if (!plugin.getConfig().getBoolean("economy.enabled", false)) {
            return EconomyResult.success();
        }

        if (hasPermission(player, "autosmelt.economy.bypass")) {
            return EconomyResult.success();
        }

        if (!plugin.getEconomyHook().isAvailable()) {
            plugin.getMessageManager().send(player, "economy-unavailable");
            return EconomyResult.success();
        }

        // The mode is lower-cased, so matching ignores case. Any value other than "pay-per-item"
        // or "charge-per-vein", including the default "charge-per-smelt", falls through to the
        // per-item charge.
        String mode = plugin.getConfig().getString("economy.mode", "charge-per-smelt").toLowerCase(Locale.ROOT);

        if (mode.equals("pay-per-item")) {
            // For example, a rate of 0.5 with 3 ingots deposits 1.5, which is reported as
            // moneyEarned.
            double payAmount = plugin.getConfig().getDouble("economy.pay-per-item", 0.0) * itemAmount;

            if (payAmount > 0) {
                plugin.getEconomyHook().deposit(player, payAmount);
            }

            return new EconomyResult(true, 0.0, payAmount);
        }

        double cost;

        // This is a flat cost charged once per break event, no matter how many items it yields.
        if (mode.equals("charge-per-vein")) {
            cost = plugin.getConfig().getDouble("economy.cost-per-vein", 0.0);
        } else {
            // For example, 2.0 per item with 4 items costs 8.0.
            cost = plugin.getConfig().getDouble("economy.cost-per-item", 0.0) * itemAmount;
        }

        if (cost <= 0.0) {
            return EconomyResult.success();
        }

        // When the player cannot afford the cost, nothing is withdrawn. If money is required,
        // processing continues only when no-money-disable-smelt is false; if money is not
        // required, processing continues for free.
        if (!plugin.getEconomyHook().has(player, cost)) {
            if (plugin.getConfig().getBoolean("economy.require-money", true)) {
                sendNoMoneyMessage(player);
                return new EconomyResult(
                        !plugin.getConfig().getBoolean("economy.no-money-disable-smelt", true),
                        0.0,
                        0.0
                );
            }

            return EconomyResult.success();
        }

        plugin.getEconomyHook().withdraw(player, cost);
        return new EconomyResult(true, cost, 0.0);
    }

    /**
     * With auto-smelt off, this returns clones of every normal drop. With it on, an unmapped block
     * returns an empty list, and a mapped block returns one stack of the output sized to the
     * summed amounts of all drops, whatever their materials. For example, two drops of amount 1
     * each become one output stack of 2.
     */
    private List<ItemStack> getFinalDrops(Material blockType, Collection<ItemStack> normalDrops, boolean autoSmelt) {
        List<ItemStack> finalDrops = new ArrayList<>();

        if (!autoSmelt) {
            for (ItemStack normalDrop : normalDrops) {
                finalDrops.add(normalDrop.clone());
            }
            return finalDrops;
        }

        SmeltMapping smeltMapping = getSmeltMapping(blockType);

        if (smeltMapping == null) {
            return finalDrops;
        }

        int amountToGive = 0;

        for (ItemStack drop : normalDrops) {
            amountToGive += drop.getAmount();
        }

        if (amountToGive > 0) {
            finalDrops.add(new ItemStack(smeltMapping.output(), amountToGive));
        }

        return finalDrops;
    }

    private SmeltMapping getSmeltMapping(Material blockType) {
        return smeltMappings.get(blockType);
    }

    private void giveItemsToPlayer(Player player, Block block, List<ItemStack> items) {
        for (ItemStack item : items) {
            // addItem returns whatever did not fit; an empty map means the whole stack was stored.
            HashMap<Integer, ItemStack> leftoverItems = player.getInventory().addItem(item);

            if (leftoverItems.isEmpty()) {
                continue;
            }

            // With this setting off, the leftovers are not placed anywhere.
            if (plugin.getConfig().getBoolean("settings.drop-leftovers-when-inventory-full", true)) {
                for (ItemStack leftoverItem : leftoverItems.values()) {
                    block.getWorld().dropItemNaturally(block.getLocation(), leftoverItem);
                }
            }

            // The check runs for each stack that overflowed, but the cooldown collapses repeats
            // into one message.
            if (plugin.getConfig().getBoolean("settings.warn-when-inventory-full", true)) {
                sendInventoryFullMessage(player);
            }
        }
    }

    private void dropItemsOnGround(Block block, List<ItemStack> items) {
        for (ItemStack item : items) {
            block.getWorld().dropItemNaturally(block.getLocation(), item);
        }
    }

    /**
     * XP per item comes from the block's mapping when it sets one, otherwise from
     * xp.materials.<ITEM MATERIAL>, otherwise from the default. A mapped block's XP applies even
     * when auto-smelt is off and the items are the normal drops. For example, ANCIENT_DEBRIS with
     * the fallback xp 2 and one scrap gives 2.
     */
    private int giveSmeltingXp(Player player, Material blockType, List<ItemStack> items) {
        if (!plugin.getConfig().getBoolean("xp.enabled", true)) {
            return 0;
        }

        int totalXp = 0;
        int defaultXp = plugin.getConfig().getInt("xp.default-per-item", 1);

        SmeltMapping smeltMapping = getSmeltMapping(blockType);

        for (ItemStack item : items) {
            int xpPerItem;

            if (smeltMapping != null && smeltMapping.xp() != null) {
                xpPerItem = smeltMapping.xp();
            } else {
                xpPerItem = plugin.getConfig().getInt("xp.materials." + item.getType().name(), defaultXp);
            }

            totalXp += item.getAmount() * xpPerItem;
        }

        if (totalXp > 0) {
            player.giveExp(totalXp);
        }

        return totalXp;
    }

    private void sendInventoryFullMessage(Player player) {
        int cooldownSeconds = plugin.getConfig().getInt("settings.inventory-full-message-cooldown-seconds", 3);
        // The long multiplication avoids int overflow; a cooldown of 3 seconds becomes 3000 ms.
        long cooldownMillis = cooldownSeconds * 1000L;
        long now = System.currentTimeMillis();
        long lastMessageTime = inventoryFullMessageTimes.getOrDefault(player.getUniqueId(), 0L);

        // For example, with the last message at 10000 and now at 12500, the gap of 2500 is below
        // 3000, so the message is suppressed. A cooldown of 0 or less never suppresses.
        if (now - lastMessageTime < cooldownMillis) {
            return;
        }

        // The time is stored only when a message is actually sent, so suppressed attempts do not
        // extend the window.
        inventoryFullMessageTimes.put(player.getUniqueId(), now);
        plugin.getMessageManager().send(player, "inventory-full");
    }

    /**
     * This uses its own map, so the no-money and inventory-full messages do not throttle each
     * other.
     */
    private void sendNoMoneyMessage(Player player) {
        int cooldownSeconds = plugin.getConfig().getInt("economy.no-money-message-cooldown-seconds", 3);
        long cooldownMillis = cooldownSeconds * 1000L;
        long now = System.currentTimeMillis();
        long lastMessageTime = noMoneyMessageTimes.getOrDefault(player.getUniqueId(), 0L);

        if (now - lastMessageTime < cooldownMillis) {
            return;
        }

        noMoneyMessageTimes.put(player.getUniqueId(), now);
        plugin.getMessageManager().send(player, "no-money");
    }

    /**
     * A non-empty whitelist blocks every world not on it, and the blacklist applies on top of
     * that. Names are compared ignoring case.
     */
    private boolean isWorldBlocked(String worldName) {
        List<String> whitelist = plugin.getConfig().getStringList("lists.world-whitelist");
        List<String> blacklist = plugin.getConfig().getStringList("lists.world-blacklist");

        if (!whitelist.isEmpty() && !containsIgnoreCase(whitelist, worldName)) {
            return true;
        }

        return containsIgnoreCase(blacklist, worldName);
    }

    /**
     * For example, listName "blocks" reads lists.blocks-whitelist and lists.blocks-blacklist.
     * Entries are compared to Material.name(), such as DIAMOND_PICKAXE, ignoring case.
     */
    private boolean isMaterialBlocked(String listName, Material material) {
        String materialName = material.name();
        List<String> whitelist = plugin.getConfig().getStringList("lists." + listName + "-whitelist");
        List<String> blacklist = plugin.getConfig().getStringList("lists." + listName + "-blacklist");

        if (!whitelist.isEmpty() && !containsIgnoreCase(whitelist, materialName)) {
            return true;
        }

        return containsIgnoreCase(blacklist, materialName);
    }

    private boolean passesSmeltChance() {
        if (!plugin.getConfig().getBoolean("chance.enabled", true)) {
            return true;
        }

        double chance = plugin.getConfig().getDouble("chance.percent", 100.0);
        // nextDouble lies in [0, 1), so the roll lies in [0, 100). A chance of 100 always passes,
        // 0 never passes, and 25 passes about one time in four.
        return random.nextDouble() * 100.0 < chance;
    }

    private int countItems(List<ItemStack> items) {
        int amount = 0;

        for (ItemStack item : items) {
            amount += item.getAmount();
        }

        return amount;
    }

    private boolean containsIgnoreCase(List<String> list, String text) {
        for (String listItem : list) {
            if (listItem.equalsIgnoreCase(text)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Holding autosmelt.admin grants every permission checked through this helper, including the
     * bypasses.
     */
    private boolean hasPermission(Player player, String permission) {
        return player.hasPermission("autosmelt.admin") || player.hasPermission(permission);
    }

    /**
     * Clearing first makes removed or disabled entries disappear on reload. A missing root section
     * selects the fallback set, while a root with empty subsections leaves the map empty, so
     * nothing is smelted.
     */
    public void loadSmeltMappings() {
        smeltMappings.clear();

        ConfigurationSection sectionRoot = plugin.getConfig().getConfigurationSection("smelt-mappings");

        if (sectionRoot == null) {
            loadFallbackMappings();
            plugin.getLogger().warning("No smelt-mappings section found in config.yml. Using built-in fallback mappings.");
            return;
        }

        // Optional entries load after the defaults, so a block listed in both ends up with the
        // optional mapping.
        loadMappingSection("smelt-mappings.defaults");
        loadMappingSection("smelt-mappings.optional");

        plugin.getLogger().info("Loaded " + smeltMappings.size() + " enabled smelt mappings.");
    }

    private void loadMappingSection(String path) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);

        if (section == null) {
            return;
        }

        for (String blockName : section.getKeys(false)) {
            String mappingPath = path + "." + blockName;

            // Entries must opt in: a missing enabled key counts as false.
            if (!plugin.getConfig().getBoolean(mappingPath + ".enabled", false)) {
                continue;
            }

            // matchMaterial accepts names in lower case as well, such as "iron_ore".
            Material blockMaterial = Material.matchMaterial(blockName);

            if (blockMaterial == null) {
                plugin.getLogger().warning("Invalid smelt mapping block material: " + blockName);
                continue;
            }

            String outputName = plugin.getConfig().getString(mappingPath + ".output");

            if (outputName == null || outputName.isBlank()) {
                plugin.getLogger().warning("Smelt mapping for " + blockName + " is missing an output material.");
                continue;
            }

            Material outputMaterial = Material.matchMaterial(outputName);

            if (outputMaterial == null) {
                plugin.getLogger().warning("Invalid smelt mapping output material for " + blockName + ": " + outputName);
                continue;
            }

            // xp stays null when the key is absent, so giveSmeltingXp falls back to the
            // per-material config; an explicit 0 grants no XP.
            Integer xp = null;

            if (plugin.getConfig().contains(mappingPath + ".xp")) {
                xp = plugin.getConfig().getInt(mappingPath + ".xp");
            }

            smeltMappings.put(blockMaterial, new SmeltMapping(outputMaterial, xp));
        }
    }

    /**
     * These mappings are used only when config.yml has no smelt-mappings section at all.
     */
    private void loadFallbackMappings() {
        smeltMappings.put(Material.IRON_ORE, new SmeltMapping(Material.IRON_INGOT, 1));
        smeltMappings.put(Material.DEEPSLATE_IRON_ORE, new SmeltMapping(Material.IRON_INGOT, 1));
        smeltMappings.put(Material.GOLD_ORE, new SmeltMapping(Material.GOLD_INGOT, 1));
        smeltMappings.put(Material.DEEPSLATE_GOLD_ORE, new SmeltMapping(Material.GOLD_INGOT, 1));
        smeltMappings.put(Material.COPPER_ORE, new SmeltMapping(Material.COPPER_INGOT, 1));
        smeltMappings.put(Material.DEEPSLATE_COPPER_ORE, new SmeltMapping(Material.COPPER_INGOT, 1));
        smeltMappings.put(Material.ANCIENT_DEBRIS, new SmeltMapping(Material.NETHERITE_SCRAP, 2));
    }

    /**
     * allowed false makes onBlockBreak return before any drops are changed.
     */
    private record EconomyResult(boolean allowed, double moneySpent, double moneyEarned) {

        private static EconomyResult success() {
            return new EconomyResult(true, 0.0, 0.0);
        }
    }

    /**
     * xp is a boxed Integer so that "not configured" (null) is distinct from 0.
     */
    private record SmeltMapping(Material output, Integer xp) {
    }
}
