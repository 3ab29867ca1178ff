// Stand-in for Paper 1.21.4's org.bukkit.plugin.messaging.Messenger: outgoing plugin channels.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** Keeps which plugin channels each plugin may send on. */
public interface Messenger {
    void registerOutgoingPluginChannel(@NotNull Plugin plugin, @NotNull String channel);

    boolean isOutgoingChannelRegistered(@NotNull Plugin plugin, @NotNull String channel);
}
