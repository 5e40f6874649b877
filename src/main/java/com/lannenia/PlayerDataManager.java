package com.lannenia;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Keeps each player's own on/off state in playerdata.yml under "players.<uuid>"; changes stay in
 * memory until save() runs.
 */
public class PlayerDataManager {

    private final SmeltPickupPlugin plugin;
    private File playerDataFile;
    private FileConfiguration playerData;

    public PlayerDataManager(SmeltPickupPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        playerDataFile = new File(plugin.getDataFolder(), "playerdata.yml");
        // A fresh configuration each load drops unsaved toggles; with no file, every player
        // follows the default and save() creates the file.
        playerData = new YamlConfiguration();

        if (!playerDataFile.exists()) {
            return;
        }

        // A file that cannot be read or parsed is kept for the user to mend rather than saved
        // over with only this session's toggles.
        try {
            playerData.load(playerDataFile);
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().severe("Could not read playerdata.yml, so it will not be saved over!");
            exception.printStackTrace();
            // A null file makes every later save() return at once, so the unreadable file stays
            // byte for byte as it was.
            playerDataFile = null;
        }
    }

    public void save() {
        if (playerDataFile == null) {
            return;
        }

        try {
            // The data folder may not exist yet when no file was ever read.
            plugin.getDataFolder().mkdirs();
            playerData.save(playerDataFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save playerdata.yml!");
            exception.printStackTrace();
        }
    }

    /**
     * A player who never toggled follows settings.enabled-by-default.
     */
    public boolean isEnabled(Player player) {
        // Keyed by UUID, so a renamed player keeps the setting; the default is read on each call,
        // so a config reload reaches players without a stored value.
        return playerData.getBoolean(
                "players." + player.getUniqueId(),
                plugin.getConfig().getBoolean("settings.enabled-by-default", true)
        );
    }

    public void setEnabled(Player player, boolean enabled) {
        playerData.set("players." + player.getUniqueId(), enabled);
    }
}
