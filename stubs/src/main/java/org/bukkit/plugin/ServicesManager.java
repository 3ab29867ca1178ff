// Stand-in for Paper 1.21.4's org.bukkit.plugin.ServicesManager; implemented by standin.server.StandinServicesManager.
package org.bukkit.plugin;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Where plugins offer and look up services. */
public interface ServicesManager {
    <T> void register(@NotNull Class<T> service, @NotNull T provider, @NotNull Plugin plugin,
            @NotNull ServicePriority priority);

    void unregisterAll(@NotNull Plugin plugin);

    @Nullable <T> RegisteredServiceProvider<T> getRegistration(@NotNull Class<T> service);
}
