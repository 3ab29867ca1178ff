package dev.leo.omnievents.rule;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.action.ActionException;
import dev.leo.omnievents.action.ActionNode;
import dev.leo.omnievents.action.ExecContext;
import dev.leo.omnievents.action.Execution;
import dev.leo.omnievents.action.Purse;
import dev.leo.omnievents.api.OmniRuleFireEvent;
import dev.leo.omnievents.data.DataStore;
import dev.leo.omnievents.debug.Trace;
import dev.leo.omnievents.expr.ExprException;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.trigger.TriggerType;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class RuleManager {

    private final OmniEvents plugin;
    /**
     * Both fields are replaced as a whole by set(), so readers see either the old snapshot or the
     * new one, never a mix.
     */
    private volatile Map<String, Rule> rules = Map.of();
    private volatile List<Pack> packs = List.of();

    public RuleManager(OmniEvents plugin) {
        this.plugin = plugin;
    }

    public void set(Map<String, Rule> loaded) {
        set(loaded, List.of());
    }

    public void set(Map<String, Rule> loaded, List<Pack> packs) {
        // get() looks names up in lower case, so rule keys must already be stored in lower case.
        // Map.copyOf rejects null keys and values.
        this.rules = Map.copyOf(loaded);
        this.packs = List.copyOf(packs);
    }

    /** Ejecuciones en pausa; {@link #interrupt} las corta. */
    private final Set<Execution> waiting = ConcurrentHashMap.newKeySet();

    /** Registra (o quita) una ejecución pausada; {@link #interrupt} la cancela. */
    public void waiting(Execution exec, boolean on) {
        if (on) waiting.add(exec); else waiting.remove(exec);
    }

    /**
     * Corta las ejecuciones en pausa que coincidan. Con {@code "*"} en [rule] corta las de todas las
     * reglas; [player] opcional filtra por jugador. Devuelve cuántas cortó.
     */
    public int interrupt(String rule, UUID player) {
        int n = 0;
        // Works on a snapshot because entries are removed while iterating and other threads may
        // change the set.
        for (Execution e : List.copyOf(waiting)) {
            // An execution without a rule never matches, not even with "*".
            if (e.rule() == null) continue;
            if (!rule.equals("*") && !e.rule().name().equalsIgnoreCase(rule)) continue;
            if (player != null && !player.equals(e.playerId())) continue;
            // The execution is removed even if interrupt returns false. Only true results are
            // counted.
            waiting.remove(e);
            if (e.interrupt()) n++;
        }
        return n;
    }

    public Rule get(String name) {
        // Locale.ROOT keeps lower-casing independent of the server's locale.
        return name == null ? null : rules.get(name.toLowerCase(Locale.ROOT));
    }

    /** Resuelve un nombre de regla visto desde [from]. */
    public Rule resolve(String name, Rule from) { return Rule.resolve(name, from, this::get); }

    /** Nombre canónico de la regla; si no hay regla, el literal. */
    public String resolveName(String name, Rule from) {
        Rule r = resolve(name, from);
        return r == null ? name : r.name();
    }

    public List<Pack> packs() { return packs; }

    /** Paquete por nombre (case-insensitive), o null. */
    public Pack pack(String name) {
        if (name == null) return null;
        // The name is trimmed but the pack names are not. The first match wins.
        for (Pack p : packs) if (p.name().equalsIgnoreCase(name.trim())) return p;
        return null;
    }

    public Collection<Rule> all() { return rules.values(); }

    public List<Rule> byKind(TriggerType.Kind kind) {
        List<Rule> out = new ArrayList<>();
        for (Rule r : rules.values()) if (r.trigger().kind() == kind) out.add(r);
        return out;
    }

    /** Nombres de las reglas, ordenados sin distinguir mayúsculas. */
    public List<String> names() {
        List<String> out = new ArrayList<>();
        for (Rule r : rules.values()) out.add(r.name());
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /* ======== disparo ======== */

    /** Punto de entrada de un disparador. */
    public void fire(Rule rule, Map<String, Object> bindings, Event event) {
        // A null event, as from a call or a non-event trigger, skips the accepts check and the
        // cancelled check.
        if (!rule.enabled()) return;
        if (event != null) {
            if (!rule.accepts(event)) return;
            if (rule.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) return;
        }
        run(rule, new ExecContext(plugin, rule, bindings), 0, null);
    }

    /** Corre una regla; lo usan también los call anidados. */
    public boolean run(Rule rule, ExecContext ctx, int depth, Trace parentTrace) {
        return run(rule, ctx, depth, parentTrace, null);
    }

    /** Corre una regla con una traza propia: compuertas + actions. */
    public boolean runState(Rule rule, ExecContext ctx, Trace own) {
        return run(rule, ctx, 0, null, own);
    }

    /**
     * Corre solo una lista de acciones con una traza propia, sin limit/cooldown/cost/conditions.
     * Sin acciones, la traza se vuelca de inmediato.
     */
    public void runActions(Rule rule, List<ActionNode> nodes, ExecContext ctx, Trace trace) {
        if (nodes.isEmpty()) plugin.debugger().flush(trace);
        else execute(rule, nodes, ctx, 0, trace, null, true, false);
    }

    /**
     * Núcleo de disparo, en este orden: mundo → permiso → bypass → conditions → limit → cooldown →
     * cost → registro del uso → actions.
     */
    private boolean run(Rule rule, ExecContext ctx, int depth, Trace parentTrace, Trace own) {
        long t0 = System.nanoTime();
        // una corrida bajo una traza de simulación no cuenta en las estadísticas ni en el perfilador
        boolean sim = parentTrace != null && parentTrace.simulation();
        // simulate passes depth 0 with a parent trace, so a simulated run is never marked as
        // nested. It still does not flush the trace, because the trace belongs to simulate.
        boolean nested = parentTrace != null && depth > 0;
        // la muestra del perfilador se decide una sola vez por disparo
        boolean sampled = !sim && plugin.profiler().sample(rule.name(), rule.trigger().name(), rule.trigger().async());
        // Every firing counts as fired, including firings that a gate stops afterwards. Only runs
        // that reach the actions count as passed.
        if (!sim) rule.stats().fired();
        // Trace priority: the parent's trace, then the run's own trace, then a new one from the
        // debugger, which may be null. Every later use checks for null except the nested line,
        // which always has a parent trace.
        Trace trace = parentTrace != null ? parentTrace : own != null ? own : plugin.debugger().start(rule.name());
        String ind = nested ? "  ↳ " : "";
        if (trace != null) trace.add(ind + "disparo de " + rule.trigger().name()
                + (ctx.playerOrNull() == null ? "" : " por " + ctx.playerOrNull().getName()));
        try {
        Player p = ctx.playerOrNull();

        // compuertas baratas antes de las conditions: mundo → permiso → permiso de bypass
        if (!rule.worlds.isEmpty()) {
            // With no world the name is "", which passes only if the world list contains "".
            String w = ctx.world() == null ? "" : ctx.world().getName().toLowerCase(Locale.ROOT);
            if (!rule.worlds.contains(w)) return skip(trace, parentTrace == null, ind + "✘ mundo '" + w + "' fuera de " + rule.worlds);
        }
        // A required permission with no player always skips the rule.
        if (rule.permission != null && (p == null || !p.hasPermission(rule.permission))) return skip(trace, parentTrace == null, ind + "✘ sin el permiso " + rule.permission);
        // The bypass permission only applies when there is a player.
        if (rule.bypassPermission != null && p != null && p.hasPermission(rule.bypassPermission))
            return skip(trace, parentTrace == null, ind + "✘ ignorado por " + rule.bypassPermission);

        // conditions: todas deben pasar, en orden; la primera que falla corre su deny o el else
        for (int i = 0; i < rule.conditions.size(); i++) {
            Condition c = rule.conditions.get(i);
            long tc = sampled ? System.nanoTime() : 0;
            // Condition errors are counted and logged only outside simulation, so a simulated run
            // prints nothing for them.
            boolean ok = c.test(ctx, trace == null ? null : trace::add, ind, false, (single, e) -> {
                if (sim) return;
                rule.stats().error();
                plugin.getLogger().warning("Error en la condición «" + single.source()
                        + "» de la regla '" + rule.name() + "': " + e.getMessage());
            });
            if (sampled) plugin.profiler().recordPart(rule.name(), rule.trigger().name(), rule.trigger().async(), part(rule, c.path()), System.nanoTime() - tc);
            if (!ok) {
                // The failing condition's own deny takes precedence over the rule's else branch.
                List<ActionNode> branch = c.deny().isEmpty() ? rule.elseActions : c.deny();
                if (!branch.isEmpty()) {
                    if (trace != null) trace.add(ind + (c.deny().isEmpty() ? "→ else" : "→ deny de " + part(rule, c.path())));
                    execute(rule, branch, ctx, depth, trace, null, parentTrace == null, sampled);
                } else plugin.debugger().flush(parentTrace == null ? trace : null);
                return false;
            }
        }

        // limit antes que el cooldown; sin holder (sin jugador y no global) no limita
        DataStore.Holder limitHolder = holder(rule.limitGlobal, p);
        if (rule.limit > 0 && limitHolder != null) {
            // Outside simulation, reading the uses may delete an expired entry. Inside simulation
            // it only reads.
            long[] u = currentUses(rule, limitHolder, !sim);
            // The limit is reached when uses equal it. For example, with limit 3 the fourth
            // attempt sees 3/3 and is refused.
            if (u[0] >= rule.limit) {
                if (trace != null) trace.add(ind + "✘ límite: " + u[0] + "/" + rule.limit + " usos");
                if (!rule.onLimit.isEmpty()) execute(rule, rule.onLimit, ctx, depth, trace, null, parentTrace == null, sampled);
                else plugin.debugger().flush(parentTrace == null ? trace : null);
                return false;
            }
        }

        DataStore.Holder cdHolder = holder(rule.cooldownGlobal, p);
        long now = System.currentTimeMillis();
        // The bypass reason is computed only when there is a cooldown. It goes into the trace even
        // if there is no holder to check.
        String bypassWhy = rule.cooldownMs > 0 ? cooldownBypass(rule, p) : null;
        boolean bypassCd = bypassWhy != null;
        if (bypassCd && trace != null) trace.add(ind + "✔ enfriamiento: libre (" + bypassWhy + ")");
        if (rule.cooldownMs > 0 && !bypassCd && cdHolder != null) {
            Long until = cdHolder.cooldowns().get(rule.name());
            if (until != null && until > now) {
                // Rounded up to whole seconds. For example, 1500 ms left shows as 2 and 1 ms left
                // shows as 1.
                double left = Math.ceil((until - now) / 1000.0);
                // Stored as a double so the onCooldown actions can read the remaining seconds.
                ctx.locals().put("cooldown_left", left);
                if (trace != null) trace.add(ind + "✘ enfriamiento: faltan " + Values.formatNumber(left) + "s");
                if (!rule.onCooldown.isEmpty()) execute(rule, rule.onCooldown, ctx, depth, trace, null, parentTrace == null, sampled);
                else plugin.debugger().flush(parentTrace == null ? trace : null);
                return false;
            }
        }

        // cost: se cobra después de limit y cooldown, antes de registrar el uso
        if (rule.cost != null && !pay(rule, ctx, trace, ind, sim)) {
            if (!rule.onCostFail.isEmpty()) execute(rule, rule.onCostFail, ctx, depth, trace, null, parentTrace == null, sampled);
            else plugin.debugger().flush(parentTrace == null ? trace : null);
            return false;
        }

        // el uso se registra antes de las actions; revert lo deshace si la ejecución lo pide
        Runnable revert;
        if (sim) {
            revert = null;
        } else {
            revert = registerUsage(rule, cdHolder, limitHolder, now, bypassCd);
        }
        if (!sim) rule.stats().passed();
        if (trace != null) trace.add(ind + "→ actions");
        // The event object is only built when someone listens. It is marked asynchronous whenever
        // this is not the primary thread.
        if (!sim && OmniRuleFireEvent.listened())
            Bukkit.getPluginManager().callEvent(new OmniRuleFireEvent(
                    !Bukkit.isPrimaryThread(), rule.name(), rule.trigger().name(), p, "actions"));
        // Returning true means every gate passed. It says nothing about what the actions then do.
        execute(rule, rule.actions, ctx, depth, trace, revert, parentTrace == null, sampled);
        if (nested) trace.add(ind + "(fin de " + rule.name() + ")");
        return true;
        } finally {
            // Runs on every exit path, including gate skips and exceptions, so the measured time
            // always covers the gates too.
            if (!sim) finished(rule, System.nanoTime() - t0, sampled);
        }
    }

    /**
     * El cobro del {@code cost}. True si se cobró (o, en simulación, si se podría cobrar); si no, pone
     * {@code cost_missing} (la frase) y {@code cost_missing_list} (las faltas sueltas) en locals y
     * devuelve false.
     */
    private boolean pay(Rule rule, ExecContext ctx, Trace trace, String ind, boolean sim) {
        // el cobro solo se hace en el hilo principal
        if (!Bukkit.isPrimaryThread()) {
            plugin.getLogger().warning("La regla '" + rule.name() + "' tiene cost y corrió fuera del hilo principal: no se cobra (llámala desde un disparador síncrono)");
            return fail(ctx, trace, ind, "el cobro necesita el hilo principal", List.of("thread"));
        }
        if (rule.cost.needsPlayer() && ctx.playerOrNull() == null) return fail(ctx, trace, ind, "un jugador que pague", List.of("player"));

        Purse purse = ctx.purse();
        Cost.Quote quote;
        try {
            quote = rule.cost.quote(ctx, purse);
        } catch (ActionException | ExprException e) {
            // en simulación el error no cuenta en las estadísticas, pero sí sale en consola
            if (!sim) rule.stats().error();
            plugin.getLogger().warning("Error en el cost de la regla '" + rule.name() + "': " + e.getMessage());
            return fail(ctx, trace, ind, "(error: " + e.getMessage() + ")", List.of("error"));
        }

        if (!quote.ok()) {
            // costFailed fills cost_missing, which the trace line below reads.
            RuleTester.costFailed(ctx, quote, null, purse);
            if (trace != null) trace.add(ind + "✘ costo: falta " + ctx.locals().get("cost_missing")
                    + (rule.onCostFail.isEmpty() ? "" : " → on_cost_fail"));
            return false;
        }

        // simulación: avisa qué se cobraría y no cobra nada
        if (sim) {
            if (trace != null) trace.add(ind + "✔ costo: se cobraría "
                    + String.join(", ", quote.lines().stream().map(l -> Cost.describe(l, l.amount(), purse)).toList()));
            return true;
        }

        // charge devuelve la línea que no se pudo cobrar (lo ya cobrado se devuelve); un fallo al
        // devolver se loguea aparte
        Cost.Line failed = rule.cost.charge(quote, purse, (l, why) -> plugin.getLogger().severe(
                "No se pudo devolver " + Cost.describe(l, l.amount(), purse) + " a " + purse.who() + " (regla '" + rule.name() + "'): " + why));
        // A non-null result names the line that failed. Anything already charged was refunded, and
        // any refund that failed was logged as severe by the callback above.
        if (failed != null) {
            RuleTester.costFailed(ctx, quote, failed, purse);
            if (trace != null) trace.add(ind + "✘ costo: no se pudo cobrar " + failed.key()
                    + "; se devolvió lo cobrado");
            return false;
        }

        if (trace != null) trace.add(ind + "✔ costo cobrado: " + String.join(", ",
                quote.lines().stream().map(l -> Cost.describe(l, l.amount(), purse)).toList()));
        return true;
    }

    private static boolean fail(ExecContext ctx, Trace trace, String ind, String missing, List<Object> keys) {
        ctx.locals().put("cost_missing", missing);
        // Each failure gets a new mutable list rather than the shared immutable one.
        ctx.locals().put("cost_missing_list", new ArrayList<>(keys));
        if (trace != null) trace.add(ind + "✘ costo: falta " + missing);
        return false;
    }

    /** Cierra la cuenta de una ejecución: su tiempo, la muestra del perfilador y, si hay budget, su chequeo. */
    private void finished(Rule rule, long nanos, boolean sampled) {
        rule.stats().time(nanos);
        if (sampled) plugin.profiler().recordRule(rule.name(), rule.trigger().name(), rule.trigger().async(), nanos);
        // The warning is logged only when record returns true. record receives the current time
        // and the budgetWarnEveryMs setting. The budget is shown in ms, for example 2500000 ns as
        // 2.5.
        if (rule.budgetNanos > 0 && rule.budget().record(nanos, rule.budgetNanos, System.currentTimeMillis(), plugin.settings().budgetWarnEveryMs()))
            plugin.getLogger().warning("La regla '" + rule.name() + "' promedia " + Values.formatNumber(Values.round(rule.budget().recentMillis(), 3))
                    + " ms por disparo, más que su budget de " + Values.formatNumber(rule.budgetNanos / 1e6) + " ms (detalle: /omni cpu on)");
    }

    /** La ruta de un path sin el prefijo "regla." del frente. */
    public static String part(Rule rule, String path) {
        String prefix = rule.name() + ".";
        // For example, rule "shop" with path "shop.conditions.0" gives "conditions.0". Paths from
        // other rules come back unchanged.
        return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }

    /**
     * Corre la regla en modo simulación, sin aplicar ninguna acción, y guarda la traza en el
     * depurador.
     */
    public Trace simulate(Rule rule, ExecContext ctx) {
        // The true flag marks a simulation, so run skips stats, the profiler, charging and usage
        // registration. remember keeps the trace, because run does not flush a parent's trace.
        Trace t = new Trace(rule.name(), true);
        Player p = ctx.playerOrNull();
        t.add("simulación de " + rule.name() + (p == null ? "" : " para " + p.getName()) + ": no se aplica ninguna acción");
        run(rule, ctx, 0, t);
        plugin.debugger().remember(t);
        return t;
    }

    /**
     * Revisa una regla sin correrla: una línea con ✔/✘ por compuerta y condition, la rama que
     * correría y, al final, notas de las lecturas que valen nulo en esta revisión.
     */
    public List<String> check(Rule rule, ExecContext ctx) {
        // Unlike run, every gate is evaluated even after one fails, and nothing is written,
        // charged or counted. The first gate that fails decides the branch.
        List<String> out = new ArrayList<>();
        // la primera compuerta que traba decide la línea del "→"
        String branch = null;
        Player p = ctx.playerOrNull();
        if (!rule.worlds.isEmpty()) {
            String w = ctx.world() == null ? "" : ctx.world().getName().toLowerCase(Locale.ROOT);
            boolean ok = rule.worlds.contains(w);
            out.add((ok ? "✔ mundo '" + w + "' en " : "✘ mundo '" + w + "' fuera de ") + rule.worlds);
            if (!ok) branch = "nada (fuera de sus mundos)";
        }
        if (rule.permission != null) {
            boolean ok = p != null && p.hasPermission(rule.permission);
            out.add((ok ? "✔ tiene el permiso " : "✘ sin el permiso ") + rule.permission);
            if (!ok && branch == null) branch = "nada (sin el permiso)";
        }
        if (rule.bypassPermission != null && p != null && p.hasPermission(rule.bypassPermission)) {
            out.add("✘ tiene " + rule.bypassPermission + ": la regla lo ignora");
            if (branch == null) branch = "nada (permiso de bypass)";
        }
        for (Condition c : rule.conditions) {
            boolean ok = c.test(ctx, out::add, "", true, null);
            if (!ok && branch == null) {
                String where = part(rule, c.path());
                branch = !c.deny().isEmpty() ? "deny de " + where + " (" + c.deny().size() + " acciones)"
                        : !rule.elseActions.isEmpty() ? "else (" + rule.elseActions.size() + " acciones), falla " + where
                        : "nada (falla " + where + " y no hay else)";
            }
        }
        DataStore.Holder limitHolder = holder(rule.limitGlobal, p);
        if (rule.limit > 0 && limitHolder != null) {
            long used = currentUses(rule, limitHolder, false)[0];
            boolean ok = used < rule.limit;
            out.add((ok ? "✔ " : "✘ ") + "límite: " + used + "/" + rule.limit + " usos");
            if (!ok && branch == null) branch = rule.onLimit.isEmpty() ? "nada (límite alcanzado)" : "on_limit (" + rule.onLimit.size() + " acciones)";
        }
        DataStore.Holder cdHolder = holder(rule.cooldownGlobal, p);
        if (rule.cooldownMs > 0 && cdHolder != null) {
            String bypassWhy = cooldownBypass(rule, p);
            boolean bypassCd = bypassWhy != null;
            Long until = cdHolder.cooldowns().get(rule.name());
            // Under a bypass the cooldown shows as free, with the reason.
            long left = until == null || bypassCd ? 0 : Math.max(0, until - System.currentTimeMillis());
            out.add((left == 0 ? "✔ " : "✘ ") + "enfriamiento: " + (left == 0 ? "libre" + (bypassCd ? " (" + bypassWhy + ")" : "") : "faltan " + Values.formatNumber(Math.ceil(left / 1000.0)) + "s"));
            if (left > 0 && branch == null) branch = rule.onCooldown.isEmpty() ? "nada (en enfriamiento)" : "on_cooldown (" + rule.onCooldown.size() + " acciones)";
        }
        if (rule.cost != null) {
            if (rule.cost.needsPlayer() && p == null) {
                out.add("✘ costo: sin jugador que pague");
                if (branch == null) branch = "on_cost_fail (" + rule.onCostFail.size() + " acciones)";
            } else try {
                Cost.Quote q = rule.cost.quote(ctx, ctx.purse());
                // sin economía, el aviso sale una sola vez y se omiten las líneas de money
                if (q.noEconomy()) out.add("✘ costo money: no hay economía (Vault)");
                for (Cost.Line l : q.lines()) {
                    if (q.noEconomy() && l.key().equals("money")) continue;
                    out.add(Cost.checkLine(l));
                }
                if (!q.ok() && branch == null) branch = "on_cost_fail (" + rule.onCostFail.size() + " acciones)";
            } catch (ActionException | ExprException e) {
                out.add("✘ costo: " + e.getMessage());
                // An error in cost shows as running nothing, even when there is an on_cost_fail
                // branch.
                if (branch == null) branch = "nada (error en cost)";
            }
        }

        out.add("→ correría: " + (branch == null ? "actions (" + rule.actions.size() + " acciones)" : branch));

        Set<String> used = new TreeSet<>();
        for (Condition c : rule.conditions) roots(c, used);
        out.addAll(missingNotes(used, rule.trigger().roots(), r -> ctx.resolve(r) != null));
        return out;
    }

    /**
     * Notas de las lecturas del disparador que usan las conditions y no tienen valor en esta
     * revisión. {@code bound} dice cuáles sí tienen valor.
     */
    static List<String> missingNotes(Set<String> used, Set<String> triggerRoots, Predicate<String> bound) {
        // Only roots that the conditions read, that the trigger provides, and that have no value
        // are reported. For example, used {block, item, player} with trigger {block, player} and
        // nothing bound gives the player note plus "block vale nulo".
        Set<String> missing = new TreeSet<>(used);
        missing.retainAll(triggerRoots);
        missing.removeIf(bound);
        List<String> out = new ArrayList<>();
        if (missing.remove("player"))
            out.add("• sin jugador: player vale nulo (usa /omni check <regla> <jugador>)");
        if (!missing.isEmpty())
            out.add("• sin evento: " + String.join(", ", missing)
                    + (missing.size() == 1 ? " vale" : " valen") + " nulo en esta revisión");
        return out;
    }

    /** Los roots de lectura que mira una condition, recorriendo los anyOf. */
    private static void roots(Condition c, Set<String> out) {
        // The switch has no default, so every kind of Condition must have a case here. AnyOf is
        // walked recursively.
        switch (c) {
            case Condition.Single s -> out.addAll(s.expr().roots());
            case Condition.AnyOf a  -> a.of().forEach(x -> roots(x, out));
        }
    }

    /** La regla se saltó antes de correr: anota y vuelca la traza si hay y es suya. Siempre false. */
    private boolean skip(Trace trace, boolean owned, String line) {
        if (trace != null) {
            trace.add(line);
            if (owned) plugin.debugger().flush(trace);
        }
        // Always false, so gate checks can simply return its result.
        return false;
    }

    /** Entrega las actions a una Execution. */
    private void execute(Rule rule, List<ActionNode> nodes, ExecContext ctx, int depth, Trace trace, Runnable revert, boolean ownsTrace, boolean sampled) {
        Execution exec = new Execution(plugin, rule, depth, trace, ownsTrace, sampled);
        if (revert != null) exec.revertUsage(revert);
        exec.start(nodes, ctx);
    }

    /** Holder global o del jugador; null si no es global y no hay jugador. */
    private DataStore.Holder holder(boolean global, Player p) {
        // A global holder ignores the player.
        if (global) return plugin.data().global();
        return p == null ? null : plugin.data().player(p.getUniqueId());
    }

    /**
     * Usos vigentes de una regla según su ventana. [0]=usos, [1]=desde. Si expiró y {@code write},
     * borra la entrada y marca el holder; con {@code write=false} solo lee.
     */
    private long[] currentUses(Rule rule, DataStore.Holder h, boolean write) {
        // Returns the stored array itself when it has not expired, so callers must not modify it.
        // registerUsage always stores a new array instead.
        long[] u = h.uses().get(rule.name());
        if (u == null) return new long[]{0, 0};
        long now = System.currentTimeMillis();
        boolean expired = switch (rule.limitReset) {
            case NEVER -> false;
            // The window lasts exactly limitResetMs from the first use, with the boundary
            // included. For example, with 86400000 ms, a start at t is expired from t + 86400000
            // on.
            case DURATION -> now - u[1] >= rule.limitResetMs;
            // ciclos de calendario: expira si empezó antes del inicio del ciclo actual
            default -> u[1] < windowStart(rule.limitReset);
        };
        if (expired) {
            // With write false an expired entry reads as zero uses but stays stored. check and
            // simulation rely on this so they never change saved data.
            if (!write) return new long[]{0, 0};
            h.uses().remove(rule.name());
            h.markDirty();
            return new long[]{0, 0};
        }
        return u;
    }

    /** Inicio del ciclo de calendario que contiene hoy, en la zona del sistema. */
    private static long windowStart(Rule.Reset reset) {
        // Windows follow the system default zone, so changing that zone moves where the current
        // week or month begins. For example, any Wednesday maps to that week's Monday at 00:00.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        LocalDate start = switch (reset) {
            case WEEKLY  -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case MONTHLY -> today.withDayOfMonth(1);
            default      -> today;
        };
        return start.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /** Por qué el jugador salta el enfriamiento de la regla ahora, o null. */
    String cooldownBypass(Rule rule, Player p) {
        return bypassReason(rule.cooldownBypass, plugin.settings().cooldownBypassOp(), p);
    }

    /** "OP", "permiso X" o null. */
    static String bypassReason(String permission, boolean opBypass, Player p) {
        if (p == null) return null;
        if (opBypass && p.isOp()) return "OP";
        // isPermissionSet excludes permissions a player only has by default. Only an explicitly
        // set permission lets the player skip the cooldown, and OP is checked first.
        return permission != null && p.isPermissionSet(permission) && p.hasPermission(permission)
                ? "permiso " + permission : null;
    }

    /**
     * Arma el cooldown y suma un uso. Devuelve cómo volver al estado previo, o null si no cambió
     * nada.
     */
    private Runnable registerUsage(Rule rule, DataStore.Holder cd, DataStore.Holder lim, long now, boolean bypassCd) {
        // The previous cooldown and uses are captured before anything changes, including an
        // expired uses entry that currentUses below deletes, so revert restores the exact earlier
        // state.
        Long prevCd = cd == null ? null : cd.cooldowns().get(rule.name());
        long[] prevUses = lim == null ? null : lim.uses().get(rule.name());
        boolean cdApplied = rule.cooldownMs > 0 && !bypassCd && cd != null;
        boolean limApplied = rule.limit > 0 && lim != null;
        boolean changed = false;
        if (cdApplied) {
            cd.cooldowns().put(rule.name(), now + rule.cooldownMs);
            cd.markDirty();
            changed = true;
        }
        if (limApplied) {
            // el "desde" se fija con el primer uso de la ventana
            long[] u = currentUses(rule, lim, true);
            // The count grows by one, and the window start is set only on its first use. For
            // example, an expired or absent entry becomes {1, now}, and {2, t} becomes {3, t}.
            lim.uses().put(rule.name(), new long[]{u[0] + 1, u[0] == 0 ? now : u[1]});
            lim.markDirty();
            changed = true;
        }
        if (!changed) return null;
        return () -> {
            if (cdApplied) {
                if (prevCd == null) cd.cooldowns().remove(rule.name());
                else cd.cooldowns().put(rule.name(), prevCd);
                cd.markDirty();
            }
            if (limApplied) {
                if (prevUses == null) lim.uses().remove(rule.name());
                else lim.uses().put(rule.name(), prevUses);
                lim.markDirty();
            }
        };
    }

    /**
     * El {@code call:}: corre otra regla con los args como locals, y {@code caller} con el nombre
     * de la regla que llama. La regla llamada pasa por sus propias compuertas.
     */
    public void call(String ruleName, ExecContext from, Map<String, Object> args, int depth, Trace trace) {
        Rule target = resolve(ruleName, from == null ? null : from.rule());
        if (target == null) throw new ActionException("no existe la regla '" + ruleName + "' para call");
        // The check uses greater-than, so a depth equal to maxCallDepth still runs.
        if (depth > plugin.settings().maxCallDepth())
            throw new ActionException("se pasó el tope de " + plugin.settings().maxCallDepth()
                    + " call anidados (expressions.max-call-depth): ¿una regla que se llama a sí misma?");
        // A disabled target is skipped silently, with no error.
        if (!target.enabled()) return;

        Map<String, Object> locals = new LinkedHashMap<>(args);
        ExecContext ctx = from == null
                ? new ExecContext(plugin, target, new HashMap<>())
                : from.forCall(target, locals);
        // Without a calling context, the target gets empty bindings, and the arguments are added
        // as plain locals.
        if (from == null) ctx.locals().putAll(locals);
        // putIfAbsent means an argument that is itself named caller keeps its own value.
        if (from != null && from.rule() != null) ctx.locals().putIfAbsent("caller", from.rule().name());

        run(target, ctx, depth, trace);
    }

    /** Segundos que le quedan al enfriamiento de una regla para ese jugador. 0 si libre. */
    public double cooldownLeftSeconds(String ruleName, UUID player) {
        Rule r = get(ruleName);
        if (r == null) return 0;
        // With no player the global holder is used, even for a per-player rule.
        DataStore.Holder h = r.cooldownGlobal || player == null ? plugin.data().global() : plugin.data().player(player);
        Long until = h.cooldowns().get(r.name());
        long now = System.currentTimeMillis();
        return until == null || until <= now ? 0 : Math.ceil((until - now) / 1000.0);
    }

    /** Cuántos usos vigentes lleva ese jugador en esa regla. */
    public long uses(String ruleName, UUID player) {
        Rule r = get(ruleName);
        if (r == null) return 0;
        DataStore.Holder h = r.limitGlobal || player == null ? plugin.data().global() : plugin.data().player(player);
        // Writing is enabled, so reading the count can also delete an expired entry and mark the
        // holder dirty.
        return currentUses(r, h, true)[0];
    }

    /** Limpia el cooldown de una regla para un jugador; sin regla, usa el nombre tal cual. */
    public void resetCooldown(String ruleName, UUID player) {
        Rule r = get(ruleName);
        // For an unknown rule the name is used as the key exactly as given, without lower-casing.
        String key = r == null ? ruleName : r.name();
        DataStore.Holder h = player == null || (r != null && r.cooldownGlobal) ? plugin.data().global() : plugin.data().player(player);
        if (h.cooldowns().remove(key) != null) h.markDirty();
    }

    /**
     * Borra cooldowns (o usos) de esas reglas para todos: los globales y los de los jugadores cargados
     * al momento, y los de los offline en un hilo aparte. [done] recibe cuántos jugadores quedaron
     * limpios y corre al final en el hilo principal.
     */
    public void resetEveryone(Collection<Rule> rules, boolean cooldown, IntConsumer done) {
        List<String> perPlayer = new ArrayList<>();
        List<String> global = new ArrayList<>();
        // Global rules are cleared once in the global holder. Per-player rules are cleared in each
        // loaded player and then offline.
        for (Rule r : rules) ((cooldown ? r.cooldownGlobal : r.limitGlobal) ? global : perPlayer).add(r.name());
        DataStore.removeUsage(plugin.data().global(), global, cooldown);
        int loaded = 0;
        for (UUID id : plugin.data().loadedPlayers())
            if (DataStore.removeUsage(plugin.data().player(id), perPlayer, cooldown)) loaded++;
        final int already = loaded;
        // With no per-player rules, done runs immediately on the calling thread.
        if (perPlayer.isEmpty()) {
            done.accept(already);
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            int offline = plugin.data().removeUsageOffline(perPlayer, cooldown);
            // The offline count is added on the main thread after the asynchronous task has
            // finished.
            Bukkit.getScheduler().runTask(plugin, () -> done.accept(already + offline));
        });
    }

    /** Resetea los usos de una regla para un jugador. */
    public void resetUses(String ruleName, UUID player) {
        Rule r = get(ruleName);
        String key = r == null ? ruleName : r.name();
        DataStore.Holder h = player == null || (r != null && r.limitGlobal) ? plugin.data().global() : plugin.data().player(player);
        if (h.uses().remove(key) != null) h.markDirty();
    }
}
