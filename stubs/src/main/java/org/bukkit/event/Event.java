// Stand-in for Paper 1.21.4's org.bukkit.event.Event: base of every event.
package org.bukkit.event;

/** An event handed to the listeners of its {@link HandlerList}. */
public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** The event's simple class name. */
    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    /** Whether an action goes ahead. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
