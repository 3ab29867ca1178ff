// Stand-in for Paper 1.21.4's org.bukkit.inventory.InventoryView: an open window, its top and bottom inventories.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** What a player sees: the opened inventory on top and its own inventory below. */
public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    Component title();

    /** The inventory a raw slot of the window belongs to; {@code null} outside the window. */
    Inventory getInventory(int rawSlot);

    /** The slot of {@link #getInventory(int)} that a raw slot of the window is. */
    int convertSlot(int rawSlot);

    /** The item at a raw slot of the window. */
    ItemStack getItem(int slot);

    /** The item on the player's cursor. */
    ItemStack getCursor();
}
