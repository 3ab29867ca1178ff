// Stand-in server: in-memory PersistentDataContainer for entities, chunks and item meta.
package standin.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Values by key, each kept as its type's primitive value; a nested container is copied in and out,
 * as a tag would be.
 */
public final class StandinPersistentDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        values.put(key, copy(type.toPrimitive(value, this)));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v)) {
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(copy(v)), this);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public PersistentDataAdapterContext getAdapterContext() {
        return this;
    }

    @Override
    public PersistentDataContainer newPersistentDataContainer() {
        return new StandinPersistentDataContainer();
    }

    /** A deep copy. */
    public StandinPersistentDataContainer copy() {
        StandinPersistentDataContainer c = new StandinPersistentDataContainer();
        values.forEach((k, v) -> c.values.put(k, copy(v)));
        return c;
    }

    private static Object copy(Object v) {
        if (v instanceof StandinPersistentDataContainer c) return c.copy();
        if (v instanceof PersistentDataContainer other) {
            throw new IllegalArgumentException("not a stand-in container: " + other.getClass().getName());
        }
        return v;
    }

    /** The values for a configuration: each as {@code type:value}, a nested container as a map. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k.toString(), switch (v) {
            case StandinPersistentDataContainer c -> c.serialize();
            case Byte b -> "byte:" + b;
            case Integer i -> "int:" + i;
            case Long l -> "long:" + l;
            case Double d -> "double:" + d;
            case String s -> "string:" + s;
            default -> throw new IllegalStateException("cannot save a " + v.getClass().getSimpleName());
        }));
        return out;
    }

    /** The container {@link #serialize()} described. */
    public static StandinPersistentDataContainer deserialize(Map<?, ?> map) {
        StandinPersistentDataContainer c = new StandinPersistentDataContainer();
        map.forEach((k, v) -> {
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(k));
            if (v instanceof Map<?, ?> m) {
                c.values.put(key, deserialize(m));
                return;
            }
            String s = String.valueOf(v);
            int i = s.indexOf(':');
            String text = s.substring(i + 1);
            c.values.put(key, switch (s.substring(0, Math.max(i, 0))) {
                case "byte" -> Byte.valueOf(text);
                case "int" -> Integer.valueOf(text);
                case "long" -> Long.valueOf(text);
                case "double" -> Double.valueOf(text);
                case "string" -> text;
                default -> throw new IllegalArgumentException("unknown stored value '" + s + "'");
            });
        });
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinPersistentDataContainer c && values.equals(c.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
