/*
 * Boots the SmeltPickup plugin. onEnable brings the config files up to date and builds each
 * manager and hook in a fixed order. It then registers the smelting and update listeners and the
 * smeltpickup command, starts the update check and logs a status banner. Other code reaches the
 * managers through the getters, so the construction order decides which getters already return a
 * value when a later manager is built. reloadSmeltPickup refreshes state in place, and onDisable
 * writes player data and stats back to disk.
 */
package com.lannenia;

import org.bukkit.plugin.java.JavaPlugin;

public class SmeltPickupPlugin extends JavaPlugin {

    private MessageManager messageManager;
    private PlayerDataManager playerDataManager;
    private PickaxeManager pickaxeManager;
    private SmeltManager smeltManager;
    private CommandManager commandManager;
    private StatsManager statsManager;
    private WorldGuardHook worldGuardHook;
    private VaultEconomyHook economyHook;
    private FileUpdater fileUpdater;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so the file updater below has a
        // file to work on.
        saveDefaultConfig();

        fileUpdater = new FileUpdater(this);
        fileUpdater.updateConfiguredFiles();
        // Re-reads config.yml after the update step, so every manager built below sees the updated
        // values rather than those cached before the updater ran.
        reloadConfig();

        messageManager = new MessageManager(this);
        messageManager.load();

        playerDataManager = new PlayerDataManager(this);
        playerDataManager.load();

        pickaxeManager = new PickaxeManager(this, messageManager);
        worldGuardHook = WorldGuardHook.setup(this);
        economyHook = VaultEconomyHook.setup(this);
        updateChecker = new UpdateChecker(this);
        statsManager = new StatsManager(this);
        statsManager.load();
        statsManager.startAutoSave();
        // Created after the hooks and the stats manager, so getWorldGuardHook(), getEconomyHook()
        // and getStatsManager() already return them while it is built.
        smeltManager = new SmeltManager(this);
        commandManager = new CommandManager(this);

        getServer().getPluginManager().registerEvents(smeltManager, this);
        getServer().getPluginManager().registerEvents(updateChecker, this);

        // getCommand returns null when the command is not declared in the plugin descriptor, and
        // the guard then skips the wiring instead of failing startup.
        if (getCommand("smeltpickup") != null) {
            getCommand("smeltpickup").setExecutor(commandManager);
            getCommand("smeltpickup").setTabCompleter(commandManager);
        }

        updateChecker.checkOnStartup();
        // Called last because the banner reads economyHook and worldGuardHook, which are only set
        // above.
        logStartupBanner();
    }

    @Override
    public void onDisable() {
        playerDataManager.save();
        // statsManager may be null if onEnable stopped before building it. The auto-save task is
        // cancelled before the final save, so no scheduled save follows it.
        if (statsManager != null) {
            statsManager.stopAutoSave();
            statsManager.save();
        }
        getLogger().info("SmeltPickup disabled. Saved player data and stats.");
    }

    public void reloadSmeltPickup() {
        // Writes player data first, so changes made since the last save are on disk before load()
        // below reads the file again.
        playerDataManager.save();
        // Config is read from disk both before and after the file update. The first read picks up
        // edits made since startup, and the second picks up what the updater wrote.
        reloadConfig();
        fileUpdater.updateConfiguredFiles();
        reloadConfig();
        messageManager.load();
        playerDataManager.load();
        // The hooks are replaced with fresh setup results, while pickaxeManager, commandManager
        // and updateChecker are kept as they are.
        worldGuardHook = WorldGuardHook.setup(this);
        economyHook = VaultEconomyHook.setup(this);
        smeltManager.loadSmeltMappings();
        // Stats are saved before being re-read, so counts gathered since the last auto-save
        // survive the reload. startAutoSave then cancels the old task and schedules a new one with
        // the current interval, or none if stats are disabled.
        statsManager.save();
        statsManager.load();
        statsManager.startAutoSave();
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public PickaxeManager getPickaxeManager() {
        return pickaxeManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public WorldGuardHook getWorldGuardHook() {
        return worldGuardHook;
    }

    public VaultEconomyHook getEconomyHook() {
        return economyHook;
    }

    public FileUpdater getFileUpdater() {
        return fileUpdater;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public boolean isPluginDetected(String pluginName) {
        return getServer().getPluginManager().getPlugin(pluginName) != null;
    }

    /**
     * True when a plugin under any of the three name spellings is loaded, since getPlugin returns
     * null for a name that is not registered.
     */
    public boolean isVeinMinerDetected() {
        return getServer().getPluginManager().getPlugin("VeinMiner") != null
                || getServer().getPluginManager().getPlugin("Veinminer") != null
                || getServer().getPluginManager().getPlugin("VeinMinerPlugin") != null;
    }

    private void logStartupBanner() {
        getLogger().info("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        getLogger().info(" SmeltPickup v" + getPluginMeta().getVersion());
        getLogger().info(" Author: Jordan Vale");
        getLogger().info(" Server: " + getServer().getVersion());
        getLogger().info(" Java: " + System.getProperty("java.version"));
        getLogger().info(" Vault: " + (economyHook.isAvailable() ? "Available" : "Not Found"));
        getLogger().info(" WorldGuard: " + (worldGuardHook.isAvailable() ? "Available" : "Not Found"));
        getLogger().info(" VeinMiner: " + (isVeinMinerDetected() ? "Detected" : "Not Detected"));
        getLogger().info(" Update Checker: " + (getConfig().getBoolean("update-checker.enabled", true) ? "Enabled" : "Disabled"));
        getLogger().info(" Status: Enabled successfully");
        getLogger().info("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
    }
}
