// Stand-in for Paper 1.21.4's io.papermc.paper.plugin.configuration.PluginMeta: a plugin's name and version.
package io.papermc.paper.plugin.configuration;

import org.jetbrains.annotations.NotNull;

/** The metadata a plugin declares (plugin.yml). */
public interface PluginMeta {
    @NotNull String getName();

    @NotNull String getVersion();
}
