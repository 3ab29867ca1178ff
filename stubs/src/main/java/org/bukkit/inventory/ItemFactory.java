// Stand-in for Paper 1.21.4's org.bukkit.inventory.ItemFactory: makes and compares item meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes the meta of each material and compares metas. */
public interface ItemFactory {

    /** A new empty meta for the material, or {@code null} for air. */
    ItemMeta getItemMeta(Material material);

    /** Whether two metas are equal, {@code null} counting as empty meta. */
    boolean equals(ItemMeta meta1, ItemMeta meta2) throws IllegalArgumentException;
}
