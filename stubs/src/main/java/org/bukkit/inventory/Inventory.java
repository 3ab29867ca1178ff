// Stand-in for Paper 1.21.4's org.bukkit.inventory.Inventory: numbered slots holding item stacks.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

/** An inventory: slots 0 to {@code getSize() - 1}; an empty slot holds {@code null}. */
public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /**
     * Adds the items, topping up similar stacks first and then filling empty slots. Returns what did
     * not fit, by the index of the argument it came from.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    ItemStack[] getContents();

    void setContents(ItemStack[] items) throws IllegalArgumentException;

    ItemStack[] getStorageContents();

    void clear();

    InventoryType getType();

    InventoryHolder getHolder(boolean useSnapshot);
}
