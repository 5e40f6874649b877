// Stand-in for WorldGuard's region query: building is denied in the worlds the stand-in protects.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import standin.Console;

public class RegionQuery {

    public boolean testBuild(Location location, LocalPlayer player) {
        return !Console.isProtected(location.getWorldName());
    }
}
