// Stand-in for WorldGuard 7's ApplicableRegionSet: the regions of a query, highest priority first.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public interface ApplicableRegionSet extends Iterable<ProtectedRegion> {
}
