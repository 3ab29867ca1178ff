// Stand-in for Paper 1.21.4's org.bukkit.plugin.IllegalPluginAccessException.
package org.bukkit.plugin;

/** Thrown when a plugin does what it may not, such as registering a task while disabled. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
