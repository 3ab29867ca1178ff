// Stand-in for Paper 1.21.4's org.bukkit.event.player.PlayerQuitEvent.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player leaves the server. */
public class PlayerQuitEvent extends PlayerEvent {

    private Component quitMessage;
    private final QuitReason quitReason;

    public PlayerQuitEvent(Player who, Component quitMessage, QuitReason quitReason) {
        super(who);
        this.quitReason = quitReason;
        this.quitMessage = quitMessage;
    }

    public Component quitMessage() {
        return quitMessage;
    }

    public QuitReason getReason() {
        return quitReason;
    }

    public void quitMessage(Component quitMessage) {
        this.quitMessage = quitMessage;
    }

    /** Why the player left. */
    public enum QuitReason {
        DISCONNECTED, KICKED, TIMED_OUT, ERRONEOUS_STATE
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
