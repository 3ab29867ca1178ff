// Stand-in for Paper 1.21.4's org.bukkit.block.BlockFace: the faces of a block.
package org.bukkit.block;

/** A direction from a block. */
public enum BlockFace {
    NORTH,
    EAST,
    SOUTH,
    WEST,
    UP,
    DOWN,
    SELF
}
