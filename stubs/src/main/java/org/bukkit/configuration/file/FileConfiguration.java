// Stand-in for Paper 1.21.4's org.bukkit.configuration.file.FileConfiguration: a configuration read from and saved to text.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/** A configuration with a text form; files are UTF-8. */
public abstract class FileConfiguration extends MemoryConfiguration {

    public FileConfiguration() {
    }

    /** Writes {@link #saveToString()} to the file, creating its folders. */
    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) Files.createDirectories(dir.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    /** Reads the file; a missing file throws {@link java.io.FileNotFoundException}. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(r);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        // This stub keeps the text as read and leaves the reader open; Bukkit rejoins the lines
        // with \n and closes the reader.
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) != -1; ) text.append(buf, 0, n);
        loadFromString(text.toString());
    }

    /** Replaces every value with those read from the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    @Override
    public FileConfigurationOptions options() {
        if (options == null) options = new FileConfigurationOptions(this);
        return (FileConfigurationOptions) options;
    }
}
