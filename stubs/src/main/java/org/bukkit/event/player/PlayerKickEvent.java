// Stand-in for Paper 1.21.4's org.bukkit.event.player.PlayerKickEvent.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player is kicked from the server. */
public class PlayerKickEvent extends PlayerEvent implements Cancellable {

    private final Component kickReason;
    private final Cause cause;
    private boolean cancelled;

    /**
     * leaveMessage is dropped and the reason is fixed in this stub; Paper has leaveMessage() and a
     * reason(Component) setter.
     */
    public PlayerKickEvent(Player playerKicked, Component kickReason, Component leaveMessage, Cause cause) {
        super(playerKicked);
        this.kickReason = kickReason;
        this.cause = cause;
    }

    public Component reason() {
        return kickReason;
    }

    public Cause getCause() {
        return cause;
    }

    /** Why the player was kicked. */
    public enum Cause {
        PLUGIN, WHITE_LIST, BANNED, IP_BANNED, KICK_COMMAND, FLYING_PLAYER, FLYING_VEHICLE, TIMEOUT, IDLING,
        INVALID_VEHICLE_MOVEMENT, INVALID_PLAYER_MOVEMENT, INVALID_ENTITY_ATTACKED, INVALID_PAYLOAD,
        INVALID_COMMAND, SPAM, END_OF_STREAM, ILLEGAL_ACTION, ILLEGAL_CHARACTERS, DUPLICATE_LOGIN,
        RESOURCE_PACK_REJECTION, UNKNOWN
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
