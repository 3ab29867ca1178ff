// Stand-in for WorldGuard 7's ProtectedRegion: id (lowercased, as WorldGuard normalizes it) and priority.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

import java.text.Normalizer;
import java.util.Locale;

public abstract class ProtectedRegion {

    private final String id;
    private volatile int priority;

    ProtectedRegion(String id) {
        this.id = Normalizer.normalize(id.toLowerCase(Locale.ROOT), Normalizer.Form.NFC);
    }

    public String getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public abstract boolean contains(BlockVector3 pt);
}
