package dev.leo.omnievents.hook;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

/** Regiones de WorldGuard 7, por su API. */
public final class WorldGuardRegions implements Regions {

    /** Toca la API de WorldGuard: si falta o no es la 7, falla aquí con un LinkageError. */
    public WorldGuardRegions() {
        WorldGuard.getInstance();
    }

    @Override
    public boolean available() {
        return true;
    }

    /** Las regiones en ese sitio, de mayor a menor prioridad. */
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
