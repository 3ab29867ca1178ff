// Stand-in for Paper 1.21.4's org.bukkit.entity.HumanEntity: inventory, hunger and game mode of a human.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A human entity: a player. */
public interface HumanEntity extends LivingEntity, InventoryHolder {

    @Override
    @NotNull PlayerInventory getInventory();

    @NotNull InventoryView getOpenInventory();

    @Nullable InventoryView openInventory(@NotNull Inventory inventory);

    void closeInventory();

    int getFoodLevel();

    void setFoodLevel(int value);

    float getSaturation();

    void setSaturation(float value);

    @NotNull GameMode getGameMode();

    void setGameMode(@NotNull GameMode mode);
}
