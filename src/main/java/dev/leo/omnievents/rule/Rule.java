package dev.leo.omnievents.rule;

import dev.leo.omnievents.action.ActionNode;
import dev.leo.omnievents.debug.Budget;
import dev.leo.omnievents.debug.Stats;
import dev.leo.omnievents.trigger.TriggerType;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;

/** Una regla ya compilada: disparador + filtros + acciones. Sus estadísticas y su presupuesto
 *  mutan (ver debug/). */
public final class Rule {

    final String name;
    final String file;          // nombre del archivo fuente
    final TriggerType trigger;
    /** Activa o no; {@link #setEnabled} lo cambia en caliente. */
    volatile boolean enabled;
    final EventPriority priority;
    final boolean ignoreCancelled;
    final Set<String> worlds;
    final String permission;
    final String bypassPermission;
    final List<Condition> conditions;
    final long cooldownMs;
    final boolean cooldownGlobal;
    final int limit;
    final boolean limitGlobal;
    /** Cada cuánto se renueva el límite. */
    final Reset limitReset;
    /** {@link #limitReset} en ms (con {@link Reset#DURATION}). */
    final long limitResetMs;
    final List<ActionNode> actions;
    final List<ActionNode> elseActions;   // si las condiciones no se cumplen
    final List<ActionNode> onCooldown;    // si la regla está enfriándose
    final List<ActionNode> onLimit;       // si ya agotó su límite
    final Predicate<Event> filter;        // null = sin filtros
    final ConfigurationSection section;   // la regla tal como se parseó
    final List<String> declaredArgs;
    final long budgetNanos;
    final StateSpec state;                // null = sin estado
    boolean writesObjectData;             // ¿alguna acción suya escribe datos del objeto?

    public enum Reset { NEVER, DAILY, WEEKLY, MONTHLY, DURATION }

    /** Las variables que pueden expirar de esta regla. */
    Set<String> expireVariables = Set.of();

    /** Los tests integrados de la regla. */
    List<RuleTest> tests = List.of();

    /** El paquete al que pertenece la regla; null si vive sola. */
    String pack;

    String cooldownBypass;

    /** El coste de activar y las acciones si no se puede pagar. */
    Cost cost;
    List<ActionNode> onCostFail = List.of();

    private final Stats stats = new Stats();
    private final Budget budget = new Budget();

    Rule(String name, String file, TriggerType trigger, boolean enabled, EventPriority priority,
         boolean ignoreCancelled, Set<String> worlds, String permission, String bypassPermission,
         List<Condition> conditions, long cooldownMs, boolean cooldownGlobal,
         int limit, boolean limitGlobal, Reset limitReset, long limitResetMs,
         List<ActionNode> actions, List<ActionNode> elseActions, List<ActionNode> onCooldown,
         List<ActionNode> onLimit, Predicate<Event> filter, ConfigurationSection section,
         List<String> declaredArgs, long budgetNanos, StateSpec state) {
        this.name = name;
        this.file = file;
        this.trigger = trigger;
        this.enabled = enabled;
        this.priority = priority;
        this.ignoreCancelled = ignoreCancelled;
        this.worlds = worlds;
        this.permission = permission;
        this.bypassPermission = bypassPermission;
        this.conditions = conditions;
        this.cooldownMs = cooldownMs;
        this.cooldownGlobal = cooldownGlobal;
        this.limit = limit;
        this.limitGlobal = limitGlobal;
        this.limitReset = limitReset;
        this.limitResetMs = limitResetMs;
        this.actions = actions;
        this.elseActions = elseActions;
        this.onCooldown = onCooldown;
        this.onLimit = onLimit;
        this.filter = filter;
        this.section = section;
        this.declaredArgs = declaredArgs;
        this.budgetNanos = budgetNanos;
        this.state = state;
    }

    public String name() { return name; }
    public String file() { return file; }
    public TriggerType trigger() { return trigger; }
    public boolean enabled() { return enabled; }
    public void setEnabled(boolean e) { this.enabled = e; }
    public EventPriority priority() { return priority; }
    public boolean ignoreCancelled() { return ignoreCancelled; }
    public Set<String> worlds() { return worlds; }
    public List<Condition> conditions() { return conditions; }
    public String cooldownBypass() { return cooldownBypass; }
    public long cooldownMs() { return cooldownMs; }
    public int limit() { return limit; }
    public boolean cooldownGlobal() { return cooldownGlobal; }
    public boolean limitGlobal() { return limitGlobal; }
    public Reset limitReset() { return limitReset; }

    /** Cuántas acciones reúne la regla sumando todas sus ramas. */
    public int actionCount() {
        int n = actions.size() + elseActions.size() + onCooldown.size() + onLimit.size() + onCostFail.size();
        for (Condition c : conditions) n += c.deny().size();
        if (state != null) n += state.onExit().size();
        return n;
    }

    /** Filtros contra el evento concreto. */
    public boolean accepts(Event event) {
        return filter == null || filter.test(event);
    }

    public ConfigurationSection section() { return section; }
    public Stats stats() { return stats; }
    public long budgetNanos() { return budgetNanos; }
    public StateSpec state() { return state; }
    public boolean writesObjectData() { return writesObjectData; }
    public Set<String> expireVariables() { return expireVariables; }
    public List<RuleTest> tests() { return tests; }
    public Budget budget() { return budget; }
    public Cost cost() { return cost; }
    public List<ActionNode> onCostFail() { return onCostFail; }
    public String pack() { return pack; }

    /** Casa una referencia a regla: un nombre cualificado pack:nombre va directo; uno corto se
     *  intenta primero en el paquete de {@code from}, y si no existe, en el global. */
    public static Rule resolve(String name, Rule from, Function<String, Rule> lookup) {
        if (name == null) return null;
        String n = name.trim();
        if (from != null && from.pack != null && n.indexOf(':') < 0) {
            Rule r = lookup.apply(from.pack + ":" + n);
            if (r != null) return r;
        }
        return lookup.apply(n);
    }

    /** Las acciones de la rama principal. */
    public List<ActionNode> actions() { return actions; }

    public List<ActionNode> elseActions() { return elseActions; }
}
