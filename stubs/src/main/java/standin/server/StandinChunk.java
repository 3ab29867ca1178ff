// Stand-in server: a chunk of a StandinWorld, with its own persistent data container.
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/** A 16x16 column of a world; every chunk of an in-memory world is loaded. */
public final class StandinChunk implements Chunk {

    private final StandinWorld world;
    private final int x;
    private final int z;
    private final StandinPersistentDataContainer data = new StandinPersistentDataContainer();

    StandinChunk(StandinWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
