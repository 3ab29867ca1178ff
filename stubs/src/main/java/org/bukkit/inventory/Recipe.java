// Stand-in for Paper 1.21.4's org.bukkit.inventory.Recipe: a crafting recipe.
package org.bukkit.inventory;

/** A recipe and the item it makes. */
public interface Recipe {

    ItemStack getResult();
}
