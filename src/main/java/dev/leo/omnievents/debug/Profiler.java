package dev.leo.omnievents.debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Perfilador de {@code /omni cpu}: apagado hasta que se enciende; mide uno de
 * cada N disparos de cada regla, en total y por parte. Seguro entre hilos.
 */
public final class Profiler {

    private volatile int every = 10;
    private volatile boolean enabled;
    /** Tiempo medido antes del último encendido, y el instante de ese encendido. */
    private long elapsed;
    private long since;
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    private final Map<String, RuleProfile> rules = new ConcurrentHashMap<>();

    /** Tiempo y número de mediciones acumulados. */
    public static final class Acc {
        private final AtomicLong nanos = new AtomicLong();
        private final AtomicLong count = new AtomicLong();

        void add(long n) {
            nanos.addAndGet(n);
            count.incrementAndGet();
        }

        public long nanos() {
            return nanos.get();
        }

        public long count() {
            return count.get();
        }

        public double avgMicros() {
            long c = count.get();
            return c == 0 ? 0 : nanos.get() / (double) c / 1000.0;
        }
    }

    /** Lo medido de una regla: el disparo entero y cada parte (condición, acción…). */
    public static final class RuleProfile {
        private final String trigger;
        private final boolean async;
        private final Acc total = new Acc();
        private final Map<String, Acc> parts = new ConcurrentHashMap<>();

        RuleProfile(String trigger, boolean async) {
            this.trigger = trigger;
            this.async = async;
        }

        public String trigger() {
            return trigger;
        }

        public boolean async() {
            return async;
        }

        public Acc total() {
            return total;
        }

        /** Las partes, la más costosa primero. */
        public List<Map.Entry<String, Acc>> parts() {
            List<Map.Entry<String, Acc>> out = new ArrayList<>(parts.entrySet());
            out.sort((x, y) -> Long.compare(y.getValue().nanos(), x.getValue().nanos()));
            return out;
        }
    }

    public void sampleEvery(int n) {
        every = Math.max(1, n);
    }

    public int sampleEvery() {
        return every;
    }

    public synchronized void start() {
        if (enabled) return;
        since = System.nanoTime();
        enabled = true;
    }

    public synchronized void stop() {
        if (!enabled) return;
        elapsed += System.nanoTime() - since;
        enabled = false;
    }

    /** Borra lo medido; si está encendido, sigue midiendo desde cero. */
    public synchronized void reset() {
        rules.clear();
        counters.clear();
        elapsed = 0;
        since = System.nanoTime();
    }

    public boolean enabled() {
        return enabled;
    }

    /** true para uno de cada N disparos de la regla mientras está encendido. */
    public boolean sample(String rule, String trigger, boolean async) {
        if (!enabled) return false;
        return counters.computeIfAbsent(rule, k -> new AtomicLong()).getAndIncrement() % every == 0;
    }

    public void recordRule(String rule, String trigger, boolean async, long nanos) {
        profile(rule, trigger, async).total.add(nanos);
    }

    public void recordPart(String rule, String trigger, boolean async, String part, long nanos) {
        profile(rule, trigger, async).parts.computeIfAbsent(part, k -> new Acc()).add(nanos);
    }

    private RuleProfile profile(String rule, String trigger, boolean async) {
        return rules.computeIfAbsent(rule, k -> new RuleProfile(trigger, async));
    }

    public Map<String, RuleProfile> rules() {
        return Collections.unmodifiableMap(rules);
    }

    /** Tiempo que lleva midiendo (sumando cada tramo encendido). */
    public synchronized long elapsedNanos() {
        return elapsed + (enabled ? System.nanoTime() - since : 0);
    }

    /**
     * Porcentaje del hilo principal que representan {@code sampledNanos}
     * medidos, escalado por el muestreo (1 de cada N).
     */
    public double mainThreadPercent(long sampledNanos) {
        long e = elapsedNanos();
        return e <= 0 ? 0 : sampledNanos * (double) every / e * 100.0;
    }
}
