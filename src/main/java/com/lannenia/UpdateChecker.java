/*
 * Checks a configured URL for a newer plugin version, can download the new jar into an update
 * folder, and tells ops or permitted players about it when they join. checkForUpdate and
 * downloadUpdate do their HTTP work on an async scheduler task and hand results back on the main
 * thread through finishCheck and finishDownload. Config and URL problems are answered directly on
 * the caller's thread. A successful check stores latestVersion and updateAvailable, which
 * onPlayerJoin, the download file name and getStatusText read later. checkOnStartup ties these
 * steps together: it checks, logs the result, then downloads if auto-update allows it.
 */
package com.lannenia;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateChecker implements Listener {

    public enum CheckStatus {
        SUCCESS,
        DISABLED,
        URL_MISSING,
        FAILED
    }

    /**
     * In a result that is not a success, latestVersion holds the version known from an earlier
     * successful check, not a fresh one.
     */
    public record CheckResult(CheckStatus status, boolean updateAvailable, String latestVersion, String message) {
    }

    public record DownloadResult(boolean success, String message, String path) {
    }

    private final SmeltPickupPlugin plugin;
    private final HttpClient httpClient;
    /**
     * Holds each player's last join notification time in milliseconds, keyed by UUID, for the
     * ten-minute cooldown.
     */
    private final Map<UUID, Long> joinNotificationTimes = new HashMap<>();
    private boolean updateAvailable;
    private boolean lastCheckFailed;
    /**
     * Empty until a check succeeds. While it is blank, getLatestVersion shows unknown and
     * downloadUpdate names the jar latest.
     */
    private String latestVersion = "";

    public UpdateChecker(SmeltPickupPlugin plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    public void checkOnStartup() {
        if (!plugin.getConfig().getBoolean("update-checker.enabled", true)) {
            return;
        }

        if (!plugin.getConfig().getBoolean("update-checker.check-on-startup", true)) {
            return;
        }

        // Runs on the main thread after the async check, and it attempts the download only when a
        // newer version was found.
        checkForUpdate(result -> {
            if (result.status() == CheckStatus.URL_MISSING) {
                plugin.getLogger().info("No update URL is configured. Update checks are skipped.");
                return;
            }

            if (result.status() == CheckStatus.FAILED) {
                plugin.getLogger().warning("SmeltPickup update check failed: " + result.message());
                return;
            }

            if (result.updateAvailable()) {
                plugin.getLogger().warning("A new SmeltPickup version is available: " + result.latestVersion());
                runAutoUpdateIfEnabled();
            } else {
                plugin.getLogger().info("SmeltPickup is up to date.");
            }
        });
    }

    public void checkForUpdate(Consumer<CheckResult> callback) {
        if (!plugin.getConfig().getBoolean("update-checker.enabled", true)) {
            callback.accept(new CheckResult(CheckStatus.DISABLED, false, latestVersion, "Update checker is disabled."));
            return;
        }

        String updateUrl = plugin.getConfig().getString("update-checker.update-url", "").trim();

        // A blank or whitespace-only URL ends the check with URL_MISSING before any request is
        // built.
        if (updateUrl.isBlank()) {
            callback.accept(new CheckResult(CheckStatus.URL_MISSING, false, latestVersion, "No update URL is configured."));
            return;
        }

        HttpRequest request;

        // URI.create and the builder throw IllegalArgumentException on malformed or unsupported
        // URIs. This FAILED result goes straight to the callback, so lastCheckFailed is left
        // unchanged.
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(updateUrl))
                    .timeout(Duration.ofSeconds(15))
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            callback.accept(new CheckResult(CheckStatus.FAILED, false, latestVersion, "Invalid update URL."));
            return;
        }

        // The blocking send runs off the main thread, and every outcome from here passes through
        // finishCheck, which switches back to the main thread.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    finishCheck(callback, new CheckResult(
                            CheckStatus.FAILED,
                            false,
                            latestVersion,
                            "Update server returned HTTP " + response.statusCode() + "."
                    ));
                    return;
                }

                // The whole trimmed body is taken as the version text. For example, a current
                // version of 1.2.0 and a body of 1.3 give compareVersions -1, so an update is
                // reported, while an equal or older body clears updateAvailable.
                String foundVersion = response.body().trim();
                boolean newer = VersionUtil.compareVersions(getCurrentVersion(), foundVersion) < 0;

                // Shared state changes only on success, so a later failure keeps the previous
                // latestVersion and updateAvailable.
                latestVersion = foundVersion;
                updateAvailable = newer;
                lastCheckFailed = false;

                finishCheck(callback, new CheckResult(CheckStatus.SUCCESS, newer, foundVersion, "Update check completed."));
            } catch (IOException | InterruptedException exception) {
                if (exception instanceof InterruptedException) {
                    // Sets the thread's interrupt status again, because it is cleared when
                    // InterruptedException is thrown.
                    Thread.currentThread().interrupt();
                }

                finishCheck(callback, new CheckResult(CheckStatus.FAILED, false, latestVersion, exception.getMessage()));
            }
        });
    }

    public void downloadUpdate(Consumer<DownloadResult> callback) {
        // Auto-update is off by default, so when this key is absent the method only reports that
        // it is disabled.
        if (!plugin.getConfig().getBoolean("auto-update.enabled", false)) {
            callback.accept(new DownloadResult(false, "Auto-update is disabled.", null));
            return;
        }

        String downloadUrl = plugin.getConfig().getString("update-checker.download-url", "").trim();

        if (downloadUrl.isBlank()) {
            callback.accept(new DownloadResult(false, "No download URL is configured.", null));
            return;
        }

        HttpRequest request;

        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(downloadUrl))
                    .timeout(Duration.ofSeconds(30))
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            callback.accept(new DownloadResult(false, "Invalid download URL.", null));
            return;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());

                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    finishDownload(callback, new DownloadResult(
                            false,
                            "Download returned HTTP " + response.statusCode() + ".",
                            null
                    ));
                    return;
                }

                Path updateFolder = plugin.getDataFolder().toPath().resolve("update");
                Files.createDirectories(updateFolder);

                // The file name uses the version from the last successful check, so 1.4.0 gives
                // update/SmeltPickup-1.4.0.jar. Before any check succeeds, the name is
                // SmeltPickup-latest.jar.
                String versionText = latestVersion == null || latestVersion.isBlank()
                        ? "latest"
                        : latestVersion;
                Path normalizedFolder = updateFolder.toAbsolutePath().normalize();
                Path downloadedJar = normalizedFolder.resolve("SmeltPickup-" + versionText + ".jar").normalize();

                // The version text comes from the update server's response, so the resolved path
                // is normalized and must stay inside the update folder. For example, a version of
                // 1/../../../x normalizes to a path outside that folder and is rejected without
                // writing anything.
                if (!downloadedJar.startsWith(normalizedFolder) || downloadedJar.equals(normalizedFolder)) {
                    finishDownload(callback, new DownloadResult(
                            false,
                            "Invalid version name for download file.",
                            null
                    ));
                    return;
                }

                // Files.write with no options creates the file or truncates an existing one, so
                // downloading the same version again replaces the jar.
                Files.write(downloadedJar, response.body());

                finishDownload(callback, new DownloadResult(
                        true,
                        "Download completed.",
                        downloadedJar.toString()
                ));
            } catch (IOException | InterruptedException exception) {
                if (exception instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }

                finishDownload(callback, new DownloadResult(false, exception.getMessage(), null));
            }
        });
    }

    private void runAutoUpdateIfEnabled() {
        // Three settings must all allow the download. A failing first check returns silently,
        // while the other two each log their reason.
        if (!plugin.getConfig().getBoolean("auto-update.enabled", false)) {
            return;
        }

        if (!plugin.getConfig().getBoolean("auto-update.download-new-jar", false)) {
            plugin.getLogger().info("Auto-update is enabled, but download-new-jar is false. No jar was downloaded.");
            return;
        }

        if (plugin.getConfig().getString("update-checker.download-url", "").trim().isBlank()) {
            plugin.getLogger().warning("Auto-update is enabled, but no download URL is configured.");
            return;
        }

        downloadUpdate(result -> {
            if (result.success()) {
                plugin.getLogger().warning("SmeltPickup update downloaded to: " + result.path());
                plugin.getLogger().warning("Restart the server and manually install the downloaded jar when ready.");
            } else {
                plugin.getLogger().warning("SmeltPickup auto-update download failed: " + result.message());
            }
        });
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // updateAvailable is set only by a successful check that found a newer version, so nothing
        // is sent before that.
        if (!updateAvailable) {
            return;
        }

        // When both notify options are off nobody can qualify, so the permission lookups are
        // skipped.
        if (!plugin.getConfig().getBoolean("update-checker.notify-ops-on-join", true)
                && !plugin.getConfig().getBoolean("update-checker.notify-admins-with-permission", true)) {
            return;
        }

        Player player = event.getPlayer();

        String permission = plugin.getConfig().getString("update-checker.permission", "autosmelt.update.notify");
        // An op qualifies when notify-ops-on-join is on. Any player qualifies by holding the
        // configured permission or autosmelt.admin when notify-admins-with-permission is on.
        boolean shouldNotify = (plugin.getConfig().getBoolean("update-checker.notify-ops-on-join", true) && player.isOp())
                || (plugin.getConfig().getBoolean("update-checker.notify-admins-with-permission", true)
                && (player.hasPermission(permission) || player.hasPermission("autosmelt.admin")));

        if (!shouldNotify) {
            return;
        }

        if (isJoinNotificationCoolingDown(player)) {
            return;
        }

        // The time is recorded before sending, so the same player is not notified again for ten
        // minutes, even across rejoins.
        joinNotificationTimes.put(player.getUniqueId(), System.currentTimeMillis());
        plugin.getMessageManager().send(player, "update-available", Map.of(
                "current_version", getCurrentVersion(),
                "latest_version", latestVersion
        ));
    }

    private boolean isJoinNotificationCoolingDown(Player player) {
        long now = System.currentTimeMillis();
        long lastNotify = joinNotificationTimes.getOrDefault(player.getUniqueId(), 0L);
        // Ten minutes is 600000 ms. A player with no entry reads 0, so the current time minus 0 is
        // far past the window and the first notice goes out.
        return now - lastNotify < 10 * 60 * 1000L;
    }

    private void finishCheck(Consumer<CheckResult> callback, CheckResult result) {
        // Only FAILED sets the flag. The success path in checkForUpdate clears it before this
        // method runs.
        if (result.status() == CheckStatus.FAILED) {
            lastCheckFailed = true;
        }

        // runTask moves the callback onto the main thread, so callers can touch Bukkit state
        // inside it.
        plugin.getServer().getScheduler().runTask(plugin, () -> callback.accept(result));
    }

    private void finishDownload(Consumer<DownloadResult> callback, DownloadResult result) {
        plugin.getServer().getScheduler().runTask(plugin, () -> callback.accept(result));
    }

    public String getCurrentVersion() {
        // When the current-version config key is present, it is compared instead of the plugin's
        // own version.
        return plugin.getConfig().getString("update-checker.current-version", plugin.getPluginMeta().getVersion());
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public boolean isLastCheckFailed() {
        return lastCheckFailed;
    }

    public String getLatestVersion() {
        return latestVersion == null || latestVersion.isBlank() ? "unknown" : latestVersion;
    }

    public String getStatusText() {
        // The order of checks sets the priority: disabled, then a missing URL, then a found
        // update, then a failed check. Because a failure does not clear updateAvailable, a known
        // update still shows after a later failed check.
        if (!plugin.getConfig().getBoolean("update-checker.enabled", true)) {
            return "<red>Disabled";
        }

        if (plugin.getConfig().getString("update-checker.update-url", "").trim().isBlank()) {
            return "<yellow>No URL configured";
        }

        if (updateAvailable) {
            return "<yellow>Update available";
        }

        if (lastCheckFailed) {
            return "<red>Last check failed";
        }

        return "<green>Enabled";
    }
}
