// Stand-in for Paper 1.21.4's org.bukkit.configuration.file.YamlConfiguration: YAML text read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML. Nested maps become sections; lists keep their map entries as maps.
 * An object stored as a {@link ConfigurationSerializable} is written as its map under {@code ==}
 * (its class name) and read back through that class's static {@code deserialize(Map)}.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";

    @Override
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Indent and width are fixed at 2 and 80 here, while Bukkit reads them from
        // options().indent() and options().width().
        o.setIndent(2);
        o.setWidth(80);
        String dump = new Yaml(new Representer(o), o).dump(plain(this));
        if (dump.equals("{}\n")) dump = "";
        List<String> header = options().getHeader();
        if (header.isEmpty()) return dump;
        StringBuilder out = new StringBuilder();
        for (String line : header) out.append(("# " + line).stripTrailing()).append('\n');
        return out.append('\n').append(dump).toString();
    }

    /** The value as plain maps, lists and scalars, the form SnakeYAML writes. */
    private static Object plain(Object v) {
        if (v instanceof ConfigurationSection s) return plain(s.getValues(false));
        if (v instanceof ConfigurationSerializable cs) {
            Map<Object, Object> m = new LinkedHashMap<>();
            // This stub always writes the class name, while Bukkit writes the class's registered
            // alias, which @SerializableAs can set.
            m.put(TYPE_KEY, cs.getClass().getName());
            cs.serialize().forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof Map<?, ?> map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            map.forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof Collection<?> c) {
            List<Object> l = new ArrayList<>();
            for (Object x : c) l.add(plain(x));
            return l;
        }
        return v;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions lo = new LoaderOptions();
        lo.setMaxAliasesForCollections(Integer.MAX_VALUE);
        lo.setCodePointLimit(Integer.MAX_VALUE);
        lo.setNestingDepthLimit(100);
        Object raw;
        try {
            raw = typed(new Yaml(new SafeConstructor(lo)).load(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        // Comments in the text, the header among them, are dropped here; Bukkit reads them into
        // the header and per-path comments when options().parseComments() is on.
        map.clear();
        if (raw == null) return;
        if (!(raw instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.");
        fill(this, m);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        values.forEach((k, v) -> {
            String key = String.valueOf(k);
            if (v instanceof Map<?, ?> m) fill(section.createSection(key), m);
            else section.set(key, v);
        });
    }

    /** Replaces, innermost first, every map carrying {@code ==} with the object it describes. */
    @SuppressWarnings("unchecked")
    private static Object typed(Object v) {
        if (v instanceof List<?> l) {
            List<Object> list = (List<Object>) l;
            list.replaceAll(YamlConfiguration::typed);
        } else if (v instanceof Map<?, ?> m) {
            Map<Object, Object> map = (Map<Object, Object>) m;
            map.replaceAll((k, x) -> typed(x));
            if (map.containsKey(TYPE_KEY)) return deserialize(map);
        }
        return v;
    }

    private static Object deserialize(Map<Object, Object> m) {
        String type = String.valueOf(m.get(TYPE_KEY));
        try {
            // Only a class name and a static deserialize(Map) are tried here; Bukkit also resolves
            // registered aliases and falls back to valueOf(Map) or a constructor taking a Map.
            Class<?> c = Class.forName(type, true, YamlConfiguration.class.getClassLoader());
            if (!ConfigurationSerializable.class.isAssignableFrom(c)) {
                throw new YAMLException("Could not deserialize object: " + type + " is not ConfigurationSerializable");
            }
            Map<String, Object> args = new LinkedHashMap<>();
            m.forEach((k, x) -> args.put(String.valueOf(k), x));
            return c.getMethod("deserialize", Map.class).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new YAMLException("Could not deserialize object: " + type, e);
        }
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions(this);
        return (YamlConfigurationOptions) options;
    }

    /** The file's configuration; empty when the file is missing, logged and empty when it is unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return c;
    }
}
