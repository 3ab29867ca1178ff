package dev.leo.omnievents.hook;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;

/**
 * Region plugin adapter: enumerates the regions at a location. Callers
 * detect {@link #NONE} when no region plugin is present.
 */
public interface Regions {

    record Region(String id, int priority, String world) {

        /** Id, priority and world as a map. */
        public Map<String, Object> asMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("priority", (double) priority);
            m.put("world", world);
            return m;
        }
    }

    boolean available();

    List<Region> at(Location location);

    /** No region plugin: no regions are ever found. */
    Regions NONE = new Regions() {
        @Override
        public boolean available() {
            return false;
        }

        @Override
        public List<Region> at(Location l) {
            return List.of();
        }
    };
}
