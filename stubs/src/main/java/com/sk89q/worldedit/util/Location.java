// Stand-in for WorldEdit 7's com.sk89q.worldedit.util.Location: an extent and a position.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.extent.Extent;

import java.util.Objects;

public class Location {

    private final Extent extent;
    private final double x, y, z;

    /**
     * Keeps no yaw or pitch, whereas WorldEdit's Location stores both.
     */
    public Location(Extent extent, double x, double y, double z) {
        this.extent = Objects.requireNonNull(extent, "extent");
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Extent getExtent() {
        return extent;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
