/*
 * Holds the catalogue of rule actions: each name maps to a factory that turns one action's parsed
 * Args into a runnable Action, plus a Doc that describes it for the reference. The constructor
 * fills the catalogue in a fixed order of groups, setting the group field before each batch so
 * that register and flow stamp it onto every Doc that has none; other plugins can add entries
 * later through register. Each factory runs when a rule's action list is compiled: it checks and
 * precompiles texts, templates and expressions, and rejects bad configuration with
 * IllegalArgumentException. The lambda it returns runs on each execution of the rule and reports
 * runtime failures with ActionException. Flow entries steer the executor through push, pushBlock,
 * loop and stop, while the others act on the player, entity, world or event reachable from the
 * ExecContext.
 */
package dev.leo.omnievents.action;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.expr.Expression;
import dev.leo.omnievents.expr.Properties;
import dev.leo.omnievents.expr.Scope;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.menu.Menu;
import dev.leo.omnievents.text.Centered;
import dev.leo.omnievents.text.Template;
import dev.leo.omnievents.text.TextFormat;
import dev.leo.omnievents.util.Durations;
import dev.leo.omnievents.util.Suggest;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Catálogo de acciones. Se registran una sola vez; cada regla compila su lista
 * de acciones en objetos Action.
 */
public final class Actions {

    /** Constructor de una acción a partir de los argumentos ya parseados. */
    @FunctionalInterface
    public interface Factory {
        /**
         * Receives the arguments of one occurrence of the action in a rule and returns the Action
         * that will run each time; the built-in factories throw IllegalArgumentException here when
         * the configuration cannot work.
         */
        Action create(Args args);
    }

    /** Cómo se escribe el valor de una acción. */
    public enum Shape {
        /**
         * SCALAR is a single value, ITEM a map of item or entity keys (give_item, drop_item,
         * summon), CALL a target plus an args map (call, open_menu), and BRANCHES a list of
         * weighted branches (random).
         */
        SCALAR, ITEM, CALL, BRANCHES
    }

    /** Una entrada de la referencia: qué hace y cómo se escribe. */
    public record Doc(String group, String description, String value, Shape shape,
                      Map<String, String> keys, Map<String, String> valueKeys, String example) {

        /**
         * Copies the current keys into a new LinkedHashMap and appends flat name/description pairs
         * in order, so keys("then", "…", "else", "…") adds two entries after any existing ones;
         * the pair array must have even length or the last read goes past its end.
         */
        public Doc keys(String... pairs) {
            Map<String, String> k = new LinkedHashMap<>(keys);
            for (int i = 0; i < pairs.length; i += 2) k.put(pairs[i], pairs[i + 1]);
            return new Doc(group, description, value, shape, k, valueKeys, example);
        }

        /**
         * Unlike keys, this does not merge: valueKeys becomes a fresh map built only from these
         * pairs, and the shape is replaced, while keys is left as it was; this is why drop_item
         * can call shape and then keys and keep both sets.
         */
        public Doc shape(Shape s, String... pairs) {
            Map<String, String> k = new LinkedHashMap<>();
            for (int i = 0; i < pairs.length; i += 2) k.put(pairs[i], pairs[i + 1]);
            return new Doc(group, description, value, s, keys, k, example);
        }

        /**
         * Package-private so only the catalogue itself overwrites the group, when stamping the
         * group that is active at registration time.
         */
        Doc group(String g) {
            return new Doc(g, description, value, shape, keys, valueKeys, example);
        }
    }

    /** Doc de las acciones registradas desde fuera. */
    public static final Doc EXTERNAL = new Doc("otros plugins", "Acción registrada por otro plugin.",
            "texto", Shape.SCALAR, Map.of(), Map.of(), "");

    /**
     * Flat array of alternating key and description, passed straight to Doc.shape as the valueKeys
     * of the item actions; its length must stay even for that pairing to work.
     */
    public static final String[] ITEM_KEYS = {
            "material", "Material (DIAMOND, IRON_SWORD…).",
            "id", "Sinónimo de material.",
            "amount", "Cantidad.",
            "name", "Nombre (MiniMessage, & y {expresiones}).",
            "lore", "Líneas de descripción: una lista, o un texto con |.",
            "model", "custom_model_data.",
            "enchants", "Encantamientos: mapa encantamiento: nivel, o lista \"SHARPNESS:2\".",
            "glow", "Brillo de encantado sin encantamientos.",
            "unbreakable", "Irrompible.",
            "hide_flags", "Oculta los atributos.",
            "saved", "Ítem guardado con /omni item save.",
            "flags", "Banderas (spec 015): lista o texto con comas de HIDE_ENCHANTS, HIDE_ATTRIBUTES…",
            "durability", "Daño del ítem (durabilidad gastada, como en ConditionalEvents).",
            "item_model", "Modelo del ítem: clave espacio:modelo (1.21.4+).",
            "skull_owner", "Para PLAYER_HEAD: nombre del jugador de la cabeza.",
            "skull_texture", "Para PLAYER_HEAD: textura en base64."
    };
    /**
     * The give_item keys are the item keys followed by slot and slot_replace, so the reference
     * lists the shared item keys first and the placement keys last.
     */
    public static final String[] GIVE_KEYS = concat(ITEM_KEYS,
            "slot", "Casilla donde ponerlo: 0 a 40 o HAND, OFF_HAND, HELMET, CHESTPLATE, "
                    + "LEGGINGS, BOOTS. Si está ocupada, va al inventario (salvo slot_replace).",
            "slot_replace", "true: reemplaza lo que haya en la casilla.");

    /**
     * Arrays.copyOf extends the first array with null slots, and arraycopy then fills that tail
     * with the second; for example 32 entries plus 4 give a 36-entry array with the four new
     * entries at indexes 32 to 35.
     */
    private static String[] concat(String[] a, String... b) {
        String[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * The flow flag is true only for entries added through flow, which is what isFlow reports;
     * everything added through register, built-in or external, carries false.
     */
    private record Entry(Factory factory, boolean flow, Doc doc) {}

    /**
     * Kept in registration order; a second registration under the same name replaces the first
     * entry through Map.put, so a later plugin can override a built-in action.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final OmniEvents plugin;
    /**
     * The constructor changes this before each batch; after construction it keeps the last group
     * set there, which register applies to any later Doc whose group is empty.
     */
    private String group = "";
    private FireworkGuard fireworkGuard;

    /** La protección de daño de los fuegos de firework; se prende una vez, bajo demanda. */
    public FireworkGuard fireworkGuard() {
        // The guard is built on the first call, which only the firework action makes, when a
        // firework is spawned without damage; before that no FireworkGuard exists.
        if (fireworkGuard == null) fireworkGuard = new FireworkGuard(plugin);
        return fireworkGuard;
    }

    /**
     * The order matters only for the group stamp: each register or flow call inside a batch reads
     * the group field set just before it.
     */
    public Actions(OmniEvents plugin) {
        this.plugin = plugin;
        this.group = "flujo";
        registerFlow();
        this.group = "mensajes";
        registerMessages();
        this.group = "comandos";
        registerCommands();
        this.group = "jugador";
        registerPlayer();
        this.group = "mundo";
        registerWorld();
        this.group = "evento";
        registerEvent();
    }

    public OmniEvents plugin() {
        return plugin;
    }

    /**
     * EXTERNAL already has a non-empty group, so entries registered this way stay under that group
     * instead of taking the current one.
     */
    public void register(String name, Factory f) {
        register(name, EXTERNAL, f);
    }

    /**
     * The name is lowercased with Locale.ROOT here, but has, doc, isFlow and create look up the
     * exact string they receive, so a lookup only finds these entries when it uses the lowercase
     * form.
     */
    public void register(String name, Doc doc, Factory f) {
        entries.put(name.toLowerCase(Locale.ROOT),
                new Entry(f, false, doc.group().isEmpty() ? doc.group(group) : doc));
    }

    /**
     * Unlike register, the name is stored as given and the group is always overwritten with the
     * current one, and the entry is marked as flow.
     */
    private void flow(String name, Doc doc, Factory f) {
        entries.put(name, new Entry(f, true, doc.group(group)));
    }

    /**
     * Builds a Doc with an empty group, no keys and shape SCALAR; the empty group is what lets
     * register stamp the batch's group onto it.
     */
    private static Doc doc(String description, String value, String example) {
        return new Doc("", description, value, Shape.SCALAR, Map.of(), Map.of(), example);
    }

    /**
     * Returns null for a name with no entry, so callers must check the result.
     */
    public Doc doc(String name) {
        Entry e = entries.get(name);
        return e == null ? null : e.doc();
    }

    public boolean has(String name) {
        return entries.containsKey(name);
    }

    public boolean isFlow(String name) {
        Entry e = entries.get(name);
        return e != null && e.flow();
    }

    /**
     * Returns a sorted copy, so callers get names in alphabetical order rather than registration
     * order and cannot change the catalogue through it.
     */
    public Set<String> names() {
        return new TreeSet<>(entries.keySet());
    }

    /**
     * An unregistered name makes entries.get return null and this call fail with
     * NullPointerException, so has must be checked first.
     */
    Action create(String name, Args a) {
        return entries.get(name).factory().create(a);
    }

    // --- variables y asignación ---

    private static final Pattern ASSIGN = Pattern.compile(
            "^\\s*(var|pvar|gvar)\\.([A-Za-z0-9_\\-]+?)\\s*(=|\\+=|-=|\\*=|/=)\\s*(.+)$", Pattern.DOTALL);
    /**
     * Matches only scope.name with nothing after it, as unset needs. ASSIGN splits an assignment
     * into scope, name, operator and right side, for example "pvar.racha += 1" into pvar, racha,
     * += and 1; its DOTALL lets the right side span several lines.
     */
    private static final Pattern VARNAME = Pattern.compile(
            "^\\s*(var|pvar|gvar)\\.([A-Za-z0-9_\\-]+)\\s*$");

    /**
     * objeto.data.nombre: variables guardadas en un bloque, una entidad o un ítem.
     * El objeto se escribe como una expresión que dé uno de los tres.
     */
    private static final Pattern DATA_ASSIGN = Pattern.compile(
            "^\\s*(.+?)\\.data\\.([\\p{L}0-9_]+)\\s*(=|\\+=|-=|\\*=|/=)\\s*(.+)$", Pattern.DOTALL);
    /**
     * The object part is reluctant and the name cannot hold dots, so the object is everything
     * before the last .data.; for example "block.data.usos" gives object "block" and name "usos".
     * Names here accept any Unicode letter, while ASSIGN names accept ASCII letters, digits,
     * underscore and hyphen.
     */
    private static final Pattern DATA_NAME = Pattern.compile("^\\s*(.+?)\\.data\\.([\\p{L}0-9_]+)\\s*$",
            Pattern.DOTALL);

    /**
     * Only += on a current value that is a non-numeric string concatenates; every other case
     * converts both sides to numbers, treating a missing current value as 0. Examples: "abc" += 1
     * gives "abc1", "3" += 2 gives 5.0, null += 5 gives 5.0, and any /= 0 throws.
     */
    private static Object combine(String op, Object cur, Object v) {
        if (op.equals("+=") && cur instanceof String s && !Values.isNumeric(s)) return s + Values.str(v);
        double c = cur == null ? 0 : Values.num(cur);
        double x = Values.num(v);
        return switch (op) {
            case "+=" -> c + x;
            case "-=" -> c - x;
            case "*=" -> c * x;
            default -> {
                if (x == 0) throw new ActionException("división entre cero en set");
                yield c / x;
            }
        };
    }

    /**
     * La caducidad de un set: se escribe igual que los plazos (10s, 5m, 1h) y va
     * desde que se escribe la variable, así que vuelve a contar con cada
     * escritura y un set sin expire la quita.
     */
    private static Template expire(Args a, Scope scope) {
        // No expire key means no expiry, which the set action turns into an expireAt of 0.
        Object raw = a.extra("expire");
        if (raw == null) return null;
        // Data-object assignments pass a null scope, so only the var scope is refused here.
        if (scope == Scope.LOCAL)
            throw new IllegalArgumentException("expire no sirve en var (vive solo durante la "
                    + "ejecución); usa pvar, gvar u objeto.data");
        Template t = Template.compile(Values.str(raw));
        // A constant duration is checked once at load, so "0s" or a negative value rejects the
        // rule; durations built from expressions are only checked at run time by expireMillis.
        if (t.isConstant() && Durations.parseMillis(t.source()) <= 0)
            throw new IllegalArgumentException("expire debe ser una duración positiva (10s, 5m, 1h)");
        return t;
    }

    /**
     * Renders the template only when it has expressions, then turns a parse failure or a result of
     * zero or less into an ActionException that names expire, so the failure is reported for this
     * execution.
     */
    private static long expireMillis(Template t, ExecContext ctx) {
        long ms;
        try {
            ms = Durations.parseMillis(t.isConstant() ? t.source() : t.render(ctx, Template.Mode.RAW));
        } catch (IllegalArgumentException e) {
            throw new ActionException("expire: " + e.getMessage());
        }
        if (ms <= 0)
            throw new ActionException("expire debe ser una duración positiva y dio " + ms + "ms");
        return ms;
    }

    /** El objeto de un objeto.data.nombre; falla si no es uno que guarde variables. */
    private static Object dataTarget(Expression object, ExecContext ctx) {
        // The expression's value is unwrapped with Values.raw before the check, and
        // ctx.isDataTarget decides whether it is an object that can hold variables; the error
        // names the type actually found.
        Object t = Values.raw(object.eval(ctx));
        if (!ctx.isDataTarget(t))
            throw new ActionException(object.source() + " no es un bloque, una entidad ni un ítem "
                    + "(es " + Values.typeName(t) + "): no guarda variables");
        return t;
    }

    // ===================================================================
    // Flujo
    // ===================================================================

    private void registerFlow() {
        // The condition and both nested lists are compiled at load; an if with neither branch only
        // produces a warning and still builds an action that does nothing visible.
        flow("if", doc("Si la expresión se cumple corre then; si no, else.",
                        "expresión", "if: \"player.level >= 10\"\nthen:\n  - message: \"<green>Nivel alto\"\nelse:\n  - message: \"<gray>Sube de nivel\"")
                .keys("then", "Acciones si se cumple.",
                        "else", "Acciones si no se cumple."),
                a -> {
            Expression cond = a.expr();
            List<ActionNode> then = a.nested("then");
            List<ActionNode> otherwise = a.nested("else");
            if (then.isEmpty() && otherwise.isEmpty())
                a.parser().problems().warn(a.path(), "'if' sin 'then' ni 'else' no hace nada");
            // cond.explain is only evaluated when a trace is being recorded; the chosen list,
            // possibly empty, goes to the executor through pushBlock, and 0 is returned so the
            // next step is not delayed.
            return Action.safe((ctx, exec) -> {
                boolean ok = cond.test(ctx);
                exec.trace("    if " + (exec.traceObj() != null ? cond.explain(ctx) : ""));
                exec.pushBlock(ok ? then : otherwise, ctx);
                return 0;
            });
        });

        // The loop variable name defaults to i when the as key is absent; the count expression is
        // compiled once but evaluated on every execution.
        flow("repeat", doc("Repite do N veces; la vuelta (desde 0) está en var.i, o en var.<as>.",
                        "expresión (veces)", "repeat: 3\nas: vuelta\ndo:\n  - message: \"Vuelta {var.vuelta}\"")
                .keys("do", "Acciones de cada vuelta.",
                        "as", "Nombre de la variable con el número de vuelta (i por defecto)."), a -> {
            Expression times = a.expr();
            List<ActionNode> body = a.nested("do");
            String as = a.extra("as") == null ? "i" : Values.str(a.extra("as"));
            return Action.safe((ctx, exec) -> {
                // The count is truncated to int, so 3.9 runs three times with i = 0, 1 and 2, and
                // zero or a negative count ends on the first step.
                int n = (int) Values.num(times.eval(ctx));
                // The step function receives the iteration index: returning null ends the loop,
                // returning a context runs the body with it. The index is stored as a double in
                // the shared locals, so it stays there after the loop with the last value.
                exec.push(exec.loop(body, i -> {
                    if (i >= n) return null;
                    ctx.locals().put(as, (double) i);
                    return ctx;
                }));
                return 0;
            });
        });

        // Every step ignores its index and re-tests the condition against the same context, so the
        // body must change what the condition reads; with "var.n += 1" in do and "default(var.n,
        // 0) < 3" the body runs three times.
        flow("while", doc("Repite do mientras la expresión se cumpla, con tope de iteraciones (config.yml).",
                        "expresión", "while: \"default(var.n, 0) < 3\"\ndo:\n  - set: \"var.n += 1\"")
                .keys("do", "Acciones de cada vuelta."),
                a -> {
            Expression cond = a.expr();
            List<ActionNode> body = a.nested("do");
            return Action.safe((ctx, exec) -> {
                exec.push(exec.loop(body, i -> cond.test(ctx) ? ctx : null));
                return 0;
            });
        });

        flow("for_each", doc("Corre do para cada destinatario; dentro, player es cada uno y source el original (con as, el destinatario queda en ese nombre). var.index es la vuelta.",
                        "destinatarios (all, world:<mundo>, radius:<n>, nearby:<n> o una expresión)", "for_each: \"radius:10\"\nas: cercano\ndo:\n  - message: \"{cercano.name} está cerca\"")
                .keys("do", "Acciones para cada destinatario.",
                        "as", "Nombre de la raíz con el destinatario (sin as: player y source)."), a -> {
            // The target spec is parsed at load; the as name is declared to the parser so the
            // body's expressions can use it as a root.
            TargetSpec spec = TargetSpec.parse(a.text());
            List<ActionNode> body = a.nested("do");
            String as = a.extra("as") == null ? null : Values.str(a.extra("as"));
            if (as != null) a.parser().declare(as);
            return (ctx, exec) -> {
                // In a test run the body is skipped entirely and only a trace line is written,
                // since there are no real targets to iterate.
                if (ctx.sandbox() != null) {
                    exec.trace("    for_each " + spec + ": en la prueba no da vueltas (no hay destinatarios reales)");
                    return 0;
                }
                // Targets are resolved once per execution into a list, and the original subject is
                // captured before the loop so every iteration can expose it as source.
                List<Entity> items = spec.resolve(ctx);
                Object source = ctx.subject();
                exec.push(exec.loop(body, i -> {
                    if (i >= items.size()) return null;
                    // Each iteration gets a fresh bindings map and a child context: with as only
                    // that name is bound, leaving player and source untouched; without as, player
                    // becomes the target and source keeps the original subject. var.index is
                    // written to the parent's locals before the child is made.
                    Map<String, Object> b = new java.util.HashMap<>();
                    if (as != null) b.put(as, items.get(i));
                    else {
                        b.put("player", items.get(i));
                        b.put("source", source);
                    }
                    ctx.locals().put("index", (double) i);
                    return ctx.child(b);
                }));
                return 0;
            };
        });

        flow("random", doc("Elige una rama al azar según su weight (1 por defecto) y corre su do.",
                        "lista de ramas con weight y do", "random:\n  - weight: 3\n    do:\n      - message: \"Común\"\n  - weight: 1\n    do:\n      - message: \"Rara\"")
                .shape(Shape.BRANCHES, "weight", "Peso de la rama (1 por defecto).",
                        "do", "Acciones de la rama."), a -> {
            // The value must be a non-empty list of maps; anything else rejects the rule at load.
            Object raw = a.value();
            if (!(raw instanceof List<?> list) || list.isEmpty())
                throw new IllegalArgumentException("'random' necesita una lista de ramas con weight y do");
            List<Double> weights = new ArrayList<>();
            List<List<ActionNode>> branches = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (!(list.get(i) instanceof Map<?, ?> m))
                    throw new IllegalArgumentException("cada rama de 'random' es un mapa con weight y do");
                Object w = m.get("weight");
                // A branch with no weight counts as 1; each do list is parsed with a path such as
                // "<path>.random[1].do" so problems point at the right branch.
                weights.add(w == null ? 1.0 : Values.num(w));
                branches.add(a.parser().parseList(m.get("do"), a.path() + ".random[" + i + "].do"));
            }
            // The total is fixed at load, since weights are constants rather than expressions.
            double total = weights.stream().mapToDouble(Double::doubleValue).sum();
            return Action.safe((ctx, exec) -> {
                // A test run draws from the sandbox's own random source; a live run uses
                // ThreadLocalRandom, giving r in [0, total).
                double r = ctx.sandbox() != null
                        ? ctx.sandbox().random().nextDouble(total)
                        : java.util.concurrent.ThreadLocalRandom.current().nextDouble(total);
                // Subtracts weights in order until r goes below zero. With weights 3 and 1 (total
                // 4), r = 2.5 becomes -0.5 at the first branch, while r = 3.2 becomes 0.2 and then
                // -0.8, picking the second; so the first branch is chosen three times in four.
                for (int i = 0; i < branches.size(); i++) {
                    r -= weights.get(i);
                    if (r < 0) {
                        exec.trace("    random → rama " + i);
                        exec.pushBlock(branches.get(i), ctx);
                        break;
                    }
                }
                return 0;
            });
        });

        flow("delay", doc("Espera antes de seguir con las acciones siguientes.",
                        "duración (10s, 5m, 20t)", "delay: 2s"), a -> {
            // A constant duration is converted to ticks once at load; otherwise it is rendered and
            // parsed on every execution.
            Template t = a.template();
            if (t.isConstant()) {
                long ticks = Durations.toTicks(Durations.parseMillis(t.source()));
                // The returned number is the wait in ticks before the next action; it is floored
                // at 1, so even "0s" pauses for one tick.
                return (ctx, exec) -> Math.max(1, ticks);
            }
            return (ctx, exec) -> Math.max(1,
                    Durations.toTicks(Durations.parseMillis(t.render(ctx, Template.Mode.RAW))));
        });

        flow("wait_ticks", doc("Espera N ticks (20 = 1 segundo).", "expresión (ticks)", "wait_ticks: 40"),
                a -> {
            Expression e = a.expr();
            // The expression is evaluated each time and truncated to long; values below 1,
            // including negatives, become a one-tick wait.
            return (ctx, exec) -> Math.max(1, (long) Values.num(e.eval(ctx)));
        });

        flow("stop", doc("Detiene las acciones que faltan de esta ejecución.", "(sin valor)", "stop"),
                a -> Action.safe((ctx, exec) -> {
            // Ends the remaining actions of this execution through the executor; returns 0 since
            // nothing is waited for.
            exec.stop();
            return 0;
        }));

        flow("no_cooldown", doc("Esta ejecución no cuenta para el enfriamiento ni para el límite.",
                "(sin valor)", "no_cooldown"), a -> Action.safe((ctx, exec) -> {
            // Tells the executor that this run must not be counted against the rule's cooldown or
            // usage limit.
            exec.cancelUsage();
            return 0;
        }));

        register("set", doc("Asigna una variable: var (de la ejecución), pvar (del jugador, persistente), gvar (global, persistente) u objeto.data.nombre (de un bloque, entidad o ítem, guardada en el objeto); también +=, -=, *= y /=.",
                        "ámbito.nombre = expresión, u objeto.data.nombre = expresión", "set: \"pvar.racha += 1\"\nexpire: 10m")
                .keys("expire",
                        "Duración tras la que la variable se borra sola (10m, 1h; spec 009). "
                                + "Cada set la vuelve a contar; un set sin expire la quita."),
                a -> {
            // The plain scope form is tried first and the data-object form only if it fails; text
            // matching neither is rejected at load.
            Matcher m = ASSIGN.matcher(a.text());
            Matcher d = m.matches() ? null : DATA_ASSIGN.matcher(a.text());
            if (d != null && !d.matches())
                throw new IllegalArgumentException("'set' se escribe como 'pvar.nombre = expresión' u "
                        + "'objeto.data.nombre = expresión' (también +=, -=, *=, /=); ámbitos: var, pvar, gvar");
            // Exactly one of scope and object is non-null afterwards: scope for var/pvar/gvar,
            // object for the data form.
            Scope scope = d == null ? Scope.byPrefix(m.group(1)) : null;
            Expression object = d == null ? null : Expression.compile(d.group(1));
            String name = d == null ? m.group(2) : d.group(2);
            String op = d == null ? m.group(3) : d.group(3);
            Expression rhs = Expression.compile(d == null ? m.group(4) : d.group(4));
            Template expire = expire(a, scope);
            // Tells the parser that this rule writes object data.
            if (object != null) a.parser().markObjectData();
            return Action.safe((ctx, exec) -> {
                Object v = rhs.eval(ctx);
                // expireAt is an absolute time: ctx.now() plus the duration, or 0 for none. With
                // now = 1,000,000 and expire 10m it is 1,600,000.
                long expireAt = expire == null ? 0 : ctx.now() + expireMillis(expire, ctx);
                if (object != null) {
                    Object target = dataTarget(object, ctx);
                    // Compound operators read the stored value first; if the object holds racha =
                    // 4, "+= 1" stores 5.0.
                    if (!op.equals("=")) v = combine(op, ctx.objectGet(target, name), v);
                    ctx.objectSet(target, name, v, expireAt);
                    exec.trace("    " + object.source() + ".data." + name + " = " + Values.str(v));
                    return 0;
                }
                // The same read-combine-write applies to scoped variables; a plain = stores the
                // evaluated value as it is.
                if (!op.equals("=")) v = combine(op, ctx.getVar(scope, name), v);
                ctx.setVar(scope, name, v, expireAt);
                exec.trace("    " + scope.prefix + "." + name + " = " + Values.str(v));
                return 0;
            });
        });

        register("unset", doc("Borra una variable (y su caducidad).", "ámbito.nombre u objeto.data.nombre",
                        "unset: \"pvar.monedas\""), a -> {
            // Tries scope.name first; both forms clear the value by writing null, and the data
            // form also passes 0 as its expiry.
            Matcher m = VARNAME.matcher(a.text());
            if (m.matches()) {
                Scope scope = Scope.byPrefix(m.group(1));
                String name = m.group(2);
                return Action.safe(Action.of(ctx -> ctx.setVar(scope, name, null)));
            }
            Matcher d = DATA_NAME.matcher(a.text());
            // Text that is neither a scoped name nor an object.data.name rejects the rule at load.
            if (!d.matches()) throw new IllegalArgumentException("'unset' recibe una variable como pvar.nombre u objeto.data.nombre");
            Expression object = Expression.compile(d.group(1));
            String name = d.group(2);
            a.parser().markObjectData();
            return Action.safe(Action.of(ctx -> ctx.objectSet(dataTarget(object, ctx), name, null, 0)));
        });

        register("call", doc("Corre otra regla (trigger: call) con argumentos, que llegan como var.<nombre>.",
                        "regla; nombre=expresión… o un mapa con rule y args", "call: \"sumar_monedas; jugador=player.name; cantidad=10\"")
                .shape(Shape.CALL, "rule", "Regla que se llama.",
                        "args", "Mapa nombre: expresión con los argumentos."), a -> {
            // Argument expressions are compiled at load and kept in declaration order.
            Map<String, Expression> params = new LinkedHashMap<>();
            Template rule;
            // Map form: the rule comes from the rule key and arguments from an args map; a non-map
            // args value is ignored.
            if (a.isMap()) {
                rule = Template.compile(Values.str(a.map().get("rule")));
                Object argsRaw = a.map().get("args");
                if (argsRaw instanceof Map<?, ?> m) {
                    for (Map.Entry<?, ?> e : m.entrySet())
                        params.put(String.valueOf(e.getKey()), Expression.compile(Values.str(e.getValue())));
                }
            } else {
                // Text form: the first ;-separated part is the rule and each later non-empty part
                // is name=expression, so a trailing ; is harmless.
                List<String> parts = Args.split(a.text(), ';');
                rule = Template.compile(parts.get(0).trim());
                for (int i = 1; i < parts.size(); i++) {
                    String p = parts.get(i).trim();
                    if (p.isEmpty()) continue;
                    // Splits at the first =, so "ok=a==b" gives key ok and expression "a==b"; a
                    // part without = rejects the rule.
                    int eq = p.indexOf('=');
                    if (eq < 0) throw new IllegalArgumentException("argumento de call sin '=': '" + p + "' (usa nombre=expresión)");
                    // A name wrapped in % and a leading var. prefix are both stripped, so
                    // "%cantidad%", "var.cantidad" and "cantidad" all name the same argument.
                    String key = p.substring(0, eq).trim().replaceFirst("^%(.*)%$", "$1").replaceFirst("^var\\.", "");
                    params.put(key, Expression.compile(p.substring(eq + 1).trim()));
                }
            }
            // Arguments are evaluated in the caller's context before the rule name is rendered;
            // the nesting depth is passed on one higher than this execution's.
            return (ctx, exec) -> {
                Map<String, Object> vals = new java.util.HashMap<>();
                for (Map.Entry<String, Expression> e : params.entrySet()) vals.put(e.getKey(), e.getValue().eval(ctx));
                String target = rule.render(ctx, Template.Mode.RAW);
                // In a test run the call goes to the sandbox instead of the live rule engine.
                if (ctx.sandbox() != null) ctx.sandbox().call(target, ctx, vals, exec.depth() + 1, exec.traceObj());
                else plugin.rules().call(target, ctx, vals, exec.depth() + 1, exec.traceObj());
                return 0;
            };
        });

        register("reset_cooldown", doc("Reinicia el enfriamiento de una regla para el jugador (o el global, sin jugador).",
                "regla", "reset_cooldown: bienvenida"), a -> {
            Template rule = a.template();
            return Action.of(ctx -> {
                Player p = ctx.playerOrNull();
                // With no player in the context the null UUID is passed, which the doc describes
                // as resetting the global cooldown.
                plugin.rules().resetCooldown(rule.render(ctx, Template.Mode.RAW), p == null ? null : p.getUniqueId());
            });
        });
    }

    // ===================================================================
    // Mensajes
    // ===================================================================

    private void registerMessages() {
        register("message", doc("Envía un mensaje al jugador (sin jugador, a quien ejecutó o a la consola). Acepta MiniMessage, & y {expresiones}.",
                "texto", "message: \"<green>Hola, {player.name}\""), a -> {
            // Delivery order: the subject when it is a player, otherwise the sender of the
            // execution, otherwise the console.
            Template t = a.template();
            return Action.safe(Action.of(ctx -> {
                Object s = ctx.subject();
                if (s instanceof Player p) p.sendMessage(t.component(ctx));
                else if (ctx.sender() != null) ctx.sender().sendMessage(t.component(ctx));
                else Bukkit.getConsoleSender().sendMessage(t.component(ctx));
            }));
        });

        register("centered_message",
                doc("Como message, con cada línea centrada en el chat (spec 014; la fuente por "
                                + "defecto de Minecraft, negritas incluidas). \\n o <newline> "
                                + "separan líneas.",
                        "texto", "centered_message: \"<gold><b>EVENTO</b>\\n<gray>Empieza en 5 minutos\""),
                a -> {
            // Only a player subject gets the message split into centered lines; a sender or the
            // console receives it whole.
            Template t = a.template();
            return Action.safe(Action.of(ctx -> {
                Object s = ctx.subject();
                net.kyori.adventure.text.Component msg = t.component(ctx);
                if (s instanceof Player p) {
                    for (var line : Centered.lines(msg)) p.sendMessage(line);
                } else
                    (ctx.sender() != null ? ctx.sender() : Bukkit.getConsoleSender()).sendMessage(msg);
            }));
        });

        register("json_message",
                doc("Envía un mensaje escrito en JSON de texto de Minecraft (clic, hover…), como "
                                + "json_message de ConditionalEvents (spec 015). Se convierte al cargar; "
                                + "los {expresiones} dentro de los textos se resuelven y escapan como en "
                                + "message.",
                        "JSON de texto", "json_message: '{\"text\":\"Clic aquí\",\"color\":\"gold\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/spawn\"}}'"),
                a -> {
            // The JSON is converted when the rule loads, so malformed JSON rejects the rule
            // instead of failing on each execution.
            Template t = jsonTemplate(a.text());
            return Action.safe(Action.of(ctx -> {
                Object s = ctx.subject();
                if (s instanceof Player p) p.sendMessage(t.component(ctx));
                else (ctx.sender() != null ? ctx.sender() : Bukkit.getConsoleSender())
                        .sendMessage(t.component(ctx));
            }));
        });

        register("broadcast", doc("Envía un mensaje a todo el servidor.", "texto",
                        "broadcast: \"<gold>{player.name} encontró un tesoro\""), a -> {
            // Sends one rendered component to the whole server through the server broadcast.
            Template t = a.template();
            return Action.safe(Action.of(ctx -> Bukkit.getServer().broadcast(t.component(ctx))));
        });

        register("console_message", doc("Escribe un mensaje en la consola.", "texto",
                        "console_message: \"La regla corrió para {player.name}\""), a -> {
            // Renders the template into a component and sends it only to the console sender.
            Template t = a.template();
            return Action.safe(Action.of(ctx -> Bukkit.getConsoleSender().sendMessage(t.component(ctx))));
        });

        register("log", doc("Escribe en el log del servidor, con el nombre de la regla.", "texto",
                        "log: \"{player.name} usó la regla\""), a -> {
            Template t = a.template();
            // Prefixes the rule name, or ? when the context has no rule, and renders in COMMAND
            // mode rather than as a component.
            return Action.safe(Action.of(ctx -> plugin.getLogger()
                    .info("[" + (ctx.rule() == null ? "?" : ctx.rule().name()) + "] "
                            + t.render(ctx, Template.Mode.COMMAND))));
        });

        register("actionbar", doc("Muestra un texto en la barra de acción; con duración (texto;"
                        + "ticks, como ConditionalEvents, o la clave duration) se reenvía cada "
                        + "2 s hasta cubrirla (spec 016).",
                        "texto[;ticks]", "actionbar: \"<gold>Evento en 1 minuto\"\nduration: 6s")
                .keys("duration", "Cuánto se mantiene: ticks (120) o con unidad (6s)."), a -> {
            // A duration key takes precedence; only without it is a trailing ";ticks" split off,
            // so "Hola;120" gives text "Hola" and duration "120", and "Hola;{var.t}" gives an
            // expression.
            String text = a.text();
            String duration = a.extra("duration") == null ? null : Values.str(a.extra("duration"));
            Matcher m = ACTIONBAR_TICKS.matcher(text);
            if (duration == null && m.matches()) {
                text = m.group(1);
                duration = m.group(2).trim();
            }
            Template t = Template.compile(text);
            Template d = duration == null ? null : Template.compile(duration);
            // A constant duration is checked at load, and its ActionException is rethrown as
            // IllegalArgumentException so it counts as a configuration error.
            if (d != null && d.isConstant()) {
                try {
                    actionbarTicks(d.source());
                } catch (ActionException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
            // The bar is sent at once; only a duration longer than the 40-tick resend interval
            // starts the repeating task.
            return Action.of(ctx -> {
                Player p = ctx.requirePlayer();
                net.kyori.adventure.text.Component c = t.component(ctx);
                p.sendActionBar(c);
                long ticks = d == null ? 0 : actionbarTicks(d.render(ctx, Template.Mode.RAW));
                if (ticks <= ACTIONBAR_EVERY) return;
                // A one-element array is used because the lambda needs a counter it can change.
                long[] sent = {0};
                // The first run is 40 ticks after the initial send, and each run adds 40. For 120
                // ticks the runs at 40 and 80 resend and the run at 120 cancels, giving sends at
                // 0, 40 and 80; the task also stops once the player goes offline.
                Bukkit.getScheduler().runTaskTimer(plugin, task -> {
                    sent[0] += ACTIONBAR_EVERY;
                    if (sent[0] >= ticks || !p.isOnline()) {
                        task.cancel();
                        return;
                    }
                    p.sendActionBar(c);
                }, ACTIONBAR_EVERY, ACTIONBAR_EVERY);
            });
        });

        register("title", doc("Muestra un título y un subtítulo (none deja uno vacío); los tiempos van en ticks.",
                        "título;subtítulo;entrada;estancia;salida", "title: \"<gold>¡Victoria!;<gray>Ronda 3;10;70;20\""), a -> {
            // Parts are title;subtitle;in;stay;out, and any of them may be missing.
            List<Template> p = a.parts();
            return Action.of(ctx -> {
                Player pl = ctx.requirePlayer();
                // A missing, empty or "none" title or subtitle becomes an empty component, so only
                // one of them can be shown.
                var title = part(p, 0) == null || isNone(p.get(0), ctx) ? net.kyori.adventure.text.Component.empty()
                        : p.get(0).component(ctx);
                var sub = part(p, 1) == null || isNone(p.get(1), ctx) ? net.kyori.adventure.text.Component.empty()
                        : p.get(1).component(ctx);
                // Defaults are 10, 70 and 20 ticks; each is multiplied by 50 ms, so 10;70;20
                // becomes 500 ms, 3500 ms and 1000 ms.
                long in = ticks(p, 2, ctx, 10), stay = ticks(p, 3, ctx, 70), out = ticks(p, 4, ctx, 20);
                pl.showTitle(net.kyori.adventure.title.Title.title(title, sub,
                        net.kyori.adventure.title.Title.Times.times(
                                Duration.ofMillis(in * 50), Duration.ofMillis(stay * 50), Duration.ofMillis(out * 50))));
            });
        });

        register("bossbar", doc("Muestra una barra de jefe por unos segundos.",
                        "texto;segundos;color;progreso (0 a 1)", "bossbar: \"<red>El Guardián;10;RED;0.65\""), a -> {
            // Parts are text;seconds;color;progress, and only the text is required.
            List<Template> p = a.parts();
            return Action.of(ctx -> {
                Player pl = ctx.requirePlayer();
                // Defaults are 5 seconds, PURPLE and full progress; progress is clamped to 0..1,
                // so 1.5 shows as 1.
                double seconds = part(p, 1) == null ? 5 : Values.num(p.get(1).render(ctx, Template.Mode.RAW));
                BossBar.Color color = part(p, 2) == null ? BossBar.Color.PURPLE
                        : enumOf(BossBar.Color.class, p.get(2).render(ctx, Template.Mode.RAW), "color de bossbar");
                float progress = part(p, 3) == null ? 1f
                        : (float) Math.max(0, Math.min(1, Values.num(p.get(3).render(ctx, Template.Mode.RAW))));
                BossBar bar = BossBar.bossBar(p.get(0).component(ctx), progress, color, BossBar.Overlay.PROGRESS);
                pl.showBossBar(bar);
                // The bar is hidden after round(seconds × 20) ticks, at least 1; 10 seconds gives
                // 200 ticks.
                Bukkit.getScheduler().runTaskLater(plugin, () -> pl.hideBossBar(bar),
                        Math.max(1, Math.round(seconds * 20)));
            });
        });

        register("sound", doc("Reproduce un sonido al jugador (o en la ubicación); también acepta claves como minecraft:block.note_block.pling.",
                        "SONIDO;volumen;tono", "sound: \"ENTITY_PLAYER_LEVELUP;1;1.2\"\nlocation: \"~;~;~\"")
                .keys("location", "Dónde suena: mundo;x;y;z (~ relativo; spec 015). Lo oyen los "
                        + "cercanos, no solo el jugador."), a -> {
            List<Template> p = a.parts();
            // The location key is parsed into parts by wrapping it in its own Args, so it accepts
            // the same forms as the action value.
            List<Template> locP = a.extra("location") == null ? null
                    : new Args("location", a.extra("location"), Map.of(), a.path(), a.parser()).parts();
            return Action.of(ctx -> {
                String name = p.get(0).render(ctx, Template.Mode.RAW);
                float vol = part(p, 1) == null ? 1 : (float) Values.num(p.get(1).render(ctx, Template.Mode.RAW));
                float pitch = part(p, 2) == null ? 1 : (float) Values.num(p.get(2).render(ctx, Template.Mode.RAW));
                // With a location the player is ignored and the sound plays in the world, where
                // nearby players hear it; without one it plays only to the player, or at the
                // context location when there is no player, and with neither nothing plays.
                Player pl = locP != null ? null : ctx.playerOrNull();
                Location l = locP != null ? location(locP, 0, ctx, ctx.location(), true) : ctx.location();
                // A name with a dot or a colon is taken as a sound key and lowercased; any other
                // name must be a Sound constant.
                if (name.contains(".") || name.contains(":")) {
                    // Sonido por clave, para sonidos de paquetes de recursos.
                    if (pl != null) pl.playSound(pl.getLocation(), name.toLowerCase(Locale.ROOT), vol, pitch);
                    else if (l != null) l.getWorld().playSound(l, name.toLowerCase(Locale.ROOT), vol, pitch);
                } else {
                    Sound s = sound(name);
                    if (pl != null) pl.playSound(pl.getLocation(), s, vol, pitch);
                    else if (l != null) l.getWorld().playSound(l, s, vol, pitch);
                }
            });
        });

        register("stop_sound", doc("Detiene un sonido del jugador, o todos (all o sin valor); también claves de paquete de recursos (mi_pack:musica, spec 015).",
                        "SONIDO o all", "stop_sound: all"), a -> {
            // An empty value or "all" stops every sound; names are told apart from keys the same
            // way as in sound.
            Template t = a.template();
            return Action.of(ctx -> {
                Player pl = ctx.requirePlayer();
                String name = t.render(ctx, Template.Mode.RAW).trim();
                if (name.isEmpty() || name.equalsIgnoreCase("all")) pl.stopAllSounds();
                else if (name.contains(".") || name.contains(":"))
                    pl.stopSound(name.toLowerCase(Locale.ROOT));
                else pl.stopSound(sound(name));
            });
        });
    }

    /** Convierte JSON de texto de Minecraft en una plantilla. */
    public static Template jsonTemplate(String json) {
        // A RuntimeException from the Gson serializer is reported with only the first line of its
        // message, or the exception's class name when it has none.
        net.kyori.adventure.text.Component c;
        try {
            c = net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson().deserialize(json.trim());
        } catch (RuntimeException e) {
            String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            throw new IllegalArgumentException("json_message no es JSON de texto válido: "
                    + why.lines().findFirst().orElse(why));
        }
        // A null result from the serializer is reported as an empty json_message.
        if (c == null) throw new IllegalArgumentException("json_message está vacío");
        // Se pasa a MiniMessage para compilarlo como plantilla.
        return Template.compile(net.kyori.adventure.text.minimessage.MiniMessage.miniMessage().serialize(c));
    }

    /**
     * Case and surrounding spaces are ignored, so "entity_player_levelup" works; an unknown name
     * fails the run with ActionException.
     */
    private static Sound sound(String name) {
        try {
            return Sound.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new ActionException("sonido desconocido '" + name + "'");
        }
    }

    /**
     * Matches only an empty rendering or "none" in any case.
     */
    private static boolean isNone(Template t, ExecContext ctx) {
        String s = t.render(ctx, Template.Mode.RAW);
        return s.isEmpty() || s.equalsIgnoreCase("none");
    }

    /**
     * A part counts as missing when the index is past the end or its source is empty, so in "a;;b"
     * the middle part takes its default; a non-empty source that renders to nothing still counts
     * as present.
     */
    private static Template part(List<Template> p, int i) {
        return i < p.size() && !p.get(i).source().isEmpty() ? p.get(i) : null;
    }

    /** Un actionbar escrito como texto;ticks (o texto;{expresión}). */
    public static final Pattern ACTIONBAR_TICKS =
            Pattern.compile("(?s)^(.*);\\s*(\\d+|\\{[^{}]*})\\s*$");
    /** Cada cuántos ticks vuelve a mandarse un actionbar largo. */
    static final long ACTIONBAR_EVERY = 40;

    /** La duración del actionbar en ticks: un número de ticks o una duración con unidad. */
    public static long actionbarTicks(String s) {
        // A plain number is taken as ticks and truncated, so "120" gives 120; anything else is
        // parsed as a duration with a unit, such as "6s", and a parse failure becomes an
        // ActionException.
        String t = s.trim();
        if (Values.isNumeric(t)) return (long) Values.num(t);
        try {
            return Durations.toTicks(Durations.parseMillis(t));
        } catch (IllegalArgumentException e) {
            throw new ActionException("duración de actionbar inválida '" + s
                    + "' (ticks, p. ej. 120, o con unidad: 6s)");
        }
    }

    /**
     * A missing part gives the default; otherwise the rendered number is truncated to long.
     */
    private static long ticks(List<Template> p, int i, ExecContext ctx, long def) {
        return part(p, i) == null ? def : (long) Values.num(p.get(i).render(ctx, Template.Mode.RAW));
    }

    /**
     * Trims and uppercases before lookup, so "red" finds RED; an unknown name fails the run and
     * names what kind of value was expected.
     */
    static <E extends Enum<E>> E enumOf(Class<E> type, String name, String what) {
        try {
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new ActionException(what + " desconocido: '" + name + "'");
        }
    }

    // ===================================================================
    // Comandos
    // ===================================================================

    private void registerCommands() {
        register("console", doc("Ejecuta un comando como la consola (sin la barra). Lo que escribió el jugador pierde los saltos de línea.",
                        "comando", "console: \"give {player.name} diamond 1\""), a -> {
            // Rendered in COMMAND mode and stripped of a leading slash before the console runs it.
            Template t = a.template();
            return Action.of(ctx -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    stripSlash(t.render(ctx, Template.Mode.COMMAND))));
        });

        register("command", doc("Hace que el jugador ejecute un comando.", "comando", "command: \"spawn\""), a -> {
            // Runs the rendered command as the player, without its leading slash.
            Template t = a.template();
            return Action.of(ctx -> ctx.requirePlayer().performCommand(
                    stripSlash(t.render(ctx, Template.Mode.COMMAND))));
        });

        register("chat", doc("Hace que el jugador escriba en el chat.", "texto", "chat: \"¡Hola a todos!\""), a -> {
            Template t = a.template();
            // Makes the player send the rendered text to chat as if typed.
            return Action.of(ctx -> ctx.requirePlayer().chat(t.render(ctx, Template.Mode.COMMAND)));
        });

        register("send_to_server", doc("Manda al jugador a otro servidor de la red (BungeeCord o Velocity).",
                "servidor", "send_to_server: lobby"), a -> {
            Template t = a.template();
            return Action.of(ctx -> {
                Player p = ctx.requirePlayer();
                try {
                    // Builds a plugin message with the writeUTF strings "Connect" and the target
                    // server name, sent on the BungeeCord channel.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeUTF("Connect");
                    out.writeUTF(t.render(ctx, Template.Mode.RAW));
                    p.sendPluginMessage(plugin, "BungeeCord", bytes.toByteArray());
                } catch (IOException e) {
                    throw new ActionException("no se pudo enviar al servidor: " + e.getMessage());
                }
            });
        });
    }

    /**
     * Trims and removes a single leading slash, so "/spawn" and "spawn" give "spawn" while "//x"
     * gives "/x".
     */
    private static String stripSlash(String s) {
        s = s.trim();
        return s.startsWith("/") ? s.substring(1) : s;
    }

    // ===================================================================
    // Jugador
    // ===================================================================

    private void registerPlayer() {
        register("teleport", doc("Teletransporta al jugador o la entidad; ~ es relativo a su posición.",
                "mundo;x;y;z;yaw;pitch", "teleport: \"world;0.5;100;0.5\""), a -> {
            // Coordinates starting with ~ are taken relative to the entity's own location, which
            // is also the source of a missing yaw and pitch.
            List<Template> p = a.parts();
            return Action.of(ctx -> {
                Entity e = requireEntity(ctx);
                e.teleport(location(p, 0, ctx, e.getLocation(), true));
            });
        });

        register("heal", doc("Cura (sin valor, por completo).", "expresión (vida)", "heal: 10"), a -> {
            // With no value the amount is 1000, which the cap below reduces to the maximum health,
            // giving a full heal.
            Expression n = a.text().isEmpty() ? Expression.compile("1000") : a.expr();
            return Action.of(ctx -> {
                LivingEntity l = requireLiving(ctx);
                org.bukkit.attribute.AttributeInstance max = l.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
                // The cap is the MAX_HEALTH attribute, or 20 when the entity has none; the result
                // is kept in 0..cap, so health 12, max 20, heal 10 gives 20, and a negative amount
                // can lower health down to 0.
                double cap = max == null ? 20 : max.getValue();
                l.setHealth(Math.max(0, Math.min(cap, l.getHealth() + Values.num(n.eval(ctx)))));
            });
        });

        register("damage", doc("Hace daño.", "expresión", "damage: 4"), a -> {
            Expression n = a.expr();
            // Passes the evaluated number to the entity's own damage method.
            return Action.of(ctx -> requireLiving(ctx).damage(Values.num(n.eval(ctx))));
        });

        register("feed", doc("Da comida (sin valor, la llena).", "expresión", "feed: 6"), a -> {
            // With no value the amount is 20, which fills the bar.
            Expression n = a.text().isEmpty() ? Expression.compile("20") : a.expr();
            return Action.of(ctx -> {
                Player p = ctx.requirePlayer();
                // Food is kept in 0..20, and saturation grows by 5 but never above the new food
                // level; food 14 plus 6 gives 20, and saturation 3 becomes 8.
                p.setFoodLevel((int) Math.max(0, Math.min(20, p.getFoodLevel() + Values.num(n.eval(ctx)))));
                p.setSaturation(Math.min(p.getFoodLevel(), p.getSaturation() + 5));
            });
        });

        register("set_food", doc("Fija el hambre (0 a 20).", "expresión", "set_food: 20"), a -> {
            Expression n = a.expr();
            // Clamps the value to 0..20 and truncates it before setting the food level.
            return Action.of(ctx -> ctx.requirePlayer().setFoodLevel(
                    (int) Math.max(0, Math.min(20, Values.num(n.eval(ctx))))));
        });

        register("gamemode", doc("Cambia el modo de juego.", "SURVIVAL, CREATIVE, ADVENTURE o SPECTATOR",
                "gamemode: CREATIVE"), a -> {
            Template t = a.template();
            // Uppercases the rendered name and looks it up in GameMode.
            return Action.of(ctx -> ctx.requirePlayer().setGameMode(enumOf(GameMode.class,
                    t.render(ctx, Template.Mode.RAW), "modo de juego")));
        });

        register("fly", doc("Permite volar o lo quita (sin valor, lo permite).", "expresión (true o false)", "fly: true"), a -> {
            // An empty value means true, so a bare fly grants flight.
            Expression e = a.text().isEmpty() ? Expression.compile("true") : a.expr();
            return Action.of(ctx -> {
                Player p = ctx.requirePlayer();
                boolean on = Values.truthy(e.eval(ctx));
                p.setAllowFlight(on);
                // Turning flight off also stops a player who is flying at that moment.
                if (!on) p.setFlying(false);
            });
        });

        register("effect", doc("Da un efecto de poción (segundos negativos: infinito); ícono false lo oculta de la pantalla (spec 016).",
                "EFECTO;segundos;nivel;partículas;ícono", "effect: \"SPEED;30;2;false;false\""), a -> {
            // Parts are EFFECT;seconds;level;particles;icon; defaults are 10 seconds, level 1, and
            // particles and icon shown.
            List<Template> p = a.parts();
            return Action.of(ctx -> {
                LivingEntity l = requireLiving(ctx);
                PotionEffectType type = effect(p.get(0).render(ctx, Template.Mode.RAW));
                double secs = part(p, 1) == null ? 10 : Values.num(p.get(1).render(ctx, Template.Mode.RAW));
                int level = part(p, 2) == null ? 1 : (int) Values.num(p.get(2).render(ctx, Template.Mode.RAW));
                boolean particles = part(p, 3) == null || Values.truthy(p.get(3).render(ctx, Template.Mode.RAW));
                boolean icon = part(p, 4) == null || Values.truthy(p.get(4).render(ctx, Template.Mode.RAW));
                // Negative seconds give a duration of -1 ticks; otherwise seconds times 20,
                // rounded. The level becomes an amplifier one lower, floored at 0, so "SPEED;30;2"
                // is 600 ticks with amplifier 1.
                int duration = secs < 0 ? -1 : (int) Math.round(secs * 20);
                l.addPotionEffect(new PotionEffect(type, duration, Math.max(0, level - 1),
                        false, particles, icon));
            });
        });

        register("remove_effect", doc("Quita un efecto, o todos (all).", "EFECTO o all", "remove_effect: SPEED"),
                a -> {
            Template t = a.template();
            return Action.of(ctx -> {
                LivingEntity l = requireLiving(ctx);
                String n = t.render(ctx, Template.Mode.RAW);
                // "all" removes each active effect by its type; any other name goes through effect
                // and fails if unknown.
                if (n.equalsIgnoreCase("all")) l.getActivePotionEffects().forEach(e -> l.removePotionEffect(e.getType()));
                else l.removePotionEffect(effect(n));
            });
        });

        register("fire", doc("Prende fuego por N ticks.", "expresión (ticks)", "fire: 60"), a -> {
            Expression n = a.expr();
            // The tick count is truncated to int and set directly, replacing any fire time already
            // there.
            return Action.of(ctx -> requireEntity(ctx).setFireTicks((int) Values.num(n.eval(ctx))));
        });

        register("freeze", doc("Congela (como la nieve en polvo) por N ticks.", "expresión (ticks)", "freeze: 140"),
                a -> {
            Expression n = a.expr();
            // Same as fire, but for the freeze ticks.
            return Action.of(ctx -> requireEntity(ctx).setFreezeTicks((int) Values.num(n.eval(ctx))));
        });

        register("velocity", doc("Fija la velocidad.", "x;y;z", "velocity: \"0;1.2;0\""), a -> {
            List<Template> p = a.parts();
            // Fewer than three parts rejects the rule at load; extra parts are ignored.
            if (p.size() < 3) throw new IllegalArgumentException("'velocity' recibe x;y;z");
            return Action.of(ctx -> requireEntity(ctx).setVelocity(
                    new Vector(num(p, 0, ctx), num(p, 1, ctx), num(p, 2, ctx))));
        });

        register("launch", doc("Impulsa hacia donde mira (sin valor, fuerza 1.5; máximo 10).", "expresión (fuerza)", "launch: 2"),
                a -> {
            // The default force is 1.5 when no value is given.
            Expression n = a.text().isEmpty() ? Expression.compile("1.5") : a.expr();
            return Action.of(ctx -> {
                Entity e = requireEntity(ctx);
                // The facing direction is normalized and scaled by the force, capped at 10, and
                // replaces the entity's velocity.
                Vector dir = e.getLocation().getDirection().normalize()
                        .multiply(Math.min(10, Values.num(n.eval(ctx))));
                e.setVelocity(dir);
            });
        });

        register("give_item", doc("Da un ítem; lo que no cabe cae al suelo. En forma de mapa, slot lo pone en una casilla (spec 015).",
                        "MATERIAL;cantidad;nombre;lore1|lore2, saved:<nombre> o un mapa",
                        "give_item: \"DIAMOND;2;<aqua>Diamante;<gray>Premio\"")
                .shape(Shape.ITEM, GIVE_KEYS), a -> {
            // The item spec is parsed at load; slot only exists in map form, and a constant slot
            // is checked at load with Slots.parse.
            ItemSpec spec = ItemSpec.parse(a, plugin);
            Template slotT = a.isMap() && a.map().get("slot") != null
                    ? Template.compile(Values.str(a.map().get("slot"))) : null;
            if (slotT != null && slotT.isConstant()) Slots.parse(slotT.source());
            boolean replace = a.isMap() && Values.truthy(a.map().get("slot_replace"));
            return Action.of(ctx -> {
                Player p = ctx.requirePlayer();
                org.bukkit.inventory.ItemStack it = spec.build(ctx);
                org.bukkit.inventory.PlayerInventory inv = p.getInventory();
                // The item goes into the requested slot when it is empty or slot_replace is true;
                // otherwise it falls through to the normal add.
                if (slotT != null) {
                    int slot = slot(slotT.render(ctx, Template.Mode.RAW), inv);
                    org.bukkit.inventory.ItemStack cur = inv.getItem(slot);
                    if (replace || cur == null || cur.getType().isAir()) {
                        inv.setItem(slot, it);
                        return;
                    }
                }
                // addItem returns whatever did not fit, and each leftover stack is dropped at the
                // player's location.
                for (org.bukkit.inventory.ItemStack left : inv.addItem(it).values())
                    p.getWorld().dropItemNaturally(p.getLocation(), left);
            });
        });

        register("drop_item", doc("Suelta un ítem en el suelo, donde está el jugador o en location.",
                        "como give_item", "drop_item: \"GOLD_INGOT;3\"\nlocation: \"world;0;64;0\"")
                .shape(Shape.ITEM, ITEM_KEYS)
                .keys("location", "Dónde soltarlo: mundo;x;y;z (~ relativo)."), a -> {
            // The location key is turned into parts by its own Args, like sound's.
            ItemSpec spec = ItemSpec.parse(a, plugin);
            Object locRaw = a.extra("location");
            List<Template> loc = locRaw == null ? null
                    : new Args("location", locRaw, Map.of(), a.path(), a.parser()).parts();
            return Action.of(ctx -> {
                // Without a location the item drops at the context location; if that is null too,
                // the run fails with a hint about the location key.
                Location l = loc == null ? ctx.location() : location(loc, 0, ctx, ctx.location(), true);
                if (l == null) throw new ActionException("drop_item no tiene dónde soltar el ítem "
                        + "(usa location: mundo;x;y;z)");
                l.getWorld().dropItemNaturally(l, spec.build(ctx));
            });
        });

        register("remove_item", doc("Quita ítems por material, tengan o no nombre; con name: o lorecontains: (spec 015), solo los de ese nombre o con esa línea de lore (sin colores).",
                        "MATERIAL;cantidad[;name:<nombre>][;lorecontains:<texto>]",
                        "remove_item: \"PAPER;1;name:Ticket VIP\""), a -> {
            List<Template> p = a.parts();
            Template nameF = null, loreF = null;
            // Filters start at the third part; the prefix match ignores case but the value after
            // it keeps its case. Any other non-empty part rejects the rule at load.
            for (int i = 2; i < p.size(); i++) {
                String src = p.get(i).source().trim();
                String low = src.toLowerCase(Locale.ROOT);
                if (low.startsWith("name:")) nameF = Template.compile(src.substring(5));
                else if (low.startsWith("lorecontains:")) loreF = Template.compile(src.substring(13));
                else if (!src.isEmpty()) throw new IllegalArgumentException("filtro de remove_item "
                        + "desconocido '" + src + "' (usa name:<nombre> o lorecontains:<texto>)");
            }
            // Copies into final locals so the lambda can capture them.
            Template fName = nameF, fLore = loreF;
            return Action.of(ctx -> {
                Player pl = ctx.requirePlayer();
                Material m = material(p.get(0).render(ctx, Template.Mode.RAW));
                // The default amount is 1; filter texts are stripped of formatting before being
                // compared.
                int amount = part(p, 1) == null ? 1 : (int) num(p, 1, ctx);
                String n = fName == null ? null : plainFilter(fName.render(ctx, Template.Mode.RAW));
                String l = fLore == null ? null : plainFilter(fLore.render(ctx, Template.Mode.RAW));
                removeByMaterial(pl.getInventory(), m, amount, it -> matches(it, n, l));
            });
        });

        register("remove_item_slot", doc("Quita ítems de una casilla (spec 015): HAND, OFF_HAND, HELMET, CHESTPLATE, LEGGINGS, BOOTS o 0 a 40; sin cantidad, toda la pila.",
                        "CASILLA;cantidad", "remove_item_slot: \"HAND;1\""), a -> {
            List<Template> p = a.parts();
            // A constant slot is checked at load; an expression is checked only when the action
            // runs.
            if (p.get(0).isConstant()) Slots.parse(p.get(0).source());
            return Action.of(ctx -> {
                org.bukkit.inventory.PlayerInventory inv = ctx.requirePlayer().getInventory();
                int slot = slot(p.get(0).render(ctx, Template.Mode.RAW), inv);
                org.bukkit.inventory.ItemStack it = inv.getItem(slot);
                // An empty slot leaves nothing to take, so the action ends quietly.
                if (it == null || it.getType().isAir()) return;
                // Without an amount the whole stack is taken; an amount is floored at 0, and one
                // of at least the stack size clears the slot.
                int take = part(p, 1) == null ? it.getAmount() : (int) Math.max(0, num(p, 1, ctx));
                if (take >= it.getAmount()) inv.setItem(slot, null);
                else {
                    it.setAmount(it.getAmount() - take);
                    inv.setItem(slot, it);
                }
            });
        });

        register("set_caught_item", doc("Cambia lo que se pescó (player_fish) por otro ítem, con "
                        + "el formato de give_item (spec 015; set_item de ConditionalEvents).",
                        "como give_item", "set_caught_item: \"DIAMOND;1;<aqua>Diamante del lago\"")
                .shape(Shape.ITEM, ITEM_KEYS), a -> {
            ItemSpec spec = ItemSpec.parse(a, plugin);
            return Action.safe(Action.of(ctx -> {
                // Works only on a fishing event whose caught entity is a dropped item; anything
                // else fails the run.
                if (!(ctx.event() instanceof org.bukkit.event.player.PlayerFishEvent f))
                    throw new ActionException("set_caught_item solo funciona en player_fish");
                if (!(f.getCaught() instanceof org.bukkit.entity.Item caught))
                    throw new ActionException("set_caught_item: lo pescado no es un ítem "
                            + "(usa la condición state == 'CAUGHT_FISH')");
                // Replaces the stack carried by the caught item entity with a freshly built one.
                caught.setItemStack(spec.build(ctx));
            }));
        });

        register("clear_inventory", doc("Vacía el inventario.", "(sin valor)", "clear_inventory"), a ->
                Action.of(ctx -> ctx.requirePlayer().getInventory().clear()));

        register("close_inventory", doc("Cierra el inventario abierto.", "(sin valor)", "close_inventory"), a ->
                Action.of(ctx -> ctx.requirePlayer().closeInventory()));

        register("open_menu", doc("Abre un menú (una entrada con menu:) al jugador; a uno de "
                        + "Bedrock con Floodgate se le muestra como formulario de botones. Los "
                        + "args llegan al menú y a sus clics como var.<nombre>.",
                        "nombre del menú, o un mapa con menu y args", "open_menu: tienda")
                .shape(Shape.CALL, "menu", "Menú que se abre (en un paquete, primero el del paquete).",
                        "args", "Mapa nombre: expresión; en el menú y sus clics, var.<nombre>."), a -> {
            // The menu name comes from the menu key in map form or from the whole text otherwise;
            // args are compiled only in map form.
            Template menu = Template.compile(a.isMap() ? Values.str(a.map().get("menu")) : a.text());
            Map<String, Expression> params = new LinkedHashMap<>();
            if (a.isMap()) {
                Object argsRaw = a.map().get("args");
                if (argsRaw instanceof Map<?, ?> m) {
                    for (Map.Entry<?, ?> e : m.entrySet())
                        params.put(String.valueOf(e.getKey()),
                                Expression.compile(Values.str(e.getValue())));
                }
            }
            // A blank name rejects the rule at load.
            if (menu.source().isBlank())
                throw new IllegalArgumentException("open_menu necesita el nombre de un menú "
                        + "(open_menu: tienda)");
            // Con un nombre fijo, el parser anota la referencia al menú.
            if (menu.isConstant() && a.parser() != null)
                a.parser().referMenu(menu.source().trim(), a.path());
            return Action.of(ctx -> {
                Player p = ctx.requirePlayer();
                String name = menu.render(ctx, Template.Mode.RAW).trim();
                // The lookup also receives the rule's pack, or null when the context has no rule;
                // an unknown name fails the run.
                Menu m = ctx.plugin().menus().get(name,
                        ctx.rule() == null ? null : ctx.rule().pack());
                if (m == null) throw new ActionException("no hay un menú '" + name
                        + "' (/omni menu list)");
                // Los args se evalúan con el contexto de la regla.
                Map<String, Object> args = new LinkedHashMap<>();
                params.forEach((k, e) -> args.put(k, e.eval(ctx)));
                // The evaluated args are handed to the menus manager along with the player and the
                // menu.
                ctx.plugin().menus().open(p, m, args);
            });
        });

        register("close_menu", doc("Cierra el menú de OmniEvents que tenga abierto el jugador "
                        + "(otro inventario no lo toca); corre su on_close.", "(sin valor)", "close_menu"),
                a -> Action.of(ctx -> ctx.plugin().menus().close(ctx.requirePlayer())));

        register("give_exp", doc("Da puntos de experiencia.", "expresión", "give_exp: 100"), a -> {
            Expression n = a.expr();
            // Truncates the amount to int and adds it as experience points.
            return Action.of(ctx -> ctx.requirePlayer().giveExp((int) Values.num(n.eval(ctx))));
        });

        register("give_level", doc("Da niveles de experiencia.", "expresión", "give_level: 5"), a -> {
            Expression n = a.expr();
            // Truncates the amount to int and adds it as levels.
            return Action.of(ctx -> ctx.requirePlayer().giveExpLevels((int) Values.num(n.eval(ctx))));
        });

        register("give_money", doc("Deposita dinero en la economía de Vault (necesita Vault y un plugin de economía).",
                "expresión (cantidad > 0)", "give_money: 100"), a -> money(a, true));

        register("take_money", doc("Retira dinero de la economía de Vault; si no alcanza, es un error y no retira nada.",
                "expresión (cantidad > 0)", "take_money: \"var.precio\""), a -> money(a, false));

        register("kick", doc("Expulsa al jugador con un mensaje.", "texto", "kick: \"<red>Vuelve pronto\""), a -> {
            Template t = a.template();
            // Kicks with the rendered component as the kick message.
            return Action.of(ctx -> ctx.requirePlayer().kick(t.component(ctx)));
        });
    }

    /** give_money y take_money, a través del Purse del contexto. */
    private static Action money(Args a, boolean give) {
        Expression n = a.expr();
        String type = give ? "give_money" : "take_money";
        return (ctx, exec) -> {
            double amount = Values.num(n.eval(ctx));
            // The negated test also rejects NaN; 0 and negative amounts fail the run.
            if (!(amount > 0))
                throw new ActionException(type + " dio " + Values.formatNumber(amount)
                        + ": la cantidad debe ser mayor que 0");
            // In a test run the effect is recorded in the sandbox before the balance checks.
            if (exec.testing()) exec.sandbox().effect(type, "", Values.formatNumber(amount));
            // A live run needs a player; a test run can go on without one and uses the sandbox's
            // purse.
            if (ctx.sandbox() == null) ctx.requirePlayer();
            Purse purse = ctx.purse();
            Double balance = purse.money();
            if (balance == null)
                throw new ActionException(ctx.sandbox() != null
                        ? type + ": la prueba no tiene saldo (given.money)"
                        : "no hay economía: instala Vault y un plugin de economía (EssentialsX, CMI…)");
            // The balance is checked before withdrawing, so a shortfall withdraws nothing: with 50
            // and a request of 80 the run fails and the balance stays 50.
            if (!give && balance < amount)
                throw new ActionException("take_money: no alcanza (tiene "
                        + purse.formatMoney(balance) + ", pide " + purse.formatMoney(amount) + ")");
            boolean ok = give ? purse.giveMoney(amount) : purse.takeMoney(amount);
            // A false result from the purse is reported as a rejected operation.
            if (!ok) throw new ActionException(type + ": la economía rechazó la operación de "
                    + purse.formatMoney(amount));
            exec.trace("    " + type + " " + purse.formatMoney(amount));
            return 0;
        };
    }

    /**
     * Walks slots from lowest to highest, taking from each matching stack until the amount is met;
     * with stacks of 3 in slot 0 and 4 in slot 2, an amount of 5 empties slot 0 and leaves 2 in
     * slot 2.
     */
    private static void removeByMaterial(org.bukkit.inventory.PlayerInventory inv, Material m, int amount,
                                         Predicate<org.bukkit.inventory.ItemStack> filter) {
        int left = amount;
        // If there are fewer items than asked, whatever matches is removed and no error is raised.
        for (int i = 0; i < inv.getSize() && left > 0; i++) {
            if (i >= 36 && i < 40) continue; // armadura
            org.bukkit.inventory.ItemStack it = inv.getItem(i);
            if (it == null || it.getType() != m || !filter.test(it)) continue;
            int take = Math.min(left, it.getAmount());
            left -= take;
            if (take == it.getAmount()) inv.setItem(i, null);
            else {
                it.setAmount(it.getAmount() - take);
                inv.setItem(i, it);
            }
        }
    }

    /** El texto de un filtro de remove_item: sin colores, trim. */
    static String plainFilter(String s) {
        // Used on both sides of the comparison so formatting codes never affect the match.
        return TextFormat.plain(s).trim();
    }

    /** Si el ítem tiene ese nombre (sin colores) y alguna línea de lore que contenga el texto pedido. */
    static boolean matches(org.bukkit.inventory.ItemStack it, String name, String loreContains) {
        // With no filters every item matches; with both, the item must pass both.
        if (name == null && loreContains == null) return true;
        org.bukkit.inventory.meta.ItemMeta meta = it.getItemMeta();
        if (name != null) {
            if (meta == null || !meta.hasDisplayName()) return false;
            // The display name must equal the filter exactly after formatting is stripped and
            // spaces are trimmed.
            if (!plain(meta.displayName()).trim().equals(name)) return false;
        }
        if (loreContains != null) {
            List<net.kyori.adventure.text.Component> lore = meta == null ? null : meta.lore();
            if (lore == null) return false;
            boolean found = false;
            // Any lore line containing the text is enough; the loop does not stop early, it only
            // records a hit.
            for (var c : lore) if (plain(c).contains(loreContains)) found = true;
            if (!found) return false;
        }
        return true;
    }

    private static String plain(net.kyori.adventure.text.Component c) {
        // A null component becomes an empty string, so it never matches a non-empty name.
        return c == null ? "" : net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(c);
    }

    private static int slot(String text, org.bukkit.inventory.PlayerInventory inv) {
        int s;
        try {
            // A parse failure is turned into an ActionException so a bad slot rendered at run time
            // fails only that execution.
            s = Slots.parse(text);
        } catch (IllegalArgumentException e) {
            throw new ActionException(e.getMessage());
        }
        // HAND is resolved to the currently held hotbar slot when the action runs.
        return s == Slots.HAND ? inv.getHeldItemSlot() : s;
    }

    private static Entity requireEntity(ExecContext ctx) {
        // Accepts any entity from the context, player or not.
        Entity e = ctx.entityOrNull();
        if (e == null) throw new ActionException("esta acción necesita un jugador o una entidad");
        return e;
    }

    private static LivingEntity requireLiving(ExecContext ctx) {
        // Reuses requireEntity, then also requires a living entity.
        Entity e = requireEntity(ctx);
        if (!(e instanceof LivingEntity l)) throw new ActionException("esta acción necesita una entidad viva");
        return l;
    }

    private static double num(List<Template> p, int i, ExecContext ctx) {
        // Renders part i and converts it to a number; the caller must make sure the part exists.
        return Values.num(p.get(i).render(ctx, Template.Mode.RAW));
    }

    /**
     * Looks the name up first in the effect registry as a minecraft key, so "speed" works, then
     * falls back to the legacy name lookup in uppercase; if neither finds it the run fails.
     */
    static PotionEffectType effect(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        PotionEffectType t = Bukkit.getRegistry(PotionEffectType.class) == null ? null
                : Registry.EFFECT.get(NamespacedKey.minecraft(n));
        if (t == null) t = PotionEffectType.getByName(n.toUpperCase(Locale.ROOT));
        if (t == null) throw new ActionException("efecto desconocido '" + name + "'");
        return t;
    }

    static Material material(String name) {
        // Material.matchMaterial accepts forms such as "diamond" or "minecraft:diamond"; a null
        // result fails the run.
        Material m = Material.matchMaterial(name.trim());
        if (m == null) throw new ActionException("material desconocido '" + name + "'");
        return m;
    }

    /**
     * Ubicación desde parts a partir de i: "mundo;x;y;z" en uno, "mundo;x;y;z" o
     * "x;y;z" en varios. ~ es relativo a base si relative; después pueden ir yaw y
     * pitch (sin ellos, los de base).
     */
    static Location location(List<Template> p, int i, ExecContext ctx, Location base, boolean relative) {
        // n counts the parts from i on; a single part holding "mundo;x;y;z" is split again and
        // handled by a recursive call, and one with fewer than three pieces fails.
        int n = p.size() - i;
        if (n == 1) {
            String one = p.get(i).render(ctx, Template.Mode.RAW);
            List<String> sub = Args.split(one, ';');
            if (sub.size() >= 3) {
                List<Template> again = new ArrayList<>();
                for (String s : sub) again.add(Template.compile(s));
                return location(again, 0, ctx, base, relative);
            }
            throw new ActionException("ubicación inválida '" + one + "' (usa mundo;x;y;z)");
        }
        int k = i;
        World w;
        // The first part is taken as a world name only when at least four parts remain and it is
        // neither numeric nor starts with ~. So "world;0.5;100;0.5" names world "world", while
        // "~;~-1;~" uses the base's world, or the first loaded world when there is no base.
        if (n >= 4 && !Values.isNumeric(p.get(k).render(ctx, Template.Mode.RAW))
                && !p.get(k).render(ctx, Template.Mode.RAW).startsWith("~")) {
            String wn = p.get(k++).render(ctx, Template.Mode.RAW);
            w = Bukkit.getWorld(wn);
            if (w == null) throw new ActionException("mundo desconocido '" + wn + "'");
        } else w = base != null ? base.getWorld() : Bukkit.getWorlds().get(0);
        // Without a base, relative offsets start from 0; yaw and pitch are read only if parts
        // remain, otherwise they come from the base, or are 0 without one.
        double x = coord(p.get(k++).render(ctx, Template.Mode.RAW), base == null ? 0 : base.getX(), relative);
        double y = coord(p.get(k++).render(ctx, Template.Mode.RAW), base == null ? 0 : base.getY(), relative);
        double z = coord(p.get(k++).render(ctx, Template.Mode.RAW), base == null ? 0 : base.getZ(), relative);
        float yaw = k < p.size() ? (float) coord(p.get(k++).render(ctx, Template.Mode.RAW),
                base == null ? 0 : base.getYaw(), relative) : base == null ? 0 : base.getYaw();
        float pitch = k < p.size() ? (float) coord(p.get(k).render(ctx, Template.Mode.RAW),
                base == null ? 0 : base.getPitch(), relative) : base == null ? 0 : base.getPitch();
        return new Location(w, x, y, z, yaw, pitch);
    }

    /**
     * "~" gives the base value, "~-1" the base minus 1, and "5" an absolute 5; with relative false
     * the ~ is not treated specially and the text goes straight to Values.num.
     */
    private static double coord(String s, double base, boolean relative) {
        s = s.trim();
        if (relative && s.startsWith("~")) return base + (s.length() == 1 ? 0 : Values.num(s.substring(1)));
        return Values.num(s);
    }

    // ===================================================================
    // Mundo
    // ===================================================================

    private void registerWorld() {
        register("set_block", doc("Cambia un bloque: con solo el material, el bloque del evento; con coordenadas, ese (~ relativo). El material acepta datos de bloque: OAK_STAIRS[facing=north] (spec 015).",
                        "[mundo;]x;y;z;MATERIAL[datos] o MATERIAL[datos]", "set_block: \"~;~-1;~;GOLD_BLOCK\""), a -> {
            // With one part the target is the event's block; with more, every part but the last is
            // the location and the last is the material.
            List<Template> p = a.parts();
            return Action.of(ctx -> {
                org.bukkit.block.Block target;
                if (p.size() == 1) {
                    // The value behind the block root is unwrapped and must be a Block, otherwise
                    // the run fails.
                    Object b = Values.raw(ctx.resolve("block"));
                    if (!(b instanceof org.bukkit.block.Block block))
                        throw new ActionException("set_block sin coordenadas necesita un disparador con bloque");
                    target = block;
                } else target = location(p.subList(0, p.size() - 1), 0, ctx, ctx.location(), true).getBlock();
                setBlock(target, p.get(p.size() - 1).render(ctx, Template.Mode.RAW).trim());
            });
        });

        register("lightning", doc("Cae un rayo (solo el efecto, sin daño) donde está el jugador o en mundo;x;y;z.",
                "(sin valor) o mundo;x;y;z", "lightning"), a -> {
            // An empty value means no parts, so the bolt strikes at the context location.
            List<Template> p = a.text().isEmpty() ? List.of() : a.parts();
            return Action.of(ctx -> {
                Location l = p.isEmpty() ? ctx.location() : location(p, 0, ctx, ctx.location(), true);
                if (l == null) throw new ActionException("lightning no tiene ubicación");
                // strikeLightningEffect shows the bolt without its damage.
                l.getWorld().strikeLightningEffect(l);
            });
        });

        register("explosion", doc("Explosión donde está el jugador (potencia máxima 10).",
                "potencia;fuego;romper bloques", "explosion: \"2;false;false\""), a -> {
            // Parts are power;fire;break, all optional, and the explosion always happens at the
            // context location.
            List<Template> p = a.text().isEmpty() ? List.of() : a.parts();
            return Action.of(ctx -> {
                Location l = ctx.location();
                if (l == null) throw new ActionException("explosion no tiene ubicación");
                // Defaults are power 2, no fire and no block breaking; a power above 10 is cut to
                // 10 when the explosion is created.
                float power = part(p, 0) == null ? 2f : (float) num(p, 0, ctx);
                boolean fire = part(p, 1) != null && Values.truthy(p.get(1).render(ctx, Template.Mode.RAW));
                boolean breakBlocks = part(p, 2) != null && Values.truthy(p.get(2).render(ctx, Template.Mode.RAW));
                l.getWorld().createExplosion(l, Math.min(power, 10), fire, breakBlocks);
            });
        });

        register("particle", doc("Partículas donde está el jugador o en location (DUST lleva el color r;g;b).",
                        "PARTÍCULA;cantidad;dx;dy;dz;velocidad[;r;g;b]",
                        "particle: \"HEART;10\"\nlocation: \"~;~2;~\"\nforce: false\nfor_player: true")
                .keys("location", "Dónde: mundo;x;y;z (~ relativo; spec 015). Sin ella, un bloque "
                                + "encima del jugador.",
                        "force", "true: se ve desde lejos (spec 015).",
                        "for_player", "true: solo la ve el jugador (spec 015)."), a -> {
            // The location is parsed into parts, and force and for_player are compiled as
            // expressions, all at load.
            List<Template> p = a.parts();
            List<Template> locP = a.extra("location") == null ? null
                    : new Args("location", a.extra("location"), Map.of(), a.path(), a.parser()).parts();
            Expression force = a.extra("force") == null ? null : Expression.compile(Values.str(a.extra("force")));
            Expression forPlayer = a.extra("for_player") == null ? null
                    : Expression.compile(Values.str(a.extra("for_player")));
            return Action.of(ctx -> {
                Location l = ctx.location();
                // The run fails only when there is neither a context location nor a location key.
                if (l == null && locP == null)
                    throw new ActionException("particle no tiene ubicación (usa location: mundo;x;y;z)");
                Particle type = enumOf(Particle.class, p.get(0).render(ctx, Template.Mode.RAW), "partícula");
                // Defaults are 10 particles, a spread of 0.3 on each axis and speed 0.
                int count = part(p, 1) == null ? 10 : (int) num(p, 1, ctx);
                double dx = part(p, 2) == null ? 0.3 : num(p, 2, ctx);
                double dy = part(p, 3) == null ? 0.3 : num(p, 3, ctx);
                double dz = part(p, 4) == null ? 0.3 : num(p, 4, ctx);
                double speed = part(p, 5) == null ? 0 : num(p, 5, ctx);
                // Without a location key the particles appear one block above the context
                // location; clone keeps the context's own location unchanged.
                Location at = locP != null ? location(locP, 0, ctx, l, true) : l.clone().add(0, 1, 0);
                Object data = null;
                // Dust takes r;g;b from parts 6 to 8, defaulting to 255;0;0 (red), each clamped to
                // 0..255, with size 1; any other particle that needs data fails the run.
                if (type.getDataType() == Particle.DustOptions.class) {
                    int r = part(p, 6) == null ? 255 : (int) num(p, 6, ctx);
                    int g = part(p, 7) == null ? 0 : (int) num(p, 7, ctx);
                    int b = part(p, 8) == null ? 0 : (int) num(p, 8, ctx);
                    data = new Particle.DustOptions(Color.fromRGB(clamp255(r), clamp255(g), clamp255(b)), 1);
                } else if (type.getDataType() != Void.class)
                    throw new ActionException("la partícula " + type + " necesita datos que OmniEvents aún no soporta");
                // The count is capped at 2000.
                int n = Math.min(count, 2000);
                // When for_player is true only that player sees the particles, and force is not
                // applied; otherwise the world spawns them, with force deciding visibility from
                // far away.
                if (forPlayer != null && forPlayer.test(ctx))
                    ctx.requirePlayer().spawnParticle(type, at, n, dx, dy, dz, speed, data);
                else at.getWorld().spawnParticle(type, at, n, dx, dy, dz, speed, data,
                        force != null && force.test(ctx));
            });
        });

        register("firework", doc("Lanza un fuego artificial desde el jugador (o cada destinatario de to) o desde location; sin daño salvo damage:true (spec 014). Forma de ConditionalEvents: pares clave:valor separados por espacios.",
                "colors:C1,C2 [type:BALL|BALL_LARGE|STAR|BURST|CREEPER] [power:0-3] [fade:C1,C2] [flicker:true] [trail:true] [location:mundo;x;y;z] [damage:true] [shot_direction:xmin,xmax;ymin,ymax;zmin,zmax;vmin-vmax]; colores por nombre (RED, AQUA…) o #RRGGBB; shot_direction lo dispara en ángulo (spec 016)",
                "firework: \"colors:RED,#FFAA00 type:STAR power:1 fade:WHITE trail:true\""), a -> {
            // The firework description is parsed once at load into a Firework holding its
            // templates.
            Firework fw = Firework.parse(a.text());
            return Action.of(ctx -> {
                Location at;
                if (fw.location() != null) {
                    // x;y;z;mundo se reordena a mundo;x;y;z.
                    List<String> parts = Args.split(fw.location().render(ctx, Template.Mode.RAW), ';');
                    // Reorders x;y;z;world into world;x;y;z when the first piece is numeric and
                    // the fourth is neither numeric nor relative; "0;64;0;world" becomes
                    // "world;0;64;0".
                    if (parts.size() == 4 && Values.isNumeric(parts.get(0).trim())
                            && !Values.isNumeric(parts.get(3).trim())
                            && !parts.get(3).trim().startsWith("~"))
                        parts = List.of(parts.get(3), parts.get(0), parts.get(1), parts.get(2));
                    List<Template> lp = new ArrayList<>();
                    for (String s : parts) lp.add(Template.compile(s.trim()));
                    at = location(lp, 0, ctx, ctx.location(), true);
                } else {
                    Location l = ctx.location();
                    if (l == null)
                        throw new ActionException("firework no tiene ubicación (usa location:mundo;x;y;z)");
                    // Without a location the firework starts one block above the context location.
                    at = l.clone().add(0, 1, 0);
                }
                // Los valores se calculan antes de crear la entidad.
                FireworkEffect effect = fw.effect(ctx);
                int power = fw.power(ctx);
                boolean damage = fw.damage(ctx);
                // Velocidad para dispararlo en ángulo (shot_direction), o null.
                Vector shot = fw.shot(ctx);
                // The spawn callback runs before the entity enters the world, so the meta, the
                // angle and the guard mark are already set when it first ticks.
                at.getWorld().spawn(at, org.bukkit.entity.Firework.class, f -> {
                    org.bukkit.inventory.meta.FireworkMeta meta = f.getFireworkMeta();
                    meta.addEffect(effect);
                    meta.setPower(power);
                    f.setFireworkMeta(meta);
                    if (shot != null) {
                        // A shot direction makes the firework fly at an angle with that velocity
                        // instead of straight up.
                        f.setShotAtAngle(true);
                        f.setVelocity(shot);
                    }
                    // Sin damage:true, el guard evita que haga daño.
                    if (!damage) fireworkGuard().mark(f);
                });
            });
        });

        register("summon", doc("Invoca una entidad donde está el jugador o en mundo;x;y;z. En forma de mapa (spec 015): name, health, amount, scale y equipo.",
                        "TIPO[;mundo;x;y;z] o un mapa", "summon: ZOMBIE")
                .shape(Shape.ITEM, "entity", "Tipo de entidad (ZOMBIE…).",
                        "type", "Sinónimo de entity.",
                        "location", "Dónde: mundo;x;y;z (~ relativo); sin ella, donde está el jugador.",
                        "name", "Nombre visible (MiniMessage, & y {expresiones}).",
                        "health", "Vida máxima y actual.",
                        "amount", "Cuántas (1 por defecto, máximo 50).",
                        "scale", "Escala de tamaño (atributo scale; 1 es normal).",
                        "equipment", "Armadura: casco,peto,pantalones,botas (materiales o none).",
                        "hand_equipment", "Manos: principal,secundaria (materiales o none)."), a -> {
            // The map form has its own builder; the text form is TYPE followed by optional
            // location parts from index 1.
            if (a.isMap()) return summonMap(a);
            List<Template> p = a.parts();
            return Action.of(ctx -> {
                EntityType type = enumOf(EntityType.class, p.get(0).render(ctx, Template.Mode.RAW), "tipo de entidad");
                Location l = p.size() > 1 ? location(p, 1, ctx, ctx.location(), true) : ctx.location();
                if (l == null) throw new ActionException("summon no tiene ubicación");
                // Spawns one entity of the looked-up type at the resolved location.
                l.getWorld().spawnEntity(l, type);
            });
        });
    }

    /** summon en forma de mapa: name, health, amount, scale, equipment y hand_equipment. */
    private static Action summonMap(Args a) {
        Map<String, Object> m = a.map();
        // entity wins over type when both are given; with neither the rule is rejected at load.
        Object typeRaw = m.get("entity") != null ? m.get("entity") : m.get("type");
        if (typeRaw == null)
            throw new IllegalArgumentException("summon en forma de mapa necesita entity (ZOMBIE…)");
        Template type = Template.compile(Values.str(typeRaw));
        // The location and optional keys are compiled at load; equipment lists longer than their
        // slot count are rejected there too.
        List<Template> loc = m.get("location") == null ? null
                : new Args("location", m.get("location"), Map.of(), a.path(), a.parser()).parts();
        Template name = opt(m, "name");
        Template health = opt(m, "health");
        Template amount = opt(m, "amount");
        Template scale = opt(m, "scale");
        List<Template> armor = equipment(m.get("equipment"), 4, "equipment");
        List<Template> hands = equipment(m.get("hand_equipment"), 2, "hand_equipment");
        return Action.of(ctx -> {
            EntityType t = enumOf(EntityType.class, type.render(ctx, Template.Mode.RAW), "tipo de entidad");
            Location l = loc == null ? ctx.location() : location(loc, 0, ctx, ctx.location(), true);
            if (l == null) throw new ActionException("summon no tiene ubicación (usa location: mundo;x;y;z)");
            // The amount defaults to 1 and is clamped to 1..50, then truncated.
            int n = amount == null ? 1
                    : (int) Math.max(1, Math.min(50, Values.num(amount.render(ctx, Template.Mode.RAW))));
            for (int i = 0; i < n; i++) {
                Entity e = l.getWorld().spawnEntity(l, t);
                if (name != null) {
                    e.customName(name.component(ctx));
                    e.setCustomNameVisible(true);
                }
                if (e instanceof LivingEntity le) {
                    // Health is at least 1 and becomes the base of MAX_HEALTH; current health is
                    // then capped by the attribute's effective value, so 40 sets base 40 and
                    // health min(40, value).
                    if (health != null) {
                        double h = Math.max(1, Values.num(health.render(ctx, Template.Mode.RAW)));
                        org.bukkit.attribute.AttributeInstance max = le.getAttribute(
                                org.bukkit.attribute.Attribute.MAX_HEALTH);
                        if (max != null) max.setBaseValue(h);
                        le.setHealth(Math.min(h, max == null ? h : max.getValue()));
                    }
                    if (scale != null) {
                        org.bukkit.attribute.AttributeInstance sc = le.getAttribute(
                                org.bukkit.attribute.Attribute.SCALE);
                        // Scale is clamped to 0.0625..16 and only set when the entity has the
                        // attribute.
                        if (sc != null) sc.setBaseValue(
                                Math.max(0.0625, Math.min(16, Values.num(scale.render(ctx, Template.Mode.RAW)))));
                    }
                    org.bukkit.inventory.EntityEquipment eq = le.getEquipment();
                    if (eq != null) {
                        org.bukkit.inventory.EquipmentSlot[] armorSlots = {
                                org.bukkit.inventory.EquipmentSlot.HEAD, org.bukkit.inventory.EquipmentSlot.CHEST,
                                org.bukkit.inventory.EquipmentSlot.LEGS, org.bukkit.inventory.EquipmentSlot.FEET};
                        org.bukkit.inventory.EquipmentSlot[] handSlots = {
                                org.bukkit.inventory.EquipmentSlot.HAND, org.bukkit.inventory.EquipmentSlot.OFF_HAND};
                        equip(eq, armor, armorSlots, ctx);
                        equip(eq, hands, handSlots, ctx);
                    }
                }
            }
        });
    }

    /** El material de un set_block, solo o con datos de bloque entre corchetes. */
    private static void setBlock(org.bukkit.block.Block b, String spec) {
        // Without brackets the text is a plain material name.
        if (spec.indexOf('[') < 0) {
            b.setType(material(spec));
            return;
        }
        // With brackets and no namespace it becomes "minecraft:" plus the lowercased material plus
        // the bracket section as written, so "OAK_STAIRS[facing=north]" becomes
        // "minecraft:oak_stairs[facing=north]"; text with a colon is used as is.
        String id = spec.contains(":") ? spec
                : "minecraft:" + spec.toLowerCase(Locale.ROOT).replaceFirst("\\[.*", "")
                + spec.substring(spec.indexOf('['));
        try {
            // Invalid block data from createBlockData fails the run with the original text in the
            // message.
            b.setBlockData(Bukkit.createBlockData(id));
        } catch (IllegalArgumentException e) {
            throw new ActionException("datos de bloque inválidos '" + spec + "'");
        }
    }

    private static Template opt(Map<String, Object> m, String key) {
        // Returns null for a missing key so callers can tell absent from empty.
        return m.get(key) == null ? null : Template.compile(Values.str(m.get(key)));
    }

    /**
     * Accepts a list or a comma-separated text, limited to max items; fewer items fill only the
     * first slots, so "DIAMOND_HELMET,none" sets just the helmet.
     */
    private static List<Template> equipment(Object raw, int max, String key) {
        if (raw == null) return List.of();
        List<?> items = raw instanceof List<?> l ? l : List.of(Values.str(raw).split(","));
        if (items.size() > max)
            throw new IllegalArgumentException(key + " lleva hasta " + max + " ítems separados por comas");
        List<Template> out = new ArrayList<>();
        for (Object o : items) out.add(Template.compile(Values.str(o).trim()));
        return out;
    }

    /**
     * Item i goes to slots[i]; empty or "none" entries leave that slot as it is.
     */
    private static void equip(org.bukkit.inventory.EntityEquipment eq, List<Template> items,
                              org.bukkit.inventory.EquipmentSlot[] slots, ExecContext ctx) {
        for (int i = 0; i < items.size(); i++) {
            String v = items.get(i).render(ctx, Template.Mode.RAW).trim();
            if (v.isEmpty() || v.equalsIgnoreCase("none")) continue;
            eq.setItem(slots[i], new org.bukkit.inventory.ItemStack(material(v)));
            // Lo equipado a un mob no se suelta al morir.
            if (eq.getHolder() instanceof org.bukkit.entity.Mob)
                eq.setDropChance(slots[i], 0);
        }
    }

    private static int clamp255(int v) {
        // Keeps a color channel within 0..255, so 300 becomes 255 and -5 becomes 0.
        return Math.max(0, Math.min(255, v));
    }

    // ===================================================================
    // Evento
    // ===================================================================

    private void registerEvent() {
        register("cancel", doc("Cancela el evento (o no, con false o una expresión).",
                        "(sin valor) o expresión", "cancel"), a -> {
            // With no value the expression is true; an expression that gives false un-cancels the
            // event.
            Expression e = a.text().isEmpty() ? Expression.compile("true") : a.expr();
            // En la prueba no hay evento real: la cancelación queda anotada en el sandbox.
            return Action.safe(Action.of(ctx -> {
                if (ctx.sandbox() != null) {
                    ctx.sandbox().cancel(Values.truthy(e.eval(ctx)));
                    return;
                }
                // A live event that cannot be cancelled fails the run.
                Event ev = ctx.event();
                if (ev instanceof Cancellable c) c.setCancelled(Values.truthy(e.eval(ctx)));
                else throw new ActionException("este evento no se puede cancelar");
            }));
        });

        register("set_event", doc("Cambia una propiedad del evento con su setter.",
                        "propiedad = expresión", "set_event: \"damage = event.damage * 2\""), a -> {
            // Splits at the first =; an = at the start or a == there rejects the rule at load, so
            // "damage = event.damage * 2" gives property "damage".
            String t = a.text();
            int eq = t.indexOf('=');
            if (eq <= 0 || t.startsWith("==", eq))
                throw new IllegalArgumentException("'set_event' se escribe 'propiedad = expresión', "
                        + "p. ej. 'damage = event.damage * 2'");
            String prop = t.substring(0, eq).trim();
            Expression value = Expression.compile(t.substring(eq + 1).trim());
            return Action.safe(Action.of(ctx -> {
                Event ev = ctx.event();
                if (ev == null) throw new ActionException("no hay evento que modificar");
                // Writes the evaluated value into the named event property through Properties.
                Properties.get().write(ev, prop, value.eval(ctx));
            }));
        });

        register("set_damage", doc("Fija el daño del evento: un número o un porcentaje del actual.",
                        "número o porcentaje (150%)", "set_damage: \"150%\""), a -> {
            // A trailing % turns the number into a percentage of the current damage: "150%" on 4
            // damage gives 6; the result is floored at 0.
            String t = a.text();
            boolean percent = t.endsWith("%");
            Expression value = Expression.compile(percent ? t.substring(0, t.length() - 1) : t);
            return Action.safe(Action.of(ctx -> {
                Event ev = ctx.event();
                if (!(ev instanceof EntityDamageEvent d))
                    throw new ActionException("set_damage solo funciona en eventos de daño");
                double v = Values.num(value.eval(ctx));
                d.setDamage(Math.max(0, percent ? d.getDamage() * v / 100 : v));
            }));
        });

        register("set_message", doc("Cambia el mensaje de chat (player_chat).",
                        "texto", "set_message: \"<gray>{message}\""), a -> {
            Template t = a.template();
            // Replaces the chat message with the rendered component; other events fail the run.
            return Action.safe(Action.of(ctx -> {
                Event ev = ctx.event();
                if (ev instanceof AsyncChatEvent chat) chat.message(t.component(ctx));
                else throw new ActionException("set_message solo funciona en player_chat");
            }));
        });

        register("set_join_message", doc("Cambia el mensaje de entrada (none lo oculta).",
                        "texto o none", "set_join_message: \"<green>+ {player.name}\""), a -> {
            Template t = a.template();
            return Action.safe(Action.of(ctx -> {
                Event ev = ctx.event();
                // "none" or an empty rendering passes null, which hides the join message.
                if (ev instanceof PlayerJoinEvent e) e.joinMessage(isNone(t, ctx) ? null : t.component(ctx));
                else throw new ActionException("set_join_message solo funciona en player_join");
            }));
        });

        register("set_quit_message", doc("Cambia el mensaje de salida (none lo oculta).",
                "texto o none", "set_quit_message: none"), a -> {
            Template t = a.template();
            return Action.safe(Action.of(ctx -> {
                Event ev = ctx.event();
                // As for join, "none" passes null to hide the quit message.
                if (ev instanceof PlayerQuitEvent e) e.quitMessage(isNone(t, ctx) ? null : t.component(ctx));
                else throw new ActionException("set_quit_message solo funciona en player_quit");
            }));
        });

        register("set_death_message", doc("Cambia el mensaje de muerte (none lo oculta).",
                        "texto o none", "set_death_message: \"<red>{player.name} cayó\""), a -> {
            Template t = a.template();
            return Action.safe(Action.of(ctx -> {
                Event ev = ctx.event();
                // As for join, "none" passes null to hide the death message.
                if (ev instanceof PlayerDeathEvent e) e.deathMessage(isNone(t, ctx) ? null : t.component(ctx));
                else throw new ActionException("set_death_message solo funciona en player_death o player_kill");
            }));
        });

        register("keep_inventory", doc("El jugador conserva al morir (player_death) los ítems, el "
                        + "nivel o los dos: items, xp o all (spec 015); sin valor o con una "
                        + "expresión verdadera, all.",
                        "items, xp, all, (sin valor) o expresión", "keep_inventory: items"), a -> {
            // items, xp and all are fixed modes with an always-true condition; any other non-empty
            // text is compiled as the condition.
            String mode = a.text().trim().toLowerCase(Locale.ROOT);
            boolean fixed = mode.equals("items") || mode.equals("xp") || mode.equals("all");
            Expression e = a.text().isEmpty() || fixed
                    ? Expression.compile("true") : a.expr();
            // items is kept unless the mode is xp and xp unless it is items, so a condition or all
            // keeps both.
            boolean items = !fixed || !mode.equals("xp");
            boolean xp = !fixed || !mode.equals("items");
            return Action.safe(Action.of(ctx -> {
                Event ev = ctx.event();
                if (!(ev instanceof PlayerDeathEvent d))
                    throw new ActionException("keep_inventory solo funciona en player_death");
                // A false condition leaves the event untouched.
                if (!Values.truthy(e.eval(ctx))) return;
                if (items) {
                    d.setKeepInventory(true);
                    // Los ítems conservados no se sueltan además.
                    d.getDrops().clear();
                }
                if (xp) {
                    d.setKeepLevel(true);
                    // Keeping the level also sets the dropped experience to 0, so it is not
                    // dropped as well.
                    d.setDroppedExp(0);
                }
            }));
        });

        register("cancel_drops", doc("El evento no suelta ítems (block_break, entity_death, player_kill).",
                "(sin valor) o expresión", "cancel_drops"), a -> {
            // With no value the condition is true; a false one leaves the event untouched.
            Expression e = a.text().isEmpty() ? Expression.compile("true") : a.expr();
            return Action.safe(Action.of(ctx -> {
                if (!Values.truthy(e.eval(ctx))) return;
                Event ev = ctx.event();
                // A block break stops its drops through setDropItems, while a death clears its
                // drop list.
                if (ev instanceof BlockBreakEvent b) b.setDropItems(false);
                else if (ev instanceof EntityDeathEvent d) d.getDrops().clear();
                else throw new ActionException("cancel_drops solo funciona en block_break, entity_death y player_kill");
            }));
        });

        register("tab_complete", doc("Cambia las sugerencias de autocompletado (player_tab_complete, "
                        + "spec 015): set deja solo las de la lista, add las suma (las dos solo las "
                        + "que empiezan por lo que lleva escrito, y set las ordena), remove las "
                        + "quita y clear las borra todas.",
                        "set|add|remove|clear;a,b,c", "tab_complete: \"set;spawn,tienda,arena\""), a -> {
            List<Template> p = a.parts();
            // The mode is read from the part's source, not from its rendering, so it must be
            // written literally; an unknown mode rejects the rule and suggests the closest one.
            String mode = p.get(0).source().trim().toLowerCase(Locale.ROOT);
            if (!List.of("set", "add", "remove", "clear").contains(mode))
                throw new IllegalArgumentException("modo de tab_complete desconocido '" + mode
                        + "' (usa set, add, remove o clear)"
                        + Suggest.hint(mode, List.of("set", "add", "remove", "clear")));
            // Every mode except clear needs the list part.
            Template list = part(p, 1);
            if (list == null && !mode.equals("clear"))
                throw new IllegalArgumentException("tab_complete " + mode + " necesita la lista: "
                        + "\"" + mode + ";a,b,c\"");
            return Action.safe(Action.of(ctx -> {
                Event ev = ctx.event();
                if (!(ev instanceof org.bukkit.event.server.TabCompleteEvent e))
                    throw new ActionException("tab_complete solo funciona en player_tab_complete");
                List<String> items = new ArrayList<>();
                if (list != null) {
                    // The list is rendered each run and split on commas, dropping blank entries
                    // and trimming the rest.
                    for (String s : list.render(ctx, Template.Mode.RAW).split(","))
                        if (!s.isBlank()) items.add(s.trim());
                }
                // The new completions are computed from the mode, the current list, the given
                // items and the last word of the typed buffer.
                e.setCompletions(TabCompletions.apply(mode, e.getCompletions(), items,
                        TabCompletions.last(e.getBuffer())));
            }));
        });

        register("deny_join", doc("Rechaza la entrada con un mensaje (player_pre_login).",
                        "texto", "deny_join: \"<red>El servidor está en mantenimiento\""), a -> {
            Template t = a.template();
            return Action.safe(Action.of(ctx -> {
                Event ev = ctx.event();
                // Refuses the login with KICK_OTHER and the rendered message; other events fail
                // the run.
                if (ev instanceof AsyncPlayerPreLoginEvent e)
                    e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, t.component(ctx));
                else throw new ActionException("deny_join solo funciona en player_pre_login");
            }));
        });
    }
}
