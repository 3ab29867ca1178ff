// Stand-in for Paper 1.21.4's org.bukkit.command.CommandExecutor.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

/** Runs a command. */
public interface CommandExecutor {
    boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args);
}
