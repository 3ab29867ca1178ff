/*
 * Implements the /omni command. onCommand lowercases the first argument, checks it against SUBS
 * and a per-subcommand permission, then strips it along with any -s flag. It then routes to one
 * private handler per subcommand, while onTabComplete builds completions from the same table and
 * permissions. Handlers call services reached through the plugin object (rules, listeners, states,
 * data store, debugger, profiler, menus, saved items) and reply either with message keys via send
 * or with inline MiniMessage via raw, with dynamic text passed through esc. Input errors are
 * thrown as IllegalArgumentException or ExprException and turned into the 'error' message. Schema
 * writing and trace export prepare their text on the calling thread, write the file on an async
 * task, and refuse a second run while a volatile flag is set.
 */
package dev.leo.omnievents.command;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.action.ExecContext;
import dev.leo.omnievents.data.DataStore;
import dev.leo.omnievents.debug.Profiler;
import dev.leo.omnievents.debug.Stats;
import dev.leo.omnievents.debug.Trace;
import dev.leo.omnievents.expr.ExprException;
import dev.leo.omnievents.expr.Expression;
import dev.leo.omnievents.expr.Node;
import dev.leo.omnievents.expr.Scope;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.rule.Condition;
import dev.leo.omnievents.rule.Pack;
import dev.leo.omnievents.rule.Problems;
import dev.leo.omnievents.rule.Rule;
import dev.leo.omnievents.text.TextFormat;
import dev.leo.omnievents.trigger.StateService;
import dev.leo.omnievents.trigger.TriggerType;
import dev.leo.omnievents.util.Suggest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** The /omni command — thin routing over services. */
public final class OmniCommand implements TabExecutor {

    /**
     * Insertion-ordered map from subcommand name to its help text. Its keys decide which first
     * arguments onCommand accepts, and its order is the order of the help listing and of
     * first-argument tab completion.
     */
    private static final Map<String, String> SUBS = new LinkedHashMap<>();

    static {
        SUBS.put("help", "Esta ayuda");
        SUBS.put("reload", "Recarga config, mensajes y reglas");
        SUBS.put("validate", "Revisa las reglas sin aplicarlas");
        SUBS.put("list", "Lista las reglas [filtro]");
        SUBS.put("info", "Detalle de una regla");
        SUBS.put("enable", "Activa una regla [-s]");
        SUBS.put("disable", "Desactiva una regla [-s]");
        SUBS.put("debug", "Traza en vivo: <regla|all|off|export>");
        SUBS.put("check", "Revisa una regla ahora, sin efectos: <regla> [jugador]");
        SUBS.put("test", "Corre las pruebas (tests:) de las reglas, sin efectos: [regla]");
        SUBS.put("pack", "Paquetes de reglas: list|info|enable|disable <paquete>");
        SUBS.put("menu", "Menús: list | open <jugador> <menú> | close <jugador>");
        SUBS.put("run", "Dispara una regla: <regla> <jugador> [--simular]");
        SUBS.put("state", "Quién está en el estado de una regla state: <regla>");
        SUBS.put("eval", "Evalúa una expresión con tu contexto");
        SUBS.put("call", "Ejecuta una regla call: <regla> [jugador] [k=v…] [-s]");
        SUBS.put("interrupt", "Corta las esperas (delay) de una regla: <regla|*> [jugador] [-s]");
        SUBS.put("var", "Variables: get|set|del|list <jugador|global> [nombre] [valor] [--expire 10m]");
        SUBS.put("data", "Variables de un objeto: [bloque|entidad|mano]");
        SUBS.put("cooldown", "reset <regla|*> [jugador|*|global]");
        SUBS.put("limit", "reset <regla|*> [jugador|*|global]");
        SUBS.put("stats", "Rendimiento por regla, oyentes y tareas");
        SUBS.put("cpu", "Perfilador por regla, condición y acción: [on|off|reset]");
        SUBS.put("triggers", "Disparadores disponibles");
        SUBS.put("actions", "Acciones disponibles");
        SUBS.put("item", "save|delete|list <nombre>: ítems para saved:nombre");
        SUBS.put("import", "import conditionalevents");
        SUBS.put("selftest", "Autoprueba del motor en este servidor");
        SUBS.put("schema", "Escribe el esquema JSON y la referencia para el editor");
    }

    private final OmniEvents plugin;
    /**
     * Set on the server thread just before the trace writer task is scheduled and cleared in that
     * task's finally block, so export answers 'busy' while a write is pending. It is volatile
     * because it is read and written from two threads.
     */
    private volatile boolean exporting;
    /**
     * Same guard as exporting, but for schema: set before the async write is scheduled and cleared
     * in its finally block.
     */
    private volatile boolean writingSchema;

    public OmniCommand(OmniEvents plugin) {
        this.plugin = plugin;
    }

    /**
     * Every call in this class passes args as alternating placeholder name and value, e.g. send(s,
     * "rule-enabled", "rule", name); the messages service turns the key into the component that is
     * sent.
     */
    private void send(CommandSender s, String key, Object... args) {
        s.sendMessage(plugin.messages().get(key, args));
    }

    /**
     * Parses the whole string as MiniMessage markup, so any dynamic piece must already have gone
     * through esc, otherwise a rule or player name containing tags would be rendered as
     * formatting.
     */
    private static void raw(CommandSender s, String mini) {
        s.sendMessage(MiniMessage.miniMessage().deserialize(mini));
    }

    /** Escapes untrusted text before embedding it into a <minimessage> template. */
    private static String esc(Object o) {
        // Values.str first turns any object (numbers, nulls, entities) into text, and the result
        // is then escaped for embedding in a template.
        return TextFormat.escapeForMessage(Values.str(o));
    }

    /**
     * The node is omnievents.command.<sub>, e.g. omnievents.command.cooldown. This check gates
     * execution, the help listing and tab completion alike.
     */
    private static boolean allowed(CommandSender s, String sub) {
        return s.hasPermission("omnievents.command." + sub);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender s, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // No arguments falls back to help. Locale.ROOT keeps the lowercasing independent of the
        // server's default locale.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // The name is checked before permission, so a sender without permission for a real
        // subcommand gets no-permission, while a misspelled one gets unknown-subcommand.
        if (!SUBS.containsKey(sub)) {
            send(s, "unknown-subcommand", "sub", sub);
            return true;
        }
        if (!allowed(s, sub)) {
            send(s, "no-permission");
            return true;
        }
        // Drops the subcommand name. Math.min keeps the range valid when args is empty, yielding
        // an empty array; e.g. [call, greet, Alex, -s] becomes [greet, Alex, -s].
        String[] a = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        // A -s argument silences the confirmation messages.
        boolean silent = SILENT.contains(sub) && Arrays.asList(a).contains("-s");
        // Only commands listed in SILENT lose their -s tokens, and every occurrence is removed, so
        // [greet, Alex, -s] reaches the handler as [greet, Alex]. For any other subcommand, -s
        // stays an ordinary argument.
        if (silent) a = Arrays.stream(a).filter(x -> !x.equals("-s")).toArray(String[]::new);
        // Handlers report bad input by throwing. Only these two exception types become a chat
        // error here; any other exception leaves onCommand.
        try {
            switch (sub) {
                case "help" -> help(s, label);
                case "reload" -> reload(s);
                case "validate" -> validate(s);
                case "list" -> list(s, a);
                case "info" -> info(s, a);
                case "enable", "disable" -> toggle(s, a, sub.equals("enable"), silent);
                case "debug" -> debug(s, a);
                case "check" -> check(s, a);
                case "test" -> test(s, a);
                case "pack" -> pack(s, a);
                case "menu" -> menu(s, a);
                case "run" -> runRule(s, a);
                case "state" -> state(s, a);
                case "cpu" -> cpu(s, a);
                case "eval" -> eval(s, a);
                case "call" -> call(s, a, silent);
                case "interrupt" -> interrupt(s, a, silent);
                case "var" -> var(s, a);
                case "data" -> data(s, a);
                case "cooldown" -> resetUsage(s, a, true);
                case "limit" -> resetUsage(s, a, false);
                case "stats" -> stats(s);
                case "triggers" -> triggers(s);
                // Lists action names inline as one escaped, comma-separated line, in the order the
                // action registry returns them.
                case "actions" -> raw(s, "<gold>Acciones:</gold> <gray>" + esc(String.join(", ", plugin.actions().names())));
                case "item" -> item(s, a);
                case "import" -> importCe(s, a);
                case "selftest" -> selftest(s);
                case "schema" -> schema(s);
                default -> help(s, label);
            }
        } catch (ExprException | IllegalArgumentException e) {
            send(s, "error", "message", e.getMessage());
        }
        // Returning true in every path keeps Bukkit from printing the command's usage text,
        // including after an error message.
        return true;
    }

    private void help(CommandSender s, String label) {
        // The version comes from the plugin metadata and is escaped like any other dynamic text.
        raw(s, "<gold><bold>OmniEvents</bold></gold> <gray>" + esc(plugin.getPluginMeta().getVersion())
            + " · eventos condicionales");
        // Iterates SUBS in insertion order and skips subcommands the sender lacks permission for,
        // so each player sees only what they can run.
        SUBS.forEach((k, v) -> {
            if (allowed(s, k)) raw(s, "<yellow>/" + esc(label) + " " + k + "</yellow> <dark_gray>»</dark_gray> <gray>" + esc(v));
        });
    }

    private void reload(CommandSender s) {
        // Times the whole reload. Nanoseconds become milliseconds rounded to one decimal, e.g.
        // 12_345_678 ns prints as 12.3.
        long t0 = System.nanoTime();
        // Problems are logged to the console in full and then shown to the sender, where
        // showProblems caps the list.
        Problems p = plugin.reload();
        plugin.logProblems(p);
        showProblems(s, p);
        send(s, "reload-done",
            "rules", plugin.rules().all().size(),
            "errors", p.errors(), "warnings", p.warnings(),
            "ms", Values.formatNumber(Values.round((System.nanoTime() - t0) / 1_000_000.0, 1)));
    }

    private void validate(CommandSender s) {
        Problems p = plugin.validate();
        showProblems(s, p);
        send(s, p.errors() == 0 ? "validate-ok" : "validate-errors",
            "errors", p.errors(), "warnings", p.warnings());
    }

    /**
     * Shows at most 30 problems. The post-increment check trips on the 31st, which prints a
     * summary instead, e.g. 42 problems give 30 lines plus '… y 12 más'.
     */
    private void showProblems(CommandSender s, Problems p) {
        int shown = 0;
        for (Problems.Problem pr : p.all()) {
            if (shown++ >= 30) {
                raw(s, "<gray>… y " + (p.size() - 30) + " más en la consola");
                break;
            }
            // Errors get a red cross and warnings a yellow dot. The path segment appears only when
            // the problem has a non-empty path inside the file.
            raw(s, (pr.error() ? "<red>✘ " : "<yellow>• ")
                + "<white>" + esc(pr.file()) + "</white>"
                + (pr.path().isEmpty() ? "" : " <dark_gray>›</dark_gray> <aqua>" + esc(pr.path()) + "</aqua>")
                + "<gray>: " + esc(pr.message()));
        }
    }

    /**
     * The optional filter is lowercased and matched as a substring against the lowercased rule
     * name and file, and against the trigger name as stored; an empty filter keeps every rule.
     */
    private void list(CommandSender s, String[] a) {
        String f = a.length > 0 ? a[0].toLowerCase(Locale.ROOT) : "";
        // Copies the rule collection before sorting so the registry's own collection is not
        // reordered; sorting is by name, ignoring case.
        List<Rule> rs = new ArrayList<>(plugin.rules().all());
        rs.sort((x, y) -> x.name().compareToIgnoreCase(y.name()));
        int n = 0;
        // The header count is the total number of rules, not the number that pass the filter.
        raw(s, "<gold>Reglas</gold> <gray>(" + rs.size() + ")");
        for (Rule r : rs) {
            if (!f.isEmpty() && !r.name().toLowerCase(Locale.ROOT).contains(f)
                && !r.trigger().name().contains(f) && !r.file().toLowerCase(Locale.ROOT).contains(f)) continue;
            n++;
            // Filled dot for enabled and hollow for disabled. The name is clickable and runs /omni
            // info for that rule.
            raw(s, (r.enabled() ? "<green>● " : "<red>○ ")
                + "<white><click:run_command:/omni info " + esc(r.name()) + "><hover:show_text:'Ver detalle'>"
                + esc(r.name()) + "</hover></click></white>"
                + " <dark_gray>·</dark_gray> <aqua>" + esc(r.trigger().name()) + "</aqua>"
                + " <dark_gray>·</dark_gray> <gray>" + esc(r.file()));
        }
        // n counts only the rules that passed the filter, so a filter matching nothing prints the
        // list-empty message after the header.
        if (n == 0) send(s, "list-empty");
    }

    /**
     * Resolves argument i as a rule name. A missing argument or an unknown name throws, and in the
     * unknown case Suggest.hint appends a close-match suggestion drawn from all rule names.
     */
    private Rule rule(CommandSender s, String[] a, int i) {
        if (a.length <= i) throw new IllegalArgumentException("falta el nombre de la regla");
        Rule r = plugin.rules().get(a[i]);
        if (r == null) {
            String hint = Suggest.hint(a[i], plugin.rules().names());
            throw new IllegalArgumentException("no existe la regla '" + a[i] + "'" + hint);
        }
        return r;
    }

    private void info(CommandSender s, String[] a) {
        Rule r = rule(s, a, 0);
        Stats st = r.stats();
        // All rule-derived text in this report is escaped, because rule names, files and condition
        // sources come from user-edited files.
        raw(s, "<gold>" + esc(r.name()) + "</gold> " + (r.enabled() ? "<green>activa" : "<red>inactiva"));
        raw(s, "<gray>Archivo: <white>" + esc(r.file()) + "</white> · disparador <aqua>" + esc(r.trigger().name()) + "</aqua>"
            + " · prioridad " + r.priority());
        // One line per condition with its source text; the deny count is appended only when the
        // condition has deny actions.
        for (Condition c : r.conditions()) {
            raw(s, "<gray>  si <white>" + esc(c.source())
                + (c.deny().isEmpty() ? "" : "</white> <dark_gray>·</dark_gray> deny: " + c.deny().size() + " acciones"));
        }
        // Only state-triggered rules have a state, and StateService.deps supplies the lines
        // describing what that state depends on.
        if (r.state() != null)
            for (String line : StateService.deps(r.state())) raw(s, "<gray>" + esc(line));
        // The budget is stored in nanoseconds and shown in milliseconds, e.g. 2_500_000 ns prints
        // as 2.5 ms; a zero budget hides the line.
        if (r.budgetNanos() > 0)
            raw(s, "<gray>Presupuesto: <white>" + Values.formatNumber(r.budgetNanos() / 1_000_000.0) + " ms");
        // Cooldown and limit lines appear only when positive, each stating whether it applies
        // globally or per player.
        if (r.cooldownMs() > 0)
            raw(s, "<gray>Enfriamiento: <white>" + dev.leo.omnievents.util.Durations.format(r.cooldownMs())
                + (r.cooldownGlobal() ? " (global)" : " (por jugador)"));
        if (r.limit() > 0)
            raw(s, "<gray>Límite: <white>" + r.limit() + " usos " + (r.limitGlobal() ? "globales" : "por jugador")
                + ", reinicio " + r.limitReset().name().toLowerCase(Locale.ROOT));
        raw(s, "<gray>Acciones: <white>" + r.actionCount()
            + "</white> · disparos <white>" + st.firedCount()
            + "</white> · aciertos <white>" + st.passedCount()
            + "</white> · errores <white>" + st.errorCount()
            + "</white> · promedio <white>" + Values.formatNumber(Values.round(st.avgMillis(), 3)) + " ms");
    }

    /**
     * Flips the rule's flag, then rebuilds every subsystem so the change takes effect. Silent mode
     * skips both the confirmation and the note that follows it.
     */
    private void toggle(CommandSender s, String[] a, boolean on, boolean silent) {
        Rule r = rule(s, a, 0);
        r.setEnabled(on);
        reRegister();
        if (silent) return;
        send(s, on ? "rule-enabled" : "rule-disabled", "rule", r.name());
        send(s, "toggle-note");
    }

    /** Rebinds every rule subsystem after rules are enabled or disabled. */
    private void reRegister() {
        // Every service here receives the full rule list, enabled and disabled alike. Listener
        // registration gets a fresh Problems collector whose contents are not reported anywhere.
        plugin.listeners().register(plugin.rules().all(), new Problems());
        plugin.timers().start();
        plugin.states().register(plugin.rules().all());
        plugin.regionService().register(plugin.rules().all());
        plugin.ruleCommands().refresh();
    }

    /* ---- menu: virtual inventories ---- */

    private void menu(CommandSender s, String[] a) {
        // No argument means list. The switch below throws a usage message with a suggestion for
        // anything other than list, open and close.
        String what = a.length == 0 ? "list" : a[0].toLowerCase(Locale.ROOT);
        dev.leo.omnievents.menu.MenuService service = plugin.menus();
        switch (what) {
            case "list" -> {
                List<dev.leo.omnievents.menu.Menu> ms = new ArrayList<>(service.all());
                // An empty menu registry gets a hint about where menus are defined instead of an
                // empty header.
                if (ms.isEmpty()) {
                    raw(s, "<gray>No hay menús (una entrada con menu: en rules/).");
                    return;
                }
                ms.sort((x, y) -> x.name().compareToIgnoreCase(y.name()));
                raw(s, "<gold>Menús</gold> <gray>(" + ms.size() + ", " + service.openCount() + " abiertos)");
                for (var m : ms) {
                    // Total click handlers for the menu, summed over all of its items.
                    long clicks = m.items().stream().mapToLong(it -> it.clicks().size()).sum();
                    // The last segment is added only for menus whose form flag is off.
                    raw(s, "<white>" + esc(m.name()) + "</white> <dark_gray>·</dark_gray> <gray>"
                        + m.rows() + " filas · " + m.items().size() + " ítems · " + clicks
                        + " clics · " + esc(m.file())
                        + (m.bedrock() ? "" : " · sin formulario de Bedrock"));
                }
            }
            case "open" -> {
                // Needs both a player and a menu name. onlinePlayer throws with name suggestions
                // if the player is not connected.
                if (a.length < 3) throw new IllegalArgumentException("uso: /omni menu open <jugador> <menú>");
                Player p = onlinePlayer(a[1]);
                var m = service.get(a[2], null);
                // An unknown menu name throws with a suggestion built from the names of all
                // registered menus.
                if (m == null) throw new IllegalArgumentException("no existe el menú '" + a[2] + "'"
                    + Suggest.hint(a[2], service.all().stream().map(dev.leo.omnievents.menu.Menu::name).toList()));
                // Opens the menu with an empty map as its extra argument.
                service.open(p, m, Map.of());
                // The note is added only when the forms service reports the player as a form
                // client and the menu has its form flag set.
                raw(s, "<green>Menú " + esc(m.name()) + " abierto a " + esc(p.getName())
                    + (plugin.forms().isBedrock(p) && m.bedrock() ? " (formulario de Bedrock)" : ""));
            }
            case "close" -> {
                if (a.length < 2) throw new IllegalArgumentException("uso: /omni menu close <jugador>");
                Player p = onlinePlayer(a[1]);
                service.close(p);
                raw(s, "<green>Menú de " + esc(p.getName()) + " cerrado");
            }
            default -> throw new IllegalArgumentException(
                "uso: /omni menu list | open <jugador> <menú> | close <jugador>"
                    + Suggest.hint(what, List.of("list", "open", "close")));
        }
    }

    /* ---- packs ---- */

    private void pack(CommandSender s, String[] a) {
        // Order matters here. list returns early; the verb is validated before the pack name; and
        // info is answered before the loaded check, so packs that failed to load can still be
        // inspected but not toggled.
        String what = a.length == 0 ? "list" : a[0].toLowerCase(Locale.ROOT);
        if (what.equals("list")) {
            packList(s);
            return;
        }
        if (!List.of("info", "enable", "disable").contains(what))
            throw new IllegalArgumentException("uso: /omni pack list|info|enable|disable <paquete>"
                + Suggest.hint(what, List.of("list", "info", "enable", "disable")));
        if (a.length < 2) throw new IllegalArgumentException("falta el nombre del paquete");
        Pack p = plugin.rules().pack(a[1]);
        if (p == null) {
            List<String> names = plugin.rules().packs().stream().map(Pack::name).toList();
            throw new IllegalArgumentException("no existe el paquete '" + a[1] + "'" + Suggest.hint(a[1], names));
        }
        if (what.equals("info")) {
            packInfo(s, p);
            return;
        }
        // Enabling or disabling a pack that failed to load throws with the stored load error.
        if (!p.loaded()) throw new IllegalArgumentException("el paquete " + p.name() + " no carga: " + p.error());
        boolean on = what.equals("enable");
        // Names the pack lists that do not resolve to a current rule are skipped silently.
        for (String n : p.rules()) {
            Rule r = plugin.rules().get(n);
            if (r != null) r.setEnabled(on);
        }
        // A single reRegister after the whole loop rebuilds the subsystems once, rather than once
        // per rule.
        reRegister();
        // The reported rule count is the pack's full list size, including names that did not
        // resolve.
        send(s, on ? "pack-enabled" : "pack-disabled", "pack", p.name(), "rules", p.rules().size());
        send(s, "pack-note");
    }

    private void packList(CommandSender s) {
        List<Pack> ps = new ArrayList<>(plugin.rules().packs());
        if (ps.isEmpty()) {
            send(s, "pack-none");
            return;
        }
        ps.sort((x, y) -> x.name().compareToIgnoreCase(y.name()));
        raw(s, "<gold>Paquetes</gold> <gray>(" + ps.size() + ")");
        for (Pack p : ps) {
            String head = "<white><click:run_command:/omni pack info " + esc(p.name())
                + "><hover:show_text:'Ver detalle'>" + esc(p.name()) + "</hover></click></white>"
                + " <gray>" + esc(p.version());
            // A pack that failed to load shows only its head and load error, with no rule or
            // template counts.
            if (!p.loaded()) {
                raw(s, "<red>✘ " + head + " <dark_gray>·</dark_gray> <red>no carga: " + esc(p.error()));
                continue;
            }
            // Counts the pack's rules that both resolve and are enabled.
            long active = p.rules().stream().map(plugin.rules()::get)
                .filter(r -> r != null && r.enabled()).count();
            // The red hollow marker appears only when the pack has rules and none are active; an
            // empty pack shows green. Fewer active than listed adds a note, e.g. 5 rules with 3
            // enabled gives '5 reglas (3 activas)'.
            raw(s, (active <= 0 && !p.rules().isEmpty() ? "<red>○ " : "<green>● ") + head
                + " <dark_gray>·</dark_gray> <gray>" + p.rules().size() + " reglas"
                + (active < p.rules().size() ? " (" + active + " activas)" : "")
                + " <dark_gray>·</dark_gray> " + p.templates().size() + " plantillas");
        }
    }

    private void packInfo(CommandSender s, Pack p) {
        raw(s, "<gold>" + esc(p.name()) + "</gold> <gray>" + esc(p.version())
            + (p.loaded() ? "" : " <red>· no carga: " + esc(p.error())));
        if (p.description() != null) raw(s, "<gray>" + esc(p.description()));
        raw(s, "<gray>Carpeta: <white>rules/" + esc(p.folder()) + "</white>"
            + (p.author() == null ? "" : " · autor <white>" + esc(p.author()))
            + (p.enabled() ? "" : " · <red>enabled: false"));
        // The stored version comes from the plugin's per-pack version record; when no version is
        // stored, the line says none yet.
        String saved = plugin.packVersions().get(p.name());
        raw(s, "<gray>Versión guardada: <white>"
            + (saved == null ? "ninguna (aún no corrió)" : esc(saved)));
        if (!p.params().isEmpty()) {
            List<String> ps = new ArrayList<>();
            // Parameter values are turned into text with Values.str, then the joined list is
            // escaped as a whole.
            p.params().forEach((k, v) -> ps.add(k + " = " + Values.str(v)));
            raw(s, "<gray>Parámetros: <white>" + esc(String.join(", ", ps)));
        }
        // The requirements line appears when there is an omnievents requirement, a pack
        // requirement, or both, e.g. 'omnievents 2.0, base 1.1'.
        if (p.requiresOmni() != null || !p.requiresPacks().isEmpty()) {
            List<String> rq = new ArrayList<>();
            if (p.requiresOmni() != null) rq.add("omnievents " + p.requiresOmni());
            p.requiresPacks().forEach((k, v) -> rq.add(k + " " + v));
            raw(s, "<gray>Requiere: <white>" + esc(String.join(", ", rq)));
        }
        // Each migration is listed with its version and the action count of the rule it carries.
        if (!p.migrations().isEmpty())
            raw(s, "<gray>Migraciones: <white>" + esc(String.join(", ", p.migrations().stream()
                .map(m -> m.version() + " (" + m.rule().actionCount() + " acciones)").toList())));
        if (!p.rules().isEmpty()) raw(s, "<gray>Reglas: <white>" + esc(String.join(", ", p.rules())));
        if (!p.templates().isEmpty())
            raw(s, "<gray>Plantillas: <white>" + esc(String.join(", ", p.templates())));
    }

    /* ---- debug, expressions, data tools, call/interrupt ---- */

    private void debug(CommandSender s, String[] a) {
        // With no argument, reports what this sender is watching: null shows as off, '*' as all,
        // and anything else as the name itself.
        if (a.length == 0) {
            String w = plugin.debugger().watching(s);
            send(s, "debug-status", "rule", w == null ? "off" : w.equals("*") ? "all" : w);
            return;
        }
        String arg = a[0];
        if (arg.equalsIgnoreCase("export")) {
            export(s);
            return;
        }
        if (arg.equalsIgnoreCase("off")) {
            plugin.debugger().watch(s, null);
            send(s, "debug-off");
            return;
        }
        // For a named rule, rule() throws on an unknown name before anything is watched. The
        // argument is then passed on exactly as typed, including 'all' in whatever case.
        if (!arg.equalsIgnoreCase("all")) rule(s, a, 0); // validate the name
        plugin.debugger().watch(s, arg);
        send(s, "debug-on", "rule", arg);
    }

    /** Tool context: bindings for whoever types the command, no event behind it. */
    private ExecContext senderContext(CommandSender s) {
        // A console sender gets a context holding only 'sender'; a player sender also gets their
        // own world, location, held item and sight targets.
        return playerContext(s, s instanceof Player p ? p : null);
    }

    /** Tool context for a given player, including the entity and block in sight (target, block). */
    private ExecContext playerContext(CommandSender s, Player p) {
        // The ExecContext is built with a null rule, so it carries only these bindings. The
        // 'target' and 'block' keys are added only when something lies within 8 blocks of the
        // player's sight.
        Map<String, Object> b = new HashMap<>();
        b.put("sender", s);
        if (p != null) {
            b.put("player", p);
            b.put("world", p.getWorld());
            b.put("location", p.getLocation());
            b.put("item", p.getInventory().getItemInMainHand());
            org.bukkit.entity.Entity target = p.getTargetEntity(8);
            if (target != null) b.put("target", target);
            org.bukkit.block.Block block = p.getTargetBlockExact(8);
            if (block != null) b.put("block", block);
        }
        return new ExecContext(plugin, null, b);
    }

    private void eval(CommandSender s, String[] a) {
        if (a.length == 0) throw new IllegalArgumentException("escribe una expresión, p. ej. /omni eval player.health * 2");
        // Joins the remaining arguments with spaces so the expression may contain spaces, e.g.
        // '/omni eval player.health * 2'.
        String src = String.join(" ", a);
        // Compile errors surface as ExprException, which onCommand turns into the error message.
        Expression e = Expression.compile(src);
        ExecContext ctx = senderContext(s);
        Object v = e.eval(ctx);
        // Prints the source, the value as Node.show renders it, and its type name from
        // Values.typeName.
        raw(s, "<gray>" + esc(src) + " <dark_gray>=</dark_gray> <green>" + esc(Node.show(v))
            + "</green> <dark_gray>(" + esc(Values.typeName(v)) + ")");
    }

    private void call(CommandSender s, String[] a, boolean silent) {
        Rule r = rule(s, a, 0);
        // Only rules with a CALL trigger can be called; any other kind throws.
        if (r.trigger().kind() != TriggerType.Kind.CALL)
            throw new IllegalArgumentException("'" + r.name() + "' no es una regla con trigger: call");
        ExecContext base = senderContext(s);
        int i = 1;
        Player target = null;
        // A second argument without '=' is taken as a player name and argument parsing starts at
        // index 2; otherwise parsing starts at 1, e.g. [greet, amount=5] has no target player.
        if (a.length > 1 && !a[1].contains("=")) {
            target = Bukkit.getPlayerExact(a[1]);
            if (target == null) throw new IllegalArgumentException("el jugador '" + a[1] + "' no está conectado");
            i = 2;
        }
        Map<String, Object> args = new HashMap<>();
        for (; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            // eq <= 0 rejects both a missing '=' and an empty name such as '=5'.
            if (eq <= 0) throw new IllegalArgumentException("argumento '" + a[i] + "' sin '=' (usa nombre=expresión)");
            // Each value is compiled and evaluated in the sender's context, not the target's, so
            // 'player' inside an argument expression refers to whoever typed the command.
            args.put(a[i].substring(0, eq), Expression.compile(a[i].substring(eq + 1)).eval(base));
        }
        // This context binds only sender, player, world and location; unlike playerContext it has
        // no held item, target or block.
        Map<String, Object> b = new HashMap<>();
        b.put("sender", s);
        // An explicit target wins; otherwise a player sender is used; from the console with no
        // target, no player is bound.
        Player p = target != null ? target : (s instanceof Player sp ? sp : null);
        if (p != null) {
            b.put("player", p);
            b.put("world", p.getWorld());
            b.put("location", p.getLocation());
        }
        plugin.rules().call(r.name(), new ExecContext(plugin, null, b), args, 0, null);
        if (!silent) send(s, "call-done", "rule", r.name());
    }

    private void interrupt(CommandSender s, String[] a, boolean silent) {
        if (a.length == 0) throw new IllegalArgumentException("uso: /omni interrupt <regla|*> [jugador] [-s]");
        // '*' passes through unchanged. Any other name goes through rule(), which rejects unknown
        // names and yields the rule's own name.
        String name = a[0].equals("*") ? "*" : rule(s, a, 0).name();
        java.util.UUID who = null;
        // An optional online player narrows the interrupt to that player's UUID; without one, who
        // stays null.
        if (a.length > 1) {
            Player p = Bukkit.getPlayerExact(a[1]);
            if (p == null) throw new IllegalArgumentException("el jugador '" + a[1] + "' no está conectado");
            who = p.getUniqueId();
        }
        // The returned count n is shown in the confirmation unless silent.
        int n = plugin.rules().interrupt(name, who);
        if (!silent)
            send(s, "interrupt-done", "rule", name.equals("*") ? "todas las reglas" : name, "count", n);
    }

    /* ---- variables ---- */

    /** Resolves a player name, including offline players known to the server cache. */
    private OfflinePlayer offline(String name) {
        // Online players are preferred. Otherwise only the server's cached offline profiles are
        // consulted, and a name that is not cached throws.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        OfflinePlayer op = Bukkit.getOfflinePlayerIfCached(name);
        if (op == null) throw new IllegalArgumentException("jugador desconocido '" + name + "'");
        return op;
    }

    private void var(CommandSender s, String[] a) {
        if (a.length < 2) throw new IllegalArgumentException("uso: /omni var get|set|del|list <jugador|global> [nombre] [valor]");
        String op = a[0].toLowerCase(Locale.ROOT);
        boolean global = a[1].equalsIgnoreCase("global");
        // 'global' matches case-insensitively and leaves the id null; any other name resolves
        // through offline(), which throws for unknown players.
        java.util.UUID id = global ? null : offline(a[1]).getUniqueId();
        // A loaded player's live holder is edited in place, while an offline player's holder comes
        // from peekOffline and has to be written back after any change.
        boolean loaded = global || plugin.data().isLoaded(id);
        DataStore.Holder h = global ? plugin.data().global()
            : (loaded ? plugin.data().player(id) : plugin.data().peekOffline(id));
        String who = global ? "global" : a[1];
        switch (op) {
            case "list" -> {
                // The TreeMap copy sorts variables by name for display.
                Map<String, Object> live = new TreeMap<>(h.live());
                raw(s, "<gold>Variables de " + esc(who) + "</gold> <gray>(" + live.size() + ")");
                live.forEach((k, v) -> raw(s, "<gray>  " + esc(k) + " <dark_gray>=</dark_gray> <white>"
                    + esc(Node.show(v)) + expiresIn(h.expiresAt(k))));
            }
            case "get" -> {
                String n = need(a, 2, "nombre");
                raw(s, "<gray>" + esc(who) + "." + esc(n) + " <dark_gray>=</dark_gray> <white>"
                    + esc(Node.show(h.get(n))) + (h.get(n) == null ? "" : expiresIn(h.expiresAt(n))));
            }
            case "set" -> {
                String n = need(a, 2, "nombre");
                // Everything from index 3 on forms the value expression, e.g. [set, Alex, coins,
                // 10, --expire, 10m] gives rest [10, --expire, 10m].
                List<String> rest = new ArrayList<>(Arrays.asList(a).subList(Math.min(3, a.length), a.length));
                long expireAt = 0;
                int flag = rest.indexOf("--expire");
                if (flag >= 0) {
                    if (flag + 1 >= rest.size())
                        throw new IllegalArgumentException("--expire necesita una duración (10m, 1h)");
                    // Durations.parseMillis reads the token after --expire; a zero or negative
                    // result is rejected.
                    long ms = dev.leo.omnievents.util.Durations.parseMillis(rest.get(flag + 1));
                    if (ms <= 0) throw new IllegalArgumentException("--expire debe ser una duración positiva");
                    // expireAt is absolute on the data store's own clock; it stays 0 when there is
                    // no --expire, which expiresIn treats as no expiry.
                    expireAt = plugin.data().now() + ms;
                    // Clearing the two-element sublist removes both the flag and its duration from
                    // rest, leaving '10' in the example above.
                    rest.subList(flag, flag + 2).clear();
                }
                String src = String.join(" ", rest);
                // A missing value throws with example expressions in the message.
                if (src.isBlank()) throw new IllegalArgumentException(
                    "falta el valor (una expresión: 10, 'texto', pvar_of('Alex','x') + 1)");
                // The value expression runs in the sender's context, so it can read the sender's
                // own bindings.
                Object v = Expression.compile(src).eval(senderContext(s));
                // The evaluated value goes through DataStore.storable before it is stored.
                h.put(n, DataStore.storable(v), expireAt);
                // The change is reported to the state service with its scope, the player id (null
                // for global) and the variable name.
                plugin.states().varChanged(global ? Scope.GLOBAL : Scope.PLAYER, id, n);
                // Offline holders are written back explicitly; loaded ones were edited in place.
                if (!loaded) plugin.data().writeOffline(h);
                // Each set is logged to the console with the sender's name and the new value.
                plugin.getLogger().info(s.getName() + " asignó " + who + "." + n + " = " + Values.str(v));
                send(s, "var-set", "target", who, "name", n, "value", Node.show(v));
            }
            case "del" -> {
                String n = need(a, 2, "nombre");
                // had reports whether the variable existed, which selects the deleted or missing
                // message.
                boolean had = h.remove(n);
                plugin.states().varChanged(global ? Scope.GLOBAL : Scope.PLAYER, id, n);
                if (!loaded) plugin.data().writeOffline(h);
                plugin.getLogger().info(s.getName() + " borró " + who + "." + n);
                send(s, had ? "var-deleted" : "var-missing", "target", who, "name", n);
            }
            default -> throw new IllegalArgumentException("usa get, set, del o list");
        }
    }

    /**
     * at is an absolute timestamp on data().now()'s clock, and 0 means no expiry. The remaining
     * time clamps at zero, so 3_725 s prints '1h 2m', 125 s prints '2m 5s' and 42 s prints '42s'.
     */
    private String expiresIn(long at) {
        if (at == 0) return "";
        long s = Math.max(0, (at - plugin.data().now()) / 1000);
        String left = s >= 3600 ? (s / 3600) + "h " + ((s % 3600) / 60) + "m"
            : s >= 60 ? (s / 60) + "m " + (s % 60) + "s" : s + "s";
        return " <dark_gray>(caduca en " + left + ")";
    }

    /* ---- object variables ---- */

    private void data(CommandSender s, String[] a) {
        // The lookup depends on where the player looks or what they hold, so the console is
        // rejected.
        if (!(s instanceof Player p))
            throw new IllegalArgumentException("solo un jugador: mira el bloque o la entidad, o toma el ítem");
        String what = a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
        Object target;
        String label;
        switch (what) {
            // Block and entity lookups reach at most 6 blocks, shorter than the 8 used by
            // playerContext.
            case "bloque", "block" -> { target = p.getTargetBlockExact(6); label = "el bloque que miras"; }
            case "entidad", "entity" -> { target = p.getTargetEntity(6); label = "la entidad que miras"; }
            case "mano", "hand", "item" -> { target = p.getInventory().getItemInMainHand(); label = "el ítem en tu mano"; }
            // With no argument, the looked-at block is tried first and the main-hand item is used
            // only when no block is in range.
            case "" -> {
                target = p.getTargetBlockExact(6);
                label = "el bloque que miras";
                if (target == null) {
                    target = p.getInventory().getItemInMainHand();
                    label = "el ítem en tu mano";
                }
            }
            default -> throw new IllegalArgumentException("usa bloque, entidad o mano");
        }
        // An air item counts as nothing. The label drops its leading article for the message, e.g.
        // 'el bloque que miras' becomes 'bloque que miras'.
        if (target == null || (target instanceof org.bukkit.inventory.ItemStack st && st.getType().isAir()))
            throw new IllegalArgumentException("no hay " + label.replaceFirst("^el |^la ", "")
                + " (a 6 bloques como máximo)");
        // The object-data service returns each variable with its value and expiry time, and each
        // is printed with the same expiry suffix as player variables.
        Map<String, dev.leo.omnievents.data.ObjectData.Entry> entries = plugin.objectData().entries(target);
        raw(s, "<gold>Variables de " + esc(label) + "</gold> <gray>(" + entries.size() + ")");
        entries.forEach((k, e) -> raw(s, "<gray>  " + esc(k) + " <dark_gray>=</dark_gray> <white>"
            + esc(Node.show(e.value())) + expiresIn(e.expireAt())));
    }

    /**
     * Returns argument i or throws 'falta <what>' when the array is too short.
     */
    private static String need(String[] a, int i, String what) {
        if (a.length <= i) throw new IllegalArgumentException("falta " + what);
        return a[i];
    }

    /* ---- cooldown / limit reset ---- */

    private void resetUsage(CommandSender s, String[] a, boolean cooldown) {
        // Requires the literal 'reset' followed by a rule name or '*'.
        if (a.length < 2 || !a[0].equalsIgnoreCase("reset"))
            throw new IllegalArgumentException("uso: /omni " + (cooldown ? "cooldown" : "limit")
                + " reset <regla|*> [jugador|*|global]");
        String what = cooldown ? "enfriamiento" : "límite";
        boolean allRules = a[1].equals("*");
        // A third argument of '*' means every player and takes its own path below.
        boolean everyone = a.length > 2 && a[2].equals("*");
        List<Rule> rules = new ArrayList<>();
        // '*' selects only rules that have a cooldown (or a limit, for the limit command), so the
        // label '* (4 reglas)' counts only those.
        if (allRules) {
            for (Rule r : plugin.rules().all())
                if (cooldown ? r.cooldownMs() > 0 : r.limit() > 0) rules.add(r);
        } else {
            rules.add(rule(s, a, 1)); // error carries the did-you-mean hint
        }
        // With '*' the label shows the selected count. Otherwise the list holds exactly the one
        // rule resolved above.
        String ruleLabel = allRules ? "* (" + rules.size() + " reglas)" : rules.get(0).name();
        if (everyone) {
            // The all-players reset is handed to the rules service, and the confirmation is sent
            // from its callback, which receives the number of players n.
            plugin.rules().resetEveryone(rules, cooldown,
                n -> send(s, "usage-reset", "rule", ruleLabel, "what", what,
                    "target", "todos (" + n + " jugadores)"));
            return;
        }
        java.util.UUID id = null;
        // Target id: a named player gives their UUID; 'global' leaves it null; no third argument
        // from a player uses the sender's own UUID; no third argument from the console leaves it
        // null.
        if (a.length > 2 && !a[2].equalsIgnoreCase("global")) id = offline(a[2]).getUniqueId();
        else if (a.length <= 2 && s instanceof Player p) id = p.getUniqueId();
        for (Rule r : rules) {
            if (cooldown) plugin.rules().resetCooldown(r.name(), id);
            else plugin.rules().resetUses(r.name(), id);
        }
        // The message names the third argument as typed, or the sender's name when it is absent.
        send(s, "usage-reset", "rule", ruleLabel, "what", what,
            "target", a.length > 2 ? a[2] : s.getName());
    }

    private void stats(CommandSender s) {
        // One summary line of live counts taken from each subsystem.
        raw(s, "<gold>Rendimiento</gold> <gray>· " + plugin.listeners().count() + " oyentes · "
            + plugin.timers().count() + " temporizadores · " + plugin.states().listenerCount()
            + " oyentes y " + plugin.states().taskCount() + " tareas de estado · "
            + plugin.ruleCommands().count() + " comandos · " + plugin.regionService().count()
            + " oyentes de regiones · " + plugin.menus().listenerCount() + " oyentes de menús · "
            + plugin.data().loadedPlayers().size() + " jugadores en memoria");
        raw(s, "<dark_gray>  menús: " + plugin.menus().all().size() + " ("
            + plugin.menus().openCount() + " abiertos)");
        raw(s, "<dark_gray>  integraciones: " + esc(plugin.integrationsLine()));
        for (String l : plugin.listeners().describe()) raw(s, "<dark_gray>  " + esc(l));
        raw(s, "<dark_gray>  variables: " + plugin.data().pendingExpiries()
            + " caducidades en cola · limpieza de datos de bloques "
            + (plugin.blockCleaner().registered() ? "activa" : "apagada"));
        List<Rule> rs = new ArrayList<>(plugin.rules().all());
        // Rules are sorted by total measured time, heaviest first.
        rs.sort((x, y) -> Double.compare(y.stats().totalMillis(), x.stats().totalMillis()));
        int n = 0;
        for (Rule r : rs) {
            // Only the first 15 rules in that order are looked at. Rules never fired are skipped
            // within that window, so fewer than 15 lines can appear.
            if (n++ >= 15) break;
            Stats st = r.stats();
            if (st.firedCount() == 0) continue;
            raw(s, "<white>" + esc(r.name()) + "</white> <gray>· " + st.firedCount() + " disparos · "
                + st.passedCount() + " aciertos · "
                + (st.errorCount() > 0 ? "<red>" + st.errorCount() + " errores</red> · " : "")
                + "prom <white>" + Values.formatNumber(Values.round(st.avgMillis(), 3))
                + " ms</white> · máx " + Values.formatNumber(Values.round(st.maxMillis(), 3)) + " ms");
        }
        // Each state counter is an array read as checks, changes and how many are currently
        // inside, in that order.
        plugin.states().counters().forEach((name, c) ->
            raw(s, "<white>" + esc(name) + "</white> <gray>· estado · " + c[0]
                + " revisiones · " + c[1] + " cambios · " + c[2] + " dentro"));
    }

    private void triggers(CommandSender s) {
        // The LinkedHashMap keeps groups in the order they first appear in the trigger registry,
        // and names in registry order within each group.
        Map<String, List<String>> byGroup = new LinkedHashMap<>();
        for (TriggerType t : plugin.triggers().all())
            byGroup.computeIfAbsent(t.group(), k -> new ArrayList<>()).add(t.name());
        raw(s, "<gold>Disparadores</gold> <gray>(" + plugin.triggers().all().size() + ")");
        byGroup.forEach((g, names) ->
            raw(s, "<yellow>" + esc(g) + ":</yellow> <gray>" + esc(String.join(", ", names))));
    }

    private void item(CommandSender s, String[] a) {
        String op = a.length == 0 ? "list" : a[0].toLowerCase(Locale.ROOT);
        // IOException from saving or deleting becomes an error message about items.yml; other
        // exceptions go back to onCommand.
        try {
            switch (op) {
                case "list" -> raw(s, "<gold>Ítems guardados:</gold> <gray>"
                    + esc(String.join(", ", plugin.savedItems().names())));
                case "save" -> {
                    if (!(s instanceof Player p))
                        throw new IllegalArgumentException("solo un jugador puede guardar el ítem de su mano");
                    String n = need(a, 1, "nombre");
                    // Names must be 1 to 32 letters, digits, underscores or hyphens.
                    if (!n.matches("[A-Za-z0-9_\\-]{1,32}"))
                        throw new IllegalArgumentException("nombre inválido (letras, números, _ y -)");
                    org.bukkit.inventory.ItemStack it = p.getInventory().getItemInMainHand();
                    // An empty hand counts as air and is rejected before anything is saved.
                    if (it.getType().isAir()) throw new IllegalArgumentException("no tienes nada en la mano");
                    plugin.savedItems().save(n, it);
                    send(s, "item-saved", "name", n);
                }
                case "delete" -> {
                    String n = need(a, 1, "nombre");
                    // delete returns whether the name existed, which selects the deleted or
                    // missing message.
                    send(s, plugin.savedItems().delete(n) ? "item-deleted" : "item-missing", "name", n);
                }
                default -> throw new IllegalArgumentException("usa save, delete o list");
            }
        } catch (java.io.IOException e) {
            send(s, "error", "message", "no se pudo guardar items.yml: " + e.getMessage());
        }
    }

    private void importCe(CommandSender s, String[] a) {
        // The only accepted source is 'conditionalevents', case-insensitive.
        if (a.length == 0 || !a[0].equalsIgnoreCase("conditionalevents"))
            throw new IllegalArgumentException("uso: /omni import conditionalevents");
        // The source is a sibling folder in the plugins directory, and output goes to
        // rules/importado inside this plugin's folder.
        java.io.File src = new java.io.File(plugin.getDataFolder().getParentFile(), "ConditionalEvents");
        java.io.File out = new java.io.File(plugin.getDataFolder(), "rules/importado");
        dev.leo.omnievents.importer.ConditionalEventsImporter.Report rep =
            new dev.leo.omnievents.importer.ConditionalEventsImporter().importFolder(src, out);
        // Each importer note is shown before the summary of the events imported and those left for
        // review.
        for (String w : rep.notes()) raw(s, "<yellow>• <gray>" + esc(w));
        send(s, "import-done", "events", rep.events(), "review", rep.review(), "folder", "rules/importado");
    }

    /**
     * Exact-name lookup among online players; a miss throws with suggestions drawn from the online
     * names.
     */
    private Player onlinePlayer(String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p != null) return p;
        List<String> online = new ArrayList<>();
        Bukkit.getOnlinePlayers().forEach(x -> online.add(x.getName()));
        throw new IllegalArgumentException("el jugador '" + name + "' no está conectado"
            + Suggest.hint(name, online));
    }

    /**
     * The marker checks run in order: a cross means red, otherwise a check mark means green, a
     * leading arrow means yellow, and anything else is gray. A line with both marks is therefore
     * red.
     */
    private static void traceLine(CommandSender s, String line) {
        String color = line.contains("✘") ? "<red>"
            : line.contains("✔") ? "<green>" : line.startsWith("→") ? "<yellow>" : "<gray>";
        raw(s, color + esc(line));
    }

    /** Evaluates a rule and prints why it would or wouldn't fire — no effects. */
    private void check(CommandSender s, String[] a) {
        // The player is optional. Without one named, a player sender checks against themselves and
        // the console checks with no player.
        Rule r = rule(s, a, 0);
        Player p = a.length > 1 ? onlinePlayer(a[1]) : (s instanceof Player sp ? sp : null);
        raw(s, "<gold>Revisión de <white>" + esc(r.name()) + "</white></gold> <gray>· "
            + esc(r.trigger().name())
            + (p == null ? " · sin jugador" : " · para " + esc(p.getName()))
            + (r.enabled() ? "" : " · <red>regla inactiva</red>")
            + " <dark_gray>(no se ejecuta nada)");
        // State rules are checked by the state service
        List<String> lines = r.state() != null ? plugin.states().check(r, playerContext(s, p))
            : plugin.rules().check(r, playerContext(s, p));
        // The lines come either from the state service for state rules or from the rules service
        // for all others; both get a full player context.
        for (String line : lines) traceLine(s, line);
    }

    private void test(CommandSender s, String[] a) {
        var tester = plugin.tester();
        // With a rule name, only that rule's tests run. A rule without tests gets its own message
        // instead of a summary.
        if (a.length > 0) {
            Rule r = rule(s, a, 0);
            if (r.tests().isEmpty()) {
                send(s, "test-rule-none", "rule", r.name());
                return;
            }
            List<dev.leo.omnievents.rule.RuleTester.Result> res = tester.run(r);
            showTests(s, r, res);
            // A single rule's summary is built from its own results with 0 as the second value.
            testSummary(s, new dev.leo.omnievents.rule.RuleTester.Summary(res, 0));
            return;
        }
        // With no argument, all rules go through the tester; an empty result list means no rule
        // defines tests.
        dev.leo.omnievents.rule.RuleTester.Summary sum = tester.runAll(plugin.rules().all());
        if (sum.results().isEmpty()) {
            send(s, "test-none");
            return;
        }
        // Groups results by rule in the order they came back, so each rule gets one header line.
        Map<Rule, List<dev.leo.omnievents.rule.RuleTester.Result>> byRule = new LinkedHashMap<>();
        for (var r : sum.results())
            byRule.computeIfAbsent(r.rule(), k -> new ArrayList<>()).add(r);
        byRule.forEach((r, res) -> showTests(s, r, res));
        testSummary(s, sum);
    }

    private static void showTests(CommandSender s, Rule rule,
                                  List<dev.leo.omnievents.rule.RuleTester.Result> res) {
        // The header is green only when every test passed; failing tests list their failures
        // followed by their trace.
        long ok = res.stream().filter(dev.leo.omnievents.rule.RuleTester.Result::ok).count();
        raw(s, (ok == res.size() ? "<green>✔ " : "<red>✘ ")
            + "<white>" + esc(rule.name()) + "</white> <gray>" + ok + "/" + res.size());
        for (var r : res) {
            // Passing tests print nothing beyond the header count.
            if (r.ok()) continue;
            raw(s, "<red>  ✘ «" + esc(r.test().name()) + "»");
            for (String f : r.failures()) raw(s, "<red>    • " + esc(f));
            raw(s, "<dark_gray>    traza:");
            // Trace lines are indented by four spaces before coloring; their leading-arrow check
            // then no longer matches, but the cross and check-mark checks still do.
            for (String line : r.trace()) traceLine(s, "    " + line);
        }
    }

    private void testSummary(CommandSender s, dev.leo.omnievents.rule.RuleTester.Summary sum) {
        // The untested note is built here and handed to the message as a placeholder, e.g. 1 gives
        // ' · 1 regla sin pruebas' and 3 gives ' · 3 reglas sin pruebas'.
        String untested = sum.untested() == 0 ? ""
            : " · " + sum.untested() + (sum.untested() == 1 ? " regla" : " reglas") + " sin pruebas";
        if (sum.failed() == 0) {
            send(s, "test-summary-ok", "total", sum.results().size(), "untested", untested);
        } else {
            send(s, "test-summary-fail", "total", sum.results().size(),
                "failed", sum.failed(), "passed", sum.passed(), "untested", untested);
        }
    }

    private void state(CommandSender s, String[] a) {
        Rule r = rule(s, a, 0);
        // Only rules with a state, meaning state-triggered ones, can be described; any other rule
        // throws.
        if (r.state() == null)
            throw new IllegalArgumentException("'" + r.name() + "' no es una regla con trigger: state");
        raw(s, "<gold>Estado de <white>" + esc(r.name()) + "</white></gold>");
        for (String line : plugin.states().describe(r)) traceLine(s, line);
    }

    private void runRule(CommandSender s, String[] a) {
        List<String> args = new ArrayList<>(Arrays.asList(a));
        // Removes every '--simular' wherever it appears, ignoring case, and records whether any
        // was present.
        boolean simulate = args.removeIf(x -> x.equalsIgnoreCase("--simular"));
        // After removing the flag, a rule name and a player are required.
        if (args.size() < 2) throw new IllegalArgumentException("uso: /omni run <regla> <jugador> [--simular]");
        Rule r = rule(s, args.toArray(new String[0]), 0);
        Player p = onlinePlayer(args.get(1));
        ExecContext ctx = playerContext(s, p);
        // Simulation is checked before the enabled test, so disabled rules can still be simulated.
        // It prints the rules service's trace lines.
        if (simulate) {
            for (String line : plugin.rules().simulate(r, ctx).lines()) traceLine(s, line);
            return;
        }
        if (!r.enabled())
            throw new IllegalArgumentException("la regla '" + r.name()
                + "' está desactivada (/omni enable " + r.name() + ")");
        // A real run is logged to the console with the sender, the rule and the target player.
        plugin.getLogger().info(s.getName() + " ejecutó la regla " + r.name() + " para " + p.getName() + " (/omni run)");
        // Copies the tool bindings and drops 'sender', then builds a new context that carries the
        // rule itself. run's boolean result selects the message.
        Map<String, Object> b = new HashMap<>(ctx.flatBindings());
        b.remove("sender"); // trigger-style contexts never see who typed the command
        boolean passed = plugin.rules().run(r, new ExecContext(plugin, r, b), 0, null);
        send(s, passed ? "run-done" : "run-not-passed", "rule", r.name(), "player", p.getName());
    }

    private void cpu(CommandSender s, String[] a) {
        Profiler prof = plugin.profiler();
        // No arguments shows the profile
        String op = a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
        switch (op) {
            case "on" -> {
                prof.start();
                send(s, "cpu-on", "n", prof.sampleEvery());
            }
            case "off" -> {
                prof.stop();
                send(s, "cpu-off");
            }
            case "reset" -> {
                prof.reset();
                send(s, "cpu-reset");
            }
            case "" -> {
                // The disabled notice appears only when the profiler is off and holds no data. A
                // stopped profiler that still has data shows its last profile.
                if (!prof.enabled() && prof.rules().isEmpty()) send(s, "cpu-disabled");
                else showProfile(s, prof);
                // Budgets are shown regardless of the profiler
                List<Rule> budgeted = new ArrayList<>();
                // Budgets are listed even with the profiler off, sorted by name and only for rules
                // that have one.
                for (Rule r : plugin.rules().all()) if (r.budgetNanos() > 0) budgeted.add(r);
                if (budgeted.isEmpty()) return;
                budgeted.sort((x, y) -> x.name().compareToIgnoreCase(y.name()));
                raw(s, "<gold>Presupuestos</gold> <gray>(promedio reciente, se mide siempre)");
                for (Rule r : budgeted) {
                    // The budget converts from nanoseconds to milliseconds. While warming up, the
                    // rule shows its fire count; otherwise a recent average above the budget is
                    // marked over, e.g. 2.4 ms against 2 ms.
                    double budget = r.budgetNanos() / 1e6;
                    double recent = r.budget().recentMillis();
                    String state = r.budget().warmingUp()
                        ? "<gray>calentando (" + r.budget().fires() + " disparos)"
                        : recent > budget ? "<red>✘ lo pasa" : "<green>✔ dentro";
                    raw(s, "<white>" + esc(r.name()) + "</white> <gray>· "
                        + Values.formatNumber(Values.round(recent, 3)) + " ms de "
                        + Values.formatNumber(budget) + " ms · " + state);
                }
            }
            default -> throw new IllegalArgumentException("usa /omni cpu [on|off|reset]");
        }
    }

    private void showProfile(CommandSender s, Profiler prof) {
        // mainNanos sums only non-async rules and feeds the main-thread percentage; byTrigger sums
        // every rule, async ones included.
        long elapsed = prof.elapsedNanos();
        long mainNanos = 0;
        Map<String, Long> byTrigger = new TreeMap<>();
        for (Profiler.RuleProfile e : prof.rules().values()) {
            if (!e.async()) mainNanos += e.total().nanos();
            byTrigger.merge(e.trigger(), e.total().nanos(), Long::sum);
        }
        raw(s, "<gold>Perfilador</gold> <gray>· "
            + (prof.enabled() ? "<green>encendido</green>" : "<red>apagado</red>")
            + " · " + dev.leo.omnievents.util.Durations.format(elapsed / 1_000_000)
            + " midiendo · 1 de cada " + prof.sampleEvery()
            + " disparos · OmniEvents ≈ <white>"
            + Values.formatNumber(Values.round(prof.mainThreadPercent(mainNanos), 3))
            + " %</white> del hilo principal");
        List<Map.Entry<String, Profiler.RuleProfile>> rs = new ArrayList<>(prof.rules().entrySet());
        // Sorted by total sampled time, heaviest first; only the first 10 rules are printed.
        rs.sort((x, y) -> Long.compare(y.getValue().total().nanos(), x.getValue().total().nanos()));
        if (rs.isEmpty()) {
            raw(s, "<gray>  Aún no hay disparos medidos.");
        }
        int n = 0;
        for (Map.Entry<String, Profiler.RuleProfile> e : rs) {
            if (n++ >= 10) break;
            Profiler.RuleProfile rp = e.getValue();
            raw(s, "<white>" + esc(e.getKey()) + "</white> <gray>· " + esc(rp.trigger())
                + " · " + rp.total().count() + " medidos · prom <white>"
                + Values.formatNumber(Values.round(rp.total().avgMicros(), 1)) + " µs</white> · "
                + (rp.async() ? "asíncrona"
                : Values.formatNumber(Values.round(prof.mainThreadPercent(rp.total().nanos()), 3)) + " %"));
            int k = 0;
            // Shows at most the first three parts of each rule, in the order rp.parts() yields
            // them.
            for (Map.Entry<String, Profiler.Acc> part : rp.parts()) {
                if (k++ >= 3) break;
                raw(s, "<dark_gray>    " + esc(part.getKey()) + " · prom "
                    + Values.formatNumber(Values.round(part.getValue().avgMicros(), 1))
                    + " µs · " + part.getValue().count() + " veces");
            }
        }
        // The per-trigger line appears only when more than one trigger has data.
        if (byTrigger.size() > 1) {
            List<Map.Entry<String, Long>> ts = new ArrayList<>(byTrigger.entrySet());
            ts.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Long> t : ts) {
                sb.append(sb.isEmpty() ? "" : ", ").append(t.getKey()).append(" ")
                    .append(Values.formatNumber(Values.round(
                        t.getValue() / 1000.0 * prof.sampleEvery(), 0))).append(" µs");
            }
            raw(s, "<gray>Por disparador (estimado): <white>" + esc(sb.toString()));
        }
    }

    /* ---- schema: the JSON schema file for the editor + its reference ---- */

    private void schema(CommandSender s) {
        // While a write is in flight, a second request is answered with schema-busy.
        if (writingSchema) {
            send(s, "schema-busy");
            return;
        }
        // Documents are rendered on the server thread; writes go to a worker thread.
        Map<String, String> files = dev.leo.omnievents.schema.SchemaFiles.render(
            plugin.triggers(), plugin.actions());
        java.nio.file.Path folder = plugin.getDataFolder().toPath();
        // The flag is raised before the task is scheduled, so a call arriving before the task
        // starts still sees it.
        writingSchema = true;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                dev.leo.omnievents.schema.SchemaFiles.write(folder, files);
                String base = "plugins/" + plugin.getDataFolder().getName() + "/";
                // Replies are posted back to the server thread with runTask, for both the success
                // and the IOException path.
                Bukkit.getScheduler().runTask(plugin,
                    () -> send(s, "schema-done", "schema", base + "omnievents.schema.json",
                        "reference", base + "referencia.md"));
            } catch (java.io.IOException e) {
                Bukkit.getScheduler().runTask(plugin,
                    () -> send(s, "error", "message", "no se pudo escribir el esquema: " + e.getMessage()));
            } finally {
                // Cleared in finally so an unexpected exception in the writer cannot leave schema
                // permanently busy.
                writingSchema = false;
            }
        });
    }

    /* ---- export: collected traces to a self-contained file ---- */

    private void export(CommandSender s) {
        // The empty check runs before the busy check, so with no traces the sender gets
        // export-empty even during a write.
        List<Trace> traces = plugin.debugger().recent();
        if (traces.isEmpty()) {
            send(s, "export-empty");
            return;
        }
        if (exporting) {
            send(s, "export-busy");
            return;
        }
        // Everything below is read on the server thread; writing the file
        // goes to a worker thread.
        List<String> header = List.of(
            "OmniEvents " + plugin.getPluginMeta().getVersion()
                + " · " + Bukkit.getName() + " " + Bukkit.getVersion()
                + " · Java " + System.getProperty("java.version"),
            "Fecha: " + java.time.LocalDateTime.now().withNano(0),
            "Reglas: " + plugin.rules().all().size() + " · oyentes " + plugin.listeners().count()
                + " · temporizadores " + plugin.timers().count()
                + " · comandos " + plugin.ruleCommands().count());
        List<String> problems = new ArrayList<>();
        // Reuses the problems from the last reload or validation, with the same layout as
        // showProblems but in plain text.
        for (Problems.Problem pr : plugin.lastProblems().all())
            problems.add((pr.error() ? "ERROR " : "aviso ") + pr.file()
                + (pr.path().isEmpty() ? "" : " › " + pr.path()) + ": " + pr.message());
        // Serialize each traced rule once here and hand plain text to the worker
        Map<String, String> yaml = new TreeMap<>();
        for (Trace t : traces) {
            Rule r = plugin.rules().get(t.rule());
            // Each traced rule is serialized once, however many traces it has. Traces whose rule
            // no longer exists are left out of the YAML.
            if (r != null && !yaml.containsKey(r.name())) {
                org.bukkit.configuration.file.YamlConfiguration y =
                    new org.bukkit.configuration.file.YamlConfiguration();
                // The rule's section is stored under its name, and the text is prefixed with a
                // comment naming its file.
                y.set(r.name(), r.section());
                yaml.put(r.name(), "# " + r.file() + "\n" + y.saveToString());
            }
        }
        String text = dev.leo.omnievents.debug.TraceExport.render(header, problems, traces, yaml);
        java.nio.file.Path folder = plugin.getDataFolder().toPath().resolve("trazas");
        // The flag is raised before scheduling, and the writer's finally block clears it.
        exporting = true;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                java.nio.file.Path out = dev.leo.omnievents.debug.TraceExport.write(
                    folder, text, java.time.LocalDateTime.now());
                // The path is made relative to the plugins folder and its backslashes are turned
                // into forward slashes, so the message reads the same on every OS.
                String rel = plugin.getDataFolder().getParentFile().toPath().relativize(out)
                    .toString().replace('\\', '/');
                Bukkit.getScheduler().runTask(plugin,
                    () -> send(s, "export-done", "file", "plugins/" + rel, "traces", traces.size()));
            } catch (java.io.IOException e) {
                Bukkit.getScheduler().runTask(plugin,
                    () -> send(s, "error", "message", "no se pudo guardar la traza: " + e.getMessage()));
            } finally {
                exporting = false;
            }
        });
    }

    private void selftest(CommandSender s) {
        List<dev.leo.omnievents.debug.SelfTest.Result> res =
            new ArrayList<>(dev.leo.omnievents.debug.SelfTest.run());
        res.addAll(dev.leo.omnievents.debug.SelfTest.objectData(plugin.objectData()));
        long fail = res.stream().filter(r -> !r.ok()).count();
        for (var r : res)
            raw(s, (r.ok() ? "<green>✔ " : "<red>✘ ")
                + esc(r.name()) + " <dark_gray>" + esc(r.detail()));
        // Runs a full rule validation as part of the self-test, so rule errors alone make it fail.
        Problems p = plugin.validate();
        raw(s, (p.errors() == 0 ? "<green>✔ " : "<red>✘ ")
            + "validate: " + p.errors() + " errores, " + p.warnings() + " avisos");
        // Passes only when every check passed and validation found no errors; the counts cover the
        // self-test checks only.
        send(s, fail == 0 && p.errors() == 0 ? "selftest-ok" : "selftest-fail",
            "passed", res.size() - fail, "total", res.size());
    }

    /** Commands whose confirmation text can be silenced with a trailing -s. */
    private static final Set<String> SILENT = Set.of("call", "enable", "disable", "interrupt");

    @Override
    public List<String> onTabComplete(@NotNull CommandSender s, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> opts = new ArrayList<>();
        if (args.length == 1) {
            for (String k : SUBS.keySet()) if (allowed(s, k)) opts.add(k);
        } else {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // An unknown or unpermitted subcommand gets no completions, not even for later
            // arguments.
            if (!SUBS.containsKey(sub) || !allowed(s, sub)) return List.of();
            // i is 1 for the first argument after the subcommand, e.g. '/omni run greet A'
            // completes i = 2.
            int i = args.length - 1; // index of the argument being completed
            switch (sub) {
                case "info", "enable", "disable" -> {
                    if (i == 1) opts.addAll(plugin.rules().names());
                }
                case "test" -> {
                    // Only rules that define tests are offered.
                    if (i == 1) for (Rule r : plugin.rules().all())
                        if (!r.tests().isEmpty()) opts.add(r.name());
                }
                case "check", "run" -> {
                    if (i == 1) opts.addAll(plugin.rules().names());
                    if (i == 2) Bukkit.getOnlinePlayers().forEach(p -> opts.add(p.getName()));
                    // --simular is offered only in third position, although runRule accepts it
                    // anywhere.
                    if (i == 3 && sub.equals("run")) opts.add("--simular");
                }
                case "state" -> {
                    // Only state-triggered rules are offered, matching the check state() applies.
                    if (i == 1) for (Rule r : plugin.rules().byKind(TriggerType.Kind.STATE)) opts.add(r.name());
                }
                case "cpu" -> {
                    if (i == 1) opts.addAll(List.of("on", "off", "reset"));
                }
                case "menu" -> {
                    if (i == 1) opts.addAll(List.of("list", "open", "close"));
                    // Player names are offered after open and close, and menu names only after
                    // open.
                    if (i == 2 && !args[1].equalsIgnoreCase("list"))
                        Bukkit.getOnlinePlayers().forEach(p -> opts.add(p.getName()));
                    if (i == 3 && args[1].equalsIgnoreCase("open"))
                        for (var m : plugin.menus().all()) opts.add(m.name());
                }
                case "pack" -> {
                    if (i == 1) opts.addAll(List.of("list", "info", "enable", "disable"));
                    // Pack names are offered after every verb except list.
                    if (i == 2 && !args[1].equalsIgnoreCase("list"))
                        for (Pack p : plugin.rules().packs()) opts.add(p.name());
                }
                case "debug" -> {
                    if (i == 1) {
                        opts.add("all");
                        opts.add("off");
                        opts.add("export");
                        opts.addAll(plugin.rules().names());
                    }
                }
                case "interrupt" -> {
                    if (i == 1) {
                        opts.add("*");
                        opts.addAll(plugin.rules().names());
                    }
                    if (i == 2) Bukkit.getOnlinePlayers().forEach(p -> opts.add(p.getName()));
                }
                case "call" -> {
                    // Only CALL-triggered rules are offered, matching call()'s check.
                    if (i == 1) for (Rule r : plugin.rules().byKind(TriggerType.Kind.CALL)) opts.add(r.name());
                    if (i == 2) Bukkit.getOnlinePlayers().forEach(p -> opts.add(p.getName()));
                }
                case "data" -> {
                    if (i == 1) opts.addAll(List.of("bloque", "entidad", "mano"));
                }
                case "var" -> {
                    if (i == 1) opts.addAll(List.of("get", "set", "del", "list"));
                    if (i == 2) {
                        opts.add("global");
                        Bukkit.getOnlinePlayers().forEach(p -> opts.add(p.getName()));
                    }
                }
                case "cooldown", "limit" -> {
                    if (i == 1) opts.add("reset");
                    if (i == 2) {
                        opts.add("*");
                        opts.addAll(plugin.rules().names());
                    }
                    if (i == 3) {
                        opts.add("global");
                        opts.add("*");
                        Bukkit.getOnlinePlayers().forEach(p -> opts.add(p.getName()));
                    }
                }
                case "item" -> {
                    if (i == 1) opts.addAll(List.of("save", "delete", "list"));
                    // Saved item names are offered only for delete, since save takes a new name.
                    if (i == 2 && args[1].equalsIgnoreCase("delete"))
                        opts.addAll(plugin.savedItems().names());
                }
                case "import" -> {
                    if (i == 1) opts.add("conditionalevents");
                }
                default -> {
                }
            }
        }
        // Keeps options that start with the current token, ignoring case, e.g. 're' at the first
        // argument leaves reload if the sender may use it.
        String cur = args[args.length - 1].toLowerCase(Locale.ROOT);
        opts.removeIf(o -> !o.toLowerCase(Locale.ROOT).startsWith(cur));
        return opts;
    }
}
