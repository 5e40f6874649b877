/*
 * Keeps per-player smelting totals in a YAML tree under players.<uuid> and writes it to stats.yml
 * in the data folder. load() must run before the other calls, because addProcessedBlock, getStats,
 * findUuidByName and getTop all read the in-memory statsData it creates. Changes stay in memory
 * until save() runs. That happens either through the repeating main-thread task that startAutoSave
 * schedules or through an explicit call. getTop ranks players through the PlayerStats record,
 * whose getStatValue maps a stat key to its number.
 */
package com.lannenia;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class StatsManager {

    private final SmeltPickupPlugin plugin;
    private File statsFile;
    private FileConfiguration statsData;
    /**
     * Scheduler task id of the auto-save, or -1 when none is scheduled; stopAutoSave relies on
     * this sentinel.
     */
    private int saveTaskId = -1;

    public StatsManager(SmeltPickupPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A failure to create the file is logged, not thrown; stats then start empty.
     */
    public void load() {
        statsFile = new File(plugin.getDataFolder(), "stats.yml");

        if (!statsFile.exists()) {
            try {
                if (!plugin.getDataFolder().exists()) {
                    plugin.getDataFolder().mkdirs();
                }

                statsFile.createNewFile();
            } catch (IOException exception) {
                plugin.getLogger().severe("Could not create stats.yml!");
                exception.printStackTrace();
            }
        }

        // A fresh configuration is made on every load, so a missing or unreadable file leaves the
        // stats empty instead of keeping values from an earlier load.
        statsData = new YamlConfiguration();

        if (!statsFile.exists()) {
            return;
        }

        // A file that cannot be read or parsed is kept for the user to mend; stats then start
        // empty and save() leaves the file alone until a load succeeds.
        try {
            statsData.load(statsFile);
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().severe("Could not read stats.yml, so it will not be saved over!");
            exception.printStackTrace();
            statsFile = null;
        }
    }

    public void startAutoSave() {
        // Cancelling first means repeated calls, such as on reload, never leave two save tasks
        // running.
        stopAutoSave();

        if (!plugin.getConfig().getBoolean("stats.enabled", true)) {
            return;
        }

        int seconds = plugin.getConfig().getInt("stats.save-interval-seconds", 300);
        // Bukkit runs 20 ticks per second. The default of 300 seconds gives 6000 ticks, and 0 or a
        // negative value is raised to 20 ticks, which is one save per second.
        long ticks = Math.max(20L, seconds * 20L);

        saveTaskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(
                plugin,
                this::save,
                ticks,
                ticks
        );
    }

    public void stopAutoSave() {
        if (saveTaskId == -1) {
            return;
        }

        plugin.getServer().getScheduler().cancelTask(saveTaskId);
        saveTaskId = -1;
    }

    public void save() {
        // Skips writing when load() has not run yet or could not read the file.
        if (statsData == null || statsFile == null) {
            return;
        }

        try {
            statsData.save(statsFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save stats.yml!");
            exception.printStackTrace();
        }
    }

    public void addProcessedBlock(Player player,
                                  int itemsGained,
                                  double moneySpent,
                                  double moneyEarned,
                                  int xpGained) {
        // Each call counts one block and adds the given amounts to the running totals. The stored
        // name is overwritten each time, so it follows the player's latest name.
        String basePath = getBasePath(player.getUniqueId());

        statsData.set(basePath + ".name", player.getName());
        addLong(basePath + ".blocks-smelted", 1L);
        addLong(basePath + ".items-gained", itemsGained);
        addDouble(basePath + ".money-spent", moneySpent);
        addDouble(basePath + ".money-earned", moneyEarned);
        addLong(basePath + ".xp-gained", xpGained);
    }

    public PlayerStats getStats(UUID uuid) {
        String basePath = getBasePath(uuid);

        // Missing entries read as zero, and a player who was never recorded gets their UUID text
        // as a name, so a stats object comes back for any UUID.
        String name = statsData.getString(basePath + ".name", uuid.toString());

        return new PlayerStats(
                uuid,
                name,
                statsData.getLong(basePath + ".blocks-smelted", 0L),
                statsData.getLong(basePath + ".items-gained", 0L),
                statsData.getDouble(basePath + ".money-spent", 0.0),
                statsData.getDouble(basePath + ".money-earned", 0.0),
                statsData.getLong(basePath + ".xp-gained", 0L)
        );
    }

    /**
     * Matches the last saved name without regard to case. With several matches the first key in
     * the section wins, and a matching key that is not a valid UUID yields null.
     */
    public UUID findUuidByName(String name) {
        ConfigurationSection playersSection = statsData.getConfigurationSection("players");

        if (playersSection == null) {
            return null;
        }

        for (String uuidText : playersSection.getKeys(false)) {
            String savedName = statsData.getString("players." + uuidText + ".name");

            if (savedName != null && savedName.equalsIgnoreCase(name)) {
                try {
                    return UUID.fromString(uuidText);
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        }

        return null;
    }

    public List<PlayerStats> getTop(String statName, int limit) {
        List<PlayerStats> allStats = new ArrayList<>();
        ConfigurationSection playersSection = statsData.getConfigurationSection("players");

        if (playersSection == null) {
            return allStats;
        }

        // Keys that do not parse as UUIDs are skipped rather than failing the whole ranking.
        for (String uuidText : playersSection.getKeys(false)) {
            try {
                allStats.add(getStats(UUID.fromString(uuidText)));
            } catch (IllegalArgumentException ignored) {
            }
        }

        // Negating the value sorts the highest first. An unknown stat name scores 0.0 for
        // everyone, and the stable sort then keeps key order.
        allStats.sort(Comparator.comparingDouble(stats -> -stats.getStatValue(statName)));

        // For example, 12 players with a limit of 10 return a copy of the first 10, while 10 or
        // fewer players come back as the whole list.
        if (allStats.size() > limit) {
            return new ArrayList<>(allStats.subList(0, limit));
        }

        return allStats;
    }

    /**
     * Reads, adds and writes one path. A missing path starts from zero, so the first block for a
     * new player sets blocks-smelted to 1.
     */
    private void addLong(String path, long amount) {
        statsData.set(path, statsData.getLong(path, 0L) + amount);
    }

    private void addDouble(String path, double amount) {
        statsData.set(path, statsData.getDouble(path, 0.0) + amount);
    }

    private String getBasePath(UUID uuid) {
        return "players." + uuid;
    }

    public record PlayerStats(
            UUID uuid,
            String name,
            long blocksSmelted,
            long itemsGained,
            double moneySpent,
            double moneyEarned,
            long xpGained
    ) {

        /**
         * The keys match the YAML field names used in addProcessedBlock. The long counts widen to
         * double, so all five stats share one comparator.
         */
        public double getStatValue(String statName) {
            return switch (statName) {
                case "blocks-smelted" -> blocksSmelted;
                case "items-gained" -> itemsGained;
                case "money-spent" -> moneySpent;
                case "money-earned" -> moneyEarned;
                case "xp-gained" -> xpGained;
                default -> 0.0;
            };
        }
    }
}
