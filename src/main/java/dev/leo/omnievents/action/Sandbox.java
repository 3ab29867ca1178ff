package dev.leo.omnievents.action;

import dev.leo.omnievents.debug.Trace;
import dev.leo.omnievents.expr.Scope;
import dev.leo.omnievents.expr.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Memoria de una ejecución EN SECO: variables, placeholders, efectos y un
 * jugador simulado, sin tocar nada real.
 */
public final class Sandbox {

    /** Tope de pasos de una prueba. */
    public static final int MAX_STEPS = 10000;

    /** Qué pasó: una entrada del registro de efectos. */
    public record Effect(String type, String path, String text) {}

    /** Cómo correr un {@code call} en seco: lo provee quien arma el sandbox. */
    @FunctionalInterface
    public interface Caller {

        void call(String rule, ExecContext from, Map<String, Object> args, int depth, Trace trace);
    }

    // ---- memoria ----
    private final Map<String, Object> pvars = new HashMap<>();
    private final Map<String, Object> gvars = new HashMap<>();
    private final Map<String, Long> expires = new HashMap<>();
    private final Map<Object, Map<String, Object>> objectVars = new IdentityHashMap<>();
    private final Map<String, Object> placeholders = new HashMap<>();
    private final List<Effect> effects = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final Random random;
    private final int maxLoops;
    private final int maxCallDepth;
    private final long now = System.currentTimeMillis();

    /** {@code null} mientras nadie cancele ni descancele. */
    private Boolean cancelled;

    /** Quién ejecuta un {@code call} — lo pone el lugar que arma el sandbox. */
    private Caller caller;

    private int steps;

    /** Plata del jugador simulado: {@code null} si no hay economía simulada. */
    private Double money;

    public Sandbox(long seed, int maxLoops, int maxCallDepth) {
        this.random = new Random(seed);
        this.maxLoops = maxLoops;
        this.maxCallDepth = maxCallDepth;
    }

    public void caller(Caller c) {
        caller = c;
    }

    /**
     * Ejecuta una regla anidada a través del {@link Caller}, con tope de
     * profundidad para cortar una regla que se llama a sí misma.
     */
    public void call(String rule, ExecContext from, Map<String, Object> args, int depth, Trace trace) {
        if (depth > maxCallDepth) {
            throw new ActionException("se pasó el tope de " + maxCallDepth
                    + " call anidados (expressions.max-call-depth): ¿una regla que se llama a sí misma?");
        }
        if (caller == null) {
            throw new ActionException("call no está disponible en esta prueba");
        }
        caller.call(rule, from, args, depth, trace);
    }

    // ---- variables ----
    private Map<String, Object> scope(Scope s) {
        return s == Scope.GLOBAL ? gvars : pvars;
    }

    public Object get(Scope s, String name) {
        return scope(s).get(name);
    }

    public void put(Scope s, String name, Object value, long expireAt) {
        String key = s.prefix + "." + name;
        if (value == null) {
            scope(s).remove(name);
            expires.remove(key);
            return;
        }
        scope(s).put(name, value);
        if (expireAt > 0L) expires.put(key, expireAt);
        else expires.remove(key);
    }

    /** Segundos restantes: {@code -1} sin vencimiento, {@code null} si no existe. */
    public Double ttl(Scope s, String name) {
        if (!scope(s).containsKey(name)) return null;
        Long at = expires.get(s.prefix + "." + name);
        return at == null ? -1.0 : Math.max(0, (at - now) / 1000.0);
    }

    // ---- variables de objetos ----
    public static boolean isObject(Object o) {
        return o instanceof Map;
    }

    public Object objectGet(Object target, String name) {
        Map<String, Object> m = objectVars.get(target);
        return m == null ? null : m.get(name);
    }

    public void objectSet(Object target, String name, Object value) {
        if (value == null) {
            Map<String, Object> m = objectVars.get(target);
            if (m != null) m.remove(name);
            return;
        }
        objectVars.computeIfAbsent(target, k -> new HashMap<>()).put(name, value);
    }

    // ---- placeholders del simulado ----
    public void placeholder(String raw, Object value) {
        placeholders.put(raw, value);
    }

    public Object placeholder(String raw) {
        // Una clave presente manda aunque su valor sea null; ausente, el texto crudo.
        return placeholders.containsKey(raw) ? placeholders.get(raw) : raw;
    }

    public long now() {
        return now;
    }

    // ---- el mundo del jugador simulado ----
    private final Map<String, Integer> inventory = new HashMap<>();
    private List<String> regions = List.of();

    private boolean bedrock;

    public Double money() {
        return money;
    }

    public void money(Double value) {
        money = value;
    }

    /** {@code material=N}: cuenta por material, no por ítem. */
    public void inventory(String material, int amount) {
        inventory.put(material.toUpperCase(Locale.ROOT), amount);
    }

    public void bedrock(boolean value) {
        bedrock = value;
    }

    public boolean bedrock() {
        return bedrock;
    }

    public void regions(List<String> ids) {
        regions = List.copyOf(ids);
    }

    public List<String> regions() {
        return regions;
    }

    /**
     * La {@link Purse} del jugador simulado: plata e inventario viven en este
     * sandbox; niveles y experiencia en el objeto "player" del contexto.
     */
    public Purse purse(ExecContext ctx) {
        return new Purse() {
            @SuppressWarnings("unchecked")
            private Map<String, Object> player() {
                return Values.raw(ctx.resolve("player")) instanceof Map<?, ?> m
                        ? (Map<String, Object>) m
                        : null;
            }

            private int read(String key) {
                Map<String, Object> p = player();
                Object v = p == null ? null : p.get(key);
                return v == null ? 0 : (int) Values.num(v);
            }

            private void write(String key, int value) {
                Map<String, Object> p = player();
                if (p != null) p.put(key, (double) value);
            }

            @Override
            public Double money() {
                return Sandbox.this.money;
            }

            @Override
            public boolean takeMoney(double n) {
                if (Sandbox.this.money == null || Sandbox.this.money < n) return false;
                Sandbox.this.money = Sandbox.this.money - n;
                return true;
            }

            @Override
            public boolean giveMoney(double n) {
                if (Sandbox.this.money == null) return false;
                Sandbox.this.money = Sandbox.this.money + n;
                return true;
            }

            @Override
            public String formatMoney(double n) {
                return Values.formatNumber(Values.round(n, 2));
            }

            @Override
            public int levels() {
                return read("level");
            }

            @Override
            public void setLevels(int levels) {
                write("level", levels);
            }

            @Override
            public int exp() {
                return read("total_exp");
            }

            @Override
            public void setExp(int total) {
                write("total_exp", total);
            }

            @Override
            public int count(String material) {
                return Sandbox.this.inventory.getOrDefault(material.toUpperCase(Locale.ROOT), 0);
            }

            @Override
            public Object takeItems(String material, int n) {
                String m = material.toUpperCase(Locale.ROOT);
                int have = Sandbox.this.inventory.getOrDefault(m, 0);
                if (have < n) return null; // todo o nada
                Sandbox.this.inventory.put(m, have - n);
                return Map.entry(m, n); // opaco: lo que se sacó, para el reintegro
            }

            @Override
            @SuppressWarnings("unchecked")
            public void giveBack(Object taken) {
                Map.Entry<String, Integer> e = (Map.Entry<String, Integer>) taken;
                Sandbox.this.inventory.merge(e.getKey(), e.getValue(), Integer::sum);
            }

            @Override
            public Object var(Scope scope, String name) {
                return Sandbox.this.get(scope, name);
            }

            @Override
            public void setVar(Scope scope, String name, Object value) {
                Sandbox.this.put(scope, name, value, 0);
            }

            @Override
            public String who() {
                return "(prueba)";
            }
        };
    }

    // ---- registros ----
    public void effect(String type, String path, String text) {
        effects.add(new Effect(type, path, text));
    }

    public List<Effect> effects() {
        return effects;
    }

    public void cancel(boolean value) {
        cancelled = value;
    }

    public Boolean cancelled() {
        return cancelled;
    }

    public void error(String msg) {
        errors.add(msg);
    }

    public List<String> errors() {
        return errors;
    }

    public Random random() {
        return random;
    }

    public int maxLoops() {
        return maxLoops;
    }

    /** Cuenta un paso recorrido en seco; falla al pasar {@link #MAX_STEPS}. */
    public void step() {
        if (++steps > MAX_STEPS) {
            throw new ActionException("la prueba pasó el tope de " + MAX_STEPS + " pasos");
        }
    }

    @Override
    public String toString() {
        return "pvar=" + pvars + " gvar=" + gvars + " efectos=" + effects.size()
                + (cancelled == null ? "" : " cancelado=" + Values.str(cancelled));
    }
}
