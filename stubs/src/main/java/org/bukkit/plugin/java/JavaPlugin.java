// Stand-in for Paper 1.21.4's org.bukkit.plugin.java.JavaPlugin: data folder, config.yml, resources, logger, commands.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.server.PluginInit;

/**
 * A plugin written in Java. As in Paper, only the server's plugin loader may create one: the constructor takes
 * the server, metadata, data folder and file from it.
 */
public abstract class JavaPlugin implements Plugin {
    private final PluginInit init;
    private final File configFile;
    private FileConfiguration newConfig;
    private boolean isEnabled;

    public JavaPlugin() {
        init = PluginInit.take();
        configFile = new File(init.dataFolder(), "config.yml");
    }

    public final @NotNull File getDataFolder() {
        return init.dataFolder();
    }

    public final @NotNull PluginMeta getPluginMeta() {
        return init.meta();
    }

    @Override
    public final @NotNull Server getServer() {
        return init.server();
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    /** Enables or disables the plugin, calling onEnable or onDisable when the state changes. */
    protected final void setEnabled(boolean enabled) {
        if (isEnabled == enabled) return;
        isEnabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final @NotNull String getName() {
        return init.meta().getName();
    }

    @Override
    public @NotNull Logger getLogger() {
        return init.logger();
    }

    @Override
    public @NotNull FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    /** Reads config.yml from the data folder, with the one in the plugin's file as defaults. */
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /** Copies a resource of the plugin's file into the data folder, keeping an existing copy unless replace. */
    public void saveResource(@NotNull String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath
                    + "' cannot be found in " + init.file());
        }
        File outFile = new File(init.dataFolder(), resourcePath);
        try (in) {
            if (outFile.exists() && !replace) {
                getLogger().warning("Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
                return;
            }
            outFile.getParentFile().mkdirs();
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    /** A resource of the plugin's own jar or classes folder, or null. */
    public @Nullable InputStream getResource(@NotNull String filename) {
        URL url = init.loader() == null ? null : init.loader().findResource(filename);
        if (url == null) return null;
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** The command this plugin declared in plugin.yml under that name, or null. */
    public @Nullable PluginCommand getCommand(@NotNull String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand c = getServer().getPluginCommand(alias);
        if (c == null || c.getPlugin() != this) {
            c = getServer().getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + alias);
        }
        return c != null && c.getPlugin() == this ? c : null;
    }

    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return getName() + " v" + init.meta().getVersion();
    }
}
