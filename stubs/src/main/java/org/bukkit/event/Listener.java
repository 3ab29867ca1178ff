// Stand-in for Paper 1.21.4's org.bukkit.event.Listener.
package org.bukkit.event;

/** Marker for classes holding event handlers. */
public interface Listener {
}
