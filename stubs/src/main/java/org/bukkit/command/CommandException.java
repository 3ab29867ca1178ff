// Stand-in for Paper 1.21.4's org.bukkit.command.CommandException.
package org.bukkit.command;

/** Thrown when an unhandled exception occurs while running a command. */
public class CommandException extends RuntimeException {
    public CommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
