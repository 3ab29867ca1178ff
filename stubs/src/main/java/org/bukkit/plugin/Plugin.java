// Stand-in for Paper 1.21.4's org.bukkit.plugin.Plugin: the members the plug-in and the server call.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A plugin, as the server sees it. */
public interface Plugin {
    @NotNull File getDataFolder();

    @NotNull PluginMeta getPluginMeta();

    @NotNull FileConfiguration getConfig();

    @Nullable InputStream getResource(@NotNull String filename);

    void saveDefaultConfig();

    void saveResource(@NotNull String resourcePath, boolean replace);

    void reloadConfig();

    @NotNull Server getServer();

    boolean isEnabled();

    void onDisable();

    void onLoad();

    void onEnable();

    @NotNull Logger getLogger();

    @NotNull String getName();
}
