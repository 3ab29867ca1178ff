// Stand-in for Paper 1.21.4's org.bukkit.inventory.EquipmentSlot: the slots an entity wears or holds items in.
package org.bukkit.inventory;

/** An equipment slot. */
public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    BODY
}
