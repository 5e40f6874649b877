/*
 * Merges the default YAML files bundled in the plugin jar into the user's config.yml and
 * messages.yml on disk, adding only keys the user's copy lacks. updateConfiguredFiles reads the
 * file-updater switches from the plugin's live config and calls updateYamlFile for each file it is
 * allowed to touch. updateYamlFile loads the disk copy, loads the bundled copy through
 * loadDefaultConfig, and walks it with addMissingKeys. Only when at least one key was added does
 * it back up the file and save it. The per-file counts come back in an UpdateResult.
 */
package com.lannenia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Updates the plugin's YAML files with the defaults bundled in the jar.
 *
 * The updater only adds missing keys; existing values are kept.
 */
public class FileUpdater {

    private final SmeltPickupPlugin plugin;

    public FileUpdater(SmeltPickupPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every switch defaults to true when its key is absent. When the updater is off, the result
     * carries zero counts and updaterEnabled false, so callers can tell "disabled" apart from
     * "nothing to add". The merge writes through its own YamlConfiguration, not through
     * getConfig(), so keys added to config.yml here are not visible in the live config until it is
     * reloaded.
     */
    public UpdateResult updateConfiguredFiles() {
        if (!plugin.getConfig().getBoolean("file-updater.enabled", true)) {
            return new UpdateResult(0, 0, false);
        }

        int configKeysAdded = 0;
        int messageKeysAdded = 0;

        if (plugin.getConfig().getBoolean("file-updater.update-config", true)) {
            configKeysAdded = updateYamlFile("config.yml");
        }

        if (plugin.getConfig().getBoolean("file-updater.update-messages", true)) {
            messageKeysAdded = updateYamlFile("messages.yml");
        }

        return new UpdateResult(configKeysAdded, messageKeysAdded, true);
    }

    /**
     * Returns the number of leaf keys added. It returns 0 when the file was just created, cannot
     * be parsed, has no bundled default, or already holds every key.
     */
    public int updateYamlFile(String fileName) {
        File selectedFile = new File(plugin.getDataFolder(), fileName);

        // A missing file receives the whole bundled copy unchanged, so there is nothing to merge
        // and 0 is reported even though every key is new.
        if (!selectedFile.exists()) {
            plugin.saveResource(fileName, false);
            return 0;
        }

        FileConfiguration currentConfig = new YamlConfiguration();

        // A file that cannot be read or parsed is left as it is; merging into an empty load would
        // save the defaults over the user's settings.
        try {
            currentConfig.load(selectedFile);
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().warning("Could not read " + fileName + ", so it was not updated.");
            exception.printStackTrace();
            return 0;
        }

        // A null here means the jar has no such resource or it could not be read;
        // loadDefaultConfig has already logged which.
        FileConfiguration defaultConfig = loadDefaultConfig(fileName);

        if (defaultConfig == null) {
            return 0;
        }

        int addedKeys = addMissingKeys(currentConfig, defaultConfig, "");

        // With nothing added, neither a backup nor a rewrite happens, so an up-to-date file is
        // left untouched on disk.
        if (addedKeys <= 0) {
            return 0;
        }

        // The backup is taken before the save, so the pre-merge contents survive even if the save
        // fails partway.
        if (plugin.getConfig().getBoolean("file-updater.backup-before-update", true)) {
            backupFile(selectedFile);
        }

        try {
            currentConfig.save(selectedFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not update " + fileName + "!");
            exception.printStackTrace();
        }

        if (plugin.getConfig().getBoolean("file-updater.log-added-keys", true)) {
            plugin.getLogger().info("Added " + addedKeys + " missing keys to " + fileName + ".");
        }

        return addedKeys;
    }

    /**
     * Returns null when the resource is absent or reading it fails. The try-with-resources closes
     * the stream only after loadConfiguration has consumed it.
     */
    private FileConfiguration loadDefaultConfig(String fileName) {
        try (InputStream defaultStream = plugin.getResource(fileName)) {
            if (defaultStream == null) {
                plugin.getLogger().warning("Could not find default " + fileName + " inside the plugin jar.");
                return null;
            }

            return YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8)
            );
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not read default " + fileName + ".");
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Adds missing keys recursively.
     * Existing non-section values are not overwritten; a value where the defaults
     * have a section is replaced by an empty section.
     */
    private int addMissingKeys(FileConfiguration currentConfig, ConfigurationSection defaultSection, String parentPath) {
        int addedKeys = 0;

        for (String key : defaultSection.getKeys(false)) {
            // Builds dotted paths from the root. For example, parentPath "settings" and key
            // "auto-smelt" give "settings.auto-smelt", and at the top level no leading dot is
            // added.
            String fullPath = parentPath.isEmpty() ? key : parentPath + "." + key;

            if (defaultSection.isConfigurationSection(key)) {
                // createSection gives the recursion a section to fill and replaces a scalar
                // sitting where the defaults expect a section. Creating a section adds nothing to
                // the count; only leaf values do.
                if (!currentConfig.isConfigurationSection(fullPath)) {
                    currentConfig.createSection(fullPath);
                }

                addedKeys += addMissingKeys(
                        currentConfig,
                        defaultSection.getConfigurationSection(key),
                        fullPath
                );
            } else if (!currentConfig.contains(fullPath)) {
                // A leaf, including a whole list, is copied as one value and counts once. If the
                // defaults hold a.b and a.c and the user has only a.b, the result is 1.
                currentConfig.set(fullPath, defaultSection.get(key));
                addedKeys++;
            }
        }

        return addedKeys;
    }

    private void backupFile(File selectedFile) {
        File backupFolder = new File(plugin.getDataFolder(), "backups");

        if (!backupFolder.exists()) {
            backupFolder.mkdirs();
        }

        // The timestamp resolves only to the second. A second backup of the same file within that
        // second targets an existing name, and Files.copy without REPLACE_EXISTING throws
        // FileAlreadyExistsException, which the catch below logs.
        String timestamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss"));

        // For example, "config.yml" becomes "config-<timestamp>.yml" inside the backups folder.
        File backupFile = new File(
                backupFolder,
                selectedFile.getName().replace(".yml", "-" + timestamp + ".yml")
        );

        try {
            Files.copy(selectedFile.toPath(), backupFile.toPath());
            plugin.getLogger().info("Backup created: " + backupFile.getPath());
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not create backup for " + selectedFile.getName() + ".");
            exception.printStackTrace();
        }
    }

    public record UpdateResult(int configKeysAdded, int messageKeysAdded, boolean updaterEnabled) {

        public int totalKeysAdded() {
            return configKeysAdded + messageKeysAdded;
        }
    }
}
