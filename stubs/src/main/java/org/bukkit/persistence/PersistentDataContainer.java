// Stand-in for Paper 1.21.4's org.bukkit.persistence.PersistentDataContainer: typed values under namespaced keys.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Values stored under namespaced keys, each as the primitive type of its {@link PersistentDataType}. */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** Whether a value is stored under the key with this type's primitive type. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    boolean has(NamespacedKey key);

    /** The value under the key, or {@code null}; a value of another primitive type is an IllegalArgumentException. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    Set<NamespacedKey> getKeys();

    void remove(NamespacedKey key);

    boolean isEmpty();

    PersistentDataAdapterContext getAdapterContext();
}
