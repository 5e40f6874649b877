// Stand-in for a Bukkit player: permissions, an inventory, experience, and messages printed as [NAME] text.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Bukkit's Player is an interface.
 */
public class Player extends OfflinePlayer implements CommandSender {

    private final Server server;
    private final World world;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> permissions = new HashSet<>();
    private boolean op;
    private int totalExperience;

    /**
     * The id is derived from the name, as an offline-mode server does, so a player keeps it across
     * restarts.
     */
    public Player(Server server, String name, World world) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.server = server;
        this.world = world;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Bukkit lets each permission's default decide, so ops can lack some and non-ops hold
        // some; here ops hold every permission and others only granted ones.
        return op || permissions.contains(permission);
    }

    public void grantPermission(String permission) {
        permissions.add(permission);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + getName() + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world);
    }

    public void giveExp(int amount) {
        totalExperience += amount;
    }

    public int getTotalExperience() {
        return totalExperience;
    }
}
