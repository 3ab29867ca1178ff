/*
 * Runs one frame of a rule's evaluation state: bindings are chained through parent frames, and
 * resolve walks from this frame up to the root before falling back to the built-in names online,
 * rule and server. Accessors such as player, entity, location and world are all derived from
 * resolved bindings. Variable, object-data, placeholder and service calls branch on the sandbox:
 * when one is set, everything except local variables goes to it instead of Bukkit or the plugin.
 * Child frames share the locals map with their parent, while call frames get flattened bindings
 * and a fresh locals map built from the arguments.
 */
package dev.leo.omnievents.action;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.data.DataStore;
import dev.leo.omnievents.data.ObjectData;
import dev.leo.omnievents.expr.EvalContext;
import dev.leo.omnievents.expr.Scope;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.hook.Regions;
import dev.leo.omnievents.rule.Rule;
import dev.leo.omnievents.trigger.TriggerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Contexto de ejecución de una acción para una Execution concreta: ámbitos de variables,
 *  ligaduras (player, entity, location, event, sender) y resolución de valores. */
public final class ExecContext implements EvalContext {

    /**
     * Null when built through the sandbox constructor, so each plugin-backed branch below is
     * reached only after a sandbox check.
     */
    private final OmniEvents plugin;
    /**
     * Holds only this frame's keys; keys of outer frames are reached through parent.
     */
    private final Map<String, Object> bindings; // ligaduras de este marco
    private final ExecContext parent;
    /**
     * The same map instance is handed to every child frame, so a local written inside a child
     * stays visible after it ends; only forCall starts a new one.
     */
    private final Map<String, Object> locals;
    private final Rule rule;
    /**
     * When non-null, the methods below answer from it and skip Bukkit and plugin calls, except the
     * locals map and the pure parts of resolve.
     */
    private final Sandbox sandbox; // prueba de reglas: todo simulado
    
    public ExecContext(OmniEvents plugin, Rule rule, Map<String, Object> bindings) {
        this(plugin, rule, bindings, null, new HashMap<>(), null);
    }

    /** Prueba de reglas: todo simulado y nada real, salvo las funciones puras. */
    public ExecContext(Rule rule, Map<String, Object> bindings,
                       Sandbox sandbox) {
        // Passes a null plugin, so this frame must never reach a non-sandbox branch.
        this(null, rule, bindings, null, new HashMap<>(), sandbox);
    }

    private ExecContext(OmniEvents plugin, Rule rule, Map<String, Object> bindings,
                        ExecContext parent, Map<String, Object> locals,
                        Sandbox sandbox) {
        this.sandbox = sandbox;
        this.plugin = plugin;
        this.rule = rule;
        this.bindings = bindings;
        this.parent = parent;
        this.locals = locals;
    }

    /** Nuevo marco hijo con ligaduras extra; comparte las variables locales. */
    public ExecContext child(Map<String, Object> overrides) {
        // The overrides map is stored as given; a key there shadows the same key in this frame for
        // resolve and flatBindings.
        return new ExecContext(plugin, rule, overrides, this, locals, sandbox);
    }

    /** Nuevo marco para una llamada: las ligaduras del que llama y los argumentos como locales. */
    public ExecContext forCall(Rule target, Map<String, Object> args) {
        // Flattening removes the parent link, so the callee sees a snapshot of the caller's
        // bindings; locals start as a copy of args, keeping the callee's writes out of the
        // caller's locals.
        var b = new HashMap<>(flatBindings());
        return new ExecContext(plugin, target, b, null, new HashMap<>(args), sandbox);
    }

    public Sandbox sandbox() { return sandbox; }

    /**
     * Recurses to the root first and then applies each frame's bindings, so inner keys win: parent
     * {player:A, x:1} with child {x:2} gives {player:A, x:2}. Each call builds a new map.
     */
    public Map<String, Object> flatBindings() {
        Map<String, Object> out = parent == null ? new HashMap<>() : parent.flatBindings();
        out.putAll(bindings);
        return out;
    }

    public OmniEvents plugin() { return plugin; }

    public Rule rule() { return rule; }

    /** Ámbito de variables locales (compartido). */
    public Map<String, Object> locals() { return locals; }

    @Override
    public Object resolve(String name) {
        // Uses containsKey, so a key bound to null still hides outer frames and the built-ins.
        if (bindings.containsKey(name)) return bindings.get(name);
        if (parent != null) return parent.resolve(name);
        // Built-in names are reached only from the root frame, after no frame had the key.
        if (sandbox != null) {
            // prueba de reglas: solo funciones puras (el resto simulado o nada)
            return switch (name) {
                case "rule" -> rule == null ? null : rule.name();
                // A fixed value keeps test results independent of the live server.
                case "online" -> 0.0;       // determinista en la prueba
                case "server" -> null;      // simulado, no el de verdad
                default -> null;
            };
        }
        return switch (name) {
            case "online" -> (double) Bukkit.getOnlinePlayers().size();
            case "rule" -> rule == null ? null : rule.name();
            case "server" -> Bukkit.getServer();
            default -> null;
        };
    }

    /** Raíces disponibles para autocompletado, por ámbito. */
    @Override
    public Set<String> roots() {
        // The root seeds the three built-in names and each frame adds its own keys, so nested
        // frames list everything visible from them.
        Set<String> s = parent == null
                ? new HashSet<>(Set.of("server", "rule", "online")) : new HashSet<>(parent.roots());
        s.addAll(bindings.keySet());
        return s;
    }

    /** El valor "a quién le pasa" (player). */
    public Object subject() {
        return Values.raw(resolve("player"));
    }

    @Override
    public Object player() {
        return subject();
    }

    public Player playerOrNull() {
        // Any binding that is absent or not a Player gives null.
        return subject() instanceof Player p ? p : null;
    }

    public Player requirePlayer() {
        Player p = playerOrNull();
        // Two distinct failures: no player bound at all, or a bound player who has gone offline.
        if (p == null) throw new ActionException("esta acción necesita un jugador y el disparador no tiene uno (usa 'to:')");
        if (!p.isOnline()) throw new ActionException("el jugador " + p.getName() + " ya no está conectado");
        return p;
    }

    public Entity entityOrNull() {
        Object s = subject();
        // The subject is tried first, so a bound player wins over a separate entity binding.
        if (s instanceof Entity e) return e;
        Object e = Values.raw(resolve("entity"));
        return e instanceof Entity ent ? ent : null;
    }

    public CommandSender sender() {
        Object s = Values.raw(resolve("sender"));
        if (s instanceof CommandSender cs) return cs;
        // Without a sender binding, the player, if any, acts as sender.
        return playerOrNull();
    }

    public Event event() {
        Object e = Values.raw(resolve("event"));
        return e instanceof Event ev ? ev : null;
    }

    /** Mejor ubicación disponible: entity > location > block centro. */
    public Location location() {
        Entity e = entityOrNull();
        if (e != null) return e.getLocation();
        Object l = Values.raw(resolve("location"));
        if (l instanceof Location loc) return loc;
        Object b = Values.raw(resolve("block"));
        // A block is centred horizontally: the block at (10, 64, -3) yields (10.5, 64, -2.5).
        if (b instanceof Block blk) return blk.getLocation().add(0.5, 0, 0.5);
        return null;
    }

    public World world() {
        Location l = location();
        if (l != null) return l.getWorld();
        Object w = Values.raw(resolve("world"));
        if (w instanceof World wo) return wo;
        // As a last resort, the live path takes the server's first world, while a test gets null.
        return sandbox != null ? null : Bukkit.getWorlds().get(0);
    }

    public long now() {
        // Tests use the sandbox clock so that expiry math is repeatable.
        return sandbox != null ? sandbox.now() : plugin.data().now();
    }

    // --- variables por ámbito ---

    @Override
    public Object getVar(Scope scope, String name) {
        // Locals always live in the shared map, even in a test; the other scopes are read from the
        // sandbox.
        if (sandbox != null && scope != Scope.LOCAL) return sandbox.get(scope, name);
        return switch (scope) {
            case LOCAL -> locals.get(name);
            case GLOBAL -> plugin.data().global().get(name);
            case PLAYER -> {
                Player p = playerOrNull();
                // With no player, a player-scope read returns null instead of throwing, unlike
                // setVar.
                yield p == null ? null : plugin.data().player(p.getUniqueId()).get(name);
            }
        };
    }

    /**
     * Delegates with an expireAt of 0.
     */
    public void setVar(Scope scope, String name, Object value) { setVar(scope, name, value, 0); }

    /**
     * A null value removes the key in every scope; non-null values go through DataStore.storable
     * before being kept.
     */
    public void setVar(Scope scope, String name, Object value, long expireAt) {
        if (sandbox != null && scope != Scope.LOCAL) {
            // en seco: nada se guarda de verdad
            sandbox.put(scope, name, value == null ? null : DataStore.storable(value), expireAt);
            return;
        }
        DataStore.Holder holder = switch (scope) {
            // A null holder selects the locals branch below, where expireAt is ignored.
            case LOCAL -> null; // se maneja por mapa
            case GLOBAL -> plugin.data().global();
            case PLAYER -> {
                Player p = playerOrNull();
                // Writing a player variable without a player is an error, while reading one
                // returns null.
                if (p == null) throw new ActionException("pvar necesita un jugador y el disparador no tiene uno (usa 'to:')");
                yield plugin.data().player(p.getUniqueId());
            }
        };
        if (holder == null) {
            // Removes the key rather than storing null, so a later getVar also yields null.
            if (value == null) locals.remove(name);
            else locals.put(name, DataStore.storable(value));
        } else {
            if (value == null) holder.remove(name);
            else holder.put(name, DataStore.storable(value), expireAt);
            // avisa a los estados del cambio de la variable
            Player p = scope == Scope.PLAYER ? playerOrNull() : null;
            // Only GLOBAL and PLAYER writes notify states; the player id is passed only for the
            // PLAYER scope, and is null for GLOBAL.
            plugin.states().varChanged(scope, p == null ? null : p.getUniqueId(), name);
        }
    }

    // --- datos en objetos ---

    @Override
    public Object objectVar(Object target, String name) {
        Object raw = Values.raw(target);
        // NOT_OBJECT tells callers the target cannot carry data at all, which differs from a
        // supported object that lacks the key (null).
        if (sandbox != null) return Sandbox.isObject(raw) ? sandbox.objectGet(raw, name) : NOT_OBJECT;
        return ObjectData.supports(raw) ? plugin.objectData().get(raw, name) : NOT_OBJECT;
    }

    /** ¿Es algo sobre lo que se pueden guardar datos? (en seco, los inventados también) */
    public boolean isDataTarget(Object raw) {
        return sandbox != null ? Sandbox.isObject(raw) : ObjectData.supports(raw);
    }

    /** Lee el dato de un objeto (en seco, del bloque de datos simulado). */
    public Object objectGet(Object target, String name) {
        // Unlike objectVar, this neither unwraps the target nor checks whether it is supported.
        return sandbox != null ? sandbox.objectGet(target, name) : plugin.objectData().get(target, name);
    }

    /** Guarda un dato en un objeto (en seco, en el bloque de datos simulado). */
    public void objectSet(Object target, String name, Object value, long expireAt) {
        if (sandbox != null) {
            // The sandbox path stores no expiry time.
            sandbox.objectSet(target, name,
                    value == null ? null : DataStore.storable(value));
        } else {
            plugin.objectData().set(target, name, value, expireAt);
        }
    }

    // --- placeholders ---

    @Override
    public Object placeholder(String raw, Object player) {
        if (sandbox != null) return sandbox.placeholder(raw);
        // An explicit player argument is unwrapped, otherwise the subject is used; anything that
        // is not an OfflinePlayer reaches the resolver as null.
        Object p = player == null ? subject() : Values.raw(player);
        return plugin.placeholders().resolve(raw, p instanceof OfflinePlayer op ? op : null, this);
    }

    // --- servicios internos (in_region, cooldown, uses, in_state, ...) ---

    /** Ubicación a usar para preguntas geográficas (in_region...). En disparadores
     *  'region' manda la ubicación ligada del disparo; en el resto, la ubicación
     *  actual del contexto. */
    private Location regionPlace() {
        // Region triggers read the location binding directly, because location() would prefer the
        // entity's current position.
        if (rule != null && rule.trigger().kind() == TriggerType.Kind.REGION) {
            Object l = Values.raw(resolve("location"));
            if (l instanceof Location loc) return loc;
        }
        return location();
    }

    /** Cartera de la persona del ámbito (o la simulada en seco). */
    public Purse purse() {
        // Outside tests, each call builds a new PlayerPurse bound to this context.
        return sandbox != null ? sandbox.purse(this)
                : new PlayerPurse(this, plugin.economy());
    }

    @Override
    public Object service(String name, Object... args) {
        if (sandbox != null) {
            return switch (name) {
                // A test has no run history, so cooldown and uses report 0.0 and in_state reports
                // false.
                case "cooldown", "uses" -> 0.0;        // en seco nada ha corrido aún
                case "in_state" -> false;
                case "money" -> sandbox.money();
                case "ttl" -> sandbox.ttl((Scope) args[0], String.valueOf(args[1]));
                case "ttl_data" -> Sandbox.isObject(Values.raw(args[0]))
                        && sandbox.objectGet(Values.raw(args[0]), String.valueOf(args[1])) != null ? -1.0 : null;
                case "money_format" -> Values.formatNumber(Values.round(Values.num(args[0]), 2));
                case "is_bedrock" -> sandbox.bedrock();
                case "in_region" -> sandbox.regions().stream()
                        .anyMatch(r -> r.equalsIgnoreCase(String.valueOf(args[0])));
                case "regions" -> new ArrayList<>(sandbox.regions());
                default -> null;
            };
        }
        Player p = playerOrNull();
        // With no player the id stays null, and cooldown, uses, in_state and player-scope ttl
        // receive that null.
        UUID id = p == null ? null : p.getUniqueId();
        return switch (name) {
            case "cooldown" -> plugin.rules().cooldownLeftSeconds(
                    plugin.rules().resolveName(String.valueOf(args[0]), rule), id);
            case "uses" -> (double) plugin.rules().uses(
                    plugin.rules().resolveName(String.valueOf(args[0]), rule), id);
            case "in_state" -> plugin.states().isIn(
                    plugin.rules().resolveName(String.valueOf(args[0]), rule), id);
            case "pvar_of" -> {
                // pvar_of(jugador, "clave"): dato persistente de otro (online u off-line)
                Object target = Values.raw(args[0]);
                // A value that is not an OfflinePlayer is turned into a string and looked up among
                // cached players; an unknown name yields null.
                OfflinePlayer op = target instanceof OfflinePlayer o ? o
                        : Bukkit.getOfflinePlayerIfCached(Values.str(target));
                yield op == null ? null : plugin.data().player(op.getUniqueId()).get(String.valueOf(args[1]));
            }
            case "ttl" -> {
                // ttl(ámbito, "clave"): tiempo restante del dato
                Scope scope = (Scope) args[0];
                // Any scope other than GLOBAL reads the player's holder, and gives null when no
                // player is bound.
                var h = scope == Scope.GLOBAL ? plugin.data().global()
                        : (id == null ? null : plugin.data().player(id));
                yield h == null ? null : h.ttl(String.valueOf(args[1]));
            }
            case "ttl_data" -> ObjectData.supports(Values.raw(args[0]))
                    ? plugin.objectData().ttl(Values.raw(args[0]), String.valueOf(args[1])) : null;
            // Null when there is no player or the economy is unavailable.
            case "money" -> p == null || !plugin.economy().available() ? null
                    : plugin.economy().balance(p);
            case "money_format" -> plugin.economy().format(Values.num(args[0]));
            case "in_region" -> {
                String want = String.valueOf(args[0]);
                Location at = regionPlace();
                // Region ids are matched without regard to case, and no location means false.
                yield at != null && plugin.regions().at(at)
                        .stream().anyMatch(r -> r.id().equalsIgnoreCase(want));
            }
            case "regions" -> {
                List<Object> ids = new ArrayList<>();
                Location at = regionPlace();
                // No location gives an empty list rather than null.
                if (at != null) for (Regions.Region r : plugin.regions().at(at)) ids.add(r.id());
                yield ids;
            }
            // False when no player is bound.
            case "is_bedrock" -> p != null && plugin.forms().isBedrock(p);
            default -> null;
        };
    }
}
