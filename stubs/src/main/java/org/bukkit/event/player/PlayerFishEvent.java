// Stand-in for Paper 1.21.4's org.bukkit.event.player.PlayerFishEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

/** A player fishes. */
public class PlayerFishEvent extends PlayerEvent implements Cancellable {

    private final Entity entity;
    private final EquipmentSlot hand;
    private final State state;
    private boolean cancelled;

    /**
     * hookEntity is dropped in this stub; Paper returns it from getHook.
     */
    public PlayerFishEvent(Player player, Entity entity, FishHook hookEntity, EquipmentSlot hand,
            State state) {
        super(player);
        this.entity = entity;
        this.hand = hand;
        this.state = state;
    }

    public Entity getCaught() {
        return entity;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public State getState() {
        return state;
    }

    /** The fishing step. */
    public enum State {
        FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN, BITE, LURED
    }

    @Override
    public boolean isCancelled() {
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
