/*
 * Builds the human-readable Markdown reference from the same catalogues the schema uses: rule
 * options and their key tables, the trigger registry, the action registry with its docs, both
 * alias maps, and the function list. A single StringBuilder in generate receives each section in a
 * fixed order, and small helpers format the text: md escapes "<", cell also escapes "|" for table
 * cells, code joins names in backticks, capital uppercases headings and listItem turns a YAML
 * example into a list entry. Rows keep the iteration order of their source, except that alias
 * lists are sorted by name and action groups follow GROUPS.
 */
package dev.leo.omnievents.schema;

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
import java.util.Map;
import java.util.TreeMap;

/**
 * Referencia para humanos en Markdown, generada del mismo catálogo de opciones,
 * disparadores, acciones y funciones que el esquema.
 */
public final class ReferenceGenerator {
    /**
     * Only static members are used, so no instance is ever created.
     */
    private ReferenceGenerator() {}

    /**
     * Only triggers and actions come in as arguments; RuleOptions, Functions,
     * RuleLoader.TRIGGER_ALIASES and ActionParser are read statically. The whole document is
     * returned as one string.
     */
    public static String generate(Triggers triggers, Actions actions) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Referencia de OmniEvents\n\n")
                .append("> Generada del código con `./gradlew :omnievents:schema` (o `/omni schema` en el servidor): no se edita a mano.\n")
                .append("> Una prueba falla si queda desactualizada. Guía y ejemplos: [README](../../plugins/omnievents/README.md).\n\n");

        // The URL goes into a yaml-language-server modeline inside the example block, so an editor
        // that honours the modeline validates rule files against the generated schema.
        String schemaUrl = "https://raw.githubusercontent.com/usuario-ejemplo/repo-ejemplo/main/docs/omnievents/omnievents.schema.json";
        sb.append("Autocompletado y errores en VS Code (extensión YAML de Red Hat): pon esta línea al inicio de cada archivo de reglas.\n\n")
                .append("```yaml\n# yaml-language-server: $schema=").append(schemaUrl).append("\n```\n\n")
                .append("El editor revisa opciones, disparadores, acciones y la forma de las condiciones; las expresiones, los materiales, ")
                .append("los sonidos y los efectos se revisan con `/omni validate`. Los nombres van en minúsculas.\n\n");

        // These anchors must match the lowercased section headings written below, as must the
        // "#menús" link that kind writes for MENU options. Renaming a heading without updating
        // them breaks the links.
        sb.append("Contenido: [opciones de una regla](#opciones-de-una-regla) · [menús](#menús) · [paquetes y plantillas](#paquetes-y-plantillas) · [condiciones](#condiciones) · ")
                .append("[disparadores](#disparadores) · [acciones](#acciones) · [funciones](#funciones)\n\n");

        sb.append("## Opciones de una regla\n")
                .append("| Opción | Valor | Disparador | Qué hace |\n|---|---|---|---|\n");
        for (RuleOptions.Option o : RuleOptions.all().values()) {
            sb.append("| `").append(o.name()).append("` | ").append(kind(o))
                    .append(" | ").append(o.trigger() == null ? "todos" : "`" + o.trigger() + "`")
                    .append(" | ").append(cell(o.description())).append(" |\n");
        }
        sb.append("\nBloque `command` (para `trigger: command`):\n\n| Clave | Qué hace |\n|---|---|\n");
        // Each key table turns a key → description map into rows. Descriptions pass through cell,
        // so a "|" inside the text does not split the row into extra columns.
        RuleOptions.COMMAND_KEYS.forEach((k, d) -> sb.append("| `").append(k).append("` | ").append(cell(d)).append(" |\n"));

        sb.append("\nClaves de `cost` (spec 012; todo o nada, con `on_cost_fail` si algo no alcanza):\n\n")
                .append("| Clave | Qué cobra |\n|---|---|\n");
        RuleOptions.COST_KEYS.forEach((k, d) -> sb.append("| `").append(k).append("` | ").append(cell(d)).append(" |\n"));

        sb.append("\nCada caso de `tests` (spec 010; corren con `/omni test` y al cargar):\n\n")
                .append("| Clave | Qué hace |\n|---|---|\n");
        RuleOptions.TEST_KEYS.forEach((k, d) -> sb.append("| `").append(k).append("` | ").append(cell(d)).append(" |\n"));
        sb.append("\nClaves de `expect` (además, variables: `pvar.x`, `gvar.x`, `var.x`, `block.data.x`; `null` = que no exista):\n\n")
                .append("| Clave | Qué hace |\n|---|---|\n");
        RuleOptions.EXPECT_KEYS.forEach((k, d) -> sb.append("| `").append(k).append("` | ").append(cell(d)).append(" |\n"));

        sb.append("\n## Menús\n")
                .append("Una entrada con `menu:` (en vez de `trigger:`) es un menú de inventario (spec 013). Se abre con la acción ")
                .append("`open_menu` y cada clic es un cuerpo de regla (`conditions`, `cost`, `cooldown`, `actions`, `tests`…) con el disparador ")
                .append("`menu_click`: se llama como su ruta (`tienda.menu.items.espada.click`). Con Floodgate, a un jugador de Bedrock se le muestra ")
                .append("como un formulario de botones.\n\n| Clave de `menu` | Qué hace |\n|---|---|\n");
        RuleOptions.MENU_KEYS.forEach((k, d) -> sb.append("| `").append(k).append("` | ").append(cell(d)).append(" |\n"));
        sb.append("\n| Clave de un ítem (`menu.items.<nombre>`) | Qué hace |\n|---|---|\n");
        RuleOptions.MENU_ITEM_KEYS.forEach((k, d) -> sb.append("| `").append(k).append("` | ").append(cell(d)).append(" |\n"));
        // Click keys share the item table and are told apart only by the "<clic>." prefix on the
        // key.
        RuleOptions.CLICK_KEYS.forEach((k, d) -> sb.append("| `<clic>.").append(k).append("` | ").append(cell(d)).append(" |\n"));
        sb.append("\n| Clave de `bedrock` | Dónde | Qué hace |\n|---|---|---|\n");
        // Menu-level and item-level bedrock keys share one table; the middle column records which
        // level each key belongs to.
        RuleOptions.MENU_BEDROCK_KEYS.forEach((k, d) -> sb.append("| `").append(k).append("` | menú | ").append(cell(d)).append(" |\n"));
        RuleOptions.ITEM_BEDROCK_KEYS.forEach((k, d) -> sb.append("| `").append(k).append("` | ítem | ").append(cell(d)).append(" |\n"));

        sb.append("\n## Paquetes y plantillas\n")
                .append("Una carpeta de `rules/` con un `pack.yml` es un paquete (spec 011): sus reglas se llaman ")
                .append("`paquete:regla` y, desde ellas, un nombre sin paquete (`call`, `cooldown()`, `uses()`, `in_state()`, `extends`) se busca ")
                .append("primero en el paquete y luego entre las globales. `${nombre}` en los textos de una regla de un paquete, que usa `extends` ")
                .append("o que declara `params` se reemplaza al cargar con `with`, `params` de la regla y de sus plantillas, y `params` del paquete, ")
                .append("en ese orden; `\\${` deja `${`. Esquema de `pack.yml`: `")
                .append("https://raw.githubusercontent.com/usuario-ejemplo/repo-ejemplo/main/docs/omnievents/omnievents-pack.schema.json")
                .append("`.\n\n| Clave de `pack.yml` | Qué hace |\n|---|---|\n");
        RuleOptions.PACK_KEYS.forEach((k, d) -> sb.append("| `").append(k).append("` | ").append(cell(d)).append(" |\n"));
        sb.append("\nClaves de `requires`:\n\n| Clave | Qué hace |\n|---|---|\n");
        RuleOptions.REQUIRES_KEYS.forEach((k, d) -> sb.append("| `").append(k).append("` | ").append(cell(d)).append(" |\n"));
        // This pack example is fixed text, so nothing here checks it against PACK_KEYS or the
        // other key tables.
        sb.append("\n```yaml\n# rules/recompensas/pack.yml\nversion: 1.1.0\nparams: { moneda: pvar.monedas }\nmigrations:\n  \"1.1.0\":\n    - log: \"recompensas {var.from} → {var.to}\"\n")
                .append("# rules/recompensas/reglas.yml → recompensas:base (plantilla) y recompensas:diaria\n")
                .append("base:\n  template: true\n  params: { cantidad: 1 }\n  trigger: command\n  actions:\n    - set: \"${moneda} += ${cantidad}\"\n")
                .append("diaria:\n  extends: base\n  with: { cantidad: 50 }\n  command: diaria\n```\n");

        sb.append("\n## Condiciones\n")
                .append("Cada elemento de `conditions` es una expresión, o un mapa con estas claves:\n\n| Clave | Qué hace |\n|---|---|\n");
        RuleOptions.CONDITION_KEYS.forEach((k, d) -> sb.append("| `").append(k).append("` | ").append(cell(d)).append(" |\n"));
        sb.append("\n```yaml\nconditions:\n  - \"player != null\"\n  - expr: \"player.level >= 5\"\n    deny:\n      - message: \"<red>Necesitas nivel 5.\"\n")
                .append("  - any: 2\n    of: [\"perm('omnievents.vip')\", \"has_item('EMERALD', 1)\", \"player.world.time > 12000\"]\n```\n");

        sb.append("\n## Disparadores\n")
                .append("Raíces que todos ofrecen además de las suyas: ").append(code(Triggers.COMMON_ROOTS)).append(".\n");
        // LinkedHashMap keeps trigger groups in the order each group first appears in
        // triggers.all(). Triggers inside a group keep their registry order.
        Map<String, List<TriggerType>> byGroup = new LinkedHashMap<>();
        for (TriggerType t : triggers.all()) byGroup.computeIfAbsent(t.group(), g -> new ArrayList<>()).add(t);
        byGroup.forEach((g, list) -> {
            sb.append("\n### ").append(capital(g)).append("\n").append("| Disparador | Raíces | Qué es |\n|---|---|---|\n");
            for (TriggerType t : list) {
                List<String> notes = new ArrayList<>();
                // Cancellable and async flags become an italic suffix after the description; when
                // neither is set, nothing is added.
                if (t.cancellable()) notes.add("se puede cancelar");
                if (t.async()) notes.add("asíncrono");
                // roots() is copied into a new list because code takes a List.
                sb.append("| `").append(t.name()).append("` | ").append(code(new ArrayList<>(t.roots())))
                        .append(" | ").append(cell(t.description()))
                        .append(notes.isEmpty() ? "" : " *(" + String.join(", ", notes) + ")*")
                        .append(" |\n");
            }
        });
        sb.append("\nAlias: ");
        List<String> ta = new ArrayList<>();
        // Copying the aliases into a TreeMap sorts them by alias name, so the line does not depend
        // on the iteration order of the source map.
        new TreeMap<>(RuleLoader.TRIGGER_ALIASES).forEach((k, v) -> ta.add("`" + k + "` → `" + v + "`"));
        sb.append(String.join(", ", ta)).append(".\n");

        sb.append("\n## Acciones\n")
                .append("Dos formas equivalentes: `- message: hola` (mapa) o `- \"message: hola\"` (texto). Modificadores de cualquier acción ")
                .append("(salvo `to` en las de flujo):\n\n| Modificador | Qué hace |\n|---|---|\n");
        ActionParser.MODIFIER_DOCS.forEach((k, d) -> sb.append("| `").append(k).append("` | ").append(cell(d)).append(" |\n"));

        // Groups named in GROUPS sort by their position in it. Any other group gets GROUPS.size()
        // and sorts after them, alphabetically among itself. For example, "mundo" (4) comes before
        // "evento" (5), and "aaa" and "zeta" (both 6) follow in that order. Equal names compare as
        // 0, so a TreeMap key is shared by all actions of one group.
        Map<String, List<String>> actionsByGroup = new TreeMap<>((a, b) -> a.equals(b) ? 0
                : groupOrder(a) != groupOrder(b) ? groupOrder(a) - groupOrder(b) : a.compareTo(b));
        // Within a group, names keep the order of actions.names().
        for (String n : actions.names()) actionsByGroup.computeIfAbsent(actions.doc(n).group(), g -> new ArrayList<>()).add(n);
        actionsByGroup.forEach((g, names) -> {
            sb.append("\n### ").append(capital(g)).append("\n");
            for (String name : names) {
                Actions.Doc doc = actions.doc(name);
                // Descriptions outside tables use md rather than cell, because a "|" only needs
                // escaping inside a table row.
                sb.append("\n#### `").append(name).append("`\n").append(md(doc.description())).append("\n\n");
                if (!doc.value().isEmpty()) sb.append("Valor: ").append(md(doc.value())).append(".\n");
                if (!doc.valueKeys().isEmpty()) {
                    // Only Shape.BRANCHES gets the per-branch heading; every other shape is
                    // presented as map form.
                    sb.append(doc.shape() == Actions.Shape.BRANCHES ? "\nCada rama:\n" : "\nEn forma de mapa:\n");
                    doc.valueKeys().forEach((k, d) -> sb.append("- `").append(k).append("`: ").append(md(d)).append('\n'));
                }
                if (!doc.keys().isEmpty()) {
                    sb.append("\nClaves:\n");
                    doc.keys().forEach((k, d) -> sb.append("- `").append(k).append("`: ").append(md(d)).append('\n'));
                }
                // The example goes through listItem, so it reads as one entry of an actions list
                // inside the fenced block.
                if (!doc.example().isEmpty()) sb.append("\n```yaml\n").append(listItem(doc.example())).append("```\n");
            }
        });
        sb.append("\nAlias (de ConditionalEvents y sinónimos): ");
        List<String> aa = new ArrayList<>();
        // Action aliases are sorted by name the same way as trigger aliases.
        new TreeMap<>(ActionParser.ALIASES).forEach((k, v) -> aa.add("`" + k + "` → `" + v + "`"));
        sb.append(String.join(", ", aa)).append(".\n");

        sb.append("\n## Funciones\n")
                .append("Operadores: `&&` `||` `!` (`and` `or` `not`), `==` `!=` `<` `<=` `>` `>=`, `~=` (igual sin mayúsculas), ")
                .append("`contains` `startsWith` `endsWith` `matches` `in`, `+ - * / %`, `c ? a : b`. Variables: `var.x` (de la ejecución), ")
                .append("`pvar.x` (del jugador), `gvar.x` (global).\n\n| Función | Qué hace |\n|---|---|\n");
        // Functions are listed in the order Functions.all() returns them.
        for (Functions.Def d : Functions.all()) {
            sb.append("| `").append(d.signature()).append("` | ").append(cell(d.description())).append(" |\n");
        }
        return sb.toString();
    }

    /**
     * This fixed order applies only to action groups; trigger groups keep registry order.
     */
    private static final List<String> GROUPS = List.of("flujo", "mensajes", "comandos", "jugador", "mundo", "evento");
    /**
     * An unknown group maps to one past the last index, which places it after every listed group.
     * For example, "flujo" gives 0, "evento" gives 5 and "otro" gives 6.
     */
    private static int groupOrder(String g) { int i = GROUPS.indexOf(g); return i < 0 ? GROUPS.size() : i; }

    /**
     * The switch expression has no default, so adding a Kind constant without a case here does not
     * compile. ENUM and RESET list their allowed values in backticks, and RESET also accepts a
     * duration: values a and b give "`a`, `b` o una duración". An option with aliasOf set gets a
     * synonym note after the value description.
     */
    private static String kind(RuleOptions.Option o) {
        String k = switch (o.kind()) {
            case TRIGGER -> "disparador";
            case BOOLEAN -> "`true` / `false`";
            case INTEGER -> "entero";
            case TEXT -> "texto";
            case TEXTS -> "texto o lista";
            case ENUM, RESET -> String.join(", ", o.values().stream().map(v -> "`" + v + "`").toList())
                    + (o.kind() == RuleOptions.Kind.RESET ? " o una duración" : "");
            case DURATION -> "duración";
            case TIMES -> "`HH:mm` o lista";
            case CONDITIONS -> "condiciones";
            case ACTIONS -> "acciones";
            case COMMAND -> "nombre o mapa";
            case BUDGET -> "`0.5ms`, `200us`";
            case LIST -> "lista de nombres";
            case TESTS -> "lista de casos";
            case PARAMS -> "mapa nombre: valor";
            case COST -> "mapa (ver abajo)";
            case MENU -> "mapa (ver [menús](#menús))";
        };
        return o.aliasOf() == null ? k : k + " (sinónimo de `" + o.aliasOf() + "`)";
    }

    /**
     * The first line gets "- " and every later line gets two spaces, so the rest of the example
     * nests under the list item. For example, "a: 1\nb: 2" becomes "- a: 1\n  b: 2\n". Because
     * split drops trailing empty strings, a final newline adds no blank line. Each line ends in
     * '\n', so the closing fence starts on its own line.
     */
    private static String listItem(String yaml) {
        StringBuilder sb = new StringBuilder();
        String[] lines = yaml.split("\n");
        for (int i = 0; i < lines.length; i++) sb.append(i == 0 ? "- " : "  ").append(lines[i]).append('\n');
        return sb.toString();
    }

    /**
     * An empty list becomes an em dash so the table cell is not blank. ["a", "b"] gives "`a` `b`".
     */
    private static String code(List<String> items) {
        return items.isEmpty() ? "—" : String.join(" ", items.stream().map(s -> "`" + s + "`").toList());
    }

    /**
     * md runs first and the pipe is escaped afterwards. "a|b<c" becomes "a\|b&lt;c".
     */
    private static String cell(String s) { return md(s).replace("|", "\\|"); }
    /**
     * Only "<" is escaped, so tags such as "<red>" in descriptions show literally instead of being
     * read as HTML. ">" and "&" pass through unchanged.
     */
    private static String md(String s) { return s.replace("<", "&lt;"); }
    /**
     * The empty check avoids charAt(0) on an empty group name, which is returned as is.
     */
    private static String capital(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }
}
