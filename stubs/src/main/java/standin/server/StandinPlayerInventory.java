// Stand-in server: a player's in-memory inventory, also its EntityEquipment.
package standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * 41 slots: 0-8 hot bar, 9-35 storage (items are added to 0-35 only), 36 boots, 37 leggings,
 * 38 chestplate, 39 helmet, 40 off hand; and the held hot-bar slot.
 */
public final class StandinPlayerInventory extends StandinInventory implements PlayerInventory, EntityEquipment {
    private final HumanEntity owner;
    private int held;

    public StandinPlayerInventory(HumanEntity holder) {
        super(holder, InventoryType.PLAYER, 41, 36, Component.text(InventoryType.PLAYER.getDefaultTitle()));
        this.owner = holder;
    }

    private int slot(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(39);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(38);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(37);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(36);
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slot(slot), item);
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack it = getItem(slot(slot));
        return it == null ? new ItemStack(Material.AIR) : it;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    @Override
    public void setDropChance(EquipmentSlot slot, float chance) {
        throw new UnsupportedOperationException("Cannot set drop chance for PlayerInventory");
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    @Override
    public HumanEntity getHolder(boolean useSnapshot) {
        return owner;
    }
}
