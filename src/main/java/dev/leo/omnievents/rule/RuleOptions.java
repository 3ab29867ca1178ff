/*
 * Builds, once at class initialization, a fixed catalog of the keys a rule file may use. The main
 * map goes from each top-level option name to an Option record giving its value Kind, a Spanish
 * help text, its allowed words, the triggers it is limited to and the option it stands for. Plain
 * name-to-help maps cover the keys nested inside conditions, tests, costs, menus, registered
 * commands and packs. The static block fills every map through the private helpers add, values,
 * only and alias, and alias reads an entry already stored, so its target must come first. Each map
 * is a LinkedHashMap, so iteration follows registration order.
 */
package dev.leo.omnievents.rule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Vocabulario de las reglas: cada opción con su tipo y explicación.
 */
public final class RuleOptions {

    /**
     * Category of value an option takes. Each Option carries exactly one, and alias copies it from
     * its target, so a synonym always shares the kind of the option it names.
     */
    public enum Kind {
        TRIGGER, BOOLEAN, INTEGER, TEXT, TEXTS, ENUM, DURATION, RESET, TIMES, CONDITIONS, ACTIONS,
        COMMAND, BUDGET, LIST, TESTS, PARAMS, COST, MENU
    }

    /**
     * @param trigger los triggers donde vale la opción (separados por coma), null si vale siempre;
     *                aliasOf la opción de la que es sinónimo, o null.
     */
    public record Option(String name, Kind kind, String description, List<String> values,
                         String trigger, String aliasOf) {}

    /**
     * Keyed by option name, synonyms included, and filled only from the static block. Being a
     * LinkedHashMap, a second put under an existing name would replace the entry but keep its
     * first position.
     */
    private static final Map<String, Option> OPTIONS = new LinkedHashMap<>();

    /** Claves de una condición expandida, y su explicación. */
    public static final Map<String, String> CONDITION_KEYS = new LinkedHashMap<>();

    /** Claves de un caso en tests y de su expect. */
    public static final Map<String, String> TEST_KEYS = new LinkedHashMap<>();
    /**
     * Keys allowed inside a test case's expect map, the value of the expect key listed in
     * TEST_KEYS.
     */
    public static final Map<String, String> EXPECT_KEYS = new LinkedHashMap<>();

    /** Claves de un comando registrado. */
    public static final Map<String, String> COMMAND_KEYS = new LinkedHashMap<>();

    /** Claves de un costo. */
    public static final Map<String, String> COST_KEYS = new LinkedHashMap<>();

    /** Claves de un menú, sus ítems, la vista Bedrock, cada ítem y cada clic. */
    public static final Map<String, String> MENU_KEYS = new LinkedHashMap<>();
    /**
     * Keys of each entry under a menu's items key.
     */
    public static final Map<String, String> MENU_ITEM_KEYS = new LinkedHashMap<>();
    /**
     * Keys under a menu's own bedrock key.
     */
    public static final Map<String, String> MENU_BEDROCK_KEYS = new LinkedHashMap<>();
    /**
     * Keys under an item's bedrock key, as opposed to the menu-level one above.
     */
    public static final Map<String, String> ITEM_BEDROCK_KEYS = new LinkedHashMap<>();
    /**
     * Holds the single key close for click bodies.
     */
    public static final Map<String, String> CLICK_KEYS = new LinkedHashMap<>();

    /** Claves de un paquete y de sus requisitos. */
    public static final Map<String, String> PACK_KEYS = new LinkedHashMap<>();
    /**
     * Keys of a pack's requires map, the value of requires in PACK_KEYS.
     */
    public static final Map<String, String> REQUIRES_KEYS = new LinkedHashMap<>();

    static {
        // Registration order here is the order in which all() and names() iterate the options.
        add("trigger", Kind.TRIGGER, "Disparador: el evento que hace correr la regla "
                + "(/omni triggers los lista).");
        // alias must follow the add of its target: it looks up trigger in OPTIONS, and a missing
        // target would make target.kind() throw a NullPointerException while the class
        // initializes. The stored entry is type, kind TRIGGER, description prefixed with "Sinónimo
        // de trigger. ", aliasOf trigger.
        alias("type", "trigger");
        add("description", Kind.TEXT, "Nota libre para quien lee la regla; el plugin no la usa.");
        add("enabled", Kind.BOOLEAN, "false apaga la regla sin borrarla.");
        // values stores the allowed words in the order given, here six listener priorities.
        values("priority", Kind.ENUM, "Prioridad del oyente de Bukkit (normal por defecto).",
                "lowest", "low", "normal", "high", "highest", "monitor");
        add("ignore_cancelled", Kind.BOOLEAN,
                "true: no corre si otro plugin ya canceló el evento.");
        add("worlds", Kind.TEXTS, "Mundo o lista de mundos donde corre la regla (sin la opción, en todos).");
        add("permission", Kind.TEXT, "Permiso que necesita el jugador para que la regla corra.");
        add("bypass_permission", Kind.TEXT,
                "Con este permiso, la regla ignora al jugador (no corre para él).");
        // Placed right after bypass_permission, so the synonym also sits next to it in iteration
        // order.
        alias("ignore_with_permission", "bypass_permission");
        add("conditions", Kind.CONDITIONS,
                "Una condición o una lista (todas deben cumplirse). Cada una es una expresión, o un "
                        + "mapa con expr o any + of y su propio deny.");
        // if and then below both point at options registered on the lines just before them, as
        // alias requires.
        alias("if", "conditions");
        add("actions", Kind.ACTIONS, "Acciones que corren si se cumplen las condiciones.");
        alias("then", "actions");
        add("else", Kind.ACTIONS, "Acciones que corren si falla una condición sin deny.");
        add("cooldown", Kind.DURATION, "Enfriamiento entre usos: 30s, 5m, 1h30m, 2d, 20t (ticks) "
                + "o un número de segundos.");
        // Five accepted words for two scopes: English and Spanish spellings, plus server and
        // servidor next to global.
        values("cooldown_scope", Kind.ENUM,
                "player (por jugador, por defecto) o global (uno para todo el servidor).",
                "player", "jugador", "global", "server", "servidor");
        add("on_cooldown", Kind.ACTIONS,
                "Acciones si la regla está en enfriamiento (var.cooldown_left tiene los segundos "
                        + "que faltan).");
        add("cooldown_bypass", Kind.TEXT,
                "Permiso que salta el enfriamiento de esta regla (spec 014); sin la opción, "
                        + "omnievents.bypasscooldown.<regla>. Solo cuenta si está dado al jugador (a un "
                        + "OP sin él no lo salta; eso es cooldown-bypass-op).");
        // Plain INTEGER with no allowed-word list; the 0 meaning lives only in the help text.
        add("limit", Kind.INTEGER, "Usos máximos (0 = sin límite).");
        add("one_time", Kind.BOOLEAN, "true equivale a limit: 1 (el one_time de ConditionalEvents).");
        values("limit_scope", Kind.ENUM, "player (por jugador, por defecto) o global.",
                "player", "jugador", "global", "server", "servidor");
        // RESET kind whose word list holds only the named periods in both languages; the help text
        // also admits a duration such as 12h, so values is not every input it describes.
        values("limit_reset", Kind.RESET,
                "Cuándo se reinician los usos: never, daily, weekly, monthly o una duración (12h).",
                "never", "nunca", "daily", "diario", "weekly", "semanal", "monthly", "mensual");
        add("on_limit", Kind.ACTIONS, "Acciones si ya no quedan usos.");
        add("cost", Kind.COST, "Lo que cuesta la regla, todo o nada: money (Vault), levels, exp, "
                + "items y variables pvar.x o gvar.x. Se cobra después de las condiciones, el límite "
                + "y el enfriamiento; si algo no alcanza no se cobra nada ni cuenta el uso.");
        add("on_cost_fail", Kind.ACTIONS, "Acciones si el costo no alcanza o un cobro falla (lo "
                + "cobrado se devuelve). var.cost_missing dice qué falta; var.cost_missing_list, "
                + "las claves.");
        // Top-level marker for a menu entry; the keys allowed inside it are described by
        // MENU_KEYS.
        add("menu", Kind.MENU, "Esta entrada es un menú de inventario (spec 013) en vez de una "
                + "regla: title, rows, items con sus clics… Se abre con open_menu; a Bedrock, con "
                + "Floodgate, como formulario de botones.");
        // The keys of each test case are in TEST_KEYS and those of its expect map in EXPECT_KEYS.
        add("tests", Kind.TESTS, "Pruebas de la regla: casos con given (el contexto falso) y "
                + "expect (lo esperado). Corren con /omni test y al cargar, sin efectos.");
        add("template", Kind.BOOLEAN, "true: la regla es una plantilla; no corre sola (no necesita "
                + "trigger) y otras la usan con extends.");
        add("extends", Kind.TEXT, "Plantilla de la que hereda (template: true): copia sus claves "
                + "y las que escribe esta regla las reemplazan enteras. En un paquete busca primero "
                + "en el paquete; paquete:plantilla es absoluto.");
        add("with", Kind.PARAMS, "Valores de los parámetros ${nombre} para la plantilla de extends "
                + "(ganan a los params de la plantilla y del paquete).");
        add("params", Kind.PARAMS, "Valores por defecto de los parámetros ${nombre} de esta regla "
                + "o plantilla.");
        add("budget", Kind.BUDGET, "Presupuesto de tiempo por disparo: 0.5ms o 200us. Avisa en "
                + "consola si el promedio reciente lo pasa.");
        // From here on options are registered with only, so their trigger field is set; every
        // option above has a null trigger and counts for any trigger.
        only("timer", "every", Kind.DURATION, "Cada cuánto corre el timer (10s, 5m; mínimo 1 tick).");
        only("timer", "repetitive_time", Kind.INTEGER,
                "Ticks entre ejecuciones (forma de ConditionalEvents; mejor every).");
        // The trigger string is stored exactly as written, "timer, state", with a space after the
        // comma, so splitting on the comma alone would leave a leading space on state.
        only("timer, state", "per_player", Kind.BOOLEAN,
                "true (por defecto): una ejecución (o un estado) por cada jugador conectado; false: "
                        + "una sola, sin jugador.");
        only("clock", "at", Kind.TIMES,
                "Hora u horas del día, HH:mm (\"08:00\" o [\"08:00\", \"20:30\"]).");
        only("clock", "timezone", Kind.TEXT,
                "Zona horaria de at (p. ej. America/Mexico_City); por defecto, la del servidor.");
        // The option name equals its trigger name; the map form's keys are described by
        // COMMAND_KEYS.
        only("command", "command", Kind.COMMAND,
                "El comando real que registra la regla: un nombre, o un mapa con name, aliases, "
                        + "permission, description, usage y tab.");
        // Reuses the CONDITIONS kind of the general conditions option, but only for the state
        // trigger.
        only("state", "when", Kind.CONDITIONS, "El estado: una expresión o una lista de condiciones "
                + "(todas). Se revisa solo cuando puede haber cambiado.");
        only("state", "on_enter", Kind.ACTIONS, "Acciones cuando when pasa a ser verdad (una vez; "
                + "pasan por permiso, límite y enfriamiento).");
        only("state", "on_exit", Kind.ACTIONS, "Acciones cuando when deja de ser verdad, si corrió "
                + "su on_enter (var.state_seconds: cuánto duró).");
        only("state", "check_every", Kind.DURATION, "Respaldo por intervalo para lo que no se puede "
                + "deducir (placeholders, perm(), la hora): 5s, 1m.");
        only("state", "watch", Kind.TEXTS,
                "Disparadores extra que hacen revisar el estado (p. ej. [player_interact]).");
        // only with trailing arguments gives a trigger-limited ENUM, here with the two words enter
        // and silent.
        only("state", "initial", Kind.ENUM, "Al entrar al servidor con el estado ya verdadero: enter "
                + "(corre on_enter, por defecto) o silent.", "enter", "silent");
        only("var_expire", "variables", Kind.TEXTS,
                "Variables que hacen correr la regla (p. ej. [racha, bono]); sin la opción, todas.");
        only("custom", "event", Kind.TEXT,
                "Nombre completo de la clase del evento (p. ej. org.bukkit.event.player.PlayerEggThrowEvent).");
        only("custom", "player_from", Kind.TEXT,
                "Ruta al jugador dentro del evento (p. ej. getPlayer o entity); por defecto player o entity.");
        only("player_move", "move_mode", Kind.ENUM, "Cuándo cuenta un movimiento: block (cambia de "
                + "bloque, por defecto), chunk o any.", "block", "chunk", "any");
        // Last option registered, so it is last when all() or names() is iterated.
        only("call", "args", Kind.LIST,
                "Parámetros de la regla call; llegan como var.<nombre>.");

        // Nested-key maps hold only name to help text, with no Kind, allowed words or alias link;
        // their order is insertion order too.
        CONDITION_KEYS.put("expr", "Expresión que debe cumplirse.");
        // For an of list of three conditions, any accepts 1, 2 or 3 according to this text.
        CONDITION_KEYS.put("any", "Cuántas de las condiciones de of deben cumplirse como mínimo (entero entre 1 y el tamaño de of).");
        CONDITION_KEYS.put("of", "Condiciones del grupo any (textos o mapas; se puede anidar otro any).");
        CONDITION_KEYS.put("deny", "Acciones si esta condición es la primera que falla; reemplazan al else "
                + "de la regla. Dentro de of se ignoran.");

        // Keys of one case inside a rule's or menu's tests list.
        TEST_KEYS.put("name", "Nombre del caso (sin él: caso 1, caso 2…).");
        TEST_KEYS.put("given", "Contexto falso: rutas con puntos y su valor (block.type: DIAMOND_ORE, "
                + "player.level: 12, event.damage: 5), variables iniciales (pvar.x, gvar.x, var.x, "
                + "block.data.x), placeholders (\"%vault_eco_balance%\": 100) y, para cost y las "
                + "integraciones (spec 012), money (saldo), inventory (material: cantidad) y regions (ids).");
        TEST_KEYS.put("expect", "Lo esperado: fired, branch, variables, messages, commands, actions, "
                + "cancelled y assert.");
        TEST_KEYS.put("seed", "Semilla de random en este caso (0 por defecto): el mismo número elige "
                + "siempre la misma rama.");
        // fired, branch, messages, commands, actions, cancelled and assert are the seven expect
        // keys registered.
        EXPECT_KEYS.put("fired", "true si corrieron las acciones principales (actions, u on_enter en un state).");
        EXPECT_KEYS.put("branch", "La rama que corrió: actions, else, deny (o deny conditions[1]), "
                + "none, on_cost_fail (el costo no alcanzó) u on_enter en un state.");
        EXPECT_KEYS.put("messages", "Textos que deben aparecer, en orden y sin formato, en los mensajes "
                + "que mandaría (message, broadcast, actionbar, title…).");
        EXPECT_KEYS.put("commands", "Textos que deben aparecer, en orden, en los comandos que correría "
                + "(console, command).");
        EXPECT_KEYS.put("actions", "Acciones que correría, en orden: el tipo (give_item) o el tipo y "
                + "un texto (\"sound: LEVELUP\").");
        EXPECT_KEYS.put("cancelled", "true si cancela el evento.");
        EXPECT_KEYS.put("assert", "Expresión o lista de expresiones que deben dar verdadero al terminar "
                + "(\"pvar.d >= 10\").");

        // Each cost key maps to an amount; the help texts require amounts greater than zero.
        COST_KEYS.put("money", "Dinero de la economía de Vault (expresión, > 0). Necesita Vault y "
                + "un plugin de economía.");
        COST_KEYS.put("levels", "Niveles de experiencia (entero > 0).");
        COST_KEYS.put("exp", "Puntos de experiencia (entero > 0).");
        COST_KEYS.put("items", "Ítems por material, tengan o no nombre: \"MATERIAL;cantidad\" o una "
                + "lista de esos (sin la armadura). Al devolver, vuelven las mismas pilas.");
        // pvar.<nombre> and gvar.<nombre> are patterns with a placeholder name, not literal keys;
        // a reader matching keys has to treat the part after the dot as free.
        COST_KEYS.put("pvar.<nombre>", "Variable numérica del jugador (expresión, > 0); nula cuenta como 0.");
        COST_KEYS.put("gvar.<nombre>", "Variable numérica global (expresión, > 0); sirve también sin jugador.");

        // Several menu keys reuse rule option names (permission, conditions, else, cost, cooldown,
        // tests) but are separate entries here with menu-specific texts.
        MENU_KEYS.put("title", "Título (MiniMessage, & y {expresiones}); se evalúa al abrir (los "
                + "ítems, además, después de cada clic).");
        // Rows 1 to 6 give 9 to 54 slots, the range the slot key below counts from 0 into.
        MENU_KEYS.put("rows", "Filas del inventario, de 1 a 6 (3 por defecto).");
        MENU_KEYS.put("fill", "Material para las casillas vacías (p. ej. GRAY_STAINED_GLASS_PANE), sin nombre.");
        MENU_KEYS.put("permission", "Permiso para abrirlo; sin él no se abre.");
        MENU_KEYS.put("conditions", "Requisito para abrirlo, como las conditions de una regla "
                + "(con su deny); si falla, no se abre.");
        MENU_KEYS.put("else", "Acciones si falla una condición sin deny (el menú no se abre).");
        MENU_KEYS.put("cost", "Lo que cuesta abrirlo, todo o nada (spec 012); on_cost_fail si no "
                + "alcanza.");
        MENU_KEYS.put("on_cost_fail", "Acciones si el costo de abrir no alcanza.");
        MENU_KEYS.put("cooldown", "Enfriamiento entre aperturas.");
        MENU_KEYS.put("on_cooldown", "Acciones si se intenta abrir en enfriamiento.");
        MENU_KEYS.put("on_open", "Acciones al abrirse (después del requisito).");
        MENU_KEYS.put("on_close", "Acciones al cerrarse (el jugador lo cierra, close_menu o close: "
                + "true; no al recargar).");
        MENU_KEYS.put("bedrock", "Cómo se ve en Bedrock con Floodgate: content (texto del "
                + "formulario) y enabled (false: el inventario).");
        MENU_KEYS.put("items", "Los ítems: nombre → slot, item, view y sus clics. Si dos comparten "
                + "casilla se ve el primero visible.");
        MENU_KEYS.put("tests", "Pruebas de la apertura (given y expect, como en una regla); las de "
                + "cada clic van en el clic.");

        // slots is registered right after as a second, separate entry with its own text; unlike
        // OPTIONS synonyms it carries no link back to slot.
        MENU_ITEM_KEYS.put("slot", "Casilla (desde 0): un número, una lista o un rango \"0-8\".");
        MENU_ITEM_KEYS.put("slots", "Sinónimo de slot.");
        MENU_ITEM_KEYS.put("item", "El ítem, como en give_item: \"MATERIAL;cantidad;nombre;lore1|lore2\" "
                + "o un mapa con material, name, lore, amount, glow… Acepta {expresiones}.");
        MENU_ITEM_KEYS.put("view", "Expresión: el ítem solo se ve si da verdadero (se revisa al abrir "
                + "y después de cada clic).");
        MENU_ITEM_KEYS.put("click", "Lo que hace cualquier clic: un cuerpo de regla (conditions, "
                + "cost, cooldown, actions, tests…) sin trigger.");
        // The three click-variant keys each override click according to their help texts.
        MENU_ITEM_KEYS.put("left_click", "Clic izquierdo (gana a click). En Bedrock, si no hay click.");
        MENU_ITEM_KEYS.put("right_click", "Clic derecho (gana a click).");
        MENU_ITEM_KEYS.put("shift_click", "Shift + clic, izquierdo o derecho (gana a click).");
        MENU_ITEM_KEYS.put("bedrock", "Su botón en Bedrock: button (texto) e image (URL o ruta de textura).");
        // Keys of the menu-level bedrock map, distinct from the item-level ones in
        // ITEM_BEDROCK_KEYS.
        MENU_BEDROCK_KEYS.put("content", "Texto bajo el título del formulario ({expresiones}).");
        MENU_BEDROCK_KEYS.put("enabled", "false: a Bedrock también se le muestra el inventario (Geyser lo traduce).");
        ITEM_BEDROCK_KEYS.put("button", "Texto del botón ({expresiones}); por defecto, el nombre del ítem sin formato.");
        ITEM_BEDROCK_KEYS.put("image", "Imagen del botón: una URL (http…) o una ruta de textura (textures/items/diamond).");
        CLICK_KEYS.put("close", "true: cierra el menú después de las acciones del clic.");

        // Keys of the map form of the command option, which is limited to the command trigger.
        COMMAND_KEYS.put("name", "Nombre del comando, sin la barra (letras, números, _ y -).");
        COMMAND_KEYS.put("aliases", "Otros nombres del comando.");
        COMMAND_KEYS.put("permission", "Permiso para usarlo (sin él, no aparece en el autocompletado).");
        COMMAND_KEYS.put("description", "Descripción que muestra /help.");
        COMMAND_KEYS.put("usage", "Uso que se muestra al equivocarse.");
        COMMAND_KEYS.put("tab", "Autocompletado: una lista por argumento; \"{players}\" son los "
                + "jugadores conectados.");

        // Keys of a pack definition; its requires value is described by REQUIRES_KEYS.
        PACK_KEYS.put("name", "Nombre del paquete (por defecto, el de la carpeta): minúsculas, "
                + "números, _ y -. Sus reglas se llaman nombre:regla.");
        PACK_KEYS.put("version", "Versión del paquete, x.y.z (1.0.0 por defecto). Al subirla "
                + "corren las migrations que correspondan.");
        PACK_KEYS.put("description", "Qué hace el paquete (lo muestra /omni pack info).");
        PACK_KEYS.put("author", "Quién lo hizo.");
        PACK_KEYS.put("enabled", "false: sus reglas cargan desactivadas y no corren sus migraciones.");
        PACK_KEYS.put("params", "Parámetros de todas las reglas del paquete: ${nombre} en sus textos "
                + "se reemplaza al cargar.");
        PACK_KEYS.put("requires", "Lo que necesita para cargar: omnievents y packs, con "
                + "restricciones como \">=1.2.0, <2.0.0\".");
        PACK_KEYS.put("migrations", "Versión → acciones de servidor que corren una vez al subir a "
                + "esa versión (var.from y var.to: de qué versión a cuál).");
        // Both requires keys take version constraints in the same text form as the examples.
        REQUIRES_KEYS.put("omnievents", "Versión de OmniEvents que necesita (p. ej. \">=1.6.0\").");
        REQUIRES_KEYS.put("packs", "Otros paquetes que necesita: nombre → restricción (p. ej. "
                + "plantillas: \">=1.0.0\").");
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private RuleOptions() {
    }

    /**
     * Registers an option with no allowed words (an empty List.of()), a null trigger meaning it
     * counts for every trigger, and a null aliasOf.
     */
    private static void add(String name, Kind kind, String description) {
        OPTIONS.put(name, new Option(name, kind, description, List.of(), null, null));
    }

    /**
     * List.of copies the varargs into an immutable list and throws NullPointerException on a null
     * word.
     */
    private static void values(String name, Kind kind, String description, String... values) {
        OPTIONS.put(name, new Option(name, kind, description, List.of(values), null, null));
    }

    /** Clave de un solo trigger; puede llevar varios separados por coma. */
    private static void only(String trigger, String name, Kind kind, String description, String... values) {
        // With no trailing words values is an empty list, as for every under timer; the trigger
        // string is kept unparsed.
        OPTIONS.put(name, new Option(name, kind, description, List.of(values), trigger, null));
    }

    /**
     * Copies kind, values and trigger from the target, so a synonym of a trigger-limited option
     * would be limited to the same triggers.
     */
    private static void alias(String name, String of) {
        Option target = OPTIONS.get(of);
        OPTIONS.put(name, new Option(name, target.kind(), "Sinónimo de " + of + ". "
                + target.description(), target.values(), target.trigger(), of));
    }

    /**
     * Returns the map itself, not a copy, in registration order with synonym entries included.
     */
    public static Map<String, Option> all() {
        return OPTIONS;
    }

    /**
     * Key-set view of OPTIONS, so it holds synonym names such as type, if and then alongside the
     * main options.
     */
    public static Set<String> names() {
        return OPTIONS.keySet();
    }
}
