package dev.leo.omnievents.data;

import dev.leo.omnievents.expr.Named;
import dev.leo.omnievents.expr.Scope;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.rule.Templates;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;

/**
 * Almacén de datos en formato 2: variables, cooldowns y usos, globales y por
 * jugador. Al crearse hace una sola vez el respaldo de los datos del formato 1;
 * de ahí en adelante todo se escribe con {@code format: 2}. Las variables con
 * caducidad vencida se descartan en {@link #sweep()}. Archivos YAML en data/,
 * escritos de forma atómica. Un archivo con un formato superior al conocido se
 * lee pero no se sobrescribe.
 */
public final class DataStore {

    /** Versión de formato que esta versión del plugin escribe. */
    public static final int FORMAT = 2;

    /** Marca que prueba que el respaldo del formato 1 ya se hizo (nunca se borra). */
    static final String MARK = ".formato-2";

    /** Variables y temporizadores de un ámbito. */
    public final class Holder {
        private final Map<String, Object> vars = new ConcurrentHashMap<>();
        private final Map<String, Long> expires = new ConcurrentHashMap<>();
        private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
        private final Map<String, long[]> uses = new ConcurrentHashMap<>();
        private volatile boolean dirty;
        private final File file;
        private final UUID owner;
        private boolean readOnly;

        Holder(File file, UUID owner) {
            this.file = file;
            this.owner = owner;
        }

        public Map<String, Object> vars() { return vars; }

        public Object get(String name) {
            Long at = expires.get(name);
            if (at != null && at <= clock.getAsLong()) return null;
            return vars.get(name);
        }

        public void put(String name, Object value, long expireAt) {
            vars.put(name, value);
            if (expireAt > 0) {
                expires.put(name, expireAt);
                queue.add(new Pending(expireAt, owner, name));
            } else {
                expires.remove(name);
            }
            dirty = true;
        }

        public boolean remove(String name) {
            boolean had = get(name) != null;
            vars.remove(name);
            expires.remove(name);
            dirty = true;
            return had;
        }

        /** Caducidad absoluta de la variable, o 0 si no caduca o no existe. */
        public long expiresAt(String name) {
            Long at = expires.get(name);
            return at == null ? 0 : at;
        }

        /** Segundos que le quedan a la variable, -1 si no caduca, null si no existe. */
        public Double ttl(String name) {
            if (get(name) == null) return null;
            long at = expiresAt(name);
            return at == 0 ? -1.0 : Math.max(0, at - clock.getAsLong()) / 1000.0;
        }

        /** Variables vigentes (las caducadas ya no se ven). */
        public Map<String, Object> live() {
            Map<String, Object> out = new HashMap<>();
            for (String k : vars.keySet()) {
                Object v = get(k);
                if (v != null) out.put(k, v);
            }
            return out;
        }

        public Map<String, Long> cooldowns() { return cooldowns; }

        public Map<String, long[]> uses() { return uses; }

        /** Marca el ámbito como pendiente de guardado. */
        public void markDirty() { dirty = true; }

        public boolean dirty() { return dirty && !readOnly; }

        public boolean readOnly() { return readOnly; }
    }

    /** Vencimiento programado de una variable; caduca solo si el instante sigue coincidiendo. */
    record Pending(long at, UUID owner, String name) implements Comparable<Pending> {
        @Override public int compareTo(Pending o) { return Long.compare(at, o.at); }
    }

    /** Una variable que acaba de caducar, para que el llamador dispare su evento. */
    public record Expired(Scope scope, UUID player, String name, Object value) {}

    private final PriorityBlockingQueue<Pending> queue = new PriorityBlockingQueue<>();
    private final File folder;
    private final Logger log;
    private final LongSupplier clock;
    private final Holder global;
    private final Map<UUID, Holder> players = new ConcurrentHashMap<>();
    /** Jugadores que salieron con cambios cuyo guardado asíncrono aún no termina: al volver se retoman de aquí. */
    private final Map<UUID, Holder> saving = new ConcurrentHashMap<>();
    /** Separador de rutas de los archivos: nunca aparece en un nombre, así un nombre con puntos queda en una clave. */
    private static final char SEP = '\u0001';

    public DataStore(File dataFolder, Logger log) {
        this(dataFolder, log, System::currentTimeMillis);
    }

    public DataStore(File dataFolder, Logger log, LongSupplier clock) {
        this.folder = new File(dataFolder, "data");
        this.log = log;
        this.clock = clock;
        backupFormat1();
        new File(folder, "players").mkdirs();
        this.global = load(new File(folder, "global.yml"), null);
    }

    /**
     * Copia todo lo previo de data/ (global.yml, players/ y rescates) a una
     * carpeta respaldo-formato1-&lt;fecha&gt;, que no se vuelve a respaldar, y
     * escribe la marca. Si falla, avisa y se reintenta en el siguiente arranque,
     * sin abortar este.
     */
    private void backupFormat1() {
        File mark = new File(folder, MARK);
        if (mark.exists()) return; // el respaldo ya se hizo o es innecesario
        File[] playerFiles = new File(folder, "players").listFiles();
        boolean hasData = new File(folder, "global.yml").exists()
                || (playerFiles != null && playerFiles.length > 0);
        try {
            if (hasData) {
                String stamp = java.time.LocalDateTime.now()
                        .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                Path src = folder.toPath();
                Path dst = src.resolve("respaldo-formato1-" + stamp);
                List<Path> all;
                try (java.util.stream.Stream<Path> walk = Files.walk(src)) {
                    all = walk.toList(); // fotografía completa ANTES de escribir el respaldo
                }
                for (Path p : all) {
                    Path rel = src.relativize(p);
                    // ni la raíz ni respaldos previos (incluido el que se está creando)
                    if (rel.toString().isEmpty() || rel.getName(0).toString().startsWith("respaldo-")) continue;
                    Path to = dst.resolve(rel);
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.createDirectories(to.getParent());
                        Files.copy(p, to, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
                log.info("Datos de una versión anterior respaldados en data/" + dst.getFileName()
                        + " (pasan al formato 2)");
            }
            // Marca: el respaldo no se repite
            Files.createDirectories(folder.toPath());
            Files.writeString(mark.toPath(),
                    "Datos en formato 2 (spec 009). No borrar: evita repetir el respaldo.\n",
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.severe("No se pudo respaldar data/ antes de pasar al formato 2 ("
                    + e.getMessage() + "); se reintenta al siguiente arranque");
        }
    }

    public Holder global() { return global; }

    /** Datos del jugador (cargar antes con {@link #preload} al entrar). */
    public Holder player(UUID id) {
        return players.computeIfAbsent(id, k -> {
            Holder left = saving.get(k);
            return left != null ? left : load(playerFile(k), k);
        });
    }

    public boolean isLoaded(UUID id) { return players.containsKey(id); }

    /** Carga sincrónica: la invoca el llamador desde un hilo asíncrono. */
    public void preload(UUID id) {
        player(id);
    }

    /** Libera la caché del jugador; si hay cambios sin guardar, lo escribe asíncrono. */
    public void unload(UUID id, Executor async) {
        Holder h = players.remove(id);
        if (h != null && h.dirty()) {
            Snapshot s = snapshot(h);
            saving.put(id, h);
            async.execute(() -> {
                write(s);
                saving.remove(id, h);
            });
        }
    }

    // --- Mantenimiento: caché en memoria primero, jugadores fuera de caché al disco ---

    /**
     * Quita del ámbito los datos de uso de las reglas dadas: cooldowns (si
     * {@code cooldowns}) o usos con sus conteos (si no). Marca el ámbito como
     * cambiado para que el próximo guardado los borre también del archivo; NO
     * escribe a disco. Devuelve si hubo algo que quitar.
     */
    public static boolean removeUsage(Holder h, Collection<String> keys, boolean cooldowns) {
        boolean changed = false;
        for (String k : keys)
            changed |= (cooldowns ? h.cooldowns().remove(k) : h.uses().remove(k)) != null;
        if (changed) h.markDirty();
        return changed;
    }

    /**
     * Borra los datos de uso de esas reglas de los archivos de los jugadores que
     * no están en caché: los carga, limpia y escribe aquí mismo (llamar desde un
     * hilo asíncrono). Los jugadores en caché se saltan. Devuelve cuántos
     * archivos se reescribieron.
     */
    public int removeUsageOffline(Collection<String> keys, boolean cooldowns) {
        int n = 0;
        for (UUID id : storedPlayers()) {
            if (players.containsKey(id)) continue; // en caché: no se toca su archivo aquí
            Holder h = load(playerFile(id), id); // caché temporal que descartamos enseguida
            if (removeUsage(h, keys, cooldowns) && !h.readOnly) {
                write(snapshot(h));
                n++;
            }
        }
        return n;
    }

    /** IDs de los jugadores con archivo guardado (archivos cuyo nombre no es un UUID se omiten). */
    public List<UUID> storedPlayers() {
        List<UUID> out = new ArrayList<>();
        File[] files = new File(folder, "players").listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null) return out;
        for (File f : files) {
            try { out.add(UUID.fromString(f.getName().substring(0, f.getName().length() - 4))); }
            catch (IllegalArgumentException ignored) { }
        }
        return out;
    }

    private File playerFile(UUID id) {
        return new File(new File(folder, "players"), id + ".yml");
    }

    private Holder load(File f, UUID owner) {
        Holder h = new Holder(f, owner);
        if (!f.exists()) return h;
        YamlConfiguration y = new YamlConfiguration();
        y.options().pathSeparator(SEP);
        try {
            y.loadFromString(Files.readString(f.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            // Archivo ilegible: se conserva renombrado (borrarlo perdería los datos)
            // y se empieza vacío.
            File broken = new File(f.getParentFile(), f.getName() + ".roto-" + System.currentTimeMillis());
            log.severe("No se pudo leer " + f.getName() + " (" + e.getMessage()
                    + "); se conserva como " + broken.getName() + " y se empieza vacío");
            f.renameTo(broken);
            return h;
        }
        // Un archivo de un formato MAYOR es de una versión más nueva: se lee lo
        // conocido pero nunca se sobrescribe, para no destruir datos que esta
        // versión no entiende.
        int format = y.getInt("format", 1);
        if (format > FORMAT) {
            h.readOnly = true;
            log.warning(f.getName() + " es del formato " + format
                    + " (de una versión más nueva de OmniEvents); se lee pero no se sobrescribe");
        }
        long now = clock.getAsLong();
        // La caducidad se lee ANTES que las variables, para filtrar las ya vencidas
        ConfigurationSection exp = y.getConfigurationSection("expire");
        if (exp != null) for (String k : exp.getKeys(false)) {
            Object at = exp.get(k);
            if (at instanceof Number n) h.expires.put(k, n.longValue());
            else log.warning(f.getName() + ": la caducidad de '" + k
                    + "' no es un número; la variable queda sin caducar");
        }
        ConfigurationSection vars = y.getConfigurationSection("vars");
        if (vars != null) for (String k : vars.getKeys(false)) {
            Object v = vars.get(k);
            if (v == null) continue;
            Long at = h.expires.get(k);
            if (at != null && at <= now) { h.expires.remove(k); h.dirty = true; continue; }
            h.vars.put(k, v instanceof Integer || v instanceof Long ? ((Number) v).doubleValue()
                    : v instanceof ConfigurationSection cs ? Templates.plain(cs) : v);
            if (at != null) queue.add(new Pending(at, owner, k));
        }
        h.expires.keySet().retainAll(h.vars.keySet()); // caducidades huérfanas
        ConfigurationSection cds = y.getConfigurationSection("cooldowns");
        if (cds != null) for (String k : cds.getKeys(true)) {
            if (cds.isConfigurationSection(k)) continue;
            long until = cds.getLong(k);
            if (until > now) h.cooldowns.put(k, until);
        }
        ConfigurationSection uses = y.getConfigurationSection("uses");
        if (uses != null) for (String k : uses.getKeys(true)) {
            if (!k.endsWith(SEP + "count") || uses.isConfigurationSection(k)) continue;
            String rule = k.substring(0, k.length() - (SEP + "count").length());
            h.uses.put(rule, new long[] { uses.getLong(k), uses.getLong(rule + SEP + "since") });
        }
        return h;
    }

    /** Copia del ámbito, segura de escribir desde otro hilo. */
    public record Snapshot(File file, Map<String, Object> vars, Map<String, Long> expires,
                           Map<String, Long> cooldowns, Map<String, long[]> uses) {}

    private static Snapshot snapshot(Holder h) {
        h.dirty = false;
        Map<String, long[]> u = new HashMap<>();
        h.uses.forEach((k, v) -> u.put(k, v.clone()));
        return new Snapshot(h.file, new HashMap<>(h.vars), new HashMap<>(h.expires),
                new HashMap<>(h.cooldowns), u);
    }

    /** Snapshots de todo lo cambiado. */
    public List<Snapshot> dirtySnapshots() {
        List<Snapshot> out = new ArrayList<>();
        if (global.dirty()) out.add(snapshot(global));
        for (Holder h : players.values()) if (h.dirty()) out.add(snapshot(h));
        return out;
    }

    /** Escribe la captura en disco de forma atómica (archivo .tmp y luego mover). */
    public void write(Snapshot s) {
        YamlConfiguration y = new YamlConfiguration();
        y.options().pathSeparator(SEP);
        long now = clock.getAsLong();
        y.set("format", FORMAT);
        s.vars().forEach((k, v) -> {
            Long at = s.expires().get(k);
            if (at != null && at <= now) return; // ya caducada: no se persiste
            y.set("vars" + SEP + k, v);
            if (at != null) y.set("expire" + SEP + k, at);
        });
        s.cooldowns().forEach((k, v) -> { if (v > now) y.set("cooldowns" + SEP + k, v); });
        s.uses().forEach((k, v) -> { y.set("uses" + SEP + k + SEP + "count", v[0]); y.set("uses" + SEP + k + SEP + "since", v[1]); });
        try {
            writeAtomic(s.file(), y.saveToString());
        } catch (IOException e) {
            log.severe("No se pudo guardar " + s.file().getName() + ": " + e.getMessage());
        }
    }

    /** Escritura atómica: archivo .tmp y luego mover. */
    static void writeAtomic(File file, String text) throws IOException {
        Path target = file.toPath();
        Files.createDirectories(target.getParent());
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicNotSupported) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Guardado síncrono de todo lo cambiado. */
    public void saveAllSync() {
        for (Snapshot s : dirtySnapshots()) write(s);
    }

    /**
     * Descarta las variables vencidas y devuelve las descartadas para que el
     * llamador dispare su evento del ciclo de vida. De aquí salen luego a disco
     * (el ámbito queda marcado al borrarlas).
     */
    public List<Expired> sweep() {
        long now = clock.getAsLong();
        List<Expired> out = new ArrayList<>();
        Pending p;
        while ((p = queue.peek()) != null && p.at() <= now) {
            queue.poll();
            Holder h = p.owner() == null ? global : players.get(p.owner());
            if (h == null) continue;
            Long at = h.expires.get(p.name());
            // solo caduca si la caducidad no cambió desde que se programó
            if (at != null && at == p.at()) {
                Object value = h.vars.remove(p.name());
                h.expires.remove(p.name());
                h.dirty = true;
                if (value != null) out.add(new Expired(
                        p.owner() == null ? Scope.GLOBAL : Scope.PLAYER, p.owner(), p.name(), value));
            }
        }
        return out;
    }

    /** Caducidades pendientes. */
    public int pendingExpiries() { return queue.size(); }

    /** Momento que usa el almacén como ahora. */
    public long now() { return clock.getAsLong(); }

    /** UUIDs de los jugadores con datos en caché. */
    public Collection<UUID> loadedPlayers() { return players.keySet(); }

    /** Valor del DSL como algo guardable en YAML (números como double, objetos como texto). */
    public static Object storable(Object v) {
        v = Values.normalize(v);
        if (v instanceof Named n) return n.name();
        if (v instanceof Number num) return num.doubleValue();
        if (v instanceof Boolean || v instanceof String) return v;
        if (v instanceof Entity e) return e.getUniqueId().toString();
        if (v instanceof Collection<?> c) {
            List<Object> out = new ArrayList<>();
            for (Object o : c) out.add(storable(o));
            return out;
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new HashMap<>();
            m.forEach((k, val) -> out.put(String.valueOf(k), storable(val)));
            return out;
        }
        return Values.str(v);
    }

    /** Datos del jugador: los de la caché si está cargado; si no, una copia temporal leída del disco. */
    public Holder peekOffline(UUID id) {
        Holder h = players.get(id);
        if (h == null) h = saving.get(id);
        return h != null ? h : load(playerFile(id), id);
    }

    /** Escribe snapshot de una caché temporal, respetando readOnly. */
    public void writeOffline(Holder h) {
        if (h.readOnly) return;
        write(snapshot(h));
    }
}
