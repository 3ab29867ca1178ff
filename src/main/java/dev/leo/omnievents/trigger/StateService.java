package dev.leo.omnievents.trigger;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.action.ExecContext;
import dev.leo.omnievents.debug.Trace;
import dev.leo.omnievents.expr.Scope;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.rule.Condition;
import dev.leo.omnievents.rule.Rule;
import dev.leo.omnievents.rule.StateSpec;
import dev.leo.omnievents.util.Durations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Las reglas con {@code state}: al entrar en el estado corre {@code on_enter};
 * al salir corre {@code on_exit}, que recibe el tiempo dentro.
 *
 * <p>Un {@code state} se revisa con listeners deducidos de su propio
 * {@code when} y, de respaldo, una tarea con {@code check_every}. Las
 * evaluaciones van agrupadas por tick: una salva de eventos da una sola.
 * El jugador que sale se borra de las tablas.
 *
 * <p>Instalación perezosa: hasta que hay una regla no corre ningún handler.
 */
public final class StateService implements Listener {

    /** fuente de estado → los eventos que pueden cambiarla. */
    private static final Map<StateDeps.Source, List<Class<? extends Event>>> EVENTS = new EnumMap<>(StateDeps.Source.class);

    static {
        EVENTS.put(StateDeps.Source.HEALTH, List.of(EntityDamageEvent.class, EntityRegainHealthEvent.class, PlayerRespawnEvent.class));
        EVENTS.put(StateDeps.Source.FOOD, List.of(FoodLevelChangeEvent.class, PlayerRespawnEvent.class));
        EVENTS.put(StateDeps.Source.MOVE, List.of(PlayerMoveEvent.class, PlayerTeleportEvent.class, PlayerChangedWorldEvent.class, PlayerRespawnEvent.class));
        EVENTS.put(StateDeps.Source.XP, List.of(PlayerExpChangeEvent.class, PlayerLevelChangeEvent.class));
        EVENTS.put(StateDeps.Source.GAMEMODE, List.of(PlayerGameModeChangeEvent.class));
        EVENTS.put(StateDeps.Source.SNEAK, List.of(PlayerToggleSneakEvent.class));
        EVENTS.put(StateDeps.Source.SPRINT, List.of(PlayerToggleSprintEvent.class));
        EVENTS.put(StateDeps.Source.FLIGHT, List.of(PlayerToggleFlightEvent.class, PlayerGameModeChangeEvent.class));
        EVENTS.put(StateDeps.Source.ARMOR, List.of(PlayerArmorChangeEvent.class));
        EVENTS.put(StateDeps.Source.INVENTORY, List.of(PlayerItemHeldEvent.class, PlayerSwapHandItemsEvent.class,
                InventoryClickEvent.class, InventoryDragEvent.class, InventoryCloseEvent.class,
                EntityPickupItemEvent.class, PlayerDropItemEvent.class, PlayerItemConsumeEvent.class,
                PlayerItemBreakEvent.class, BlockPlaceEvent.class, PlayerRespawnEvent.class));
        EVENTS.put(StateDeps.Source.ONLINE, List.of(PlayerJoinEvent.class, PlayerQuitEvent.class));
        EVENTS.put(StateDeps.Source.WEATHER, List.of(WeatherChangeEvent.class, ThunderChangeEvent.class));
    }

    private static final Set<StateDeps.Source> WORLD_SOURCES = Set.of(StateDeps.Source.ONLINE, StateDeps.Source.WEATHER);

    /** Nombres simples de los eventos que revisan una fuente. */
    public static List<String> eventNames(StateDeps.Source s) {
        List<String> out = new ArrayList<>();
        for (Class<? extends Event> c : EVENTS.getOrDefault(s, List.of())) out.add(c.getSimpleName());
        return out;
    }

    /** Estado vivo de una regla. */
    private static final class Tracked {
        Rule rule;
        final String fingerprint;
        final StateTable table = new StateTable();
        long checks;
        long changes;
        /** Último aviso del evaluador: el error sale del log a lo sumo uno por minuto. */
        long lastWarn;

        Tracked(Rule rule) {
            this.rule = rule;
            fingerprint = rule.state().fingerprint();
        }

        StateSpec spec() { return rule.state(); }

        String key() { return rule.name().toLowerCase(Locale.ROOT); }
    }

    /** Lo que un evento tipo debe revisar, armado al registrar. */
    private static final class Plan {
        final Set<String> perPlayer = new LinkedHashSet<>(); // reglas por-jugador a revisar (en su jugador)
        final Set<String> everyone = new LinkedHashSet<>();  // reglas a revisar en todos sus sujetos
        /** Evento watch → reglas que deben revisarlo, cada una sobre su jugador (las del servidor, sobre el servidor). */
        final Map<TriggerType, Set<String>> watch = new LinkedHashMap<>();
        boolean join, quit, blockMove;
    }

    private final OmniEvents plugin;

    private Map<String, Tracked> tracked = new LinkedHashMap<>(); // nombre en minúsculas → vivo
    /** Índices de gatillo: las reglas con estado por cada variable de la que dependen. */
    private final Map<String, List<Tracked>> byPvar = new HashMap<>(); // clave: nombre
    private final Map<String, List<Tracked>> byGvar = new HashMap<>(); // clave: nombre
    /** Dependencia entre reglas con estado: un cambio de una re-chequea al tick
     * a las que dependen de ella. */
    private final Map<String, List<Tracked>> dependents = new HashMap<>(); // clave: regla de la que dependen
    private final Map<Class<? extends Event>, Plan> plans = new LinkedHashMap<>();
    private final List<BukkitTask> tasks = new ArrayList<>();

    /** Re-chequeos pendientes del tick: regla → sujetos a evaluar. */
    private Map<String, Set<UUID>> dirty = new LinkedHashMap<>();
    private boolean scheduled;

    public StateService(OmniEvents plugin) {
        this.plugin = plugin;
    }

    /**
     * Recarga: las reglas de estado intactas conservan su tabla; el resto se
     * evalúa en silencio. Por eso la recarga no re-corre el on_enter de
     * quien ya está en un estado.
     */
    public void register(Collection<Rule> rules) {
        unregister();
        Map<String, Tracked> old = tracked;
        Map<String, Tracked> now = new LinkedHashMap<>();
        List<Tracked> fresh = new ArrayList<>();
        for (Rule r : rules) {
            if (!r.enabled() || r.state() == null) continue;
            String k = r.name().toLowerCase(Locale.ROOT);
            Tracked prev = old.get(k);
            Tracked t;
            if (prev != null && prev.fingerprint.equals(r.state().fingerprint())) {
                t = prev;
                t.rule = r; // mensajes y acciones frescos; la estructura dicta la tabla
            } else {
                t = new Tracked(r);
                fresh.add(t);
            }
            now.put(k, t);
        }
        tracked = now;
        if (now.isEmpty()) return;

        for (Tracked t : now.values()) index(t);

        for (var e : plans.entrySet()) {
            Plan p = e.getValue();
            Bukkit.getPluginManager().registerEvent(e.getKey(), this, EventPriority.MONITOR,
                    (l, ev) -> onEvent(e.getKey(), p, ev), plugin, true);
        }
        for (Tracked t : now.values()) {
            long every = t.spec().checkEveryTicks();
            if (every > 0)
                tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, () -> markAll(t), every, every));
        }

        long ms = System.currentTimeMillis();
        for (Tracked t : fresh) {
            if (!t.spec().perPlayer()) {
                evaluate(t, StateTable.SERVER, ms, true);
            } else {
                for (Player p : Bukkit.getOnlinePlayers())
                    evaluate(t, p.getUniqueId(), ms, true); // quien ya está, en silencio
            }
        }
    }

    /** Indexa el estado vivo bajo cada detonante que le incumbe. */
    private void index(Tracked t) {
        StateSpec s = t.spec();
        String k = t.key();
        for (String v : s.deps().pvars()) byPvar.computeIfAbsent(v, x -> new ArrayList<>()).add(t);
        for (String v : s.deps().gvars()) byGvar.computeIfAbsent(v, x -> new ArrayList<>()).add(t);
        for (String st : s.deps().states()) // el nombre de la regla dependida se resuelve desde esta regla
            dependents.computeIfAbsent(plugin.rules().resolveName(st, t.rule).toLowerCase(Locale.ROOT), x -> new ArrayList<>()).add(t);
        for (StateDeps.Source src : s.deps().sources()) {
            boolean world = WORLD_SOURCES.contains(src);
            if (!world && !s.perPlayer()) continue; // un estado del servidor no se evalúa por evento de jugador
            for (Class<? extends Event> c : EVENTS.get(src)) {
                Plan p = plans.computeIfAbsent(c, x -> new Plan());
                (world ? p.everyone : p.perPlayer).add(k);
                if (c == PlayerMoveEvent.class) p.blockMove = true;
            }
        }
        for (TriggerType w : s.watch())
            plans.computeIfAbsent(w.eventClass(), x -> new Plan()).watch
                    .computeIfAbsent(w, x -> new LinkedHashSet<>()).add(k);
        if (s.perPlayer()) {
            plans.computeIfAbsent(PlayerJoinEvent.class, x -> new Plan()).join = true;
            plans.computeIfAbsent(PlayerQuitEvent.class, x -> new Plan()).quit = true;
        }
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
        plans.clear();
        byPvar.clear();
        byGvar.clear();
        dependents.clear();
    }

    public int listenerCount() {
        return plans.size();
    }

    public int taskCount() {
        return tasks.size();
    }

    //<editor-fold desc="Dispatch de eventos">

    private void onEvent(Class<? extends Event> type, Plan p, Event ev) {
        if (!type.isInstance(ev)) return; // solo el tipo registrado
        if (p.blockMove && ev instanceof PlayerMoveEvent m && !blockChanged(m))
            return; // solo despierta cuando cambia de bloque

        Player who = playerOf(ev);
        if (p.quit && ev instanceof PlayerQuitEvent q) forget(q.getPlayer().getUniqueId());
        if (who != null && !(ev instanceof PlayerQuitEvent)) {
            if (p.join && ev instanceof PlayerJoinEvent) {
                for (Tracked t : tracked.values()) if (t.spec().perPlayer()) mark(t.key(), who.getUniqueId());
            }
            for (String k : p.perPlayer) mark(k, who.getUniqueId());
        }
        for (String k : p.everyone) {
            Tracked t = tracked.get(k);
            if (t != null) markAll(t);
        }
        p.watch.forEach((trigger, keys) -> {
            if (!trigger.accepts(ev)) return;
            Object pl = null;
            try { pl = Values.raw(trigger.bind(ev).get("player")); } catch (RuntimeException ignored) {}
            for (String k : keys) {
                Tracked t = tracked.get(k);
                if (t == null) continue;
                if (!t.spec().perPlayer()) mark(k, StateTable.SERVER);
                else if (pl instanceof Player pp) mark(k, pp.getUniqueId());
            }
        });
    }

    private static boolean blockChanged(PlayerMoveEvent m) {
        return m.getFrom().getBlockX() != m.getTo().getBlockX() || m.getFrom().getBlockY() != m.getTo().getBlockY()
                || m.getFrom().getBlockZ() != m.getTo().getBlockZ() || m.getFrom().getWorld() != m.getTo().getWorld();
    }

    private static Player playerOf(Event ev) {
        if (ev instanceof PlayerEvent pe) return pe.getPlayer();
        if (ev instanceof EntityEvent ee && ee.getEntity() instanceof Player p) return p;
        if (ev instanceof InventoryEvent ie && ie.getView().getPlayer() instanceof Player p) return p;
        if (ev instanceof BlockPlaceEvent bp) return bp.getPlayer();
        return null;
    }

    /** Marca evaluación de la regla para todos sus sujetos. */
    private void markAll(Tracked t) {
        if (!t.spec().perPlayer()) mark(t.key(), StateTable.SERVER);
        else for (Player p : Bukkit.getOnlinePlayers()) mark(t.key(), p.getUniqueId());
    }

    private void mark(String rule, UUID id) {
        dirty.computeIfAbsent(rule, x -> new LinkedHashSet<>()).add(id);
        if (!scheduled) {
            scheduled = true;
            // Se evalúa al tick siguiente, con el evento ya aplicado.
            Bukkit.getScheduler().runTask(plugin, this::flush);
        }
    }

    /** El jugador se fue: se borra de las tablas y de los pendientes. */
    private void forget(UUID id) {
        for (Tracked t : tracked.values()) t.table.forget(id);
        for (Set<UUID> s : dirty.values()) s.remove(id);
    }

    /**
     * Una variable cambió: se revisan solo las reglas con estado que miran esa
     * variable, y por tick —varios cambios en un tick no evalúan varias veces—.
     * Fuera del hilo principal, se reintenta en él.
     */
    public void varChanged(Scope scope, UUID player, String name) {
        Map<String, List<Tracked>> index = scope == Scope.PLAYER ? byPvar : scope == Scope.GLOBAL ? byGvar : null;
        if (index == null || index.isEmpty() || !index.containsKey(name)) return;
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> varChanged(scope, player, name));
            return;
        }
        for (Tracked t : index.get(name)) {
            if (scope == Scope.GLOBAL) {
                markAll(t);
            } else if (player != null && t.spec().perPlayer() && Bukkit.getPlayer(player) != null) {
                mark(t.key(), player);
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Evaluación">

    private void flush() {
        scheduled = false;
        Map<String, Set<UUID>> work = dirty;
        dirty = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        work.forEach((k, ids) -> {
            Tracked t = tracked.get(k);
            if (t == null) return;
            for (UUID id : ids) evaluate(t, id, now, false);
        });
    }

    private ExecContext context(Rule rule, Player p) {
        Map<String, Object> b = new HashMap<>();
        if (p != null) {
            b.put("player", p);
            b.put("world", p.getWorld());
            b.put("location", p.getLocation());
            b.put("item", p.getInventory().getItemInMainHand());
        } else {
            b.put("world", Bukkit.getWorlds().get(0)); // del servidor: el primer mundo
        }
        return new ExecContext(plugin, rule, b);
    }

    /** El `when` más el `worlds`. Con {@code out}, se cuenta por qué no;
     * los errores cuentan como falso, con un aviso en el log a lo sumo uno por minuto. */
    private boolean value(Tracked t, ExecContext ctx, Consumer<String> out) {
        Rule r = t.rule;
        if (!r.worlds().isEmpty()) {
            String w = ctx.world() == null ? "" : ctx.world().getName().toLowerCase(Locale.ROOT);
            if (!r.worlds().contains(w)) {
                if (out != null) out.accept("✘ mundo '" + w + "' fuera de " + r.worlds());
                return false;
            }
        }
        for (Condition c : t.spec().when())
            if (!c.test(ctx, out, "", out != null, (single, e) -> {
                r.stats().error();
                long ms = System.currentTimeMillis();
                if (ms - t.lastWarn < 60_000) return;
                t.lastWarn = ms;
                plugin.getLogger().warning("Error en «" + single.source() + "» de la regla state '" + r.name()
                        + "' (cuenta como falso; aviso cada minuto): " + e.getMessage());
            })) return false;
        return true;
    }

    /** Evalúa una regla para un sujeto: <code>{@link StateTable#SERVER}</code> o un jugador. */
    private void evaluate(Tracked t, UUID id, long now, boolean silent) {
        Player p = null;
        if (!id.equals(StateTable.SERVER)) {
            p = Bukkit.getPlayer(id);
            if (p == null || !p.isOnline()) return; // el quit ya olvidó la tabla
        }
        Rule r = t.rule;
        ExecContext ctx = context(r, p);
        Trace tr = plugin.debugger().start(r.name());
        boolean sampled = plugin.profiler().sample(r.name(), r.trigger().name(), false);
        long t0 = sampled ? System.nanoTime() : 0L;
        boolean v = value(t, ctx, tr == null ? null : tr::add);
        if (sampled) plugin.profiler().recordPart(r.name(), r.trigger().name(), false, "when", System.nanoTime() - t0);
        t.checks++;
        StateTable.Change ch = t.table.update(id, v, now, silent || t.spec().initialSilent());
        if (ch.kind() == StateTable.Kind.NONE) return;

        t.changes++;
        String who = p == null ? "el servidor" : p.getName();
        switch (ch.kind()) {
            case ENTER_SILENT -> {
                if (tr != null) {
                    tr.add("✔ " + who + " entra en el estado, en silencio ("
                            + (silent ? "al cargar la regla" : "initial: silent") + ")");
                    plugin.debugger().flush(tr);
                }
            }
            case ENTER -> {
                if (tr != null) tr.add("✔ " + who + " entra en el estado → on_enter");
                /* La entrada queda emparejada solo si on_enter corrió. */
                if (plugin.rules().runState(r, ctx, tr)) t.table.paired(id);
            }
            case EXIT -> {
                StateTable.Entry e = ch.entry();
                double secs = Math.floor((now - e.since()) / 100.0) / 10.0;
                if (!e.paired()) {
                    /* Nunca corrió on_enter: on_exit tampoco corre. */
                    if (tr != null) {
                        tr.add("✘ " + who + " sale del estado tras " + Values.formatNumber(secs)
                                + "s; on_exit no corre: su on_enter no corrió");
                        plugin.debugger().flush(tr);
                    }
                    break;
                }
                if (tr != null) tr.add("✘ " + who + " sale del estado tras " + Values.formatNumber(secs) + "s → on_exit");
                ctx.locals().put("state_seconds", secs);
                plugin.rules().runActions(r, t.spec().onExit(), ctx, tr);
            }
            default -> {}
        }
        // Un cambio puede mover el estado de las dependientes: se re-chequean al tick.
        List<Tracked> deps = dependents.get(t.key());
        if (deps != null) for (Tracked d : deps) {
            if (id.equals(StateTable.SERVER)) { markAll(d); continue; }
            if (d.spec().perPlayer()) {
                mark(d.key(), id);
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Consulta">

    /** ¿Está este sujeto dentro del estado? */
    public boolean isIn(String rule, UUID player) {
        Tracked t = rule == null ? null : tracked.get(rule.toLowerCase(Locale.ROOT));
        if (t == null) return false;
        if (!t.spec().perPlayer()) return t.table.isIn(StateTable.SERVER);
        return player != null && t.table.isIn(player);
    }

    /** Prueba de una regla de estado sobre su `when` y `worlds` (`/omni check`). */
    public List<String> check(Rule rule, ExecContext ctx) {
        List<String> out = new ArrayList<>();
        Tracked t = tracked.get(rule.name().toLowerCase(Locale.ROOT));
        Player p = ctx.playerOrNull();
        if (t == null) { out.add("• la regla está inactiva: no lleva estado"); return out; }
        if (t.spec().perPlayer() && p == null) { out.add("• sin jugador: usa /omni check " + rule.name() + " <jugador>"); return out; }
        UUID id = t.spec().perPlayer() ? p.getUniqueId() : StateTable.SERVER;
        boolean v = value(t, ctx, out::add);
        StateTable.Entry e = t.table.entry(id);
        long now = System.currentTimeMillis();
        out.add(e == null ? "• estado guardado: fuera" : "• estado guardado: dentro desde hace " + Durations.format(now - e.since()) + (e.paired() ? "" : " (sin on_enter)"));
        if (v && e == null) {
            // Entrar: el chequeo normal de la regla, con on_enter en lugar de actions.
            for (String line : plugin.rules().check(rule, ctx))
                out.add(line.replace("→ correría: actions", "→ correría: on_enter"));
        } else if (!v && e != null) {
            out.add("→ correría: " + (e.paired() ? "on_exit (" + t.spec().onExit().size() + " acciones)" : "nada (su on_enter no corrió)"));
        } else {
            out.add("→ correría: nada (el estado no cambia)");
        }
        return out;
    }

    /** Explicación de las dependencias de una regla de estado (`/omni deps`): qué detonantes
     * la mueven y cómo la detecta el motor. {@code unknown} —lo que no se deduce
     * y va con {@code check_every}— sale aparte. */
    public static List<String> deps(StateSpec s) {
        List<String> out = new ArrayList<>();
        List<String> d = s.deps().describe();
        out.add("Depende de: " + (d.isEmpty() ? "nada que el motor siga" : String.join(", ", d)));
        Set<String> events = new LinkedHashSet<>();
        for (StateDeps.Source src : s.deps().sources()) events.addAll(eventNames(src));
        for (TriggerType w : s.watch()) events.add(w.name());
        if (!events.isEmpty()) out.add("Se revisa con: " + String.join(", ", events));
        if (s.checkEveryTicks() > 0) out.add("Respaldo: cada " + Durations.format(s.checkEveryTicks() * 50L));
        if (!s.deps().unknown().isEmpty())
            out.add("No deducible (va con check_every): " + String.join(", ", s.deps().unknown()));
        out.add((s.perPlayer() ? "Por jugador" : "Del servidor") + " · al entrar: " + (s.initialSilent() ? "silent" : "enter")
                + " · on_exit: " + s.onExit().size() + " acciones");
        return out;
    }

    /** Revisiones y cambios por regla, y los que ocupa la tabla. */
    public Map<String, long[]> counters() {
        Map<String, long[]> out = new LinkedHashMap<>();
        for (Tracked t : tracked.values()) out.put(t.rule.name(), new long[] {t.checks, t.changes, t.table.size()});
        return out;
    }

    /** Estado actual de una regla: quién está dentro y desde cuándo. */
    public List<String> describe(Rule rule) {
        List<String> out = new ArrayList<>();
        Tracked t = tracked.get(rule.name().toLowerCase(Locale.ROOT));
        if (t == null) {
            out.add("• la regla está inactiva: no lleva estado");
            return out;
        }
        long now = System.currentTimeMillis();
        Map<UUID, StateTable.Entry> in = t.table.inside();
        if (!t.spec().perPlayer()) {
            StateTable.Entry e = in.get(StateTable.SERVER);
            out.add(e == null ? "✘ estado del servidor inactivo"
                    : "✔ estado del servidor activo desde hace " + Durations.format(now - e.since()));
        } else {
            out.add((in.isEmpty() ? "✘ " : "✔ ") + in.size() + " jugador(es) en el estado:");
            in.forEach((id, e) -> {
                Player p = Bukkit.getPlayer(id);
                out.add("  • " + (p == null ? id.toString() : p.getName())
                        + " desde hace " + Durations.format(now - e.since())
                        + (e.paired() ? "" : " (sin on_enter)"));
            });
        }
        out.add("revisiones " + t.checks + " · cambios " + t.changes);
        return out;
    }

    //</editor-fold>
}
