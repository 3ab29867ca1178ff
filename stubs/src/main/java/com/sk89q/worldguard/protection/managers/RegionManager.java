// Stand-in for WorldGuard 7's RegionManager: one world's regions, kept in memory.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RegionManager {

    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    /** Adds the region, replacing one with the same id. */
    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }

    /** The regions containing the point, highest priority first. */
    public ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        List<ProtectedRegion> in = regions.values().stream().filter(r -> r.contains(position))
                .sorted(Comparator.comparingInt(ProtectedRegion::getPriority).reversed()).toList();
        return in::iterator;
    }
}
