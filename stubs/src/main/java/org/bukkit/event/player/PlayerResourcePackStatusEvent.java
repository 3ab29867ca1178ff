// Stand-in for Paper 1.21.4's org.bukkit.event.player.PlayerResourcePackStatusEvent.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player answers a resource pack. */
public class PlayerResourcePackStatusEvent extends PlayerEvent {

    private final Status status;

    /**
     * packId is dropped in this stub; Paper returns it from getID.
     */
    public PlayerResourcePackStatusEvent(Player who, UUID packId, Status resourcePackStatus) {
        super(who);
        this.status = resourcePackStatus;
    }

    public Status getStatus() {
        return status;
    }

    /** The client's answer. */
    public enum Status {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD,
        DISCARDED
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
