// Stand-in for WorldEdit 7's BukkitAdapter: Bukkit worlds and locations to WorldEdit's.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;

import java.util.Objects;

public class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return new BukkitWorld(Objects.requireNonNull(world, "world"));
    }

    public static Location adapt(org.bukkit.Location location) {
        return new Location(adapt(location.getWorld()), location.getX(), location.getY(), location.getZ());
    }

    /** A Bukkit world seen as a WorldEdit world. */
    private record BukkitWorld(org.bukkit.World world) implements World {
        @Override
        public String getName() {
            return world.getName();
        }
    }
}
