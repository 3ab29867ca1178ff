// Stand-in for Paper 1.21.4's org.bukkit.block.data.BlockData: a block type with its state properties.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/** The type and state of a block, written as {@code minecraft:oak_stairs[facing=north]}. */
public interface BlockData extends Cloneable {

    @NotNull Material getMaterial();

    /** The data as a string: the key, then the states between brackets if there are any. */
    @NotNull String getAsString();

    @NotNull BlockData clone();
}
