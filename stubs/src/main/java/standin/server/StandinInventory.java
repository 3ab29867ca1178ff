// Stand-in server: in-memory Inventory (chests made by Server.createInventory, the crafting grid of a player's view).
package standin.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots of item stacks. A stack put in is copied; {@link #getItem(int)} hands out the stack in the
 * slot itself, so changing it changes the inventory, as Paper's mirrors do. Empty slots hold null.
 */
public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final Component title;
    private final ItemStack[] slots;
    private final int storageSize;

    /** A chest-like inventory of {@code size} slots (a multiple of 9, from 9 to 54). */
    public StandinInventory(InventoryHolder holder, int size, Component title) {
        this(holder, InventoryType.CHEST, checked(size), size, title);
    }

    /** An inventory of the type's default size. */
    public StandinInventory(InventoryHolder holder, InventoryType type, Component title) {
        this(holder, type, type.getDefaultSize(), type.getDefaultSize(), title);
    }

    protected StandinInventory(InventoryHolder holder, InventoryType type, int size, int storageSize,
                               Component title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.slots = new ItemStack[size];
        this.storageSize = storageSize;
    }

    private static int checked(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException(
                    "Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return size;
    }

    /** The title a view of this inventory shows. */
    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = Objects.requireNonNull(items[i], "Item cannot be null").clone();
            int max = item.getMaxStackSize();
            // top up similar stacks, then fill empty slots, in slot order
            for (int s = 0; s < storageSize && item.getAmount() > 0; s++) {
                ItemStack cur = slots[s];
                if (cur == null || cur.getAmount() >= max || !cur.isSimilar(item)) continue;
                int moved = Math.min(max - cur.getAmount(), item.getAmount());
                cur.setAmount(cur.getAmount() + moved);
                item.setAmount(item.getAmount() - moved);
            }
            for (int s = 0; s < storageSize && item.getAmount() > 0; s++) {
                if (slots[s] != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(max, item.getAmount()));
                slots[s] = put;
                item.setAmount(item.getAmount() - put.getAmount());
            }
            if (item.getAmount() > 0) left.put(i, item);
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, storageSize);
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }
}
