// Stand-in for Paper 1.21.4's org.bukkit.command.ConsoleCommandSender.
package org.bukkit.command;

/** The server's console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
