package dev.leo.omnievents.rule;

import dev.leo.omnievents.action.ActionException;
import dev.leo.omnievents.action.ActionNode;
import dev.leo.omnievents.action.ActionParser;
import dev.leo.omnievents.action.ExecContext;
import dev.leo.omnievents.action.Execution;
import dev.leo.omnievents.action.Purse;
import dev.leo.omnievents.action.Sandbox;
import dev.leo.omnievents.debug.Trace;
import dev.leo.omnievents.expr.ExprException;
import dev.leo.omnievents.expr.Expression;
import dev.leo.omnievents.expr.Named;
import dev.leo.omnievents.expr.Scope;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.text.TextFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Corre las pruebas de una regla con el motor verdadero contra un {@link Sandbox} en vez del
 * servidor. El {@code seed:} de cada prueba se le pasa al sandbox.
 */
public final class RuleTester {

    /**
     * Resultado de una prueba. {@code trace} viaja siempre, también cuando la prueba falla,
     * para ver el camino que siguió la regla.
     */
    public record Result(Rule rule, RuleTest test, List<String> failures, List<String> trace) {
        public boolean ok() { return failures.isEmpty(); }
    }

    /** Resultado de {@link #runAll}: las pruebas y cuántas reglas no tenían ninguna. */
    public record Summary(List<Result> results, int untested) {
        public long failed() { return results.stream().filter(r -> !r.ok()).count(); }
        public long passed() { return results.size() - failed(); }
    }

    /** Efectos "de mensaje": contra ellos se cruza el {@code messages:} de una prueba. */
    public static final Set<String> MESSAGE_TYPES = Set.of(
            "message", "centered_message", "json_message", "broadcast", "actionbar", "title", "bossbar",
            "console_message", "log", "kick", "chat", "deny_join",
            "set_message", "set_join_message", "set_quit_message", "set_death_message");

    /** {@code var.x} / {@code pvar.x} / {@code gvar.x} en {@code given:}. */
    private static final Pattern SCOPED = Pattern.compile("^(pvar|gvar|var)\\.([A-Za-z0-9_\\-]+)$");
    /** {@code <nombre>.data.<campo>} en {@code given:}: un campo de datos del objeto {@code <nombre>}. */
    private static final Pattern DATA = Pattern.compile("^(.+?)\\.data\\.([\\p{L}0-9_]+)$");

    private final Function<String, Rule> rules;
    private final int maxLoops;
    private final int maxCallDepth;

    public RuleTester(Function<String, Rule> rules, int maxLoops, int maxCallDepth) {
        this.rules = rules;
        this.maxLoops = maxLoops;
        this.maxCallDepth = maxCallDepth;
    }

    /** Todas las reglas, ordenadas por nombre; cuenta aparte las que no tienen pruebas. */
    public Summary runAll(Collection<Rule> all) {
        List<Rule> sorted = new ArrayList<>(all);
        sorted.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        List<Result> out = new ArrayList<>();
        int untested = 0;
        for (Rule r : sorted) {
            if (r.tests().isEmpty()) { untested++; continue; }
            out.addAll(run(r));
        }
        return new Summary(out, untested);
    }

    /** Todas las pruebas de una regla. */
    public List<Result> run(Rule rule) {
        List<Result> out = new ArrayList<>();
        for (RuleTest t : rule.tests()) out.add(run(rule, t));
        return out;
    }

    public Result run(Rule rule, RuleTest test) {
        Sandbox sb = new Sandbox(test.seed(), maxLoops, maxCallDepth);
        Trace trace = new Trace(rule.name());
        List<String> failures = new ArrayList<>();

        // Bindings prearmados (p. ej. {target: null}) y variables `var.x` del given.
        Map<String, Object> bindings = new HashMap<>();
        Map<String, Object> locals = new LinkedHashMap<>();
        try {
            given(test, bindings, locals, sb);
        } catch (IllegalArgumentException | ExprException e) {
            // Un given mal armado se informa solo: sin él la prueba no mide lo que debe.
            failures.add("given: " + e.getMessage());
            return new Result(rule, test, failures, trace.lines());
        }

        ExecContext ctx = new ExecContext(rule, bindings, sb);
        // Las {var.x} del given entran como variables locales de la ejecución.
        ctx.locals().putAll(locals);
        // Los `call` se resuelven contra las reglas cargadas y se ejecutan en el mismo sandbox,
        // anotados en la traza.
        sb.caller((name, from, args, depth, tr) -> {
            Rule target = Rule.resolve(name, from.rule(), rules);
            if (target == null) throw new ActionException("no existe la regla '" + name + "' para call");
            ExecContext c = from.forCall(target, new LinkedHashMap<>(args));
            if (from.rule() != null) c.locals().putIfAbsent("caller", from.rule().name());
            tr.add("  ↳ call " + target.name());
            walk(target, c, sb, depth, tr, "  ↳ ");
            tr.add("  ↳ (fin de " + target.name() + ")");
        });

        String branch;
        try {
            branch = walk(rule, ctx, sb, 0, trace, "");
        } catch (RuntimeException e) {
            // Un fallo de ejecución se informa como fallo de la prueba.
            failures.add("error: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            return new Result(rule, test, failures, trace.lines());
        }

        compare(test.expect(), branch, ctx, sb, failures);
        return new Result(rule, test, failures, trace.lines());
    }

    /** Arma el estado inicial: {@code given} repartido entre bindings, variables y el sandbox. */
    private static void given(RuleTest test, Map<String, Object> bindings,
                              Map<String, Object> locals, Sandbox sb) {
        for (Map.Entry<String, Object> e : test.given()) {
            String key = e.getKey();
            Object value = value(e.getValue());
            // %placeholder%: valor fijo para ese placeholder en el sandbox.
            if (key.startsWith("%") && key.endsWith("%")) {
                sb.placeholder(key, value);
                continue;
            }
            switch (key) {
                case "money" -> sb.money(Values.num(value));
                case "inventory" -> {
                    // mapa {material: cantidad}; otra forma se ignora.
                    if (e.getValue() instanceof Map<?, ?> inv) {
                        inv.forEach((m, n) -> sb.inventory(String.valueOf(m), (int) Values.num(n)));
                    }
                }
                case "regions" -> sb.regions(Values.list(e.getValue())
                        .stream().map(Values::str).toList());
                case "bedrock" -> sb.bedrock(Values.truthy(value));
                default -> {
                    Matcher sc = SCOPED.matcher(key);
                    if (sc.matches()) {
                        String name = sc.group(2);
                        switch (sc.group(1)) {
                            case "pvar" -> sb.put(Scope.PLAYER, name, value, 0);
                            case "gvar" -> sb.put(Scope.GLOBAL, name, value, 0);
                            default -> locals.put(name, value);
                        }
                        continue;
                    }
                    // Un campo de datos de un objeto: {name.data.money}.
                    Matcher d = DATA.matcher(key);
                    if (d.matches()) {
                        sb.objectSet(object(bindings, d.group(1)), d.group(2), value);
                        continue;
                    }
                    int dot = key.lastIndexOf('.');
                    if (dot < 0) {
                        // Con propiedades sigue siendo objeto: no se le puede dar además un valor pelado.
                        if (bindings.get(key) instanceof Map && !(value instanceof Map))
                            throw new IllegalArgumentException("'" + key + "' ya tiene propiedades;"
                                    + " no puede valer también " + Values.str(value));
                        bindings.put(key, value);
                    } else {
                        // Con puntos: anida (player.money, sender.name…) y los intermedios se crean solos.
                        Map<String, Object> parent = (Map<String, Object>) object(bindings, key.substring(0, dot));
                        parent.put(key.substring(dot + 1), value);
                    }
                }
            }
        }
    }

    /**
     * Entra al binding por un camino de tramos separados por punto — crea los intermedios que
     * falten (p. ej. {@code player} en {@code player.money}). Si un intermedio YA tiene un valor
     * pelado, se avisa en claro en vez de pisarlo: no puede tenerlos los dos.
     */
    private static Object object(Map<String, Object> bindings, String path) {
        Map<String, Object> cur = bindings;
        String done = "";
        for (String part : path.split("\\.")) {
            done = done.isEmpty() ? part : done + "." + part;
            Object next = cur.get(part);
            if (next == null) {
                next = new LinkedHashMap<String, Object>();
                cur.put(part, next);
            } else if (!(next instanceof Map)) {
                throw new IllegalArgumentException("'" + done + "' ya vale " + Values.str(next)
                        + "; no puede tener propiedades");
            }
            cur = (Map<String, Object>) next;
        }
        return cur;
    }

    /** Un nombre en CONSTANTE se toma como enum ({@link Named}). */
    private static final Pattern CONSTANT = Pattern.compile("^[A-Z][A-Z0-9_]*$");

    /**
     * Normaliza un valor de la prueba: el {@code null} explícito pasa a {@code null}, los números a
     * double, las CONSTANTES a {@link Named}; mapas y listas se copian convirtiendo cada elemento.
     */
    static Object value(Object v) {
        if (v == RuleLoader.NULL) return null;
        // Siempre double: las matemáticas no distinguen enteros.
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s && CONSTANT.matcher(s).matches()) return new Named(s, s);
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(String.valueOf(k), value(x)));
            return out;
        }
        if (v instanceof List<?> l) return new ArrayList<Object>(l.stream().map(RuleTester::value).toList());
        return v;
    }

    /**
     * Recorre la regla. Devuelve en qué rama quedó ({@code actions}, {@code on_enter},
     * {@code deny a.b.c}, {@code else}, {@code on_cost_fail} o {@code none}); compare() cruza eso
     * con el resto del {@code expect}.
     */
    private String walk(Rule rule, ExecContext ctx, Sandbox sb, int depth, Trace trace, String ind) {
        boolean state = rule.state() != null;
        // La prueba no revisa world/permission/cooldown/limit: se dice en claro.
        List<String> skipped = new ArrayList<>();
        if (!rule.worlds().isEmpty())      skipped.add("worlds");
        if (rule.permission != null)       skipped.add("permission");
        if (rule.bypassPermission != null) skipped.add("bypass_permission");
        if (rule.cooldownMs > 0)           skipped.add("cooldown");
        if (rule.limit > 0)                skipped.add("limit");
        if (!skipped.isEmpty()) {
            trace.add(ind + "• la prueba no revisa " + String.join(", ", skipped));
        }

        List<Condition> conditions = state ? rule.state().when() : rule.conditions();
        for (Condition c : conditions) {
            boolean ok = c.test(ctx, trace::add, ind, false,
                    (single, e) -> sb.error(RuleManager.part(rule, single.path()) + ": " + e.getMessage()));
            if (!ok) {
                // en un estado, una condición fallida deja la regla fuera.
                if (state) return "none";
                List<ActionNode> branch = c.deny().isEmpty() ? rule.elseActions : c.deny();
                String name = c.deny().isEmpty() ? "else" : "deny " + RuleManager.part(rule, c.path());
                if (branch.isEmpty()) return "none";
                trace.add(ind + "→ " + name);
                execute(rule, branch, ctx, sb, depth, trace);
                return name;
            }
        }
        if (rule.cost != null) {
            // El costo se cotiza y se cobra contra la bolsa del sandbox.
            Purse purse = sb.purse(ctx);
            Cost.Quote q = rule.cost.quote(ctx, purse);
            // Se cobra sobre la cotización ya hecha; si un cobro falla, se va a on_cost_fail.
            Cost.Line failed = q.ok()
                    ? rule.cost.charge(q, purse, (l, why) -> sb.error("devolución de " + l.key() + ": " + why))
                    : null;
            if (!q.ok() || failed != null) {
                costFailed(ctx, q, failed, purse);
                trace.add(ind + "✘ costo: falta " + ctx.locals().get("cost_missing") + " → on_cost_fail");
                execute(rule, rule.onCostFail, ctx, sb, depth, trace);
                return "on_cost_fail";
            }
            trace.add(ind + "✔ costo cobrado");
        }
        trace.add(ind + "→ " + (state ? "on_enter" : "actions"));
        execute(rule, rule.actions, ctx, sb, depth, trace);
        return state ? "on_enter" : "actions";
    }

    /**
     * Deja en las variables locales qué faltó: {@code cost_missing} como texto y
     * {@code cost_missing_list} con las llaves. Si falló un cobro, se informa esa línea.
     */
    static void costFailed(ExecContext ctx, Cost.Quote q, Cost.Line failed, Purse purse) {
        if (failed == null) {
            ctx.locals().put("cost_missing", Cost.missingText(q, purse));
            ctx.locals().put("cost_missing_list", Cost.missingKeys(q));
        } else {
            ctx.locals().put("cost_missing", Cost.describe(failed, failed.amount(), purse)
                    + " (no se pudo cobrar)");
            ctx.locals().put("cost_missing_list", new ArrayList<>(List.of(failed.key())));
        }
    }

    private static void execute(Rule rule, List<ActionNode> nodes, ExecContext ctx, Sandbox sb, int depth, Trace trace) {
        new Execution(sb, rule, depth, trace).start(nodes, ctx);
    }

    /** Cruza todo lo pedido por la prueba contra lo que registró el sandbox. */
    private static void compare(RuleTest.Expect ex, String branch, ExecContext ctx,
                                Sandbox sb, List<String> failures) {
        // Los errores que anotó el sandbox durante la ejecución.
        for (String err : sb.errors()) failures.add("error en " + err);

        boolean fired = branch.equals("actions") || branch.equals("on_enter");
        if (ex.fired() != null && ex.fired() != fired) {
            failures.add("fired: esperaba " + ex.fired() + ", dio " + fired + " (rama " + branch + ")");
        }
        if (ex.branch() != null) {
            String want = ex.branch();
            boolean ok = want.equals("deny") ? branch.startsWith("deny ") : want.equalsIgnoreCase(branch);
            if (!ok) failures.add("branch: esperaba " + want + ", dio " + branch);
        }
        for (RuleTest.VarCheck v : ex.vars()) {
            Object got;
            try {
                got = v.ref().eval(ctx);
            } catch (ExprException e) {
                failures.add(v.key() + ": " + e.getMessage());
                continue;
            }
            Object want = v.value();
            boolean ok = want == null ? got == null
                    : got != null && Values.looseEquals(got, want instanceof Number n ? n.doubleValue() : want);
            if (!ok) failures.add(v.key() + ": esperaba " + show(want) + ", dio " + show(got));
        }
        List<Sandbox.Effect> effects = sb.effects();
        inOrder("messages", ex.messages(),
                effects.stream().filter(e -> MESSAGE_TYPES.contains(e.type())).map(Sandbox.Effect::text).toList(),
                failures);
        inOrder("commands", ex.commands(),
                effects.stream().filter(e -> ActionNode.COMMANDS.contains(e.type())).map(Sandbox.Effect::text).toList(),
                failures);
        actions(ex.actions(), effects, failures);
        if (ex.cancelled() != null) {
            boolean got = Boolean.TRUE.equals(sb.cancelled());
            if (got != ex.cancelled()) failures.add("cancelled: esperaba " + ex.cancelled() + ", dio " + got);
        }
        for (Expression a : ex.asserts()) {
            try {
                if (!a.test(ctx)) failures.add("assert: " + a.explain(ctx) + " → false");
            } catch (ExprException e) {
                failures.add("assert «" + a.source() + "»: " + e.getMessage());
            }
        }
    }

    private static String show(Object v) {
        if (v == null) return "nulo";
        return v instanceof String s ? "'" + s + "'" : Values.str(v);
    }

    /**
     * Cada esperado tiene que salir, y en el mismo orden — pero no de corrido: se saltea lo que
     * sobre, y basta con que el texto contenga lo esperado.
     */
    private static void inOrder(String what, List<String> want, List<String> got, List<String> failures) {
        int i = 0;
        for (String w : want) {
            String needle = norm(w);
            while (i < got.size() && !norm(got.get(i)).contains(needle)) i++;
            if (i >= got.size()) {
                failures.add(what + ": no salió «" + w + "» (en orden); salieron: "
                        + (got.isEmpty() ? "ninguno" : "«" + String.join("», «", got) + "»"));
                return;
            }
            i++;
        }
    }

    /**
     * {@code actions:} de la prueba: cada entrada {@code tipo:texto} contra los efectos, en orden.
     * El tipo pasa por {@link ActionParser#canonical} y el texto se busca como subcadena.
     */
    private static void actions(List<String> want, List<Sandbox.Effect> got, List<String> failures) {
        int i = 0;
        for (String w : want) {
            int colon = w.indexOf(':');
            String type = ActionParser.canonical(colon < 0 ? w : w.substring(0, colon));
            String text = colon < 0 ? "" : norm(w.substring(colon + 1));
            while (i < got.size() && (!got.get(i).type().equals(type) || !norm(got.get(i).text()).contains(text))) i++;
            if (i >= got.size()) {
                List<String> seen = got.stream().map(e -> e.type() + ": " + e.text()).toList();
                failures.add("actions: no salió «" + w + "» (en orden); salieron: "
                        + (seen.isEmpty() ? "ninguna" : "«" + String.join("», «", seen) + "»"));
                return;
            }
            i++;
        }
    }

    /** Texto plano, sin espacios al borde y en minúsculas. */
    private static String norm(String s) {
        return TextFormat.plain(s).trim().toLowerCase(Locale.ROOT);
    }
}
