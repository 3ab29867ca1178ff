package dev.leo.omnievents.action;

import dev.leo.omnievents.expr.ExprException;
import dev.leo.omnievents.expr.Expression;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.rule.Problems;
import dev.leo.omnievents.text.Template;
import dev.leo.omnievents.util.Suggest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compila las listas de acciones de una regla ({@code actions}, {@code else},
 * {@code deny}, {@code on_*}…). Cada acción es un texto {@code "tipo: valor"} (con
 * un prefijo de destino de ConditionalEvents opcional, como {@code to_all:}) o un
 * mapa con la acción, sus claves extra y los modificadores. Los problemas van a
 * {@link Problems} con su ruta y la entrada mala se descarta.
 */
public final class ActionParser {

    /** Los modificadores que acepta cualquier acción ({@code to}, salvo las de flujo), con su descripción. */
    public static final Map<String, String> MODIFIER_DOCS = ordered(
            "to", "Destinatarios: la acción corre una vez por cada uno, que pasa a ser player (el original "
                    + "queda en source): all, world:<mundo>, radius:<n> (jugadores), nearby:<n> (entidades), "
                    + "player:<nombre> o una expresión (target…). No va en las acciones de flujo (usa for_each).",
            "where", "Filtro de los destinatarios de to: una expresión con player (cada uno) y source (el original).",
            "chance", "Probabilidad de que la acción corra, en porcentaje de 0 a 100 (25 o \"25%\").",
            "when", "Expresión: la acción corre solo si se cumple.");

    /** Nombres de ConditionalEvents y sinónimos → la acción de OmniEvents que escribe lo mismo. */
    public static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("mini_message", "message"), Map.entry("msg", "message"),
            Map.entry("console_command", "console"), Map.entry("player_command", "command"),
            Map.entry("player_send_chat", "chat"), Map.entry("playsound", "sound"),
            Map.entry("stopsound", "stop_sound"), Map.entry("stopsound_resource_pack", "stop_sound"),
            Map.entry("cancel_event", "cancel"), Map.entry("remove_potion_effect", "remove_effect"),
            Map.entry("set_on_fire", "fire"), Map.entry("set_food_level", "set_food"),
            Map.entry("wait", "delay"), Map.entry("keep_items", "keep_inventory"),
            Map.entry("cancel_drop", "cancel_drops"), Map.entry("prevent_join", "deny_join"),
            Map.entry("lightning_strike", "lightning"), Map.entry("throw_directional", "launch"),
            Map.entry("throw_coordinate", "velocity"), Map.entry("tp", "teleport"));

    /** Prefijos de destino de ConditionalEvents en la forma de texto; los tres últimos llevan argumento. */
    public static final List<String> CE_TARGET_PREFIXES = List.of("to_all", "to_target", "to_world", "to_player", "to_range");

    private static final Pattern CE_PREFIX = Pattern.compile(
            "(?is)^(?:(to_all|to_target)|(to_world|to_player|to_range)\\s*:([^:]*))\\s*:\\s*(.*)$");

    private final Actions actions;
    private final Problems problems;
    private final Set<String> declared = new HashSet<>();
    private final Set<String> used = new HashSet<>();
    private final List<String[]> menuRefs = new ArrayList<>();
    private boolean objectData;

    public ActionParser(Actions actions, Problems problems) {
        this.actions = actions;
        this.problems = problems;
    }

    /** El nombre canónico de una acción: en minúsculas y sin alias. */
    public static String canonical(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        return ALIASES.getOrDefault(n, n);
    }

    public Problems problems() {
        return problems;
    }

    /** Una raíz que las acciones ponen a disposición de las expresiones (el as de for_each, el player de to…). */
    public void declare(String root) {
        declared.add(root);
    }

    public Set<String> declared() {
        return declared;
    }

    /** Alguna acción escribe datos en objetos (objeto.data.nombre). */
    public void markObjectData() {
        objectData = true;
    }

    public boolean writesObjectData() {
        return objectData;
    }

    /** Un open_menu con nombre fijo: se comprueba cuando cargó toda la carpeta. */
    public void referMenu(String menu, String path) {
        menuRefs.add(new String[] {menu, path});
    }

    /** {menú, ruta de la acción} de cada open_menu con nombre fijo. */
    public List<String[]> menuRefs() {
        return menuRefs;
    }

    /** Las acciones (canónicas) que se compilaron, anidadas incluidas. */
    public Set<String> usedTypes() {
        return used;
    }

    /** Nada, una acción o una lista de acciones; las que tienen problemas se dejan fuera. */
    public List<ActionNode> parseList(Object raw, String path) {
        Object v = Args.plain(raw);
        if (v == null) return List.of();
        List<ActionNode> out = new ArrayList<>();
        if (v instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) {
                ActionNode n = parse(list.get(i), path + "[" + i + "]");
                if (n != null) out.add(n);
            }
        } else {
            ActionNode n = parse(v, path);
            if (n != null) out.add(n);
        }
        return List.copyOf(out);
    }

    @SuppressWarnings("unchecked")
    private ActionNode parse(Object raw, String path) {
        if (raw == null || raw instanceof List) {
            problems.error(path, "una acción es un texto (\"message: hola\") o un mapa (message: hola)");
            return null;
        }
        Map<String, Object> m = raw instanceof Map ? (Map<String, Object>) raw : fromText(Values.str(raw));
        // {to_all: "message: hola"}: el prefijo de ConditionalEvents leído como clave.
        if (m.size() == 1 && CE_TARGET_PREFIXES.contains(m.keySet().iterator().next().toLowerCase(Locale.ROOT))
                && m.values().iterator().next() instanceof String s)
            m = fromText(m.keySet().iterator().next() + ": " + s);

        String key = null;
        for (String k : m.keySet()) {
            if (MODIFIER_DOCS.containsKey(k) || !actions.has(canonical(k))) continue;
            if (key != null) {
                problems.error(path, "una entrada lleva una sola acción y aquí hay dos: '" + key + "' y '" + k + "'");
                return null;
            }
            key = k;
        }
        if (key == null) {
            String first = m.keySet().stream().filter(k -> !MODIFIER_DOCS.containsKey(k)).findFirst().orElse(null);
            Set<String> names = new TreeSet<>(actions.names());
            names.addAll(ALIASES.keySet());
            problems.error(path, first == null ? "falta la acción (p. ej. message: hola)"
                    : "acción desconocida '" + first + "'" + Suggest.hint(first, names));
            return null;
        }
        String type = canonical(key);
        boolean flow = actions.isFlow(type);
        Actions.Doc doc = actions.doc(type);
        Object value = m.get(key);

        boolean ok = true;
        Map<String, Object> extras = new LinkedHashMap<>();
        Set<String> allowed = new TreeSet<>(doc.keys().keySet());
        allowed.addAll(MODIFIER_DOCS.keySet());
        if (flow) allowed.remove("to");
        for (Map.Entry<String, Object> e : m.entrySet()) {
            String k = e.getKey();
            if (k.equals(key) || MODIFIER_DOCS.containsKey(k)) continue;
            if (doc.keys().containsKey(k)) extras.put(k, e.getValue());
            else {
                problems.error(path + "." + k, "clave desconocida '" + k + "' en '" + type + "'" + Suggest.hint(k, allowed));
                ok = false;
            }
        }
        if (doc.shape() == Actions.Shape.SCALAR && doc != Actions.EXTERNAL && value instanceof Map) {
            problems.error(path + "." + key, "'" + type + "' lleva un texto, no un mapa"
                    + " (si empieza por '{', ponlo entre comillas)");
            ok = false;
        }
        if (!ok) return null;

        String at = path;
        try {
            TargetSpec to = null;
            Expression where = null, when = null;
            double chance = -1;
            if (m.get("to") != null) {
                at = path + ".to";
                if (flow) throw new IllegalArgumentException("'to' no va en una acción de flujo ('" + type
                        + "'): usa for_each o ponlo en las acciones de dentro");
                to = TargetSpec.parse(Values.str(m.get("to")));
                declare("player");
            }
            if (m.get("where") != null) {
                at = path + ".where";
                if (to == null) problems.warn(at, "'where' filtra los destinatarios de 'to' y aquí no hay 'to' (se ignora)");
                else where = Expression.compile(Values.str(m.get("where")));
            }
            if (m.get("chance") != null) {
                at = path + ".chance";
                String c = Values.str(m.get("chance")).trim();
                Double p = Values.toNumberOrNull(c.endsWith("%") ? c.substring(0, c.length() - 1) : c);
                if (p == null || p < 0 || p > 100)
                    throw new IllegalArgumentException("chance es un porcentaje de 0 a 100 (25 o \"25%\") y vale '" + c + "'");
                chance = p;
            }
            if (m.get("when") != null) {
                at = path + ".when";
                when = Expression.compile(Values.str(m.get("when")));
            }
            at = path;
            if (type.equals("for_each") && !extras.containsKey("as")) declare("player");
            Args args = new Args(type, value, extras, path, this);
            Action action = actions.create(type, args);
            used.add(type);
            return new ActionNode(type, path, action, flow, args.text(), flow ? null : shown(type, args),
                    when, chance, to, where);
        } catch (IllegalArgumentException | ExprException | ActionException e) {
            problems.error(at, e.getMessage());
            return null;
        }
    }

    private static Map<String, String> ordered(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
        return Collections.unmodifiableMap(m);
    }

    /** {@code "[to_...:] tipo[: valor]"} como el mapa equivalente. */
    private static Map<String, Object> fromText(String line) {
        Map<String, Object> m = new LinkedHashMap<>();
        String t = line.trim();
        Matcher p = CE_PREFIX.matcher(t);
        if (p.matches()) {
            String arg = p.group(3) == null ? "" : p.group(3).trim();
            switch ((p.group(1) != null ? p.group(1) : p.group(2)).toLowerCase(Locale.ROOT)) {
                case "to_all" -> m.put("to", "all");
                case "to_target" -> m.put("to", "target");
                case "to_world" -> m.put("to", "world:" + arg);
                case "to_player" -> m.put("to", "player:" + arg);
                default -> {
                    // to_range: radio[;incluir al jugador[;también entidades]]
                    String[] r = arg.split(";");
                    boolean entities = r.length > 2 && r[2].trim().equalsIgnoreCase("true");
                    m.put("to", (entities ? "nearby:" : "radius:") + r[0].trim());
                    if (r.length > 1 && r[1].trim().equalsIgnoreCase("false")) m.put("where", "player != source");
                }
            }
            t = p.group(4).trim();
        }
        int c = t.indexOf(':');
        String value = c < 0 ? null : t.substring(c + 1).trim();
        // Un valor entre comillas dobles, sin otras dentro, pierde las comillas.
        if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")
                && value.indexOf('"', 1) == value.length() - 1)
            value = value.substring(1, value.length() - 1);
        m.put(c < 0 ? t : t.substring(0, c).trim(), value);
        return m;
    }

    /** Con qué texto se anota la acción en una prueba o una simulación; null: el texto tal cual. */
    private static Template shown(String type, Args args) {
        if (args.isMap() || args.value() instanceof List) return null;
        try {
            return type.equals("json_message") ? Actions.jsonTemplate(args.text()) : Template.compile(args.text());
        } catch (IllegalArgumentException | ExprException e) {
            return null;
        }
    }
}
