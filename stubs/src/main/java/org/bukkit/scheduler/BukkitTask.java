// Stand-in for Paper 1.21.4's org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** A task handed to the scheduler. */
public interface BukkitTask {
    int getTaskId();

    @NotNull Plugin getOwner();

    boolean isSync();

    boolean isCancelled();

    void cancel();
}
