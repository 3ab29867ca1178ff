// Stand-in for Paper 1.21.4's org.bukkit.plugin.PluginManager; implemented by standin.server.StandinPluginManager.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Handles the plugins and the events between them. */
public interface PluginManager {
    /**
     * Bukkit's interface also declares enablePlugin, disablePlugin and more; this stub keeps five.
     */
    @Nullable Plugin getPlugin(@NotNull String name);

    @NotNull Plugin[] getPlugins();

    void callEvent(@NotNull Event event) throws IllegalStateException;

    void registerEvents(@NotNull Listener listener, @NotNull Plugin plugin);

    void registerEvent(@NotNull Class<? extends Event> event, @NotNull Listener listener,
            @NotNull EventPriority priority, @NotNull EventExecutor executor, @NotNull Plugin plugin,
            boolean ignoreCancelled);
}
