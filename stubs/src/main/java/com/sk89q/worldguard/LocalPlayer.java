// Stand-in for WorldGuard's wrapped player; the stand-in's region query asks nothing of it.
package com.sk89q.worldguard;

public class LocalPlayer {
}
