// Stand-in for Paper 1.21.4's org.bukkit.block.Block: the members of a block that the plug-in calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;

/** One block position of a world and what is there. */
public interface Block {

    @NotNull Material getType();

    void setType(@NotNull Material type);

    @NotNull BlockData getBlockData();

    void setBlockData(@NotNull BlockData data);

    @NotNull World getWorld();

    @NotNull Chunk getChunk();

    @NotNull Location getLocation();

    int getX();

    int getY();

    int getZ();

    byte getLightLevel();

    boolean isBlockPowered();

    @NotNull Biome getBiome();
}
