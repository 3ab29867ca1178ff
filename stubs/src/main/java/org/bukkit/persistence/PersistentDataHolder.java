// Stand-in for Paper 1.21.4's org.bukkit.persistence.PersistentDataHolder: something that carries a PersistentDataContainer.
package org.bukkit.persistence;

/** An object with custom data stored under namespaced keys. */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
