// Stand-in for Paper 1.21.4's org.bukkit.event.player.PlayerPortalEvent.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player goes through a portal. */
public class PlayerPortalEvent extends PlayerTeleportEvent {

    /**
     * Paper keeps the radii and canCreatePortal; this stub ignores them.
     */
    public PlayerPortalEvent(Player player, Location from, Location to, TeleportCause cause,
            int searchRadius, boolean canCreatePortal, int creationRadius) {
        super(player, from, to, cause);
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
