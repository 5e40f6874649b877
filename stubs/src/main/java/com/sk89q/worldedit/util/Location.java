// Stand-in for WorldEdit's location: the world's name is all a region query here needs.
package com.sk89q.worldedit.util;

public class Location {

    private final String worldName;

    public Location(String worldName) {
        this.worldName = worldName;
    }

    public String getWorldName() {
        return worldName;
    }
}
