package com.lannenia;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Sends the texts of messages.yml, written in MiniMessage, with {name} placeholders.
 */
public class MessageManager {

    private final SmeltPickupPlugin plugin;
    /**
     * Stays null until load() runs, so load() must come before any send().
     */
    private FileConfiguration messages;

    public MessageManager(SmeltPickupPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");

        if (!messagesFile.exists()) {
            // Only a missing file is copied out of the jar, so a user's edited messages.yml is
            // never replaced.
            plugin.saveResource("messages.yml", false);
        }

        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    /**
     * Placeholders are filled before parsing, so colour tags inside their values take effect; a
     * key missing from messages.yml is sent as its own name.
     */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = messages.getString(key, key);

        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            // String.replace is literal, not a regex, so braces need no escaping; every occurrence
            // of a placeholder is filled.
            text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }

        sender.sendMessage(color(text));
    }

    public Component color(String text) {
        return MiniMessage.miniMessage().deserialize(text);
    }
}
