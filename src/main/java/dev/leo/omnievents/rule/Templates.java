package dev.leo.omnievents.rule;

import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.util.Suggest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Plantillas y herencia de reglas.
 *
 * <p>Una regla puede {@code extends} una plantilla (marcada con {@code template: true}) y quedarse
 * solo con lo que cambia: la que hereda pisa las claves del padre.</p>
 *
 * <p>Los {@code ${nombre}} se sustituyen con {@code with:} de la regla, los {@code params:} de
 * cada eslabón de la cadena y los del paquete. Más de {@link #MAX_DEPTH} niveles de herencia se
 * cortan con un error.</p>
 */
public final class Templates {

    /** Una regla tal como se leyó de su archivo, con su paquete si lo tiene. */
    record Entry(String name, String file, Pack pack,
                 Map<String, Object> map, ConfigurationSection section) {
        /**
         * Only a Boolean true marks a template. Any other value does not.
         */
        boolean template() {
            return Boolean.TRUE.equals(map.get("template"));
        }
    }

    /** Profundidad máxima del árbol de herencia. */
    static final int MAX_DEPTH = 8;

    /** Claves de los padres que no se heredan. */
    private static final Set<String> OWN = Set.of("template", "extends", "with", "params", "tests");

    /** La cadena entera es un solo {@code ${nombre}}: se reemplaza conservando el tipo del valor. */
    private static final Pattern WHOLE = Pattern.compile("^\\$\\{([A-Za-z0-9_\\-]+)}$");
    /** {@code ${valor}} suelto en una cadena, y {@code \${valor}} para escapar (queda literal). */
    private static final Pattern PARAM = Pattern.compile("(\\\\?)\\$\\{([A-Za-z0-9_\\-]*)}");

    private Templates() {}

    /**
     * La entrada con su herencia aplicada y sus parámetros sustituidos. {@code null} si hubo
     * errores; los errores van a {@code problems}. Sin paquete, sin padres y sin {@code params:}
     * devuelve el mapa tal cual.
     */
    static Map<String, Object> expand(Entry e, Function<String, Entry> byName,
                                      Set<String> templateNames, Problems problems) {
        // La cadena, de hija a padre.
        List<Entry> chain = new ArrayList<>();
        chain.add(e);
        Set<String> seen = new HashSet<>();
        seen.add(e.name().toLowerCase(Locale.ROOT));
        for (Entry cur = e; cur.map().get("extends") != null;) {
            String ref = Values.str(cur.map().get("extends")).trim();
            String path = cur.name() + ".extends";
            Entry t = find(ref, cur.pack(), byName);
            if (t == null || !t.template()) {
                problems.file(cur.file()).error(path, t == null
                        ? "no existe la plantilla '" + ref + "'" + Suggest.hint(ref, templateNames)
                        : "'" + t.name() + "' no es una plantilla: márcala con template: true");
                return null;
            }
            // Names are compared lowercased, and the entry itself is seeded first, so a template
            // that leads back to the entry, in any letter case, counts as a cycle.
            if (!seen.add(t.name().toLowerCase(Locale.ROOT))) {
                problems.file(cur.file()).error(path,
                        "herencia en ciclo: " + names(chain) + " → " + t.name());
                return null;
            }
            // Checked before adding the parent, so a chain holds at most MAX_DEPTH + 1 entries:
            // the entry and 8 ancestors. The ninth ancestor fails.
            if (chain.size() > MAX_DEPTH) {
                problems.file(cur.file()).error(path,
                        "más de " + MAX_DEPTH + " niveles de herencia (" + names(chain) + "…)");
                return null;
            }
            chain.add(t);
            cur = t;
        }
        // Lo que sigue se informa en el archivo de la entrada.
        problems.file(e.file());
        // with sin extends no tiene efecto: se avisa.
        if (e.map().containsKey("with") && !e.map().containsKey("extends")) {
            problems.warn(e.name() + ".with", "with solo se usa con extends (se ignora)");
        }
        // Si no hay nada que sustituir, el mapa queda tal cual.
        boolean params = e.pack() != null || chain.size() > 1 || e.map().containsKey("params");
        // The entry's own map instance is returned, not a copy.
        if (!params) return e.map();
        // Se apila de padre a hija: la hija pisa; las claves OWN solo valen en la hija.
        Map<String, Object> merged = new LinkedHashMap<>();
        for (int i = chain.size() - 1; i >= 0; i--) {
            for (Map.Entry<String, Object> kv : chain.get(i).map().entrySet()) {
                // i > 0 means a parent: its OWN keys are dropped, so only the child's with, params
                // and tests survive.
                if (i > 0 && OWN.contains(kv.getKey())) continue;
                merged.put(kv.getKey(), kv.getValue());
            }
        }
        // Only errors raised from here on decide the null result. Warnings do not count.
        int mark = problems.size();
        // Fuentes: los params de cada eslabón de la cadena y después los de cada paquete.
        List<Map<String, Object>> rest = new ArrayList<>();
        // Sources are ordered child first, so the nearest link's params win, then pack params. A
        // link without params adds an empty map.
        for (Entry c : chain) rest.add(map(c.map().get("params"), c.name() + ".params", problems));
        // A pack shared by several links is added once, keeping child-first order.
        Set<Pack> packs = new LinkedHashSet<>();
        for (Entry c : chain) if (c.pack() != null) packs.add(c.pack());
        for (Pack p : packs) rest.add(p.params);
        Map<String, Object> with = new LinkedHashMap<>();
        // with values are resolved only against params, not against with itself, so one with value
        // cannot refer to another with key.
        for (Map.Entry<String, Object> kv : map(e.map().get("with"),
                e.name() + ".with", problems).entrySet()) {
            // Los valores de with se sustituyen contra los params.
            with.put(kv.getKey(), substitute(kv.getValue(),
                    e.name() + ".with." + kv.getKey(), rest, problems));
        }
        // with manda; después los params.
        List<Map<String, Object>> sources = new ArrayList<>();
        sources.add(with);
        sources.addAll(rest);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> kv : merged.entrySet()) {
            // with and params are copied as written, not substituted.
            if (kv.getKey().equals("with") || kv.getKey().equals("params")) {
                out.put(kv.getKey(), kv.getValue());
                continue;
            }
            out.put(kv.getKey(), substitute(kv.getValue(),
                    e.name() + "." + kv.getKey(), sources, problems));
        }
        return problems.hasErrorsSince(mark) ? null : out;
    }

    /** Resuelve un {@code extends}: sin {@code paquete:}, primero dentro del propio paquete; si no, por el nombre tal cual. */
    private static Entry find(String ref, Pack from, Function<String, Entry> byName) {
        // A ref without a colon is tried inside the entry's pack first: pack "mobs" with ref
        // "base" tries "mobs:base", then "base".
        if (from != null && ref.indexOf(':') < 0) {
            Entry t = byName.apply(from.name + ":" + ref);
            if (t != null) return t;
        }
        return byName.apply(ref);
    }

    private static String names(List<Entry> chain) {
        List<String> n = new ArrayList<>();
        for (Entry c : chain) n.add(c.name());
        return String.join(" → ", n);
    }

    /** Un {@code with:}/{@code params:} como mapa de nombre a valor; otra forma es un error. */
    private static Map<String, Object> map(Object raw, String path, Problems problems) {
        if (raw == null) return Map.of();
        if (raw instanceof ConfigurationSection cs) return plain(cs);
        if (raw instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            // Keys go through String.valueOf, so a numeric key such as 5 becomes "5".
            m.forEach((k, v) -> out.put(String.valueOf(k), v));
            return out;
        }
        problems.error(path, "va un mapa nombre: valor (p. ej. { cantidad: 5 })");
        return Map.of();
    }

    /** Un ConfigurationSection llano: claves que apunten a otra sección se expanden; los valores quedan tal cual. */
    public static Map<String, Object> plain(ConfigurationSection s) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : s.getKeys(false)) {
            Object v = s.get(k);
            out.put(k, v instanceof ConfigurationSection cs ? plain(cs) : v);
        }
        return out;
    }

    /**
     * Sustituye {@code ${parámetro}} recursivamente en cadenas, listas y mapas. Un parámetro
     * desconocido es un error.
     */
    static Object substitute(Object v, String path, List<Map<String, Object>> sources, Problems problems) {
        // A section is flattened first because it is not a Map and would otherwise be returned
        // unchanged.
        if (v instanceof ConfigurationSection cs) v = plain(cs);
        if (v instanceof String s) return text(s, path, sources, problems);
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < l.size(); i++)
                out.add(substitute(l.get(i), path + "[" + i + "]", sources, problems));
            return out;
        }
        if (v instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> kv : m.entrySet())
                out.put(kv.getKey(), substitute(kv.getValue(), path + "." + kv.getKey(), sources, problems));
            return out;
        }
        return v;
    }

    private static Object text(String s, String path, List<Map<String, Object>> sources, Problems problems) {
        if (!s.contains("${")) return s;
        // Un ${nombre} solo conserva el tipo del valor.
        Matcher whole = WHOLE.matcher(s);
        // WHOLE needs a non-empty name and no leading backslash. With cantidad: 5, "${cantidad}"
        // returns the Integer 5, while "x ${cantidad}" returns the String "x 5".
        if (whole.matches()) {
            Object val = lookup(whole.group(1), path, sources, problems);
            // lookup returns null only after reporting an error, so the original text is kept and
            // the rule is rejected later.
            return val == null ? s : val;
        }
        Matcher m = PARAM.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String rep;
            // An escaped \${x} becomes the literal ${x}, with the backslash dropped, and is never
            // looked up.
            if (!m.group(1).isEmpty()) rep = "${" + m.group(2) + "}";
            else {
                Object val = lookup(m.group(2), path, sources, problems);
                rep = val == null ? m.group() : Values.str(val);
            }
            // quoteReplacement is needed because a value holding '$' or '\' would otherwise be
            // read as a group reference by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Busca el nombre en las fuentes, la primera que lo tenga; si ninguna, error con sugerencia y los nombres que hay. */
    private static Object lookup(String name, String path, List<Map<String, Object>> sources, Problems problems) {
        Set<String> known = new LinkedHashSet<>();
        for (Map<String, Object> src : sources) {
            if (src.containsKey(name)) {
                Object v = src.get(name);
                // A null value becomes "", so a declared param never looks missing.
                return v instanceof ConfigurationSection cs ? plain(cs) : v == null ? "" : v;
            }
            known.addAll(src.keySet());
        }
        problems.error(path, (name.isEmpty() ? "${} sin nombre"
                : "parámetro desconocido ${" + name + "}" + Suggest.hint(name, known))
                + (known.isEmpty() ? " (decláralo en params del paquete o de la plantilla, o en with)"
                        : " (hay: " + String.join(", ", known) + ")"));
        return null;
    }
}
