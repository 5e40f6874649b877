/*
 * Checks what becomes of a broken block's drops. It covers when they are smelted, whether they
 * land in the inventory or on the ground, the xp given, money charged or paid through Vault,
 * WorldGuard regions, and recorded stats. Each test builds a server folder whose config.yml holds
 * the settings under test, then runs a script. "break" lines have a player break a block,
 * optionally in a named world, and "inv" lines print the slots, xp and any balance. A vanilla drop
 * shows as a dropped line with the raw block; a smelted one shows the product.
 */
package com.lannenia;

import static com.lannenia.ServerRun.dataFolder;
import static com.lannenia.ServerRun.newServer;
import static com.lannenia.ServerRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmeltManagerTest {

    /**
     * Grants use, toggle and stats plus a plain diamond pickaxe, which appears as slot 0 in the
     * inventory lines below.
     */
    private static final String ALEX = """
            join Alex
            perm Alex autosmelt.use autosmelt.toggle autosmelt.stats
            give Alex DIAMOND_PICKAXE
            """;

    @TempDir
    Path temporaryFolder;

    @Test
    void smeltsIntoTheInventoryGivesXpAndCountsStats() throws Exception {
        // A one-second interval means the scripted two-second wait passes at least one periodic
        // save.
        Path server = newServer(temporaryFolder, "stats.save-interval-seconds", 1);
        // stats.yml is read while the server still runs, as soon as the second inventory line
        // appears. What it holds therefore came from the periodic save, not from shutdown.
        AtomicReference<String> savedStats = new AtomicReference<>();
        String output = run(server, ALEX + """
                join Bob
                perm Bob autosmelt.use
                break Alex IRON_ORE
                break Alex IRON_ORE
                break Bob GOLD_ORE
                inv Alex
                Alex: smeltpickup stats
                console: smeltpickup top blocks
                wait 2
                inv Bob
                """, "Bob's inventory", () -> {
            try {
                savedStats.set(Files.readString(dataFolder(server).resolve("stats.yml")));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }, "");

        // Both inventories had room, so nothing reached the ground.
        assertFalse(output.contains("dropped"));
        // Two iron ores give two ingots and 2 xp, one per ingot; the blocks board ranks 2 above 1.
        assertTrue(output.contains("""
                Alex's inventory: 0: 1 DIAMOND_PICKAXE, 1: 2 IRON_INGOT; xp 2
                [Alex] --- Your SmeltPickup stats ---
                [Alex] Blocks smelted: 2
                [Alex] Items gained: 2
                [Alex] Money spent: 0
                [Alex] Money earned: 0
                [Alex] XP gained: 2
                [console] --- Top blocks ---
                [console] #1 Alex - 2
                [console] #2 Bob - 1
                """));
        // Each player's stats are a section holding the name followed by the counters.
        assertTrue(savedStats.get().contains("name: Alex\n    blocks-smelted: 2\n    items-gained: 2\n"));
    }

    @Test
    void pickupAndSmeltingSettingsAndOptionalMappings() throws Exception {
        String script = ALEX + "break Alex IRON_ORE\nbreak Alex SAND\ninv Alex\n";

        // With auto-pickup off, the ingot and glass still drop smelted and xp is still given; sand
        // only smelts because its optional mapping is enabled here.
        String noPickup = run(newServer(
                temporaryFolder,
                "settings.auto-pickup", false,
                "smelt-mappings.optional.SAND.enabled", true
        ), script);
        assertTrue(noPickup.contains("[world] dropped 1 IRON_INGOT\n[world] dropped 1 GLASS\n"
                + "Alex's inventory: 0: 1 DIAMOND_PICKAXE; xp 2\n"));

        // With auto-smelt off, the raw blocks are still picked up.
        String noSmelting = run(newServer(temporaryFolder, "settings.auto-smelt", false), script);
        assertTrue(noSmelting.contains("Alex's inventory: 0: 1 DIAMOND_PICKAXE, 1: 1 IRON_ORE, 2: 1 SAND; xp 2\n"));
    }

    @Test
    void vanillaDropsStayWhereSmeltingDoesNotApply() throws Exception {
        // Vanilla drops remain for an unmapped block, a silk touch tool, a player without
        // autosmelt.use, and a player who turned the feature off.
        String output = run(newServer(temporaryFolder), ALEX + """
                join Bob
                perm Bob autosmelt.use
                give Bob IRON_PICKAXE SILK_TOUCH
                join Cat
                break Alex STONE
                break Bob IRON_ORE
                break Cat IRON_ORE
                Alex: smeltpickup off
                break Alex GOLD_ORE
                inv Alex
                """);
        assertTrue(output.contains("""
                [world] dropped 1 STONE
                [world] dropped 1 IRON_ORE
                [world] dropped 1 IRON_ORE
                [Alex] SmeltPickup is now off.
                [world] dropped 1 GOLD_ORE
                Alex's inventory: 0: 1 DIAMOND_PICKAXE; xp 0
                """));

        // With the special pickaxe required, a plain diamond pickaxe breaks as vanilla while the
        // given pickaxe smelts.
        String pickaxeRequired = run(newServer(temporaryFolder, "settings.require-smeltpickup-pickaxe", true), ALEX + """
                join Bob
                perm Bob autosmelt.use
                console: smeltpickup givepickaxe Bob
                break Alex IRON_ORE
                break Bob IRON_ORE
                inv Bob
                """);
        assertTrue(pickaxeRequired.contains("[world] dropped 1 IRON_ORE\n"
                + "Bob's inventory: 0: 1 DIAMOND_PICKAXE \"SmeltPickup Pickaxe\", 1: 1 IRON_INGOT; xp 1\n"));

        // A 0 percent chance never smelts.
        String neverLucky = run(newServer(temporaryFolder, "chance.percent", 0.0), ALEX + "break Alex IRON_ORE\n");
        assertTrue(neverLucky.contains("[world] dropped 1 IRON_ORE\n"));
    }

    @Test
    void whitelistsAndBlacklistsOfWorldsBlocksAndTools() throws Exception {
        // Lists ignore case: Nether in the config catches the world nether, and gold_ore catches
        // GOLD_ORE. Copper, in no list, still smelts.
        String blacklisted = run(newServer(
                temporaryFolder,
                "lists.world-blacklist", List.of("Nether"),
                "lists.blocks-blacklist", List.of("gold_ore"),
                "lists.tools-blacklist", List.of("IRON_PICKAXE")
        ), ALEX + """
                join Bob
                perm Bob autosmelt.use
                give Bob IRON_PICKAXE
                break Alex IRON_ORE nether
                break Alex GOLD_ORE
                break Bob IRON_ORE
                break Alex COPPER_ORE
                inv Alex
                """);
        assertTrue(blacklisted.contains("""
                [nether] dropped 1 IRON_ORE
                [world] dropped 1 GOLD_ORE
                [world] dropped 1 IRON_ORE
                Alex's inventory: 0: 1 DIAMOND_PICKAXE, 1: 1 COPPER_INGOT; xp 1
                """));

        // Bare hands are never matched against the tool lists.
        String whitelisted = run(newServer(
                temporaryFolder,
                "lists.world-whitelist", List.of("mine"),
                "lists.blocks-whitelist", List.of("IRON_ORE"),
                "lists.tools-whitelist", List.of("NETHERITE_PICKAXE")
        ), """
                join Alex
                perm Alex autosmelt.use
                break Alex IRON_ORE
                break Alex IRON_ORE MINE
                break Alex GOLD_ORE mine
                inv Alex
                give Alex DIAMOND_PICKAXE
                break Alex IRON_ORE mine
                """);
        // The ore stays raw in the default world, which is not whitelisted, but smelts in MINE
        // because world names ignore case. Gold stays raw since only IRON_ORE is whitelisted. Iron
        // drops again once a diamond pickaxe, absent from the tool whitelist, is held.
        assertTrue(whitelisted.contains("""
                [world] dropped 1 IRON_ORE
                [mine] dropped 1 GOLD_ORE
                Alex's inventory: 0: 1 IRON_INGOT; xp 1
                [mine] dropped 1 IRON_ORE
                """));
    }

    @Test
    void experienceComesFromTheMappingThenTheMaterialThenTheDefault() throws Exception {
        // xp rises by 3, then 4, then 2. Glass takes its 3 from xp.materials and the nether gold
        // ore's product takes the default 4. The debris earns 2, not the 5 set for
        // NETHERITE_SCRAP, so a value on the mapping outranks the material.
        String output = run(newServer(
                temporaryFolder,
                "smelt-mappings.optional.SAND.enabled", true,
                "smelt-mappings.optional.NETHER_GOLD_ORE.enabled", true,
                "xp.materials.GLASS", 3,
                "xp.materials.NETHERITE_SCRAP", 5,
                "xp.default-per-item", 4
        ), ALEX + """
                break Alex SAND
                inv Alex
                break Alex NETHER_GOLD_ORE
                inv Alex
                break Alex ANCIENT_DEBRIS
                inv Alex
                """);

        assertTrue(output.contains("; xp 3\n"));
        assertTrue(output.contains("; xp 7\n"));
        assertTrue(output.contains("; xp 9\n"));
    }

    @Test
    void aFullInventoryDropsTheRestAndWarnsOncePerCooldown() throws Exception {
        // The pickaxe plus 2240 stone, 35 stacks of 64, fill all 36 slots, so both ingots drop.
        String output = run(newServer(temporaryFolder), ALEX + """
                give Alex STONE 2240
                break Alex IRON_ORE
                break Alex IRON_ORE
                """);

        assertTrue(output.contains("""
                [world] dropped 1 IRON_INGOT
                [Alex] Your inventory is full; items are dropping on the ground.
                [world] dropped 1 IRON_INGOT
                """));
        // Splitting on the warning and subtracting one counts its occurrences; the second drop
        // within the cooldown stayed silent.
        assertEquals(1, output.split("inventory is full").length - 1);
    }

    @Test
    void chargingForSmeltingWithVault() throws Exception {
        // At 2.0 per item, the player holding 5 ends at 3.0. The one holding 1 cannot pay and gets
        // raw ore. The bypass holder smelts on a balance of 0.0.
        String output = run(newServer(
                temporaryFolder,
                "economy.enabled", true,
                "economy.cost-per-item", 2.0
        ), ALEX + """
                join Bob
                perm Bob autosmelt.use
                join Cat
                perm Cat autosmelt.use autosmelt.economy.bypass
                money Alex 5
                money Bob 1
                break Alex IRON_ORE
                break Bob IRON_ORE
                break Cat IRON_ORE
                inv Alex
                inv Cat
                Alex: smeltpickup stats
                console: smeltpickup top spent
                console: smeltpickup top earned
                """, "Vault");

        assertTrue(output.contains("""
                [Bob] You do not have enough money to smelt this.
                [world] dropped 1 IRON_ORE
                Alex's inventory: 0: 1 DIAMOND_PICKAXE, 1: 1 IRON_INGOT; xp 1; balance 3.0
                Cat's inventory: 0: 1 IRON_INGOT; xp 1; balance 0.0
                """));
        // Only charges count as spent, and nobody was paid, so the earned board is empty.
        assertTrue(output.contains("""
                [Alex] Money spent: 2
                [Alex] Money earned: 0
                [Alex] XP gained: 1
                [console] --- Top spent ---
                [console] #1 Alex - 2
                [console] --- Top earned ---
                [console] Nobody is on this leaderboard yet.
                """));
    }

    @Test
    void economyModesAndAMissingEconomy() throws Exception {
        // One ore is one vein, so 10 minus the vein cost of 3 leaves 7.0; the mode is accepted in
        // upper case here and lower case below.
        String perVein = run(newServer(
                temporaryFolder,
                "economy.enabled", true,
                "economy.mode", "CHARGE-PER-VEIN",
                "economy.cost-per-vein", 3.0
        ), ALEX + "money Alex 10\nbreak Alex IRON_ORE\ninv Alex\n", "Vault");
        assertTrue(perVein.contains("; balance 7.0\n"));

        String paying = run(newServer(
                temporaryFolder,
                "economy.enabled", true,
                "economy.mode", "pay-per-item",
                "economy.pay-per-item", 0.5
        ), ALEX + "break Alex IRON_ORE\ninv Alex\nconsole: smeltpickup top earned\n", "Vault");
        // Paying mode credits 0.5 for the one ingot, and the board shows two decimals, while the
        // whole amount spent above printed as 2.
        assertTrue(paying.contains("; balance 0.5\n[console] --- Top earned ---\n[console] #1 Alex - 0.50\n"));

        String withoutVault = run(newServer(
                temporaryFolder,
                "economy.enabled", true,
                "economy.cost-per-item", 2.0
        ), ALEX + "break Alex IRON_ORE\ninv Alex\n");
        // With economy enabled but no Vault, the player is warned and smelting is free.
        assertTrue(withoutVault.contains("[Alex] The economy is unavailable, so smelting is free.\n"
                + "Alex's inventory: 0: 1 DIAMOND_PICKAXE, 1: 1 IRON_INGOT; xp 1\n"));
    }

    @Test
    void protectedRegionsKeepVanillaDropsUnlessBypassed() throws Exception {
        // The protect line makes the world named world deny building. The bypass holder still
        // smelts there, and the unprotected world mine smelts for anyone.
        String output = run(newServer(temporaryFolder), ALEX + """
                join Bob
                perm Bob autosmelt.use autosmelt.worldguard.bypass
                protect world
                break Alex IRON_ORE
                break Bob IRON_ORE
                break Alex IRON_ORE mine
                inv Alex
                inv Bob
                """, "WorldGuard");

        assertTrue(output.contains("""
                [Alex] SmeltPickup does not work in this region.
                [world] dropped 1 IRON_ORE
                Alex's inventory: 0: 1 DIAMOND_PICKAXE, 1: 1 IRON_INGOT; xp 1
                Bob's inventory: 0: 1 IRON_INGOT; xp 1
                """));
        // The refused break is the only vanilla drop.
        assertEquals(1, output.split("dropped").length - 1);
    }
}
