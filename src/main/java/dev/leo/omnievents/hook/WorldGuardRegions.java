package dev.leo.omnievents.hook;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

/** WorldGuard 7 regions, through its API. */
public final class WorldGuardRegions implements Regions {

    /** Touches WorldGuard's API: if it is missing or not version 7, this fails with a LinkageError. */
    public WorldGuardRegions() {
        WorldGuard.getInstance();
    }

    @Override
    public boolean available() {
        return true;
    }

    /** The regions at that location, highest priority first. */
    @Override
    public List<Region> at(Location location) {
        World w = location.getWorld();
        if (w == null) return List.of();
        List<Region> out = new ArrayList<>();
        for (ProtectedRegion r : WorldGuard.getInstance().getPlatform().getRegionContainer()
                .createQuery().getApplicableRegions(BukkitAdapter.adapt(location))) {
            out.add(new Region(r.getId(), r.getPriority(), w.getName()));
        }
        out.sort(Comparator.comparingInt(Region::priority).reversed());
        return out;
    }
}
