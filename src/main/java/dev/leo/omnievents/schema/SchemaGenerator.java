/*
 * Builds two JSON Schema (draft-07) documents, one for rule files and one for pack metadata, as
 * nested LinkedHashMaps that Gson pretty-prints, so the key order in the output follows the order
 * of the put calls. Both public entry points emit the same definitions block, built by
 * definitions(), where pieces refer to each other through "#/definitions/..." references made by
 * ref(). Option, trigger, action, modifier and function lists are read from RuleOptions, Triggers,
 * Actions, ActionParser, RuleLoader and Functions at call time, so the schema follows whatever
 * those registries hold. No state is kept between calls; each call builds fresh maps.
 */
package dev.leo.omnievents.schema;

import com.google.gson.GsonBuilder;

import dev.leo.omnievents.action.ActionParser;
import dev.leo.omnievents.action.Actions;
import dev.leo.omnievents.expr.Functions;
import dev.leo.omnievents.rule.RuleLoader;
import dev.leo.omnievents.rule.RuleOptions;
import dev.leo.omnievents.trigger.TriggerType;
import dev.leo.omnievents.trigger.Triggers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Genera el JSON Schema de las reglas directamente del código: cada opción desde
 * {@link RuleOptions}, cada acción desde {@link Actions}, cada función de las expresiones desde
 * {@link Functions}.
 */
public final class SchemaGenerator {

    /**
     * Written as the root $id by generate(); PACK_URL plays the same part for generatePack().
     */
    public static final String URL =
            "https://schemas.example/omnievents/omnievents.schema.json";

    /** URL pública del schema de los pack.yml. */
    public static final String PACK_URL =
            "https://schemas.example/omnievents/omnievents-pack.schema.json";

    /** Claves cuyo valor en una forma larga es otra lista de acciones. */
    private static final Set<String> ACTION_LIST_KEYS = Set.of("then", "else", "do");

    /** Duración: número de segundos, o expresión "2h30m" / "1w" / "20t". */
    private static final String DURATION = "^\\s*(\\d+(\\.\\d+)?|(\\d+(\\.\\d+)?\\s*([mM][sS]|[tTsSmMhHdDwW])\\s*)+)$";
    /** Presupuesto: "0.5ms", "200us"…; la unidad es obligatoria. */
    private static final String BUDGET = "^\\s*(\\d+(\\.\\d+)?|\\.\\d+)\\s*([mM][sS]|[uU\u00b5][sS])\\s*$";
    /**
     * Clock time on a 24-hour dial with an optional leading zero: "7:05" and "23:59" match,
     * "24:00" and "7:5" do not. Used by the TIMES option kind, alone or in a list.
     */
    private static final String TIME = "^([01]?\\d|2[0-3]):[0-5]\\d$";

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private SchemaGenerator() {
    }

    /**
     * Builds the rules schema: the root is an object whose properties, whatever their names, must
     * each match the rule definition, since a rules file maps rule names to rule bodies. The
     * returned text ends with a newline.
     */
    public static String generate(Triggers triggers, Actions actions) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("$schema", "http://json-schema.org/draft-07/schema#");
        root.put("$id", URL);
        root.put("title", "Reglas de OmniEvents");
        root.put("description", "Cada clave de primer nivel es una regla. Generado del código con "
                + "./gradlew :omnievents:schema o /omni schema; las expresiones se "
                + "revisan con /omni validate.");
        root.put("type", "object");
        // Using additionalProperties with a schema, rather than a properties list, is what lets
        // rule names be arbitrary keys.
        root.put("additionalProperties", ref("rule"));
        root.put("definitions", definitions(triggers, actions));
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root) + "\n";
    }

    /** Todas las piezas del schema, comunes al de reglas y al de los pack.yml. */
    private static Map<String, Object> definitions(Triggers triggers, Actions actions) {
        // Shared by generate() and generatePack(); every name passed to ref() anywhere in the
        // class must be put here, or the emitted $ref would point nowhere.
        Map<String, Object> defs = new LinkedHashMap<>();
        defs.put("rule", rule(triggers));
        defs.put("expression", expression());
        defs.put("menu", menu(triggers));
        defs.put("menu_item", menuItem());
        defs.put("menu_click", menuClick(triggers));
        // Accepts a non-negative number of seconds, a unit string matched by DURATION ("1h30m" is
        // two number-unit groups, "90" a bare number), or a ${param} placeholder.
        defs.put("duration", map("description",
                "Duración: 10s, 5m, 1h30m, 2d, 1w, 20t (ticks), 500ms, o un número de segundos.",
                "anyOf", List.of(map("type", "number", "minimum", 0),
                        map("type", "string", "pattern", DURATION), param())));
        // The unit is mandatory: "200us" and ".5ms" match BUDGET, a bare "200" does not; a
        // placeholder is also accepted.
        defs.put("budget", map("description", "Presupuesto de tiempo: 0.5ms, 200us o 200µs.",
                "anyOf", List.of(map("type", "string", "pattern", BUDGET), param())));
        defs.put("texts", map("anyOf", List.of(
                map("type", "string"),
                map("type", "array", "items", map("type", "string")))));
        // Either one condition or a list of them; the description is borrowed from the rule option
        // named conditions, so that option must exist.
        defs.put("conditions", map("description", RuleOptions.all().get("conditions").description(),
                "anyOf", List.of(ref("condition"), map("type", "array", "items", ref("condition")))));
        defs.put("condition", condition());
        defs.put("test", test());

        // The null branch lets a key such as then: be left empty in YAML, which parses to null.
        defs.put("actions", map("description", "Una acción o una lista de acciones.",
                "anyOf", List.of(ref("action"), map("type", "array", "items", ref("action")), map("type", "null"))));
        defs.put("action", action(actions));
        // Each modifier gets its own definition named modifier_<name>, which actionObject()
        // references from every action map.
        ActionParser.MODIFIER_DOCS.forEach((m, desc) -> {
            Map<String, Object> schema = switch (m) {
                // with() wraps the $ref in allOf so the description can sit beside it.
                case "where", "when" -> with(ref("expression"), desc);
                // A percentage from 0 to 100, either numeric or as text with an optional % sign
                // and spaces, e.g. "12.5%" or " 40 ".
                case "chance" -> map("anyOf", List.of(
                        map("type", "number", "minimum", 0, "maximum", 100),
                        map("type", "string", "pattern", "^\\s*\\d+(\\.\\d+)?\\s*%?\\s*$")));
                default -> map("type", "string"); // to
            };
            // On the where/when case this overwrites the description with the same text; for the
            // other cases it is the only description.
            schema.put("description", desc);
            defs.put("modifier_" + m, schema);
        });
        return defs;
    }

    /** Las propiedades sueltas que puede llevar una regla (compartidas con los clics del menú). */
    private static Map<String, Object> ruleProps(Triggers triggers) {
        // One property per rule option, in the order RuleOptions.all() yields them; options tied
        // to a trigger get that trigger named in their description.
        Map<String, Object> props = new LinkedHashMap<>();
        for (RuleOptions.Option o : RuleOptions.all().values()) {
            String desc = o.description()
                    + (o.trigger() == null ? "" : " (para trigger: " + o.trigger() + ")");
            // option() picks the value schema from the option's kind; with() adds the description
            // on a copy.
            props.put(o.name(), with(option(o, triggers), desc));
        }
        return props;
    }

    /**
     * A rule is a closed object: any key that is not a rule option fails validation.
     */
    private static Map<String, Object> rule(Triggers triggers) {
        Map<String, Object> props = ruleProps(triggers);
        // Los triggers que exigen otra opción (p. ej. repetitive sin tiempo) se marcan al instante.
        List<Object> conditional = new ArrayList<>();
        // Each requires() entry adds an if/then clause, so a rule with trigger: timer and neither
        // every nor repetitive_time fails, while the same rule with template: true passes.
        conditional.add(requires(List.of("timer", "repetitive", "repetitive_server"),
                map("anyOf", List.of(map("required", List.of("every")), map("required", List.of("repetitive_time"))))));
        conditional.add(requires(List.of("clock"), map("required", List.of("at"))));
        conditional.add(requires(List.of("command"), map("required", List.of("command"))));
        conditional.add(requires(List.of("custom"), map("required", List.of("event"))));
        conditional.add(requires(List.of("state"), map("required", List.of("when"))));
        return map("type", "object",
                "description", "Una regla: cuando pase trigger, si se cumplen conditions, corre actions.",
                "properties", props,
                "additionalProperties", false,
                // Una regla declara trigger, type, extends o menu; la excepción es la
                // plantilla (template: true).
                "anyOf", List.of(
                        map("required", List.of("trigger")),
                        map("required", List.of("type")),
                        map("required", List.of("extends")),
                        map("required", List.of("menu")),
                        map("properties", map("template", map("const", true)),
                                "required", List.of("template"))),
                "allOf", conditional);
    }

    /** Un menú inline: el cuerpo de regla común más las claves de menú. */
    private static Map<String, Object> menu(Triggers triggers) {
        // Menu keys follow the order of MENU_KEYS; keys without a case of their own take the
        // schema of the rule option with the same name, so every such key must also be a rule
        // option or the copy receives null and throws.
        Map<String, String> k = RuleOptions.MENU_KEYS;
        Map<String, Object> rule = ruleProps(triggers);
        Map<String, Object> props = new LinkedHashMap<>();
        k.forEach((key, d) -> {
            Map<String, Object> schema = with(switch (key) {
                case "title", "fill" -> map("type", "string");
                // Rows are limited to 1–6, or a ${param} placeholder.
                case "rows" -> map("anyOf", List.of(
                        map("type", "integer", "minimum", 1, "maximum", 6), param()));
                // Item names are free keys; each value must match menu_item.
                case "items" -> map("type", "object", "additionalProperties", ref("menu_item"));
                case "bedrock" -> map("type", "object", "properties", map(
                        "content", map("type", "string", "description", RuleOptions.MENU_BEDROCK_KEYS.get("content")),
                        "enabled", map("type", "boolean", "description", RuleOptions.MENU_BEDROCK_KEYS.get("enabled"))),
                        "additionalProperties", false);
                // Opening and closing hooks are plain action lists.
                case "on_open", "on_close" -> ref("actions");
                default -> new LinkedHashMap<>(castMap(rule.get(key))); // cuerpo de la regla
            }, d);
            props.put(key, schema);
        });
        return map("type", "object",
                "description", RuleOptions.all().get("menu").description(),
                "properties", props, "additionalProperties", false);
    }

    /**
     * Only the raw Map type is checked at run time; the String keys and Object values are assumed.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** Un ítem del menú: dónde va, cómo se ve y qué pasa al clicarlo. */
    private static Map<String, Object> menuItem() {
        // Item keys follow the order of MENU_ITEM_KEYS. A slot is an index 0–53, a range string
        // such as "10-16" with spaces allowed around the numbers and dash, or a list mixing both.
        Map<String, String> k = RuleOptions.MENU_ITEM_KEYS;
        // Un slot puede venir como número, rango "x-y" o lista de ellos.
        Map<String, Object> slot = map("anyOf", List.of(
                map("type", "integer", "minimum", 0, "maximum", 53),
                map("type", "string", "pattern", "^\\s*\\d+\\s*(-\\s*\\d+\\s*)?$"),
                map("type", "array", "items", map("anyOf", List.of(
                        map("type", "integer", "minimum", 0, "maximum", 53),
                        map("type", "string", "pattern", "^\\s*\\d+\\s*(-\\s*\\d+\\s*)?$"))))));
        // Las claves del "item" expandido: Actions.ITEM_KEYS alterna clave y descripción.
        Map<String, Object> itemKeys = new LinkedHashMap<>();
        // ITEM_KEYS must have an even length, as each odd position holds the description of the
        // key before it; an odd length would read past the end.
        for (int i = 0; i < Actions.ITEM_KEYS.length; i += 2)
            itemKeys.put(Actions.ITEM_KEYS[i], map("description", Actions.ITEM_KEYS[i + 1]));
        Map<String, Object> props = new LinkedHashMap<>();
        k.forEach((key, d) -> {
            Map<String, Object> schema = with(switch (key) {
                // The same slot map is passed to with() for both keys; with() copies it, so each
                // key gets its own description.
                case "slot", "slots" -> slot;
                case "item" -> map("anyOf", List.of(
                        map("type", "string"),
                        map("type", "object", "properties", itemKeys,
                                "additionalProperties", false)));
                case "view" -> ref("expression");
                case "click", "left_click", "right_click", "shift_click" -> ref("menu_click");
                case "bedrock" -> map("type", "object", "properties", map(
                        "button", map("type", "string", "description", RuleOptions.ITEM_BEDROCK_KEYS.get("button")),
                        "image", map("type", "string", "description", RuleOptions.ITEM_BEDROCK_KEYS.get("image"))),
                        "additionalProperties", false);
                // Any other item key accepts any value and only carries its description.
                default -> map();
            }, d);
            props.put(key, schema);
        });
        // The expanded item keys are also accepted directly on the menu item, but putIfAbsent
        // leaves a menu-item key of the same name in charge.
        itemKeys.forEach(props::putIfAbsent);
        // At least one of slot or slots must be present.
        return map("type", "object",
                "description", "Un ítem del menú: dónde va (slot), cómo se ve (item), cuándo (view) "
                        + "y qué hace cada clic.",
                "properties", props, "additionalProperties", false,
                "anyOf", List.of(map("required", List.of("slot")), map("required", List.of("slots"))));
    }

    /** Qué pasa al clicar un ítem: un cuerpo de regla sin el encabezado ni las claves del menú. */
    private static Map<String, Object> menuClick(Triggers triggers) {
        // Starts from the full rule body and drops the header keys; remove() on a key that is not
        // there does nothing.
        Map<String, Object> props = ruleProps(triggers);
        for (String k : List.of("trigger", "type", "menu", "template", "extends", "with", "params"))
            props.remove(k);
        // Click flags are booleans and are added after the removal, so they stay even if one
        // shares a name with a removed key.
        RuleOptions.CLICK_KEYS.forEach((k, d) -> props.put(k, map("type", "boolean", "description", d)));
        return map("type", "object",
                "description", "Un clic: un cuerpo de regla sin trigger (conditions, cost, cooldown, actions, tests…).",
                "properties", props, "additionalProperties", false);
    }

    // ───────────────────────── pack.yml ─────────────────────────

    /**
     * El schema de los metadatos de un pack (pack.yml). Las descripciones de las claves salen de
     * RuleOptions.PACK_KEYS y REQUIRES_KEYS; las migraciones son listas de acciones.
     */
    public static String generatePack(Triggers triggers, Actions actions) {
        // Builds the pack.yml schema from fixed properties, described from PACK_KEYS and
        // REQUIRES_KEYS, then attaches the full rule definitions so that migrations can refer to
        // actions and everything actions refers to.
        Map<String, String> k = RuleOptions.PACK_KEYS;
        Map<String, String> r = RuleOptions.REQUIRES_KEYS;
        // A comma-separated list of version bounds, each with an optional comparator: ">=1.2,
        // <2.0.0" and "1.4" match; a bare "1" does not, since at least major.minor is needed.
        String constraint = "^\\s*(>=|<=|>|<|=)?\\s*\\d+\\.\\d+(\\.\\d+)?"
                + "\\s*(,\\s*(>=|<=|>|<|=)?\\s*\\d+\\.\\d+(\\.\\d+)?\\s*)*$";
        // Two or three dot-separated numbers, e.g. "1.2" or "1.2.3", with no surrounding spaces.
        String version = "^\\d+\\.\\d+(\\.\\d+)?$";
        Map<String, Object> props = new LinkedHashMap<>();
        // Pack names are 1 to 32 lowercase letters, digits, underscores or dashes.
        props.put("name", map("type", "string", "pattern", "^[a-z0-9_\\-]{1,32}$",
                "description", k.get("name")));
        props.put("version", map("type", "string", "pattern", version, "description", k.get("version")));
        props.put("description", map("type", "string", "description", k.get("description")));
        props.put("author", map("type", "string", "description", k.get("author")));
        props.put("enabled", map("type", "boolean", "description", k.get("enabled")));
        // Only the parameter names are constrained; their values may be anything.
        props.put("params", map("type", "object", "propertyNames", map("pattern", "^[A-Za-z0-9_\\-]+$"),
                "description", k.get("params")));
        // packs maps other pack names to version constraints of the same form as omnievents.
        props.put("requires", map("type", "object", "description", k.get("requires"),
                "properties", map(
                        "omnievents", map("type", "string", "pattern", constraint, "description", r.get("omnievents")),
                        "packs", map("type", "object", "additionalProperties",
                                map("type", "string", "pattern", constraint), "description", r.get("packs"))),
                "additionalProperties", false));
        // Migration keys must be versions, and each value is an action list, e.g. a key "1.2.0"
        // holding a list of actions.
        props.put("migrations", map("type", "object", "description", k.get("migrations"),
                "propertyNames", map("pattern", version), "additionalProperties", ref("actions")));

        Map<String, Object> root = new LinkedHashMap<>();
        root.put("$schema", "http://json-schema.org/draft-07/schema#");
        root.put("$id", PACK_URL);
        root.put("title", "pack.yml de OmniEvents");
        root.put("description", "Un paquete de reglas (spec 011). Generado del código con "
                + "./gradlew :omnievents:schema o /omni schema.");
        root.put("type", "object");
        root.put("properties", props);
        root.put("additionalProperties", false);
        // The same definitions generate() emits; the root references only actions directly, but
        // that definition pulls in action, the modifiers, expression and more.
        root.put("definitions", definitions(triggers, actions));
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root) + "\n";
    }

    /** {@code if trigger ∈ triggers then then} (salvo que la regla lleve {@code template}). */
    private static Map<String, Object> requires(List<String> triggers, Map<String, Object> then) {
        // The not clause exempts templates, so a rule with template: true never gets the then
        // part. A rule without a trigger key fails the if, so one that uses type or extends is not
        // checked by these clauses.
        return map("if", map("properties", map("trigger", map("enum", triggers)), "required", List.of("trigger"),
                        "not", map("properties", map("template", map("const", true)), "required", List.of("template"))),
                "then", then);
    }

    /** Un ${parámetro} en un hueco donde va un valor. */
    private static Map<String, Object> param() {
        // Matches only a whole-string placeholder such as "${max_rows}"; "x ${a}" or "${a b}" do
        // not match.
        return map("type", "string", "pattern", "^\\$\\{[A-Za-z0-9_\\-]+}$",
                "description", "Parámetro ${nombre}: se reemplaza al cargar.");
    }

    /**
     * Maps an option's kind to a value schema; the switch has no default, so adding a kind to the
     * enum without a case here stops compilation.
     */
    private static Map<String, Object> option(RuleOptions.Option o, Triggers triggers) {
        return switch (o.kind()) {
            case TRIGGER -> {
                // names and descs are parallel lists, entry i of one describing entry i of the
                // other; registered triggers come first in registry order, then aliases sorted by
                // name so the output is stable.
                List<String> names = new ArrayList<>();
                List<String> descs = new ArrayList<>();
                for (TriggerType t : triggers.all()) {
                    names.add(t.name());
                    descs.add(t.description());
                }
                RuleLoader.TRIGGER_ALIASES.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey()).forEach(e -> {
                            names.add(e.getKey());
                            descs.add("Alias de " + e.getValue() + " (ConditionalEvents).");
                        });
                // enumDescriptions and markdownEnumDescriptions are non-standard keywords for
                // editor hover text that draft-07 validators ignore; both get the same list.
                yield map("type", "string", "enum", names,
                        "enumDescriptions", descs, "markdownEnumDescriptions", descs);
            }
            // Booleans and counts also accept a ${param} placeholder, replaced at load time.
            case BOOLEAN -> map("anyOf", List.of(map("type", "boolean"), param()));
            case INTEGER -> map("anyOf", List.of(map("type", "integer", "minimum", 0), param()));
            case TEXT -> map("type", "string");
            case TEXTS -> ref("texts");
            // Each of the option's values passes both as written and in upper case.
            case ENUM -> map("type", "string", "enum", bothCases(o.values()));
            case DURATION -> ref("duration");
            // Either one of the option's named values, in either case, or a duration.
            case RESET -> map("anyOf", List.of(map("type", "string", "enum", bothCases(o.values())),
                    ref("duration")));
            case TIMES -> {
                // Accepts one time or a list, e.g. "7:00" or ["7:00", "19:30"].
                Map<String, Object> t = map("type", "string", "pattern", TIME);
                yield map("anyOf", List.of(t, map("type", "array", "items", t)));
            }
            case CONDITIONS -> ref("conditions");
            case ACTIONS -> ref("actions");
            case COMMAND -> {
                // A command is either a bare name of 1–32 letters, digits, _ or -, or an object
                // whose keys come from COMMAND_KEYS and where name is required.
                Map<String, Object> keys = new LinkedHashMap<>();
                RuleOptions.COMMAND_KEYS.forEach((key, d) -> {
                    // tab is typed only as an array; its items are not checked.
                    Map<String, Object> sub = new LinkedHashMap<>(switch (key) {
                        case "name" -> map("type", "string", "pattern", "^[A-Za-z0-9_\\-]{1,32}$");
                        case "aliases" -> map("type", "array", "items", map("type", "string"));
                        case "tab" -> map("type", "array");
                        default -> map("type", "string");
                    });
                    sub.put("description", d);
                    keys.put(key, sub);
                });
                yield map("anyOf",
                        List.of(map("type", "string", "pattern", "^[A-Za-z0-9_\\-]{1,32}$"),
                                map("type", "object", "properties", keys, "required", List.of("name"),
                                        "additionalProperties", false)));
            }
            case BUDGET -> ref("budget");
            case LIST -> map("type", "array", "items", map("type", "string"));
            case TESTS -> map("type", "array", "items", ref("test"));
            case PARAMS -> map("type", "object",
                    "propertyNames", map("pattern", "^[A-Za-z0-9_\\-]+$"));
            case COST -> {
                // A cost needs at least one entry, so an empty map fails; any key other than
                // money, levels, exp, items, pvar.<name> or gvar.<name> fails too.
                Map<String, String> k = RuleOptions.COST_KEYS;
                // An amount is a number strictly above zero, so 0 is rejected, or an expression.
                // This one map is reused for several keys; with() copies it each time, so their
                // descriptions stay separate.
                Map<String, Object> amount = map("anyOf", List.of(
                        map("type", "number", "exclusiveMinimum", 0), ref("expression")));
                // Text with no semicolon before the first one, optionally followed by ; and more
                // text: "gold" and "gold;3" match, "gold;" does not.
                Map<String, Object> item = map("type", "string", "pattern", "^[^;]+(;.+)?$");
                yield map("type", "object", "properties", map(
                                "money", with(amount, k.get("money")),
                                "levels", with(amount, k.get("levels")),
                                "exp", with(amount, k.get("exp")),
                                "items", map("description", k.get("items"), "anyOf",
                                        List.of(item, map("type", "array", "items", item)))),
                        "patternProperties", map("^(pvar|gvar)\\.[A-Za-z0-9_\\-]+$",
                                with(amount, k.get("pvar.<nombre>"))),
                        "additionalProperties", false, "minProperties", 1);
            }
            case MENU -> ref("menu");
        };
    }

    /** Los valores tal cual y además en mayúsculas. */
    private static List<String> bothCases(List<String> values) {
        // Example: [a, b] becomes [a, b, A, B]; the originals keep their order and come first.
        // Locale.ROOT keeps the upper-casing independent of the machine's default locale.
        List<String> out = new ArrayList<>(values);
        for (String v : values) out.add(v.toUpperCase(Locale.ROOT));
        return out;
    }

    // ───────────────────────── expresiones ─────────────────────────

    /** La descripción de las expresiones del lenguaje, desde {@link Functions}. */
    static String expressionHelp() {
        // Signatures are listed in the order Functions.all() returns them, joined with commas, so
        // the help text changes whenever a function is registered.
        List<String> sigs = new ArrayList<>();
        for (Functions.Def d : Functions.all()) sigs.add(d.signature());
        return "Expresión de OmniEvents (el editor no la revisa: usa /omni validate). "
                + "Operadores: && || ! == != < <= > >= ~= contains startsWith endsWith matches in, "
                + "+ - * / %, c ? a : b. Variables: var.x, pvar.x, gvar.x. Funciones: "
                + String.join(", ", sigs) + ".";
    }

    private static Map<String, Object> expression() {
        // Number and boolean are allowed because YAML reads an unquoted expression such as 5 or
        // true as a number or boolean.
        return map("type", List.of("string", "number", "boolean"), "description", expressionHelp());
    }

    // ───────────────────────── condiciones y tests ─────────────────────────

    private static Map<String, Object> condition() {
        // Three shapes are accepted: a bare expression, a map with expr, or a map with any and of;
        // both map shapes may add deny.
        Map<String, String> k = RuleOptions.CONDITION_KEYS;
        // Las formas largas admiten deny.
        Map<String, Object> expr = map("type", "object", "properties",
                map("expr", with(ref("expression"), k.get("expr")),
                        "deny", with(ref("actions"), k.get("deny"))),
                "required", List.of("expr"), "additionalProperties", false);
        // any is an integer of at least 1 and of a non-empty list; of refers back to condition, so
        // groups can nest.
        Map<String, Object> any = map("type", "object", "properties",
                map("any", map("type", "integer", "minimum", 1, "description", k.get("any")),
                        "of", map("type", "array", "minItems", 1, "items", ref("condition"),
                                "description", k.get("of")),
                        "deny", with(ref("actions"), k.get("deny"))),
                "required", List.of("any", "of"), "additionalProperties", false);
        return map("description",
                "Una condición: una expresión, o un mapa con expr o any + of, y deny opcional.",
                "anyOf", List.of(ref("expression"), expr, any));
    }

    /** Un test: un escenario descrito en YAML con lo que se espera que pase. */
    private static Map<String, Object> test() {
        // A test requires only expect; given is an unconstrained object and seed an integer.
        Map<String, String> t = RuleOptions.TEST_KEYS;
        Map<String, String> e = RuleOptions.EXPECT_KEYS;
        // branch takes a fixed set of names, or deny followed by a space and any text, e.g. "deny
        // vip". Besides its fixed keys, expect accepts variable checks such as pvar.coins,
        // gvar.round or var.x, and any key ending in .data.<field> with no dot or space in the
        // field.
        Map<String, Object> expect = map("type", "object",
                "description", t.get("expect"),
                "properties", map(
                        "fired", map("type", "boolean", "description", e.get("fired")),
                        "branch", map("type", "string",
                                "pattern", "^(actions|else|deny|deny .+|none|on_enter|on_cost_fail)$",
                                "description", e.get("branch")),
                        "messages", with(ref("texts"), e.get("messages")),
                        "commands", with(ref("texts"), e.get("commands")),
                        "actions", with(ref("texts"), e.get("actions")),
                        "cancelled", map("type", "boolean", "description", e.get("cancelled")),
                        "assert", map("description", e.get("assert"), "anyOf",
                                List.of(ref("expression"),
                                        map("type", "array", "items", ref("expression"))))),
                "patternProperties", map(
                        "^((pvar|gvar|var)\\.[A-Za-z0-9_\\-]+|.+\\.data\\.[^.\\s]+)$",
                        map("description", "Valor esperado de la variable al terminar "
                                + "(null: que no exista).")),
                "additionalProperties", false);
        return map("type", "object",
                "description", RuleOptions.all().get("tests").description(),
                "properties", map(
                        "name", map("type", "string", "description", t.get("name")),
                        "given", map("type", "object", "description", t.get("given")),
                        "expect", expect,
                        "seed", map("type", "integer", "description", t.get("seed"))),
                "required", List.of("expect"),
                "additionalProperties", false);
    }

    // ───────────────────────── acciones ─────────────────────────

    private static Map<String, Object> action(Actions actions) {
        // The first branch is the short string form; then come one object form per registered
        // action and one per alias, in that order.
        List<Object> branches = new ArrayList<>();
        branches.add(map("type", "string", "pattern", shortForm(actions),
                "description", "Forma corta: \"tipo: valor\" (p. ej. \"message: hola\" o \"cancel\")."));
        // Registered actions keep the order of actions.names(); aliases follow, sorted by name for
        // stable output, and an alias whose target action is not registered is left out.
        for (String name : actions.names()) {
            branches.add(actionObject(name, name, actions, actions.doc(name).description()));
        }
        // Los alias se exponen como entrada propia: heredan la doc de la acción real.
        ActionParser.ALIASES.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .filter(e -> actions.has(e.getValue()))
                .forEach(e -> branches.add(actionObject(e.getKey(), e.getValue(), actions,
                        "Alias de " + e.getValue() + " (ConditionalEvents). "
                                + actions.doc(e.getValue()).description())));
        return map("description",
                "Una acción: un texto \"tipo: valor\" o un mapa con la acción y sus modificadores"
                        + " (to, where, chance, when).",
                "anyOf", branches);
    }

    /** La forma corta: un prefijo de destino opcional, el nombre de la acción y un valor opcional. */
    private static String shortForm(Actions actions) {
        // Canonical names first, then alias names sorted, all joined into one alternation.
        List<String> names = new ArrayList<>(actions.names());
        ActionParser.ALIASES.keySet().stream().sorted().forEach(names::add);
        List<String> pre = new ArrayList<>(ActionParser.CE_TARGET_PREFIXES);
        pre.sort(null); // determinista
        // to_all y to_target van solos; los demás prefijos llevan un argumento hasta el siguiente ":".
        List<String> simple = new ArrayList<>(), param = new ArrayList<>();
        // Splits the sorted prefixes: to_all and to_target take no argument, every other prefix
        // takes one that runs up to the next colon.
        for (String p : pre) {
            (!p.equals("to_all") && !p.equals("to_target") ? param : simple).add(p);
        }
        // Example: "to_all: message: hi" matches as simple prefix, name and ":" tail; with a
        // parameterised prefix p, "p: arg: cancel" matches as prefix, argument and name. The
        // [\s\S]* tail lets the value span lines.
        return "^\\s*(?:(?:" + String.join("|", simple) + ")\\s*:\\s*|(?:" + String.join("|", param)
                + ")\\s*:[^:]*:\\s*)?(?:" + String.join("|", names) + ")\\s*(?::[\\s\\S]*)?$";
    }

    private static Map<String, Object> actionObject(String key, String canonical, Actions actions,
                                                    String description) {
        // The doc is always looked up under the canonical name, so an alias reuses the value
        // shape, keys and flow status of its target while its property key stays the alias.
        Actions.Doc d = actions.doc(canonical);
        Map<String, Object> props = new LinkedHashMap<>();
        // value() builds a new map on each call, so putting the description here does not touch
        // any other action's schema.
        Map<String, Object> value = value(d);
        // A non-empty value hint from the doc is appended to the description.
        value.put("description", description
                + (d.value().isEmpty() ? "" : " Valor: " + d.value() + "."));
        props.put(key, value);
        // Extra keys of the action: then, else and do hold nested action lists, any other key a
        // string, number or boolean.
        d.keys().forEach((k, desc) -> props.put(k,
                with(ACTION_LIST_KEYS.contains(k) ? ref("actions")
                        : map("type", List.of("string", "number", "boolean")), desc)));
        // Las acciones de flujo no aceptan el modificador `to`.
        for (String m : ActionParser.MODIFIER_DOCS.keySet()) {
            // isFlow is asked of the canonical name, so an alias of a flow action loses to as
            // well.
            if (m.equals("to") && actions.isFlow(canonical)) continue;
            props.put(m, ref("modifier_" + m));
        }
        // The action's own key is required, and any key outside its doc keys and the modifiers
        // fails.
        return map("type", "object", "properties", props, "required", List.of(key),
                "additionalProperties", false);
    }

    /** El schema del valor de una acción según su forma ({@code Actions.Doc.shape()}). */
    private static Map<String, Object> value(Actions.Doc d) {
        // Built fresh on each call; SCALAR returns it directly and the other shapes embed it, so
        // callers may change the result.
        Map<String, Object> scalar = map("type", List.of("string", "number", "boolean", "null"));
        // The switch has no default, so a new shape needs a case here or compilation stops.
        return switch (d.shape()) {
            case SCALAR -> scalar;
            case ITEM, CALL -> {
                // The value is either a scalar or a closed map of the doc's value keys; an empty
                // map() schema accepts any value for keys other than args.
                Map<String, Object> keys = new LinkedHashMap<>();
                // args toma un mapa de expresiones; el resto de claves solo lleva su descripción.
                d.valueKeys().forEach((k, desc) -> keys.put(k,
                        with(k.equals("args")
                                ? map("type", "object", "additionalProperties", ref("expression"))
                                : map(), desc)));
                yield map("anyOf", List.of(scalar,
                        map("type", "object", "properties", keys, "additionalProperties", false)));
            }
            case BRANCHES -> {
                Map<String, Object> keys = new LinkedHashMap<>();
                d.valueKeys().forEach((k, desc) -> keys.put(k,
                        with(k.equals("do") ? ref("actions")
                                : map("type", "number", "minimum", 0), desc)));
                // At least one branch; each is a map whose do key holds actions and whose other
                // keys are non-negative numbers.
                yield map("type", "array", "minItems", 1,
                        "items", map("type", "object", "properties", keys,
                                "additionalProperties", false));
            }
        };
    }

    // ───────────────────────── helpers ─────────────────────────

    private static Map<String, Object> ref(String def) {
        // A JSON pointer into the root definitions block: ref("action") gives {"$ref":
        // "#/definitions/action"}.
        return map("$ref", "#/definitions/" + def);
    }

    /** Copia el schema con una descripción; un $ref se envuelve en allOf para no ir junto a ella. */
    private static Map<String, Object> with(Map<String, Object> schema, String description) {
        // In draft-07 keywords beside a $ref are ignored, hence the allOf wrapper. Otherwise the
        // copy is shallow: nested maps and lists stay shared with the input, but the input itself
        // never gains a description.
        Map<String, Object> m = schema.containsKey("$ref")
                ? map("allOf", List.of(schema)) : new LinkedHashMap<>(schema);
        m.put("description", description);
        return m;
    }

    /**
     * Builds an ordered map from alternating keys and values; kv must have an even length and
     * every key position must hold a String, or the loop throws. A repeated key keeps the later
     * value, and map() with no arguments is the empty schema that accepts anything.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
