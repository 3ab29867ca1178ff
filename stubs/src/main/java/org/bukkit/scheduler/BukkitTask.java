// Stand-in for Paper 1.21.4's org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

/** A task handed to the scheduler. */
public interface BukkitTask {
    void cancel();
}
