// Stand-in for Paper 1.21.4's org.bukkit.OfflinePlayer: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A player who may or may not be connected. */
public interface OfflinePlayer extends ServerOperator {

    boolean isOnline();

    @Nullable String getName();

    @NotNull UUID getUniqueId();

    boolean hasPlayedBefore();

    /** The player if online, else null. */
    @Nullable Player getPlayer();
}
