// Stand-in for Paper 1.21.4's org.bukkit.configuration.InvalidConfigurationException.
package org.bukkit.configuration;

/** Thrown when a configuration's text cannot be read. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
