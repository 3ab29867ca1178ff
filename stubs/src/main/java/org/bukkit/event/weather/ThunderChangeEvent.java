// Stand-in for Paper 1.21.4's org.bukkit.event.weather.ThunderChangeEvent.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A world's thunder starts or stops. */
public class ThunderChangeEvent extends WeatherEvent implements Cancellable {

    private final Cause cause;
    private boolean cancelled;

    /**
     * to is dropped in this stub; Paper returns it from toThunderState.
     */
    public ThunderChangeEvent(World world, boolean to, Cause cause) {
        super(world);
        this.cause = cause;
    }

    public Cause getCause() {
        return cause;
    }

    /** Why the thunder changed. */
    public enum Cause {
        COMMAND, NATURAL, SLEEP, PLUGIN, UNKNOWN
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
