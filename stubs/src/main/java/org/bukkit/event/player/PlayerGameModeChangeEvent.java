// Stand-in for Paper 1.21.4's org.bukkit.event.player.PlayerGameModeChangeEvent.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player's game mode changes. */
public class PlayerGameModeChangeEvent extends PlayerEvent implements Cancellable {

    private final GameMode newGameMode;
    private final Cause cause;
    private boolean cancelled;

    /**
     * cancelMessage is ignored in this stub; Paper keeps it and exposes it through
     * cancelMessage().
     */
    public PlayerGameModeChangeEvent(Player player, GameMode newGameMode, Cause cause,
            Component cancelMessage) {
        super(player);
        this.newGameMode = newGameMode;
        this.cause = cause;
    }

    public GameMode getNewGameMode() {
        return newGameMode;
    }

    public Cause getCause() {
        return cause;
    }

    /** Why the game mode changed. */
    public enum Cause {
        COMMAND, PLUGIN, HARDCORE_DEATH, DEFAULT_GAMEMODE, UNKNOWN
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
