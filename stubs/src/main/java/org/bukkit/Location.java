// Stand-in for a Bukkit location: only the world is kept, as nothing here reads coordinates.
package org.bukkit;

public class Location {

    private final World world;

    public Location(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
