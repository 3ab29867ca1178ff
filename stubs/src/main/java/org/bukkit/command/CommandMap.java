// Stand-in for Paper 1.21.4's org.bukkit.command.CommandMap; implemented by standin.server.StandinCommandMap.
package org.bukkit.command;

import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The server's registry of commands. */
public interface CommandMap {
    boolean register(@NotNull String fallbackPrefix, @NotNull Command command);

    boolean dispatch(@NotNull CommandSender sender, @NotNull String cmdLine) throws CommandException;

    @Nullable Command getCommand(@NotNull String name);

    @Nullable List<String> tabComplete(@NotNull CommandSender sender, @NotNull String cmdLine)
            throws IllegalArgumentException;

    @NotNull Map<String, Command> getKnownCommands();
}
