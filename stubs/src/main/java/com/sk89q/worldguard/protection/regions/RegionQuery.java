// Stand-in for WorldGuard 7's RegionQuery: the regions containing a location, read from the container.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Collections;

public class RegionQuery {

    private final RegionContainer container;

    RegionQuery(RegionContainer container) {
        this.container = container;
    }

    public ApplicableRegionSet getApplicableRegions(Location location) {
        RegionManager m = container.get((World) location.getExtent());
        // A missing manager gives an empty set here, while WorldGuard returns its failed-load set
        // instead.
        if (m == null) return () -> Collections.emptyIterator();
        return m.getApplicableRegions(BlockVector3.at(location.getX(), location.getY(), location.getZ()));
    }
}
