// Stand-in for Paper 1.21.4's org.bukkit.event.EventException.
package org.bukkit.event;

/** Thrown when a listener fails. */
public class EventException extends Exception {

    public EventException(Throwable throwable) {
        super(throwable);
    }
}
