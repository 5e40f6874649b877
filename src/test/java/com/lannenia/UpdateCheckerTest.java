/*
 * Exercises the update checker and downloader against a local HTTP server that serves fixed
 * version texts and a jar body. Each test points update-checker.update-url or download-url at one
 * of its paths, runs a script, and reads the console lines, the log warnings or the jar saved
 * under update in the data folder. Scripts wait a second after a check before reading its result.
 * The last test calls VersionUtil.compareVersions directly.
 */
package com.lannenia;

import static com.lannenia.ServerRun.dataFolder;
import static com.lannenia.ServerRun.newServer;
import static com.lannenia.ServerRun.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerTest {

    /**
     * The download tests compare the saved jar with these bytes exactly.
     */
    private static final byte[] JAR = "the bytes of SmeltPickup 1.1.0".getBytes(StandardCharsets.UTF_8);
    private static final String CHECK_THEN_VERSION = """
            console: smeltpickup checkupdate
            wait 1
            console: smeltpickup version
            """;

    @TempDir
    Path temporaryFolder;

    private HttpServer updateServer;
    private String updateAddress;

    /**
     * Serves a newer version, the running one, and a jar; any other path answers 404.
     */
    @BeforeEach
    void startUpdateServer() throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back to build the URL.
        updateServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/newer", "1.1.0\n".getBytes(StandardCharsets.UTF_8));
        // v1.0 equals the running 1.0.0, since the leading v is dropped and missing parts count as
        // zero.
        serve("/same", "v1.0".getBytes(StandardCharsets.UTF_8));
        serve("/jar", JAR);
        updateServer.start();
        updateAddress = "http://127.0.0.1:" + updateServer.getAddress().getPort();
    }

    private void serve(String path, byte[] body) {
        updateServer.createContext(path, exchange -> {
            // The length is sent before the body, and any path without a context, such as
            // /missing, gets the server's 404.
            exchange.sendResponseHeaders(200, body.length);

            try (OutputStream response = exchange.getResponseBody()) {
                response.write(body);
            }
        });
    }

    @AfterEach
    void stopUpdateServer() {
        // Stopping with no delay releases the port after every test.
        updateServer.stop(0);
    }

    /**
     * Forces check-on-startup off, so the typed command makes the only check; the caller's path
     * and value pairs follow.
     */
    private String checkOnly(String script, Object... settings) throws Exception {
        Object[] allSettings = new Object[settings.length + 2];
        allSettings[0] = "update-checker.check-on-startup";
        allSettings[1] = false;
        System.arraycopy(settings, 0, allSettings, 2, settings.length);
        return run(newServer(temporaryFolder, allSettings), script);
    }

    @Test
    void checkUpdateReportsEachOutcome() throws Exception {
        // The served text's trailing newline does not reach the message, and version then reports
        // the stored result.
        String newer = checkOnly(CHECK_THEN_VERSION, "update-checker.update-url", updateAddress + "/newer");
        assertTrue(newer.contains("""
                [console] Checking for updates...
                [console] A new SmeltPickup version is available: 1.0.0 -> 1.1.0
                """));
        assertTrue(newer.contains("[console] Update checker: Update available\n[console] Update available: Yes\n"));

        String same = checkOnly(CHECK_THEN_VERSION, "update-checker.update-url", updateAddress + "/same");
        assertTrue(same.contains("[console] SmeltPickup is up to date.\n"));
        assertTrue(same.contains("[console] Update checker: Enabled\n[console] Update available: No\n"));

        String failed = checkOnly(CHECK_THEN_VERSION, "update-checker.update-url", updateAddress + "/missing");
        assertTrue(failed.contains("[console] The update check failed. See the console for details.\n"));
        assertTrue(failed.contains("[console] Update checker: Last check failed\n"));

        String noUrl = checkOnly(CHECK_THEN_VERSION);
        assertTrue(noUrl.contains("[console] No update URL is configured.\n"));
        assertTrue(noUrl.contains("[console] Update checker: No URL configured\n"));

        String disabled = checkOnly(CHECK_THEN_VERSION, "update-checker.enabled", false);
        assertTrue(disabled.contains("[console] The update checker is disabled.\n"));
        assertTrue(disabled.contains("[console] Update checker: Disabled\n"));
    }

    @Test
    void startupCheckLogsTheResultAndAutoUpdateDownloadsTheJar() throws Exception {
        // check-on-startup stays on here, so startup alone checks and, with download-new-jar set,
        // saves the jar named after the new version.
        Path server = newServer(
                temporaryFolder,
                "update-checker.update-url", updateAddress + "/newer",
                "update-checker.download-url", updateAddress + "/jar",
                "auto-update.enabled", true,
                "auto-update.download-new-jar", true
        );
        String output = run(server, "");
        Path jar = dataFolder(server).resolve("update/SmeltPickup-1.1.0.jar");

        assertTrue(output.contains("WARNING [SmeltPickup] A new SmeltPickup version is available: 1.1.0\n"));
        assertTrue(output.contains("WARNING [SmeltPickup] SmeltPickup update downloaded to: " + jar.toAbsolutePath()));
        assertArrayEquals(JAR, Files.readAllBytes(jar));
    }

    @Test
    void downloadUpdateSavesTheJarOrSaysWhyNot() throws Exception {
        String download = "console: smeltpickup downloadupdate\n";
        Path server = newServer(
                temporaryFolder,
                "update-checker.update-url", updateAddress + "/newer",
                "update-checker.download-url", updateAddress + "/jar",
                "auto-update.enabled", true
        );
        // The wait lets the startup check learn of 1.1.0 before downloadupdate is typed.
        String output = run(server, "wait 1\n" + download);
        Path jar = dataFolder(server).resolve("update/SmeltPickup-1.1.0.jar").toAbsolutePath();

        assertTrue(output.contains("[console] Downloading the update...\n[console] The update was downloaded to "
                + jar + ".\n[console] Restart the server and install the downloaded jar to finish the update.\n"));
        assertArrayEquals(JAR, Files.readAllBytes(jar));

        String disabled = checkOnly(download, "update-checker.download-url", updateAddress + "/jar");
        assertTrue(disabled.contains("[console] Auto-update is disabled in the config.\n"));

        String failed = "[console] The update download failed. See the console for details.\n";
        // With no URLs configured the command reports failure, and a download URL answering 404
        // fails only after announcing the download.
        assertTrue(checkOnly(download, "auto-update.enabled", true).contains(failed));
        assertTrue(checkOnly(
                download,
                "auto-update.enabled", true,
                "update-checker.download-url", updateAddress + "/missing"
        ).contains("[console] Downloading the update...\n" + failed));
    }

    @Test
    void operatorsAndNotifiedPlayersHearOfAnUpdateOnJoinOnce() throws Exception {
        // Operators and holders of autosmelt.update.notify are told on join, once each. A repeat
        // join brings no second notice, and a join before the permission is granted brings
        // nothing.
        String output = run(newServer(temporaryFolder, "update-checker.update-url", updateAddress + "/newer"), """
                wait 1
                join Bob
                join Olga op
                join Olga op
                join Nora
                perm Nora autosmelt.update.notify
                join Nora
                """);

        assertEquals(1, output.split("\\[Olga] A new SmeltPickup version is available: 1.0.0 -> 1.1.0").length - 1);
        assertEquals(1, output.split("\\[Nora] A new SmeltPickup version").length - 1);
        assertFalse(output.contains("[Bob]"));
    }

    /**
     * Parts compare as numbers, so 1.10 is above 1.2. A leading v and a -beta suffix are ignored,
     * and extra parts rank 1.0.rc1.1 above 1.0.
     */
    @Test
    void versionsCompareByNumberPartsWithMissingPartsAsZero() {
        assertEquals(0, VersionUtil.compareVersions("1.2", "1.2.0"));
        assertEquals(-1, VersionUtil.compareVersions("1.2", "1.2.1"));
        assertEquals(0, VersionUtil.compareVersions("v2.1", "2.1"));
        assertEquals(0, VersionUtil.compareVersions("1.3-beta", "1.3"));
        assertEquals(-1, VersionUtil.compareVersions("1.2", "1.10"));
        assertEquals(1, VersionUtil.compareVersions("1.10", "1.2"));
        assertEquals(-1, VersionUtil.compareVersions("1.0", "1.0.rc1.1"));
    }
}
