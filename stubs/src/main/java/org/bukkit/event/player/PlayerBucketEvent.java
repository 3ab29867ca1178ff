// Stand-in for Paper 1.21.4's org.bukkit.event.player.PlayerBucketEvent.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player uses a bucket. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block blockClicked;
    private final Material bucket;
    private final ItemStack itemStack;
    private boolean cancelled;

    /**
     * block, blockFace and hand are dropped in this stub; Paper returns them from getBlock,
     * getBlockFace and getHand.
     */
    public PlayerBucketEvent(Player who, Block block, Block blockClicked, BlockFace blockFace,
            Material bucket, ItemStack itemInHand, EquipmentSlot hand) {
        super(who);
        this.blockClicked = blockClicked;
        this.bucket = bucket;
        this.itemStack = itemInHand;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    public Material getBucket() {
        return bucket;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
