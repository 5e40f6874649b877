/*
 * Drives the /smeltpickup command through scripted server sessions and checks both the printed
 * text and the files left in the data folder. Each test hands ServerRun.run a script on a fresh
 * folder: lines such as join, perm and give set the scene, and "sender: command" types a command
 * as that sender. A second run on the same folder acts as a restart, so state written at shutdown
 * can be read back. Tests that edit files mid-session pass the STARTED marker, so the edit lands
 * after the plugin has loaded its files.
 */
package com.lannenia;

import static com.lannenia.ServerRun.STARTED;
import static com.lannenia.ServerRun.dataFolder;
import static com.lannenia.ServerRun.run;
import static com.lannenia.ServerRun.setConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandManagerTest {

    /**
     * JUnit makes a new folder for each test, so every test starts on a server with no plugin
     * data.
     */
    @TempDir
    Path server;

    @Test
    void startWritesFilesAndReloadAppliesAnEditedConfig() throws Exception {
        // The config edit runs after startup but before any command. The first stats lookup still
        // sees stats enabled in memory, and only the reload applies the disabled setting, which is
        // why the two lookups answer differently.
        String output = run(server, "", STARTED, () -> setConfig(server, "stats.enabled", false), """
                console: smeltpickup stats Alex
                console: smeltpickup reload
                console: smeltpickup stats Alex
                """);

        assertTrue(output.contains("INFO [SmeltPickup]  SmeltPickup v1.0.0"));
        assertTrue(output.contains("[console] No stats were found for that player.\n"));
        assertTrue(output.contains("[console] SmeltPickup reloaded.\n[console] Stats are disabled.\n"));
        // Closing the script's input shuts the server down, so the save message must be the very
        // last output.
        assertTrue(output.endsWith("INFO [SmeltPickup] SmeltPickup disabled. Saved player data and stats.\n"));

        // All four data files exist even though nobody toggled or smelted anything.
        for (String file : new String[] {"config.yml", "messages.yml", "stats.yml", "playerdata.yml"}) {
            assertTrue(Files.exists(dataFolder(server).resolve(file)), file);
        }
    }

    @Test
    void toggleStateSurvivesARestartAndNeedsPermissionAndAPlayer() throws Exception {
        // The player starts on because settings.enabled-by-default falls back to true, so the
        // first toggle turns the feature off. The later lines check the console refusal, the
        // refusal without autosmelt.use, and a separate refusal for status without
        // autosmelt.toggle.
        String output = run(server, """
                join Alex
                perm Alex autosmelt.use autosmelt.toggle
                join Bob
                join Cat
                perm Cat autosmelt.use
                Alex: smeltpickup toggle
                Alex: smeltpickup on
                Alex: smeltpickup off
                Alex: smeltpickup status
                console: smeltpickup toggle
                Bob: smeltpickup on
                Cat: smeltpickup status
                """);

        assertTrue(output.contains("""
                [Alex] SmeltPickup is now off.
                [Alex] SmeltPickup is now on.
                [Alex] SmeltPickup is now off.
                [Alex] SmeltPickup is off.
                [console] Only players can use this command.
                [Bob] You do not have permission to use SmeltPickup.
                [Cat] You do not have permission to do that.
                """));

        // Same folder again, so the off state can only come from playerdata.yml written at the
        // first session's shutdown.
        String restarted = run(server, """
                join Alex
                perm Alex autosmelt.use autosmelt.toggle
                Alex: smeltpickup status
                """);
        assertTrue(restarted.contains("[Alex] SmeltPickup is off."));
    }

    @Test
    void helpVersionAboutAndUnknownSubCommands() throws Exception {
        // Help lists only what the sender may use: holding autosmelt.top alone shows the top and
        // help lines, while version and a bare command are refused.
        String output = run(server, """
                join Alex
                perm Alex autosmelt.top
                Alex: smeltpickup help
                Alex: smeltpickup version
                join Bob
                Bob: smeltpickup
                console: smeltpickup version
                console: smeltpickup about
                console: smeltpickup smelt
                """);

        assertTrue(output.contains("""
                [Alex] SmeltPickup commands:
                [Alex] /smeltpickup top [blocks|items|spent|earned|xp] - show a leaderboard
                [Alex] /smeltpickup help - show this list
                [Alex] You do not have permission to do that.
                [Bob] You do not have permission to do that.
                """));
        assertTrue(output.contains("[console] Vault: Not Found\n[console] WorldGuard: Not Found\n"));
        assertTrue(output.contains("[console] Made by Jordan Vale.\n[console] Unknown sub-command."));

        // Naming Vault and WorldGuard as extra plugins for run makes both detected.
        String withHooks = run(server, "console: smeltpickup version\n", "Vault", "WorldGuard");
        assertTrue(withHooks.contains("[console] Vault: Available\n[console] WorldGuard: Available\n"));
    }

    @Test
    void givePickaxeReachesTheInventoryOrFallsAtTheFeet() throws Exception {
        // 2304 stone is 36 stacks of 64, which fills all 36 main slots, so the second pickaxe must
        // drop at the player's feet.
        String output = run(server, """
                join Alex
                join Bob
                give Bob STONE 2304
                console: smeltpickup givepickaxe Alex
                inv Alex
                console: smeltpickup givepickaxe Bob
                console: smeltpickup givepickaxe
                console: smeltpickup givepickaxe Zed
                """);

        assertTrue(output.contains("""
                [console] Gave the SmeltPickup pickaxe to Alex.
                [Alex] You received the SmeltPickup pickaxe.
                Alex's inventory: 0: 1 DIAMOND_PICKAXE "SmeltPickup Pickaxe"; xp 0
                [world] dropped 1 DIAMOND_PICKAXE
                [Bob] Your inventory was full, so the pickaxe was dropped at your feet.
                """));
        assertTrue(output.contains("[console] Please name a player.\n[console] That player is not online.\n"));
    }

    @Test
    void statsAndTopOnEmptyStats() throws Exception {
        // Data files that do not parse load empty but are kept as they are, not saved over.
        String brokenData = "players:\n  alex: {name: Alex\n";
        Files.createDirectories(dataFolder(server));
        Files.writeString(dataFolder(server).resolve("stats.yml"), brokenData);
        Files.writeString(dataFolder(server).resolve("playerdata.yml"), brokenData);
        String output = run(server, """
                join Alex
                perm Alex autosmelt.stats
                Alex: smeltpickup stats
                Alex: smeltpickup stats Bob
                console: smeltpickup top
                console: smeltpickup top gold
                """);

        // A player with no record sees zero counts rather than a not-found message, and another
        // player's stats need a further permission.
        assertTrue(output.contains("[Alex] --- Your SmeltPickup stats ---\n[Alex] Blocks smelted: 0\n"));
        assertTrue(output.contains("""
                [Alex] You do not have permission to see other players' stats.
                [console] Nobody is on this leaderboard yet.
                [console] Unknown leaderboard. Use blocks, items, spent, earned or xp.
                """));
        // The exact broken text is still there after shutdown, so save skipped both files.
        assertEquals(brokenData, Files.readString(dataFolder(server).resolve("stats.yml")));
        assertEquals(brokenData, Files.readString(dataFolder(server).resolve("playerdata.yml")));
    }

    @Test
    void updateFilesRestoresDeletedKeysOnceAndLeavesABrokenFileAlone() throws Exception {
        Path config = dataFolder(server).resolve("config.yml");
        Path messages = dataFolder(server).resolve("messages.yml");
        // The edits happen after the first startup has written the files and before updatefiles is
        // typed twice.
        String output = run(server, "", STARTED, () -> {
            setConfig(server, "stats.leaderboard-size", null);
            setConfig(server, "chance", null);

            try {
                // Only the reload line goes, since . does not match a newline.
                Files.writeString(messages, Files.readString(messages).replaceFirst("\nreload: .*", ""));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }, "console: smeltpickup updatefiles\nconsole: smeltpickup updatefiles\n");

        // The first updatefiles restores the leaderboard size, the whole chance section and the
        // reload message; the second finds nothing missing.
        assertTrue(output.contains("""
                [console] Backups of the old files were written to the backups folder.
                [console] Added 3 config keys and 1 message keys (4 in all).
                [console] config.yml and messages.yml are up to date.
                """));
        assertEquals(10, YamlConfiguration.loadConfiguration(config.toFile()).getInt("stats.leaderboard-size"));
        assertTrue(YamlConfiguration.loadConfiguration(messages.toFile()).contains("reload"));

        // Only the first updatefiles, which changed both files, wrote backups, hence two.
        try (Stream<Path> backups = Files.list(dataFolder(server).resolve("backups"))) {
            assertEquals(2, backups.count());
        }

        // A file that does not parse is left alone, not filled with defaults over the user's settings.
        String brokenConfig = "settings:\n  enabled-by-default: false\n bad: [\n";
        Files.writeString(config, brokenConfig);
        run(server, "console: smeltpickup updatefiles\n");
        assertEquals(brokenConfig, Files.readString(config));
    }

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayUse() throws Exception {
        // A "?" in place of ":" asks for tab completions; \s keeps a trailing space so the empty
        // next argument is completed.
        String output = run(server, """
                join Alex
                join Anna
                join Bob
                perm Alex autosmelt.stats autosmelt.top
                Alex? smeltpickup\s
                Alex? smeltpickup top e
                Alex? smeltpickup givepickaxe\s
                console? smeltpickup givepickaxe A
                """);

        // With stats and top only, the player is offered help, stats and top, "top e" completes to
        // earned, and givepickaxe offers nothing. The console gets the online names starting with
        // A.
        assertTrue(output.contains("Alex? help stats top\nAlex? earned\nAlex? \nconsole? Alex Anna\n"));
        assertFalse(output.contains("toggle"));
    }
}
