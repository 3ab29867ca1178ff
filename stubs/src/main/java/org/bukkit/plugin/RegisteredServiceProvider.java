// Stand-in for Paper 1.21.4's org.bukkit.plugin.RegisteredServiceProvider.
package org.bukkit.plugin;

import org.jetbrains.annotations.NotNull;

/** A provider registered for a service, by a plugin, with a priority. */
public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(@NotNull Class<T> service, @NotNull T provider,
            @NotNull ServicePriority priority, @NotNull Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public @NotNull Plugin getPlugin() {
        return plugin;
    }

    public @NotNull T getProvider() {
        return provider;
    }

    /** Higher priorities first. */
    @Override
    public int compareTo(@NotNull RegisteredServiceProvider<?> other) {
        return other.priority.compareTo(priority);
    }
}
