package dev.leo.omnievents.debug;

import java.util.ArrayList;
import java.util.List;

/** Lo que pasó en un disparo de una regla, línea a línea. Segura entre hilos. */
public final class Trace {

    private final String rule;
    private final boolean simulation;
    private final List<String> lines = new ArrayList<>();

    public Trace(String rule) {
        this(rule, false);
    }

    /** @param simulation una corrida en seco: no cuenta ni se manda en vivo */
    public Trace(String rule, boolean simulation) {
        this.rule = rule;
        this.simulation = simulation;
    }

    public String rule() {
        return rule;
    }

    public boolean simulation() {
        return simulation;
    }

    public void add(String line) {
        synchronized (lines) {
            lines.add(line);
        }
    }

    /** Copia de las líneas, en orden. */
    public List<String> lines() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }
}
