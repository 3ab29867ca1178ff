// Stand-in for Paper 1.21.4's org.bukkit.scheduler.BukkitScheduler; implemented by standin.server.StandinScheduler.
package org.bukkit.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** Runs tasks on the main thread as ticks pass, or on worker threads. */
public interface BukkitScheduler {
    @NotNull BukkitTask runTask(@NotNull Plugin plugin, @NotNull Runnable task) throws IllegalArgumentException;

    @NotNull BukkitTask runTaskAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task)
            throws IllegalArgumentException;

    @NotNull BukkitTask runTaskLater(@NotNull Plugin plugin, @NotNull Runnable task, long delay)
            throws IllegalArgumentException;

    @NotNull BukkitTask runTaskTimer(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period)
            throws IllegalArgumentException;

    void runTaskTimer(@NotNull Plugin plugin, @NotNull Consumer<? super BukkitTask> task, long delay, long period)
            throws IllegalArgumentException;
}
