// Stand-in for Paper 1.21.4's org.bukkit.inventory.InventoryHolder.
package org.bukkit.inventory;

/** Something that owns an inventory. */
public interface InventoryHolder {

    Inventory getInventory();
}
