// Stand-in for Paper 1.21.4's org.bukkit.configuration.Configuration: the root section, with options and defaults.
package org.bukkit.configuration;

/** The root of a configuration. */
public interface Configuration extends ConfigurationSection {

    Configuration getDefaults();

    ConfigurationOptions options();
}
