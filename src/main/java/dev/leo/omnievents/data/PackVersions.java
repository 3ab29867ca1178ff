package dev.leo.omnievents.data;

import dev.leo.omnievents.rule.Pack;
import dev.leo.omnievents.util.Versions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * La última versión cargada de cada paquete (data/packs.yml), para correr sus
 * migraciones una sola vez por salto de versión.
 */
public final class PackVersions {

    /**
     * Un paquete cuya versión cambió: {@code from} null en la primera carga; en una
     * subida, las migraciones con from &lt; versión ≤ to, en orden; en una bajada, ninguna.
     */
    public record Step(Pack pack, String from, String to, List<Pack.Migration> migrations) {}

    private final File file;
    private final Logger log;
    /** Paquete → versión guardada. */
    private final Map<String, String> versions = new TreeMap<>();

    public PackVersions(File dataFolder, Logger log) {
        this.file = new File(new File(dataFolder, "data"), "packs.yml");
        this.log = log;
    }

    /** Relee el archivo; sin archivo queda vacío y uno roto se avisa en el log. Nunca lanza. */
    public void load() {
        versions.clear();
        if (!file.exists()) return;
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            log.warning("No se pudo leer data/packs.yml: " + e.getMessage());
            return;
        }
        for (String k : y.getKeys(false)) {
            String v = y.getString(k);
            if (Versions.valid(v)) versions.put(k, v.trim());
            else log.warning("data/packs.yml: versión inválida '" + v + "' del paquete " + k + "; se ignora");
        }
    }

    /** Los pasos de los paquetes cargados y activos cuya versión difiere de la guardada. */
    public List<Step> plan(List<Pack> packs) {
        List<Step> out = new ArrayList<>();
        for (Pack p : packs) {
            if (!p.loaded() || !p.enabled()) continue;
            String from = versions.get(p.name());
            String to = p.version();
            if (from == null) {
                out.add(new Step(p, null, to, List.of()));
                continue;
            }
            int c = Versions.compare(to, from);
            if (c == 0) continue;
            List<Pack.Migration> run = new ArrayList<>();
            if (c > 0) {
                for (Pack.Migration m : p.migrations()) {
                    if (Versions.compare(m.version(), from) > 0 && Versions.compare(m.version(), to) <= 0) run.add(m);
                }
            }
            out.add(new Step(p, from, to, List.copyOf(run)));
        }
        return out;
    }

    /** Anota la versión a la que llegó el paso (se escribe con {@link #save}). */
    public void record(Step step) {
        versions.put(step.pack().name(), step.to());
    }

    /** Escribe data/packs.yml de forma atómica. */
    public void save() throws IOException {
        YamlConfiguration y = new YamlConfiguration();
        versions.forEach(y::set);
        DataStore.writeAtomic(file, y.saveToString());
    }

    /** La versión guardada del paquete, o null si aún no corrió. */
    public String get(String packName) {
        return versions.get(packName);
    }
}
