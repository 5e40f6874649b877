// Stand-in for the Paper server: its players, worlds, scheduler, plugins and services, printing to the console.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface; print and addPlayer exist only here.
 */
public class Server {

    private final PrintStream output;
    private final Map<String, Player> onlinePlayers = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();

    public Server(PrintStream output) {
        this.output = output;
    }

    /**
     * Every line a player, the console, a world or a logger shows goes through here.
     */
    public void print(String line) {
        output.println(line);
    }

    public String getVersion() {
        return "Stand-in server (MC: 1.21.4)";
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public Player getPlayerExact(String name) {
        return onlinePlayers.get(name);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(onlinePlayers.values());
    }

    public void addPlayer(Player player) {
        onlinePlayers.put(player.getName(), player);
    }

    public World getWorld(String name) {
        // Bukkit gives null for an unloaded world; this stub creates one for any name.
        return worlds.computeIfAbsent(name, worldName -> new World(this, worldName));
    }
}
