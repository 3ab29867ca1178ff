// Stand-in for Paper 1.21.4's org.bukkit.command.TabExecutor.
package org.bukkit.command;

/** Both a CommandExecutor and a TabCompleter. */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
