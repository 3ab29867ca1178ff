// Stand-in for Paper 1.21.4's org.bukkit.block.Biome: the biomes a block can be in.
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A biome, identified by its key. */
public interface Biome extends Keyed {

    Biome PLAINS = biome("plains");

    private static Biome biome(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return () -> k;
    }
}
