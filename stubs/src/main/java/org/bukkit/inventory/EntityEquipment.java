// Stand-in for Paper 1.21.4's org.bukkit.inventory.EntityEquipment: what a living entity wears and holds.
package org.bukkit.inventory;

import org.bukkit.entity.Entity;

/** A living entity's equipment. */
public interface EntityEquipment {

    void setItem(EquipmentSlot slot, ItemStack item);

    /** The item in the slot; an air stack when empty. */
    ItemStack getItem(EquipmentSlot slot);

    /** The chance, 0 to 1, that the slot's item drops when the entity dies. */
    void setDropChance(EquipmentSlot slot, float chance);

    Entity getHolder();
}
