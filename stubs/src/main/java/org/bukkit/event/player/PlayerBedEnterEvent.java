// Stand-in for Paper 1.21.4's org.bukkit.event.player.PlayerBedEnterEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player tries to enter a bed. */
public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {

    private final Block bed;
    private final BedEnterResult bedEnterResult;
    private boolean cancelled;

    public PlayerBedEnterEvent(Player who, Block bed, BedEnterResult bedEnterResult) {
        super(who);
        this.bed = bed;
        this.bedEnterResult = bedEnterResult;
    }

    public Block getBed() {
        return bed;
    }

    public BedEnterResult getBedEnterResult() {
        return bedEnterResult;
    }

    /** Whether the player could enter the bed. */
    public enum BedEnterResult {
        OK, NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, NOT_SAFE, OTHER_PROBLEM
    }

    @Override
    public boolean isCancelled() {
        // Only the set flag counts in this stub; Paper also reports cancelled when the result is
        // not OK and bed use stays default.
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
