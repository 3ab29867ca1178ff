// Stand-in for Paper 1.21.4's org.bukkit.inventory.PlayerInventory: storage, armour, off hand and the held slot.
package org.bukkit.inventory;

/**
 * A player's inventory: slots 0-8 hot bar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate,
 * 39 helmet, 40 off hand.
 */
public interface PlayerInventory extends Inventory {

    ItemStack getHelmet();

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();

    void setItem(EquipmentSlot slot, ItemStack item);

    ItemStack getItem(EquipmentSlot slot);

    /** The held item; an air stack when the hand is empty. */
    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    int getHeldItemSlot();
}
