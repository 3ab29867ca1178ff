// Stand-in for Paper 1.21.4's org.bukkit.configuration.ConfigurationOptions: the path separator of a configuration.
package org.bukkit.configuration;

/** Options of a {@link Configuration}. */
public class ConfigurationOptions {
    private char pathSeparator = '.';

    protected ConfigurationOptions(Configuration configuration) {
    }

    /** The character that separates the keys of a path. */
    public char pathSeparator() {
        return pathSeparator;
    }

    public ConfigurationOptions pathSeparator(char value) {
        this.pathSeparator = value;
        return this;
    }
}
