// Stand-in for Paper 1.21.4's org.bukkit.configuration.file.FileConfigurationOptions: adds the file's header.
package org.bukkit.configuration.file;

import java.util.List;

import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.MemoryConfigurationOptions;

/** Options of a {@link FileConfiguration}: the header comment lines written before the values. */
public class FileConfigurationOptions extends MemoryConfigurationOptions {
    private List<String> header = List.of();

    protected FileConfigurationOptions(MemoryConfiguration configuration) {
        super(configuration);
    }

    @Override
    public FileConfigurationOptions pathSeparator(char value) {
        super.pathSeparator(value);
        return this;
    }

    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> value) {
        this.header = value == null ? List.of() : List.copyOf(value);
        return this;
    }
}
