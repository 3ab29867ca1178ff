// Stand-in for WorldGuard 7's com.sk89q.worldguard.WorldGuard: holds the platform the plug-in sets on enable.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

import java.util.Objects;

public class WorldGuard {

    private static final WorldGuard instance = new WorldGuard();
    private volatile WorldGuardPlatform platform;

    public static WorldGuard getInstance() {
        return instance;
    }

    /** The platform; fails while WorldGuard is not enabled. */
    public WorldGuardPlatform getPlatform() {
        return Objects.requireNonNull(platform, "platform");
    }

    public void setPlatform(WorldGuardPlatform platform) {
        this.platform = Objects.requireNonNull(platform, "platform");
    }
}
