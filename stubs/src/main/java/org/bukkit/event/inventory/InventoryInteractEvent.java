// Stand-in for Paper 1.21.4's org.bukkit.event.inventory.InventoryInteractEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** A player interacts with an open inventory. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    private Result result = Result.DEFAULT;

    public InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public Result getResult() {
        return result;
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    /** Cancelled while the result is {@link Result#DENY}. */
    @Override
    public boolean isCancelled() {
        return result == Result.DENY;
    }

    @Override
    public void setCancelled(boolean toCancel) {
        // Uncancelling sets ALLOW in this stub; Bukkit sets DEFAULT.
        result = toCancel ? Result.DENY : Result.ALLOW;
    }
}
