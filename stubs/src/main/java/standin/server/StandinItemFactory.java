// Stand-in server: the ItemFactory, making each material's meta and comparing metas.
package standin.server;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

/** Player heads get skull meta, firework rockets firework meta, air none, everything else plain meta. */
public final class StandinItemFactory implements ItemFactory {

    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material.isAir()) return null;
        return switch (material) {
            case PLAYER_HEAD -> new StandinItemMeta.Skull();
            case FIREWORK_ROCKET -> new StandinItemMeta.Firework();
            default -> new StandinItemMeta();
        };
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        if (meta1 == meta2) return true;
        if (meta1 == null) return cast(meta2).isEmpty();
        if (meta2 == null) return cast(meta1).isEmpty();
        return meta1.equals(meta2);
    }

    private static StandinItemMeta cast(ItemMeta meta) {
        if (meta instanceof StandinItemMeta m) return m;
        throw new IllegalArgumentException("Unknown meta type " + meta.getClass().getName());
    }
}
