// Stand-in for Paper 1.21.4's org.bukkit.inventory.ItemFlag: parts of an item's tooltip that can be hidden.
package org.bukkit.inventory;

/** Hides a part of an item's tooltip. */
public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES,
    HIDE_UNBREAKABLE,
    HIDE_DESTROYS,
    HIDE_PLACED_ON,
    HIDE_ADDITIONAL_TOOLTIP,
    HIDE_DYE,
    HIDE_ARMOR_TRIM,
    HIDE_STORED_ENCHANTS
}
