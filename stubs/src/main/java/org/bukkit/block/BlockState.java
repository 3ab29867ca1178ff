// Stand-in for Paper 1.21.4's org.bukkit.block.BlockState: named by BlockPlaceEvent only.
package org.bukkit.block;

/** A captured state of a block. */
public interface BlockState {
}
