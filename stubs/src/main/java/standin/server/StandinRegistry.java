// Stand-in server: the registries behind org.bukkit.Registry and Bukkit.getRegistry, built from the API's constants.
package standin.server;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

/** A registry of the public constants a keyed API type declares (Enchantment.SHARPNESS, Sound.UI_BUTTON_CLICK...). */
public final class StandinRegistry<T extends Keyed> implements Registry<T> {

    private static final Map<Class<?>, StandinRegistry<?>> BY_TYPE = new HashMap<>();

    private final Map<NamespacedKey, T> values = new LinkedHashMap<>();

    private StandinRegistry(Class<T> type) {
        for (Field f : type.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != type) continue;
            try {
                T value = type.cast(f.get(null));
                values.put(value.getKey(), value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The registry of that type's constants (one per type). */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Keyed> StandinRegistry<T> of(Class<T> type) {
        StandinRegistry<?> r = BY_TYPE.get(type);
        if (r == null) BY_TYPE.put(type, r = new StandinRegistry<>(type));
        return (StandinRegistry<T>) r;
    }

    @Override
    public T get(NamespacedKey key) {
        return values.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return values.values().iterator();
    }
}
