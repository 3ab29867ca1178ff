// Stand-in for Paper 1.21.4's org.bukkit.event.Cancellable.
package org.bukkit.event;

/** An event whose action can be stopped. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
