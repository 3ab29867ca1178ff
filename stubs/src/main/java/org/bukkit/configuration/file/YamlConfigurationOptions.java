// Stand-in for Paper 1.21.4's org.bukkit.configuration.file.YamlConfigurationOptions.
package org.bukkit.configuration.file;

import java.util.List;

/** Options of a {@link YamlConfiguration}. */
public class YamlConfigurationOptions extends FileConfigurationOptions {

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        super(configuration);
    }

    @Override
    public YamlConfigurationOptions pathSeparator(char value) {
        super.pathSeparator(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions setHeader(List<String> value) {
        super.setHeader(value);
        return this;
    }
}
