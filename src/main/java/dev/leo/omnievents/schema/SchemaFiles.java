package dev.leo.omnievents.schema;

import dev.leo.omnievents.action.Actions;
import dev.leo.omnievents.trigger.Triggers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Emite los tres artefactos generados a una carpeta, con escritura atómica
 * (temp + rename) cuando el sistema de archivos lo permite. Lo usa {@link SchemaMain}.
 */
public final class SchemaFiles {
    /** Esquema JSON de los archivos de reglas. */
    public static final String SCHEMA = "omnievents.schema.json";
    /** Referencia en Markdown para humanos. */
    public static final String REFERENCE = "referencia.md";
    /** Esquema JSON del {@code pack.yml}. */
    public static final String PACK_SCHEMA = "omnievents-pack.schema.json";

    private SchemaFiles() {}

    /** Los artefactos como nombre del archivo → contenido, en el orden de salida. */
    public static Map<String, String> render(Triggers triggers, Actions actions) {
        // LinkedHashMap keeps the order SCHEMA, PACK_SCHEMA, REFERENCE, and write() produces the
        // files in that order.
        Map<String, String> out = new LinkedHashMap<>();
        out.put(SCHEMA, SchemaGenerator.generate(triggers, actions));
        out.put(PACK_SCHEMA, SchemaGenerator.generatePack(triggers, actions));
        out.put(REFERENCE, ReferenceGenerator.generate(triggers, actions));
        return out;
    }

    /** Escribe {@code files} en {@code folder} (lo crea si no existe). */
    public static List<Path> write(Path folder, Map<String, String> files) throws IOException {
        Files.createDirectories(folder);
        List<Path> out = new ArrayList<>();
        for (Map.Entry<String, String> e : files.entrySet()) {
            Path target = folder.resolve(e.getKey());
            // The temp file sits in the same folder as the target, so the rename stays on one file
            // system, which an atomic move needs.
            Path tmp = folder.resolve(e.getKey() + ".tmp");
            // A failure here stops the loop, but files written earlier in the loop stay replaced,
            // so a run is not all-or-nothing.
            Files.writeString(tmp, e.getValue(), StandardCharsets.UTF_8);
            try {
                // With an atomic move, readers see either the old file or the new one, never a
                // half-written one. If the fallback move also throws, the .tmp file is left
                // behind.
                Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                // Sin movimiento atómico: se reemplaza de forma normal.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Returns the final paths, never the .tmp ones, in the map's order.
            out.add(target);
        }
        return out;
    }
}
