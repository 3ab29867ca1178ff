// Stand-in for Paper 1.21.4's org.bukkit.plugin.Plugin: the members the plug-in and the server call.
package org.bukkit.plugin;

import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

/** A plugin, as the server sees it. */
public interface Plugin {
    @NotNull FileConfiguration getConfig();

    @NotNull Server getServer();

    boolean isEnabled();

    void onDisable();

    void onEnable();

    @NotNull Logger getLogger();

    @NotNull String getName();
}
