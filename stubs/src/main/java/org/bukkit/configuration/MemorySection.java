// Stand-in for Paper 1.21.4's org.bukkit.configuration.MemorySection: a section kept in an ordered map.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A {@link ConfigurationSection} kept in memory; keys keep their insertion order. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** The root section: only a {@link Configuration} may call this. */
    protected MemorySection() {
        if (!(this instanceof Configuration c)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = c;
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.parent = parent;
        this.path = path;
        this.root = parent.getRoot();
        String above = parent.getCurrentPath();
        this.fullPath = above.isEmpty() ? path : above + separator() + path;
    }

    private char separator() {
        return root.options().pathSeparator();
    }

    /**
     * Only this section's own map is walked, so keys held only by the defaults never appear here,
     * even with options().copyDefaults() on; Bukkit adds the default section's keys in that case,
     * and getValues below differs in the same way.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        walk("", deep, (k, v) -> out.add(k));
        return out;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        walk("", deep, out::put);
        return out;
    }

    private void walk(String prefix, boolean deep, java.util.function.BiConsumer<String, Object> to) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String k = prefix + e.getKey();
            to.accept(k, e.getValue());
            if (deep && e.getValue() instanceof MemorySection s) s.walk(k + separator(), true, to);
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultOf(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        char sep = separator();
        MemorySection section = this;
        int start = 0;
        for (int i; (i = path.indexOf(sep, start)) != -1; start = i + 1) {
            if (!(section.map.get(path.substring(start, i)) instanceof MemorySection next)) return def;
            section = next;
        }
        Object v = section.map.get(path.substring(start));
        return v == null ? def : v;
    }

    /** The value at this path in the root's defaults, or {@code null}. */
    private Object defaultOf(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) return null;
        return defaults.get(fullPath.isEmpty() ? path : fullPath + separator() + path);
    }

    @Override
    public void set(String path, Object value) {
        char sep = separator();
        MemorySection section = this;
        int start = 0;
        for (int i; (i = path.indexOf(sep, start)) != -1; start = i + 1) {
            String node = path.substring(start, i);
            if (section.map.get(node) instanceof MemorySection next) section = next;
            else if (value == null) return;
            else section = (MemorySection) section.createSection(node);
        }
        String key = path.substring(start);
        if (value == null) section.map.remove(key);
        else section.map.put(key, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        char sep = separator();
        MemorySection section = this;
        int start = 0;
        for (int i; (i = path.indexOf(sep, start)) != -1; start = i + 1) {
            String node = path.substring(start, i);
            section = section.map.get(node) instanceof MemorySection next ? next
                    : (MemorySection) section.createSection(node);
        }
        String key = path.substring(start);
        MemorySection created = new MemorySection(section, key);
        section.map.put(key, created);
        return created;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) section.createSection(k.toString(), m);
            else section.set(k.toString(), v);
        });
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = defaultOf(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? def : v.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, defaultOf(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, defaultOf(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, defaultOf(path) instanceof Number n ? n.longValue() : 0);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, defaultOf(path) instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The list's strings, numbers, booleans and characters as strings; other entries are skipped. */
    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    /**
     * When the section exists only in the defaults, this stub returns the defaults' own section;
     * Bukkit instead creates an empty section at this path in this configuration and returns that.
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
