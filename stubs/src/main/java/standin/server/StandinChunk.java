// Stand-in server: a chunk of a StandinWorld, with its own persistent data container.
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.persistence.PersistentDataContainer;

/** A 16x16 column of a world; every chunk of an in-memory world is loaded. */
public final class StandinChunk implements Chunk {

    private final StandinPersistentDataContainer data = new StandinPersistentDataContainer();

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
