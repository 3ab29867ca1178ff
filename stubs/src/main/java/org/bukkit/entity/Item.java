// Stand-in for Paper 1.21.4's org.bukkit.entity.Item: a dropped item stack.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** An item lying in the world. */
public interface Item extends Entity {

    @NotNull ItemStack getItemStack();

    void setItemStack(@NotNull ItemStack stack);
}
