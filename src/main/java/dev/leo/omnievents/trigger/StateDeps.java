/*
 * Walks the expression trees of a rule's conditions and sorts every read into state domains,
 * player and global variable names, literal `in_state` names, random calls, and an "unknown"
 * bucket for anything it cannot classify. `analyze` builds one instance and walks each expression
 * root. `walk` dispatches on node kind and hands property chains to `prop`, named roots to `root`
 * and function calls to `call`. All of these add into the same instance sets, which callers then
 * read directly, test with `constant()` or turn into labels with `describe()`.
 */
package dev.leo.omnievents.trigger;

import dev.leo.omnievents.expr.Expression;
import dev.leo.omnievents.expr.Node;
import dev.leo.omnievents.expr.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Qué cambia de verdad una regla, derivado de la AST de sus condiciones.
 *
 * <p>Es CONSERVADORA: si ve algo que no sabe etiquetar (un método, un placeholder)
 * lo apunta en {@code unknown}.
 */
public final class StateDeps {

    /** Dominios de estado de los que puede depender una regla. */
    public enum Source {
        /**
         * Each label is the readable Spanish name that `describe` emits for the domain.
         */
        HEALTH("vida"), FOOD("hambre"), MOVE("ubicación"), XP("experiencia"),
        GAMEMODE("modo de juego"), SNEAK("agacharse"), SPRINT("correr"), FLIGHT("volar"),
        ARMOR("armadura"), INVENTORY("inventario"), ONLINE("conectados"), WEATHER("clima");

        public final String label;
        Source(String label) { this.label = label; }
    }

    /** Propiedad del jugador → dominio que cambia. */
    private static final Map<String, Source> PLAYER_PROPS = Map.ofEntries(
            Map.entry("health", Source.HEALTH), Map.entry("maxhealth", Source.HEALTH),
            Map.entry("absorptionamount", Source.HEALTH), Map.entry("alive", Source.HEALTH),
            Map.entry("dead", Source.HEALTH),
            Map.entry("food", Source.FOOD), Map.entry("foodlevel", Source.FOOD),
            Map.entry("saturation", Source.FOOD), Map.entry("exhaustion", Source.FOOD),
            Map.entry("location", Source.MOVE), Map.entry("world", Source.MOVE),
            Map.entry("x", Source.MOVE), Map.entry("y", Source.MOVE), Map.entry("z", Source.MOVE),
            Map.entry("blockx", Source.MOVE), Map.entry("blocky", Source.MOVE),
            Map.entry("blockz", Source.MOVE), Map.entry("inwater", Source.MOVE),
            Map.entry("swimming", Source.MOVE), Map.entry("onground", Source.MOVE),
            Map.entry("gliding", Source.MOVE), Map.entry("eyelocation", Source.MOVE),
            Map.entry("level", Source.XP), Map.entry("exp", Source.XP),
            Map.entry("totalexperience", Source.XP),
            Map.entry("gamemode", Source.GAMEMODE),
            Map.entry("sneaking", Source.SNEAK), Map.entry("sprinting", Source.SPRINT),
            Map.entry("flying", Source.FLIGHT), Map.entry("allowflight", Source.FLIGHT),
            Map.entry("helmet", Source.ARMOR), Map.entry("chestplate", Source.ARMOR),
            Map.entry("leggings", Source.ARMOR), Map.entry("boots", Source.ARMOR),
            Map.entry("item", Source.INVENTORY), Map.entry("offhand", Source.INVENTORY),
            Map.entry("inventory", Source.INVENTORY), Map.entry("emptyslots", Source.INVENTORY),
            Map.entry("iteminhand", Source.INVENTORY));

    /** Propiedades del jugador que NO cambian: no fuerzan nada. */
    private static final Set<String> PLAYER_CONSTANT = Set.of(
            "name", "uuid", "uniqueid", "firstjoin", "locale", "isplayer", "type", "displayname");

    /** Funciones puras (no leen el estado): no aportan dependencia ni lo hacen desconocido. */
    private static final Set<String> PURE = Set.of(
            "min", "max", "abs", "round", "floor", "ceil", "sqrt", "pow", "clamp",
            "len", "size", "lower", "upper", "trim", "replace", "substr", "split",
            "join", "str", "num", "int", "bool", "strip", "format", "default", "if");

    /** Funciones no deterministas (cada llamada un valor distinto). */
    private static final Set<String> RANDOM = Set.of("random", "randomf", "chance");

    /**
     * Being an `EnumSet`, `sources` iterates in declaration order rather than discovery order; the
     * other sets are `LinkedHashSet`s that keep first-seen order and drop duplicates.
     */
    private final EnumSet<Source> sources = EnumSet.noneOf(Source.class);
    private final Set<String> pvars = new LinkedHashSet<>();
    private final Set<String> gvars = new LinkedHashSet<>();
    private final Set<String> states = new LinkedHashSet<>();
    private final Set<String> unknown = new LinkedHashSet<>();
    private final Set<String> random = new LinkedHashSet<>();
    /**
     * Holds the source text of player-related reads; it is filled alongside `sources` and `pvars`,
     * never instead of them.
     */
    private final Set<String> playerUses = new LinkedHashSet<>();

    /**
     * Instances come only from `analyze`.
     */
    private StateDeps() {
    }

    /**
     * All expressions feed one instance, so the result is the union over every condition; an empty
     * collection gives an instance whose `constant()` is true.
     */
    public static StateDeps analyze(Collection<Expression> exprs) {
        StateDeps d = new StateDeps();
        for (Expression e : exprs) d.walk(e.root());
        return d;
    }

    /**
     * The getters return the internal sets themselves, so a caller that modifies one changes this
     * analysis.
     */
    public Set<Source> sources() { return sources; }
    public Set<String> pvars() { return pvars; }
    public Set<String> gvars() { return gvars; }
    public Set<String> states() { return states; }
    public Set<String> unknown() { return unknown; }
    /** Fuentes de aleatoriedad (random/randomf/chance): no deterministas. */
    public Set<String> random() { return random; }
    /** Usos del jugador (player.*, location.*, item.*, has_item, …). */
    public Set<String> playerUses() { return playerUses; }

    /**
     * Lets a caller add a domain after analysis on top of what the walk found.
     */
    public void add(Source s) { sources.add(s); }

    /** Sin dependencias observables: condición constante pura. */
    public boolean constant() {
        // `random` and `playerUses` are not checked. For example, `chance(50)` only adds
        // "chance()" to `random` and returns early, so this still answers true.
        return sources.isEmpty() && pvars.isEmpty() && gvars.isEmpty()
                && states.isEmpty() && unknown.isEmpty();
    }

    /** Etiquetas legibles de todo lo que la regla dice vigilar (para diagnóstico). */
    public List<String> describe() {
        // Only domains, variables and states are listed; `unknown` and `random` entries never
        // appear here.
        List<String> out = new ArrayList<>();
        for (Source s : sources) out.add(s.label);
        for (String v : pvars) out.add("pvar." + v);
        for (String v : gvars) out.add("gvar." + v);
        for (String s : states) out.add("in_state('" + s + "')");
        return out;
    }

    private static String key(String name) {
        // Normalises a property name to the `PLAYER_PROPS` key form: "Food_Level" becomes
        // "foodlevel". Root names are not passed through it, so the `root` switch is
        // case-sensitive.
        return name.replace("_", "").toLowerCase(Locale.ROOT);
    }

    private void walk(Node n) {
        switch (n) {
            case Node.Literal l -> { }
            case Node.ListNode l -> l.items().forEach(this::walk);
            // A bare name is a root with no property: "player" alone lands in `unknown`, while
            // "online" adds ONLINE.
            case Node.Ident i -> root(i.name(), null, i.name());
            case Node.VarRef v -> {
                // A player-scoped variable is recorded both by name and as a "pvar."-prefixed
                // player use; variables in scopes other than PLAYER and GLOBAL add nothing.
                if (v.scope() == Scope.PLAYER) { pvars.add(v.name()); playerUses.add("pvar." + v.name()); }
                else if (v.scope() == Scope.GLOBAL) gvars.add(v.name());
            }
            case Node.Placeholder p -> unknown.add("el placeholder " + p.raw());
            // The reference itself is unknown, but its target is still walked so that dependencies
            // inside it are still found.
            case Node.DataRef d -> {
                unknown.add("la variable de objeto " + d.text());
                walk(d.target());
            }
            case Node.Prop p -> prop(p);
            case Node.Index i -> {
                // Índice con clave de texto literal sobre un nombre: se etiqueta como una propiedad.
                if (i.target() instanceof Node.Ident id && i.index() instanceof Node.Literal lit
                        && lit.value() instanceof String s) {
                    // For example, `player['food_level']` becomes `root("player", "food_level",
                    // …)` and adds FOOD.
                    root(id.name(), s, n.text());
                } else {
                    walk(i.target());
                    walk(i.index());
                }
            }
            case Node.Call c -> call(c);
            case Node.MethodCall m -> {
                // Method calls are always unknown; the target and arguments are still walked for
                // their own reads.
                unknown.add("el método " + m.name() + "()");
                walk(m.target());
                m.args().forEach(this::walk);
            }
            case Node.Not x -> walk(x.operand());
            case Node.Neg x -> walk(x.operand());
            case Node.And a -> { walk(a.left()); walk(a.right()); }
            case Node.Or o -> { walk(o.left()); walk(o.right()); }
            case Node.Ternary t -> { walk(t.cond()); walk(t.then()); walk(t.otherwise()); }
            // A pattern switch statement must be exhaustive, so a new `Node` kind needs a case
            // here.
            case Node.Binary b -> { walk(b.left()); walk(b.right()); }
        }
    }

    /** Recorre una cadena de propiedades hasta su base; una base que no es nombre simple se recorre como nodo. */
    private void prop(Node.Prop p) {
        Node cur = p;
        String first = null;
        // Walking inward leaves `first` as the property nearest the root. For `player.location.x`,
        // the loop sets `first` to "x", then "location", and ends on `Ident` "player", so MOVE
        // comes from "location" alone.
        while (cur instanceof Node.Prop q) {
            first = q.name();
            cur = q.target();
        }
        // A base such as a call result is walked as an ordinary node, and the property names above
        // it are ignored.
        if (cur instanceof Node.Ident id) root(id.name(), first, p.text());
        else walk(cur);
    }

    /** Etiqueta una cadena según su raíz. {@code first} = primera propiedad tras la raíz (puede ser null). */
    private void root(String root, String first, String text) {
        String k = first == null ? null : key(first);
        switch (root) {
            case "player" -> {
                playerUses.add(text);
                // The use is recorded before the early return, so a bare "player" appears in both
                // `playerUses` and `unknown`.
                if (k == null) { unknown.add("player (sin propiedad)"); return; }
                Source s = PLAYER_PROPS.get(k);
                // A known changing property adds its domain, a listed constant property adds
                // nothing, and anything else goes to `unknown` with the full text.
                if (s != null) sources.add(s);
                else if (!PLAYER_CONSTANT.contains(k)) unknown.add(text);
            }
            // These roots map to one domain whatever property follows.
            case "location" -> { playerUses.add(text); sources.add(Source.MOVE); }
            case "item" -> { playerUses.add(text); sources.add(Source.INVENTORY); }
            case "world" -> {
                // "storm"/"thunder" add WEATHER and MOVE, and "players" adds ONLINE and MOVE;
                // unlike the bare/name/uid case, none of these are added to `playerUses`.
                if (k == null || k.equals("name") || k.equals("uid")) { playerUses.add(text); sources.add(Source.MOVE); }
                else if (k.equals("storm") || k.equals("thunder")) { sources.add(Source.WEATHER); sources.add(Source.MOVE); }
                else if (k.equals("players")) { sources.add(Source.ONLINE); sources.add(Source.MOVE); }
                else unknown.add(text);
            }
            // The property after "online" is not examined.
            case "online" -> sources.add(Source.ONLINE);
            case "rule" -> { /* no aporta dependencias */ }
            // Any other root puts the whole chain text in `unknown`.
            default -> unknown.add(text);
        }
    }

    private void call(Node.Call c) {
        // Function names are lowercased, so "IN_STATE" matches, unlike root names.
        String name = c.name().toLowerCase(Locale.ROOT);
        // Returning here means arguments of random calls are not walked.
        if (RANDOM.contains(name)) { random.add(name + "()"); return; }
        switch (name) {
            case "in_state" -> {
                // Solo un nombre de texto literal se puede vigilar; cualquier otro cae a desconocido.
                if (c.args().size() == 1 && c.args().get(0) instanceof Node.Literal l
                        && l.value() instanceof String s) {
                    // For example, `in_state('Combat')` stores "combat".
                    states.add(s.toLowerCase(Locale.ROOT));
                } else unknown.add("in_state() con un nombre que no es un texto fijo");
                return; // el nombre ya conocido; no recorrer el literal
            }
            case "in_area", "distance" -> {
                // `distance` adds MOVE but no `in_area`-style player use of its own.
                if (name.equals("in_area")) playerUses.add("in_area()");
                sources.add(Source.MOVE);
                for (Node a : c.args()) { // 'player' como argumento cuenta como uso del jugador
                    // A bare `player` argument is recorded directly; sending it through `walk`
                    // would reach `root` with no property and add it to `unknown`.
                    if (a instanceof Node.Ident id && id.name().equals("player")) playerUses.add("player");
                    else walk(a);
                }
                return;
            }
            case "has_item" -> { playerUses.add("has_item()"); sources.add(Source.INVENTORY); }
            case "online", "players" -> sources.add(Source.ONLINE);
            // Unlike other unknown functions, `ttl` falls through, so its arguments are still
            // walked.
            case "ttl" -> unknown.add("ttl() (cambia con el reloj)");
            default -> {
                // Pure functions fall through to walk their arguments: `max(player.health, 5)`
                // adds HEALTH. Other names return without walking theirs.
                if (!PURE.contains(name)) {
                    unknown.add("la función " + name + "()");
                    return;
                }
            }
        }
        // Reached for `has_item`, `online`/`players`, `ttl` and pure functions.
        c.args().forEach(this::walk);
    }
}
