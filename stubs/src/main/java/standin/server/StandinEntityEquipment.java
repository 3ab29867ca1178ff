// Stand-in server: in-memory EntityEquipment of a living entity other than a player.
package standin.server;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** The items a living entity wears and holds, and (for mobs) the chance each drops. */
public final class StandinEntityEquipment implements EntityEquipment {
    private final LivingEntity holder;
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    public StandinEntityEquipment(LivingEntity holder) {
        this.holder = holder;
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.getType().isAir()) items.remove(slot);
        else items.put(slot, item.clone());
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack it = items.get(slot);
        return it == null ? new ItemStack(Material.AIR) : it.clone();
    }

    @Override
    public void setDropChance(EquipmentSlot slot, float chance) {
        if (!(holder instanceof Mob)) throw new IllegalArgumentException("Cannot set drop chance for non-Mob entity");
        dropChances.put(slot, chance);
    }

    @Override
    public Entity getHolder() {
        return holder;
    }
}
