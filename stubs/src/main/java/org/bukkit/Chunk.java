// Stand-in for Paper 1.21.4's org.bukkit.Chunk: a 16x16 column of a world, with its own data container.
package org.bukkit;

import org.bukkit.persistence.PersistentDataHolder;

/** A chunk of a world; its persistent data container keeps custom data of the chunk. */
public interface Chunk extends PersistentDataHolder {
}
