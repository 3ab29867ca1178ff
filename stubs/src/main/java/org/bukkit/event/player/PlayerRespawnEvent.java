// Stand-in for Paper 1.21.4's org.bukkit.event.player.PlayerRespawnEvent.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player respawns. */
public class PlayerRespawnEvent extends PlayerEvent {

    private Location respawnLocation;
    private final RespawnReason respawnReason;

    /**
     * isBedSpawn and isAnchorSpawn are ignored, and there is no setRespawnLocation, unlike Paper.
     */
    @Deprecated
    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, boolean isBedSpawn,
            boolean isAnchorSpawn, RespawnReason respawnReason) {
        super(respawnPlayer);
        this.respawnLocation = respawnLocation;
        this.respawnReason = respawnReason;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    public RespawnReason getRespawnReason() {
        return respawnReason;
    }

    /** Why the player respawns. */
    public enum RespawnReason {
        DEATH, END_PORTAL, PLUGIN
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
