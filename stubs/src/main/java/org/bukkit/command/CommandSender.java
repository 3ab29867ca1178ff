// Stand-in for Paper 1.21.4's org.bukkit.command.CommandSender.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;
import org.jetbrains.annotations.NotNull;

/** Whoever may run a command: a player or the console. */
public interface CommandSender extends Audience, Permissible {
    @NotNull Server getServer();

    @NotNull String getName();
}
