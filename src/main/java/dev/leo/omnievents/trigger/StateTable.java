package dev.leo.omnievents.trigger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class StateTable {
    public static final UUID SERVER = new UUID(0L, 0L);

    /** Momento de entrada y si ya se emparejó. */
    public record Entry(long since, boolean paired) {}

    public enum Kind { NONE, ENTER, ENTER_SILENT, EXIT }

    /** Identifica una transición. */
    public record Change(Kind kind, Entry entry) {
        static final Change NONE = new Change(Kind.NONE, null);
    }

    private final Map<UUID, Entry> inside = new HashMap<>();
    private final Set<UUID> known = new HashSet<>();

    /** Actualiza la tabla. */
    public Change update(UUID id, boolean value, long now, boolean silentFirst) {
        boolean first = known.add(id);
        boolean was = inside.containsKey(id);
        if (value == was) return Change.NONE;
        if (value) {
            inside.put(id, new Entry(now, false));
            return new Change(first && silentFirst ? Kind.ENTER_SILENT : Kind.ENTER, null);
        }
        return new Change(Kind.EXIT, inside.remove(id));
    }

    /** Marca la entrada como emparejada. */
    public void paired(UUID id) {
        inside.computeIfPresent(id, (k, e) -> new Entry(e.since(), true));
    }

    /** Indica si está dentro. */
    public boolean isIn(UUID id) { return inside.containsKey(id); }
    /** Indica si conoce. */
    public boolean known(UUID id) { return known.contains(id); }
    /** Devuelve la entrada. */
    public Entry entry(UUID id) { return inside.get(id); }

    /** Deja de observar la entidad. */
    public void forget(UUID id) {
        known.remove(id);
        inside.remove(id);
    }

    /** Lista entidades dentro. */
    public Map<UUID, Entry> inside() { return new LinkedHashMap<>(inside); }
    /** Devuelve el tamaño. */
    public int size() { return inside.size(); }
}
