// Stand-in for WorldGuard 7's RegionContainer: one in-memory RegionManager per world name.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RegionContainer {

    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    /** The world's region manager, loaded the first time it is asked for. */
    public RegionManager get(World world) {
        return managers.computeIfAbsent(world.getName(), n -> load(world));
    }

    public RegionQuery createQuery() {
        return new RegionQuery(this);
    }

    protected abstract RegionManager load(World world);
}
