// Stand-in for WorldGuard's wrapped player.
package com.sk89q.worldguard;

import org.bukkit.entity.Player;

public class LocalPlayer {

    private final Player player;

    public LocalPlayer(Player player) {
        this.player = player;
    }

    public String getName() {
        return player.getName();
    }
}
