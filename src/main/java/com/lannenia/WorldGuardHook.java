package com.lannenia;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Asks WorldGuard's region query whether a player may build; without WorldGuard every place is
 * allowed.
 */
public class WorldGuardHook {

    /**
     * Fixed at setup; a WorldGuard loaded later is not picked up.
     */
    private final boolean available;

    private WorldGuardHook(boolean available) {
        this.available = available;
    }

    public static WorldGuardHook setup(SmeltPickupPlugin plugin) {
        return new WorldGuardHook(plugin.isPluginDetected("WorldGuard"));
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean canBuild(Player player, Location location) {
        // WorldGuard's classes are only touched when the plugin is present.
        if (!available) {
            return true;
        }

        // The location and player are converted into WorldGuard's own types, which the region
        // query takes.
        return WorldGuard.getInstance()
                .getPlatform()
                .getRegionContainer()
                .createQuery()
                .testBuild(BukkitAdapter.adapt(location), WorldGuardPlugin.inst().wrapPlayer(player));
    }
}
