/*
 * Recognizes NPC entities by the NPC metadata key and builds a small info map for them, with the
 * numeric NPC id taken from Citizens by reflection. The Citizens methods are resolved lazily on
 * the first id lookup and cached in static fields for all later calls.
 */
package dev.leo.omnievents.hook;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * NPC detection through the {@code NPC} metadata; the NPC id is read from
 * Citizens by reflection when it is installed.
 */
public final class Npcs {

    private static Method registry, getNpc, getId;
    /**
     * Set before resolving is attempted, so a missing Citizens plugin or a failed lookup is never
     * retried; every later id is then null.
     */
    private static boolean resolved;

    private Npcs() {}

    public static boolean isNpc(Object o) {
        return o instanceof Entity e && e.hasMetadata("NPC");
    }

    public static Map<String, Object> info(Entity e) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The id may be null when Citizens is absent or the entity is not one of its NPCs; the map
        // keeps insertion order id, name, entity.
        m.put("id", id(e));
        m.put("name", e.getName());
        m.put("entity", e);
        return m;
    }

    private static Double id(Entity e) {
        try {
            if (!resolved) {
                resolved = true;
                Plugin citizens = Bukkit.getPluginManager().getPlugin("Citizens");
                if (citizens == null) return null;
                Class<?> api = Class.forName("net.citizensnpcs.api.CitizensAPI", true,
                        citizens.getClass().getClassLoader());
                registry = api.getMethod("getNPCRegistry");
                getNpc = registry.getReturnType().getMethod("getNPC", Entity.class);
                getId = getNpc.getReturnType().getMethod("getId");
            }
            // Still null after a failed or skipped resolution, which sends every call to the null
            // return.
            if (getId == null) return null;
            Object npc = getNpc.invoke(registry.invoke(null), e);
            // The id is widened to Double, so an id of 7 comes back as 7.0.
            return npc == null ? null : ((Number) getId.invoke(npc)).doubleValue();
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ex) {
            return null;
        }
    }
}
