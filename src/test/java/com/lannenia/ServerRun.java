package com.lannenia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import standin.Console;

/**
 * Runs the stand-in server's console on a folder with a script, as a user would pipe it in.
 */
final class ServerRun {

    private ServerRun() {
    }

    static String run(Path serverFolder, String script, String... standInPlugins) throws Exception {
        return run(serverFolder, () -> {
        }, script, standInPlugins);
    }

    /**
     * The action runs once the plugin is enabled and before the first line, as an edit made by
     * hand while the server runs.
     */
    static String run(Path serverFolder, Runnable afterStart, String script, String... standInPlugins)
            throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        StringReader input = new StringReader(script) {
            private boolean started;

            @Override
            public int read(char[] buffer, int offset, int length) throws IOException {
                if (!started) {
                    started = true;
                    afterStart.run();
                }

                return super.read(buffer, offset, length);
            }
        };

        Console.run(
                serverFolder.toFile(),
                List.of(standInPlugins),
                input,
                new PrintStream(output, true, StandardCharsets.UTF_8)
        );
        return output.toString(StandardCharsets.UTF_8);
    }

    static Path dataFolder(Path serverFolder) {
        return serverFolder.resolve("plugins/SmeltPickup");
    }

    /**
     * Sets a value in the folder's config.yml, starting from the bundled one when there is none.
     */
    static void setConfig(Path serverFolder, String path, Object value) {
        try {
            File configFile = dataFolder(serverFolder).resolve("config.yml").toFile();

            if (!configFile.exists()) {
                configFile.getParentFile().mkdirs();

                try (InputStream bundled = ServerRun.class.getResourceAsStream("/config.yml")) {
                    Files.copy(bundled, configFile.toPath());
                }
            }

            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            config.set(path, value);
            config.save(configFile);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
