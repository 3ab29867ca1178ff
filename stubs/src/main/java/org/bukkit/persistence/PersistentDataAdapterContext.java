// Stand-in for Paper 1.21.4's org.bukkit.persistence.PersistentDataAdapterContext.
package org.bukkit.persistence;

/** Creates containers to nest inside another. */
public interface PersistentDataAdapterContext {

    PersistentDataContainer newPersistentDataContainer();
}
