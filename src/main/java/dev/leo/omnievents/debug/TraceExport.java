package dev.leo.omnievents.debug;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/** {@code /omni debug export}: las trazas guardadas en un archivo de texto autocontenido. */
public final class TraceExport {

    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private TraceExport() {}

    /**
     * El texto completo: cabecera, problemas de la última carga, cada traza con
     * sus líneas y el YAML de las reglas que aparecen (las ya descargadas no están en {@code yaml}).
     */
    public static String render(List<String> header, List<String> problems, List<Trace> traces,
                                Map<String, String> yaml) {
        StringBuilder sb = new StringBuilder();
        for (String h : header) sb.append(h).append('\n');
        sb.append("\n== Problemas (").append(problems.size()).append(") ==\n");
        if (problems.isEmpty()) sb.append("ninguno\n");
        for (String p : problems) sb.append(p).append('\n');
        sb.append("\n== Trazas (").append(traces.size()).append(") ==\n");
        int i = 0;
        for (Trace t : traces) {
            sb.append("\n-- ").append(++i).append(". ").append(t.rule())
                    .append(t.simulation() ? " (simulación)" : "").append(" --\n");
            for (String line : t.lines()) sb.append(line).append('\n');
        }
        if (!yaml.isEmpty()) {
            sb.append("\n== Reglas ==\n");
            for (String y : yaml.values()) sb.append('\n').append(y).append(y.endsWith("\n") ? "" : "\n");
        }
        return sb.toString();
    }

    /**
     * Escribe el texto en {@code folder} (la crea si falta) con un nombre hecho
     * de {@code when}, sin ':' para que valga en cualquier sistema. Sin pisar otro
     * archivo del mismo segundo.
     */
    public static Path write(Path folder, String text, LocalDateTime when) throws IOException {
        Files.createDirectories(folder);
        String base = "traza-" + NAME.format(when);
        Path out = folder.resolve(base + ".txt");
        for (int n = 2; Files.exists(out); n++) out = folder.resolve(base + "-" + n + ".txt");
        Files.writeString(out, text, StandardCharsets.UTF_8);
        return out;
    }
}
