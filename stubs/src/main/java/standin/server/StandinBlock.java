// Stand-in server: a block position of a StandinWorld; its type and data live in the world.
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/** A view of one position; two views of the same position are equal. */
public final class StandinBlock implements Block {

    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.dataAt(x, y, z).getMaterial();
    }

    @Override
    public void setType(Material type) {
        if (!type.isBlock()) throw new IllegalArgumentException("Cannot set block to non-block " + type);
        world.setData(x, y, z, new StandinBlockData(type, ""));
    }

    @Override
    public BlockData getBlockData() {
        return world.dataAt(x, y, z).clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        world.setData(x, y, z, ((StandinBlockData) data).clone());
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Chunk getChunk() {
        return world.chunkAt(x >> 4, z >> 4);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    /** Sky light only (no light-emitting blocks are modelled): 15 by day and 4 by night under open sky, else 0. */
    @Override
    public byte getLightLevel() {
        for (int above = y + 1; above < world.getMaxHeight(); above++)
            if (!world.dataAt(x, above, z).getMaterial().isAir()) return 0;
        long t = world.getTime();
        return (byte) (t < 12300 || t > 23850 ? 15 : 4);
    }

    /** Powered when a redstone block touches one of its faces (the only power source modelled). */
    @Override
    public boolean isBlockPowered() {
        int[][] sides = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int[] d : sides)
            if (world.dataAt(x + d[0], y + d[1], z + d[2]).getMaterial() == Material.REDSTONE_BLOCK) return true;
        return false;
    }

    /** The stand-in's world is a flat world, which is plains. */
    @Override
    public Biome getBiome() {
        return Biome.PLAINS;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "Block{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
    }
}
