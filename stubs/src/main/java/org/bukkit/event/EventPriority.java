// Stand-in for Paper 1.21.4's org.bukkit.event.EventPriority.
package org.bukkit.event;

/** Order in which listeners are called: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST(0), LOW(1), NORMAL(2), HIGH(3), HIGHEST(4), MONITOR(5);

    private final int slot;

    EventPriority(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }
}
