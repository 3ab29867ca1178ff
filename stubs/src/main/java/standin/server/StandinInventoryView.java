// Stand-in server: in-memory InventoryView, what a player has open.
package standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player's open window: the top inventory, the player's own below, and the title. */
public final class StandinInventoryView implements InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final Component title;

    public StandinInventoryView(HumanEntity player, Inventory top, Inventory bottom, Component title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return top.getType();
    }

    @Override
    public Component title() {
        return title;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    /**
     * Top slots are themselves. Below them come the player's 27 storage slots (9-35) and then the
     * hot bar (0-8); over the player's own crafting grid the four armour slots (helmet first) come
     * before those and the off hand after.
     */
    @Override
    public int convertSlot(int rawSlot) {
        int size = top.getSize();
        if (rawSlot < size) return rawSlot;
        int i = rawSlot - size;
        if (getType() == InventoryType.CRAFTING) {
            if (i < 4) return 39 - i;
            if (i == 40) return 40;
            i -= 4;
        }
        return i < 27 ? i + 9 : i - 27;
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inv = getInventory(slot);
        return inv == null ? null : inv.getItem(convertSlot(slot));
    }

    /** Nothing here puts an item on the cursor: it is empty. */
    @Override
    public ItemStack getCursor() {
        return new ItemStack(Material.AIR);
    }
}
