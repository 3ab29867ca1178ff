package dev.leo.omnievents.data;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Ítems guardados con {@code /omni item save} para usarlos como {@code saved:nombre}.
 * Viven en items.yml, cada uno con sus bytes de Paper (tipo, cantidad y meta) en Base64.
 * Se leen desde cualquier hilo.
 */
public final class SavedItems {

    private final File file;
    /** Nombre → bytes del ítem en Base64, en orden alfabético. */
    private final Map<String, String> items = new ConcurrentSkipListMap<>();

    public SavedItems(File dataFolder) {
        file = new File(dataFolder, "items.yml");
        if (!file.exists()) return;
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            // Ilegible: se conserva aparte para no pisarlo al guardar el siguiente ítem.
            File broken = new File(dataFolder, "items.yml.roto-" + System.currentTimeMillis());
            Bukkit.getLogger().severe("[OmniEvents] No se pudo leer items.yml (" + e.getMessage()
                    + "); se conserva como " + broken.getName());
            file.renameTo(broken);
            return;
        }
        for (String k : y.getKeys(false)) {
            String v = y.getString(k);
            if (v != null) items.put(k, v);
        }
    }

    /** Los nombres guardados, en orden alfabético. */
    public List<String> names() {
        return new ArrayList<>(items.keySet());
    }

    /** Una copia nueva del ítem guardado con ese nombre, o null si no hay. */
    public ItemStack get(String name) {
        String v = items.get(name);
        return v == null ? null : ItemStack.deserializeBytes(Base64.getDecoder().decode(v));
    }

    /** Guarda (o reemplaza) el ítem con ese nombre y reescribe items.yml. */
    public synchronized void save(String name, ItemStack item) throws IOException {
        String v = Base64.getEncoder().encodeToString(item.serializeAsBytes());
        Map<String, String> next = new TreeMap<>(items);
        next.put(name, v);
        write(next);
        items.put(name, v);
    }

    /** Borra el ítem; false si no existía. */
    public synchronized boolean delete(String name) throws IOException {
        if (!items.containsKey(name)) return false;
        Map<String, String> next = new TreeMap<>(items);
        next.remove(name);
        write(next);
        items.remove(name);
        return true;
    }

    /** Escritura atómica: archivo .tmp y luego mover. */
    private void write(Map<String, String> all) throws IOException {
        YamlConfiguration y = new YamlConfiguration();
        all.forEach(y::set);
        DataStore.writeAtomic(file, y.saveToString());
    }
}
