// Stand-in for Paper 1.21.4's org.bukkit.block.sign.Side.
package org.bukkit.block.sign;

/** A side of a sign. */
public enum Side {
    FRONT, BACK
}
