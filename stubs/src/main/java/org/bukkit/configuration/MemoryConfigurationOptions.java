// Stand-in for Paper 1.21.4's org.bukkit.configuration.MemoryConfigurationOptions.
package org.bukkit.configuration;

/** Options of a {@link MemoryConfiguration}. */
public class MemoryConfigurationOptions extends ConfigurationOptions {

    protected MemoryConfigurationOptions(MemoryConfiguration configuration) {
        super(configuration);
    }

    @Override
    public MemoryConfigurationOptions pathSeparator(char value) {
        super.pathSeparator(value);
        return this;
    }
}
