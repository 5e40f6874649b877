/*
 * Runs the plugin's single command: onCommand lowercases the first argument and dispatches to one
 * handler per sub-command, while onTabComplete suggests only the sub-commands and arguments the
 * sender may use. Each handler checks permissions and config flags first, then calls into the
 * plugin's managers (player data, stats, pickaxe, update checker, file updater). Every reply goes
 * through the message manager as a message key, often with a placeholder map. Permission helpers
 * at the bottom are shared by execution, help and tab completion, and the autosmelt.admin
 * permission passes every check that goes through hasPermission.
 */
package com.lannenia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CommandManager implements CommandExecutor, TabCompleter {

    /**
     * This is the only state held here; managers and config are fetched from it on every call
     * rather than cached, so each handler works with whatever the plugin returns at that moment.
     */
    private final SmeltPickupPlugin plugin;

    public CommandManager(SmeltPickupPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String label,
            String[] args
    ) {
        // A bare command shows help filtered by permissions instead of reporting an unknown
        // command.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT keeps matching independent of the server's default locale; a Turkish locale,
        // for example, would otherwise lowercase "I" to a dotless i.
        String subCommand = args[0].toLowerCase(Locale.ROOT);

        switch (subCommand) {
            case "toggle" -> handleToggleCommand(sender);
            case "on" -> handleSetCommand(sender, true);
            case "off" -> handleSetCommand(sender, false);
            case "status" -> handleStatusCommand(sender);
            case "help" -> sendHelp(sender);
            case "reload" -> handleReloadCommand(sender);
            case "version" -> handleVersionCommand(sender);
            case "about" -> handleAboutCommand(sender);
            case "givepickaxe" -> handleGivePickaxeCommand(sender, args);
            case "stats" -> handleStatsCommand(sender, args);
            case "top" -> handleTopCommand(sender, args);
            case "checkupdate" -> handleCheckUpdateCommand(sender);
            case "downloadupdate" -> handleDownloadUpdateCommand(sender);
            case "updatefiles" -> handleUpdateFilesCommand(sender);
            default -> plugin.getMessageManager().send(sender, "unknown-command");
        }

        // Returning true even for unknown sub-commands stops Bukkit from printing the command's
        // usage text; every error is reported through the message manager instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] args
    ) {
        // An empty list means no suggestions; each block below adds to it only for its own
        // argument position and sub-command.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            List<String> subCommands = List.of(
                    "toggle",
                    "on",
                    "off",
                    "status",
                    "help",
                    "reload",
                    "version",
                    "about",
                    "givepickaxe",
                    "stats",
                    "top",
                    "checkupdate",
                    "downloadupdate",
                    "updatefiles"
            );

            String typedText = args[0].toLowerCase(Locale.ROOT);

            for (String subCommand : subCommands) {
                // Suggestions are prefix matches on the lowercased input and are hidden when the
                // sender couldn't run them; typing "to" could offer both "toggle" and "top", each
                // only if its permission check passes.
                if (subCommand.startsWith(typedText) && canUseSubCommand(sender, subCommand)) {
                    completions.add(subCommand);
                }
            }
        }

        // The second argument of givepickaxe and of stats is completed with online player names.
        // Offline names are not suggested, although stats can still look them up.
        if (args.length == 2
                && args[0].equalsIgnoreCase("givepickaxe")
                && hasPermission(sender, "autosmelt.givepickaxe")) {
            addOnlinePlayerCompletions(completions, args[1]);
        }

        if (args.length == 2
                && args[0].equalsIgnoreCase("stats")
                && hasPermission(sender, "autosmelt.stats.others")) {
            addOnlinePlayerCompletions(completions, args[1]);
        }

        if (args.length == 2
                && args[0].equalsIgnoreCase("top")
                && hasPermission(sender, "autosmelt.top")) {
            // These five words must stay in step with getStatNameFromTopType, or a suggested type
            // would be rejected as invalid.
            List<String> topTypes = List.of(
                    "blocks",
                    "items",
                    "spent",
                    "earned",
                    "xp"
            );

            String typedText = args[1].toLowerCase(Locale.ROOT);

            for (String topType : topTypes) {
                if (topType.startsWith(typedText)) {
                    completions.add(topType);
                }
            }
        }

        return completions;
    }

    private void handleToggleCommand(CommandSender sender) {
        // The permission check runs before the player check, so a console without the permissions
        // is told about permissions rather than that the command is for players only.
        if (!canUsePlayerToggleCommands(sender)) {
            sendNoUsePermissionMessage(sender);
            return;
        }

        if (sender instanceof Player player) {
            // Reads the stored state and writes its inverse; the message reflects the new value.
            boolean newState = !plugin.getPlayerDataManager().isEnabled(player);
            plugin.getPlayerDataManager().setEnabled(player, newState);

            if (newState) {
                plugin.getMessageManager().send(player, "toggle-on");
            } else {
                plugin.getMessageManager().send(player, "toggle-off");
            }

            return;
        }

        plugin.getMessageManager().send(sender, "players-only");
    }

    private void handleSetCommand(CommandSender sender, boolean enabled) {
        if (!canUsePlayerToggleCommands(sender)) {
            sendNoUsePermissionMessage(sender);
            return;
        }

        if (sender instanceof Player player) {
            // Unlike toggle, this writes the requested state without reading the current one, so
            // repeating "on" leaves it on and repeats the same message.
            plugin.getPlayerDataManager().setEnabled(player, enabled);

            if (enabled) {
                plugin.getMessageManager().send(player, "toggle-on");
            } else {
                plugin.getMessageManager().send(player, "toggle-off");
            }

            return;
        }

        plugin.getMessageManager().send(sender, "players-only");
    }

    private void handleStatusCommand(CommandSender sender) {
        if (!canUsePlayerToggleCommands(sender)) {
            sendNoUsePermissionMessage(sender);
            return;
        }

        if (sender instanceof Player player) {
            if (plugin.getPlayerDataManager().isEnabled(player)) {
                plugin.getMessageManager().send(player, "status-on");
            } else {
                plugin.getMessageManager().send(player, "status-off");
            }

            return;
        }

        plugin.getMessageManager().send(sender, "players-only");
    }

    private void handleReloadCommand(CommandSender sender) {
        if (!hasPermission(sender, "autosmelt.reload")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        // The confirmation is sent only after reloadSmeltPickup returns.
        plugin.reloadSmeltPickup();

        plugin.getMessageManager().send(sender, "reload");
    }

    private void handleVersionCommand(CommandSender sender) {
        // Version and about use the admin permission alone, with no separate node.
        if (!hasAdminPermission(sender)) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        plugin.getMessageManager().send(sender, "version-header");

        plugin.getMessageManager().send(
                sender,
                "version-plugin",
                Map.of("version", plugin.getPluginMeta().getVersion())
        );

        plugin.getMessageManager().send(
                sender,
                "version-paper",
                Map.of("paper_version", plugin.getServer().getVersion())
        );

        plugin.getMessageManager().send(
                sender,
                "version-java",
                Map.of("java_version", System.getProperty("java.version"))
        );

        // The status values embed color tags such as <green> and are passed to the message manager
        // as placeholder text.
        plugin.getMessageManager().send(
                sender,
                "version-vault",
                Map.of("vault_status", plugin.getEconomyHook().isAvailable()
                        ? "<green>Available"
                        : "<red>Not Found")
        );

        plugin.getMessageManager().send(
                sender,
                "version-worldguard",
                Map.of("worldguard_status", plugin.getWorldGuardHook().isAvailable()
                        ? "<green>Available"
                        : "<red>Not Found")
        );

        plugin.getMessageManager().send(
                sender,
                "version-veinminer",
                Map.of("veinminer_status", plugin.isVeinMinerDetected()
                        ? "<green>Detected"
                        : "<gray>Not Detected")
        );

        plugin.getMessageManager().send(
                sender,
                "version-update-checker",
                Map.of("update_status", plugin.getUpdateChecker().getStatusText())
        );

        plugin.getMessageManager().send(
                sender,
                "version-update-available",
                Map.of("update_available", plugin.getUpdateChecker().isUpdateAvailable()
                        ? "<yellow>Yes"
                        : "<gray>No")
        );

        plugin.getMessageManager().send(sender, "version-footer");
    }

    private void handleAboutCommand(CommandSender sender) {
        if (!hasAdminPermission(sender)) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        plugin.getMessageManager().send(sender, "about-line-1");
        plugin.getMessageManager().send(sender, "about-line-2");
    }

    private void handleGivePickaxeCommand(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "autosmelt.givepickaxe")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            plugin.getMessageManager().send(sender, "missing-player-name");
            return;
        }

        // getPlayerExact needs the full name of an online player; partial or offline names give
        // player-not-found.
        Player target = Bukkit.getPlayerExact(args[1]);

        if (target == null) {
            plugin.getMessageManager().send(sender, "player-not-found");
            return;
        }

        ItemStack pickaxe = plugin.getPickaxeManager().createPickaxe();
        // addItem returns the stacks that didn't fit, keyed by argument index; an empty map means
        // the pickaxe went straight into the inventory.
        var leftovers = target.getInventory().addItem(pickaxe);

        if (!leftovers.isEmpty()) {
            // Leftovers are dropped at the target's feet so the pickaxe is not lost when the
            // inventory is full.
            for (ItemStack leftover : leftovers.values()) {
                target.getWorld().dropItemNaturally(target.getLocation(), leftover);
            }

            plugin.getMessageManager().send(target, "givepickaxe-inventory-full");
        }

        // The sender's confirmation and the target's notice are sent whether the item was stored
        // or dropped.
        plugin.getMessageManager().send(
                sender,
                "givepickaxe-sender",
                Map.of("player", target.getName())
        );

        plugin.getMessageManager().send(target, "givepickaxe-target");
    }

    private void handleStatsCommand(CommandSender sender, String[] args) {
        // Stats default to enabled when the key is absent; the same check guards the top command.
        if (!plugin.getConfig().getBoolean("stats.enabled", true)) {
            plugin.getMessageManager().send(sender, "stats-disabled");
            return;
        }

        // With no name, the sender's own stats are shown, which needs autosmelt.stats; a console
        // has no stats of its own and is asked for a name.
        if (args.length == 1) {
            if (sender instanceof Player player) {
                if (!hasPermission(player, "autosmelt.stats")) {
                    plugin.getMessageManager().send(player, "no-stats-permission");
                    return;
                }

                sendStats(
                        sender,
                        plugin.getStatsManager().getStats(player.getUniqueId()),
                        true
                );

                return;
            }

            plugin.getMessageManager().send(sender, "missing-player-name");
            return;
        }

        // Viewing anyone by name, including oneself, needs autosmelt.stats.others. Arguments after
        // the name are ignored.
        if (!hasPermission(sender, "autosmelt.stats.others")) {
            plugin.getMessageManager().send(sender, "no-stats-others-permission");
            return;
        }

        Player onlineTarget = Bukkit.getPlayerExact(args[1]);

        // An online player is resolved by exact name first; otherwise StatsManager resolves the
        // name from its own records, which lets offline players be looked up.
        UUID targetUuid = onlineTarget != null
                ? onlineTarget.getUniqueId()
                : plugin.getStatsManager().findUuidByName(args[1]);

        if (targetUuid == null) {
            plugin.getMessageManager().send(sender, "stats-player-not-found");
            return;
        }

        sendStats(
                sender,
                plugin.getStatsManager().getStats(targetUuid),
                false
        );
    }

    private void handleTopCommand(CommandSender sender, String[] args) {
        if (!plugin.getConfig().getBoolean("stats.enabled", true)) {
            plugin.getMessageManager().send(sender, "stats-disabled");
            return;
        }

        if (!hasPermission(sender, "autosmelt.top")) {
            plugin.getMessageManager().send(sender, "no-top-permission");
            return;
        }

        // Without a type, the leaderboard defaults to blocks smelted. The lowercased type is also
        // shown in the header.
        String type = args.length >= 2
                ? args[1].toLowerCase(Locale.ROOT)
                : "blocks";

        String statName = getStatNameFromTopType(type);

        if (statName == null) {
            plugin.getMessageManager().send(sender, "top-invalid-type");
            return;
        }

        // Defaults to 10 entries when the config key is missing.
        int leaderboardSize = plugin.getConfig().getInt("stats.leaderboard-size", 10);

        List<StatsManager.PlayerStats> topStats =
                plugin.getStatsManager().getTop(statName, leaderboardSize);

        if (topStats.isEmpty()) {
            plugin.getMessageManager().send(sender, "top-empty");
            return;
        }

        plugin.getMessageManager().send(sender, "top-header", Map.of("type", type));

        int position = 1;

        for (StatsManager.PlayerStats stats : topStats) {
            double value = stats.getStatValue(statName);

            // Entries with zero or negative values are skipped without refilling from further
            // down, so fewer lines than the leaderboard size can appear.
            if (value <= 0) {
                continue;
            }

            plugin.getMessageManager().send(
                    sender,
                    "top-line",
                    Map.of(
                            "position", String.valueOf(position),
                            "player", getStatsPlayerName(stats),
                            "value", formatNumber(value)
                    )
            );

            // Position advances only for printed lines, so ranks stay contiguous; if the second of
            // three entries is zero, the printed ranks are 1 and 2.
            position++;
        }

        // Position still at 1 means every returned entry was skipped, which is reported the same
        // way as an empty list.
        if (position == 1) {
            plugin.getMessageManager().send(sender, "top-empty");
        }
    }

    private void handleCheckUpdateCommand(CommandSender sender) {
        if (!hasPermission(sender, "autosmelt.update.check")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        // The config flag defaults to true; the checker can still report DISABLED on its own in
        // the callback.
        if (!plugin.getConfig().getBoolean("update-checker.enabled", true)) {
            plugin.getMessageManager().send(sender, "update-check-disabled");
            return;
        }

        // The "checking" message is sent before the check starts, and the outcome arrives later
        // through the callback.
        plugin.getMessageManager().send(sender, "checking-update");

        // The callback receives a status and, on SUCCESS, whether a newer version exists; only
        // then is the latest version shown next to the current one.
        plugin.getUpdateChecker().checkForUpdate(result -> {
            switch (result.status()) {
                case DISABLED -> plugin.getMessageManager().send(sender, "update-check-disabled");
                case URL_MISSING -> plugin.getMessageManager().send(sender, "update-url-missing");
                case FAILED -> plugin.getMessageManager().send(sender, "update-check-failed");
                case SUCCESS -> {
                    if (result.updateAvailable()) {
                        plugin.getMessageManager().send(
                                sender,
                                "update-available",
                                Map.of(
                                        "current_version", plugin.getUpdateChecker().getCurrentVersion(),
                                        "latest_version", result.latestVersion()
                                )
                        );
                    } else {
                        plugin.getMessageManager().send(sender, "update-not-available");
                    }
                }
            }
        });
    }

    private void handleDownloadUpdateCommand(CommandSender sender) {
        if (!hasPermission(sender, "autosmelt.update.download")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        // Downloading is opt-in: it is refused unless auto-update.enabled is set, since the
        // default is false.
        if (!plugin.getConfig().getBoolean("auto-update.enabled", false)) {
            plugin.getMessageManager().send(sender, "auto-update-disabled");
            return;
        }

        // Trimming makes a whitespace-only URL count as missing. The URL is only checked for
        // presence here; downloadUpdate is given just the callback.
        String downloadUrl = plugin.getConfig()
                .getString("update-checker.download-url", "")
                .trim();

        if (downloadUrl.isBlank()) {
            plugin.getMessageManager().send(sender, "update-download-failed");
            return;
        }

        plugin.getMessageManager().send(sender, "update-download-started");

        plugin.getUpdateChecker().downloadUpdate(result -> {
            // On success, the path of the downloaded file is shown along with a notice that a
            // restart is required.
            if (result.success()) {
                plugin.getMessageManager().send(
                        sender,
                        "update-download-success",
                        Map.of("path", result.path())
                );
                plugin.getMessageManager().send(sender, "update-restart-required");
            } else {
                plugin.getMessageManager().send(sender, "update-download-failed");
            }
        });
    }

    private void handleUpdateFilesCommand(CommandSender sender) {
        if (!hasPermission(sender, "autosmelt.files.update")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        try {
            // Config and messages are reloaded right after the update and before any reply, so the
            // replies can use message keys the update has just added.
            FileUpdater.UpdateResult result = plugin.getFileUpdater().updateConfiguredFiles();

            plugin.reloadConfig();
            plugin.getMessageManager().load();

            // No update is reported when the updater is disabled or added no keys, even if the
            // method ran without error.
            if (!result.updaterEnabled() || result.totalKeysAdded() == 0) {
                plugin.getMessageManager().send(sender, "files-no-update-needed");
                return;
            }

            plugin.getMessageManager().send(sender, "files-backup-created");

            plugin.getMessageManager().send(
                    sender,
                    "files-updated",
                    Map.of(
                            "config_keys", String.valueOf(result.configKeysAdded()),
                            "message_keys", String.valueOf(result.messageKeysAdded()),
                            "total_keys", String.valueOf(result.totalKeysAdded())
                    )
            );

        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Manual file update failed.");
            exception.printStackTrace();

            plugin.getMessageManager().send(sender, "files-update-failed");
        }
    }

    private void sendHelp(CommandSender sender) {
        // Each permission is evaluated once and reused for both the gate and the lines below.
        boolean canUseToggleCommands = canUsePlayerToggleCommands(sender);
        boolean canUseReloadCommand = hasPermission(sender, "autosmelt.reload");
        boolean canUseGivePickaxeCommand = hasPermission(sender, "autosmelt.givepickaxe");
        boolean canUseStatsCommand = hasPermission(sender, "autosmelt.stats");
        boolean canUseTopCommand = hasPermission(sender, "autosmelt.top");
        boolean canUseUpdateCheckCommand = hasPermission(sender, "autosmelt.update.check");
        boolean canUseUpdateDownloadCommand = hasPermission(sender, "autosmelt.update.download");
        boolean canUseFileUpdateCommand = hasPermission(sender, "autosmelt.files.update");
        boolean canUseAdminCommands = hasAdminPermission(sender);

        // A sender who passes none of the checks gets no-permission instead of a header with only
        // the help line.
        if (!canUseToggleCommands
                && !canUseReloadCommand
                && !canUseGivePickaxeCommand
                && !canUseStatsCommand
                && !canUseTopCommand
                && !canUseUpdateCheckCommand
                && !canUseUpdateDownloadCommand
                && !canUseFileUpdateCommand
                && !canUseAdminCommands) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        plugin.getMessageManager().send(sender, "help-header");

        if (canUseToggleCommands) {
            plugin.getMessageManager().send(sender, "help-toggle");
            plugin.getMessageManager().send(sender, "help-on");
            plugin.getMessageManager().send(sender, "help-off");
            plugin.getMessageManager().send(sender, "help-status");
        }

        if (canUseGivePickaxeCommand) {
            plugin.getMessageManager().send(sender, "help-givepickaxe");
        }

        // The stats help line depends on autosmelt.stats only; a sender with just
        // autosmelt.stats.others doesn't see it.
        if (canUseStatsCommand) {
            plugin.getMessageManager().send(sender, "help-stats");
        }

        if (canUseTopCommand) {
            plugin.getMessageManager().send(sender, "help-top");
        }

        if (canUseUpdateCheckCommand) {
            plugin.getMessageManager().send(sender, "help-checkupdate");
        }

        if (canUseUpdateDownloadCommand) {
            plugin.getMessageManager().send(sender, "help-downloadupdate");
        }

        if (canUseFileUpdateCommand) {
            plugin.getMessageManager().send(sender, "help-updatefiles");
        }

        // The help line itself is shown to anyone who got past the gate above.
        plugin.getMessageManager().send(sender, "help-help");

        if (canUseReloadCommand) {
            plugin.getMessageManager().send(sender, "help-reload");
        }

        if (canUseAdminCommands) {
            plugin.getMessageManager().send(sender, "help-version");
            plugin.getMessageManager().send(sender, "help-about");
        }
    }

    private void sendStats(
            CommandSender sender,
            StatsManager.PlayerStats stats,
            boolean self
    ) {
        // Map.of rejects null keys and values, so the name goes through getStatsPlayerName, whose
        // fallbacks never return null. One map serves every line below.
        Map<String, String> placeholders = Map.of(
                "player", getStatsPlayerName(stats),
                "blocks", String.valueOf(stats.blocksSmelted()),
                "items", String.valueOf(stats.itemsGained()),
                "money_spent", formatNumber(stats.moneySpent()),
                "money_earned", formatNumber(stats.moneyEarned()),
                "xp", String.valueOf(stats.xpGained())
        );

        // The self header takes no placeholders; the header for another player receives the map so
        // it can name the player.
        if (self) {
            plugin.getMessageManager().send(sender, "stats-self-header");
        } else {
            plugin.getMessageManager().send(sender, "stats-other-header", placeholders);
        }

        plugin.getMessageManager().send(sender, "stats-line-blocks", placeholders);
        plugin.getMessageManager().send(sender, "stats-line-items", placeholders);
        plugin.getMessageManager().send(sender, "stats-line-money-spent", placeholders);
        plugin.getMessageManager().send(sender, "stats-line-money-earned", placeholders);
        plugin.getMessageManager().send(sender, "stats-line-xp", placeholders);
    }

    /**
     * Matching ignores case but the player's real capitalisation is inserted, so "al" can complete
     * to "Alex".
     */
    private void addOnlinePlayerCompletions(List<String> completions, String typedText) {
        String typedTextLower = typedText.toLowerCase(Locale.ROOT);

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(typedTextLower)) {
                completions.add(player.getName());
            }
        }
    }

    /**
     * Mirrors the checks the handlers make, so tab completion hides what execution would refuse;
     * unknown names give false.
     */
    private boolean canUseSubCommand(CommandSender sender, String subCommand) {
        return switch (subCommand) {
            case "toggle", "on", "off", "status" -> canUsePlayerToggleCommands(sender);
            // This condition is the same one sendHelp uses to decide between showing help and
            // no-permission.
            case "help" -> canUsePlayerToggleCommands(sender)
                    || hasPermission(sender, "autosmelt.reload")
                    || hasPermission(sender, "autosmelt.givepickaxe")
                    || hasPermission(sender, "autosmelt.stats")
                    || hasPermission(sender, "autosmelt.top")
                    || hasPermission(sender, "autosmelt.update.check")
                    || hasPermission(sender, "autosmelt.update.download")
                    || hasPermission(sender, "autosmelt.files.update")
                    || hasAdminPermission(sender);
            case "reload" -> hasPermission(sender, "autosmelt.reload");
            case "version", "about" -> hasAdminPermission(sender);
            case "givepickaxe" -> hasPermission(sender, "autosmelt.givepickaxe");
            case "stats" -> hasPermission(sender, "autosmelt.stats");
            case "top" -> hasPermission(sender, "autosmelt.top");
            case "checkupdate" -> hasPermission(sender, "autosmelt.update.check");
            case "downloadupdate" -> hasPermission(sender, "autosmelt.update.download");
            case "updatefiles" -> hasPermission(sender, "autosmelt.files.update");
            default -> false;
        };
    }

    /**
     * Toggle, on, off and status need both autosmelt.use and autosmelt.toggle, or the admin
     * permission alone.
     */
    private boolean canUsePlayerToggleCommands(CommandSender sender) {
        return hasAdminPermission(sender)
                || (sender.hasPermission("autosmelt.use") && sender.hasPermission("autosmelt.toggle"));
    }

    /**
     * Admin overrides any specific node; a sender with only autosmelt.admin passes a check for
     * autosmelt.reload.
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        return hasAdminPermission(sender) || sender.hasPermission(permission);
    }

    private boolean hasAdminPermission(CommandSender sender) {
        return sender.hasPermission("autosmelt.admin");
    }

    private void sendNoUsePermissionMessage(CommandSender sender) {
        // A sender who has autosmelt.use but lacks autosmelt.toggle gets the generic message, and
        // one missing autosmelt.use gets the more specific one.
        if (hasAdminPermission(sender) || sender.hasPermission("autosmelt.use")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        plugin.getMessageManager().send(sender, "no-use-permission");
    }

    /**
     * Maps a top type to the stat key passed to both getTop and getStatValue; null marks an
     * unsupported type and leads to top-invalid-type.
     */
    private String getStatNameFromTopType(String type) {
        return switch (type) {
            case "blocks" -> "blocks-smelted";
            case "items" -> "items-gained";
            case "spent" -> "money-spent";
            case "earned" -> "money-earned";
            case "xp" -> "xp-gained";
            default -> null;
        };
    }

    private String getStatsPlayerName(StatsManager.PlayerStats stats) {
        // A null or blank stored name falls back to the UUID string, and to a fixed label only
        // when the UUID is also null.
        if (stats.name() != null && !stats.name().isBlank()) {
            return stats.name();
        }

        return stats.uuid() == null
                ? "Unknown Player"
                : stats.uuid().toString();
    }

    private String formatNumber(double number) {
        // Whole values print without decimals, so 5.0 becomes "5" while 2.5 becomes "2.50". A
        // value too large for a long no longer equals its cast and is formatted with two decimals.
        if (number == (long) number) {
            return String.valueOf((long) number);
        }

        // Locale.US fixes the decimal separator as a dot whatever the server locale.
        return String.format(Locale.US, "%.2f", number);
    }
}
