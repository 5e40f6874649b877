package com.lannenia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import standin.Console;

/**
 * Runs the stand-in server's console on a folder with a script, as a user would pipe it in.
 */
final class ServerRun {

    /**
     * Printed once the plugin is enabled; used as the marker to wait for before touching files.
     */
    static final String STARTED = "Status: Enabled successfully";

    private ServerRun() {
    }

    static String run(Path serverFolder, String script, String... standInPlugins) throws Exception {
        // No marker and no action: the whole script is written, then the input is closed.
        return run(serverFolder, script, null, null, "", standInPlugins);
    }

    /**
     * Types the first lines, waits until the output shows the marker, runs the action (an edit or
     * a look at the files while the server still runs), then types the last lines and ends the
     * input.
     */
    static String run(
            Path serverFolder,
            String firstLines,
            String marker,
            Runnable action,
            String lastLines,
            String... standInPlugins
    ) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PipedWriter input = new PipedWriter();
        // A pipe, so the script can be written in two parts with a pause between them.
        PipedReader consoleInput = new PipedReader(input);
        FutureTask<Void> console = new FutureTask<>(() -> {
            Console.run(
                    serverFolder.toFile(),
                    List.of(standInPlugins),
                    consoleInput,
                    new PrintStream(output, true, StandardCharsets.UTF_8)
            );
            return null;
        });
        new Thread(console).start();
        input.write(firstLines);
        input.flush();

        if (marker != null) {
            // Polls every 10 ms and also stops once the console has ended, so a marker that never
            // appears cannot hang the test.
            while (!output.toString(StandardCharsets.UTF_8).contains(marker) && !console.isDone()) {
                Thread.sleep(10);
            }

            action.run();
        }

        input.write(lastLines);
        // Closing the input ends the script, which lets the console stop the server and return.
        input.close();
        // A server that does not stop within 60 seconds fails the test with a timeout.
        console.get(60, TimeUnit.SECONDS);
        return output.toString(StandardCharsets.UTF_8);
    }

    static Path dataFolder(Path serverFolder) {
        return serverFolder.resolve("plugins/SmeltPickup");
    }

    /**
     * A new server folder under the parent, whose config.yml holds the given path and value pairs.
     */
    static Path newServer(Path parent, Object... settings) throws IOException {
        Path server = Files.createTempDirectory(parent, "server");

        // Settings come as path and value pairs; an odd count throws on the last index.
        for (int index = 0; index < settings.length; index += 2) {
            setConfig(server, (String) settings[index], settings[index + 1]);
        }

        return server;
    }

    /**
     * Sets a value in the folder's config.yml, starting from the bundled one when there is none.
     */
    static void setConfig(Path serverFolder, String path, Object value) {
        try {
            File configFile = dataFolder(serverFolder).resolve("config.yml").toFile();

            // The bundled file is copied first so an edited key sits among all the defaults, as
            // after a real first start.
            if (!configFile.exists()) {
                configFile.getParentFile().mkdirs();

                try (InputStream bundled = ServerRun.class.getResourceAsStream("/config.yml")) {
                    Files.copy(bundled, configFile.toPath());
                }
            }

            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            // A null value removes the path.
            config.set(path, value);
            config.save(configFile);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
