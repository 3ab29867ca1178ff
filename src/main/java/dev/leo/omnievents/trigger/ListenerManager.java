package dev.leo.omnievents.trigger;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.rule.Problems;
import dev.leo.omnievents.rule.Rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Registra dinámicamente los listeners de Bukkit que piden las reglas: SOLO
 * las clases de evento que usan las reglas activas, y SOLO a la prioridad que
 * cada una pide.
 *
 * <p>Un único {@code EventExecutor} por cada par (clase de evento, prioridad):
 * dispara todas las reglas de ese grupo, compartiendo el {@code bind} del
 * evento entre reglas del mismo tipo de gatillo.
 */
public final class ListenerManager implements Listener {

    private final OmniEvents plugin;
    /**
     * A record compares by type and priority, so each pair gets exactly one executor.
     */
    private record Key(Class<? extends Event> type, EventPriority priority) {}
    private final Map<Key, List<Rule>> groups = new LinkedHashMap<>();

    public ListenerManager(OmniEvents plugin) {
        this.plugin = plugin;
    }

    /** Reconstruye los suscriptores a partir de las reglas activas. */
    public void register(Collection<Rule> rules, Problems problems) {
        // Clearing first means calling register again never leaves the previous handlers
        // subscribed.
        unregister();
        for (Rule r : rules) {
            if (!r.enabled()) continue;
            // Rules without an event class never get a subscription.
            if (r.trigger().eventClass() == null) continue;
            groups.computeIfAbsent(new Key(r.trigger().eventClass(), r.priority()), k -> new ArrayList<>()).add(r);
        }
        for (var it = groups.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            Key k = e.getKey();
            // The lambda gets an immutable snapshot of the group, so clearing or refilling groups
            // later does not change an executor that is already registered.
            List<Rule> list = List.copyOf(e.getValue());
            try {
                // With ignoreCancelled false, rules also run on events another plugin cancelled.
                Bukkit.getPluginManager().registerEvent(k.type(), this, k.priority(),
                        (l, ev) -> dispatch(k.type(), list, ev), plugin, false);
            } catch (RuntimeException ex) {
                // Every group holds at least one rule, so get(0) never fails.
                problems.file("(registro)").error(list.get(0).name(),
                        "no se pudo escuchar " + k.type().getSimpleName() + ": " + ex.getMessage());
                it.remove(); // sin suscripción no cuenta en count, listens ni describe
            }
        }
    }

    private void dispatch(Class<? extends Event> type, List<Rule> rules, Event ev) {
        // Events that are not instances of the registered class are ignored.
        if (!type.isInstance(ev)) return;
        // Bind compartido por tipo de gatillo: dos reglas del mismo tipo no
        // leen el evento dos veces.
        Map<TriggerType, Map<String, Object>> cache = new IdentityHashMap<>();
        for (Rule r : rules) {
            TriggerType t = r.trigger();
            if (!t.accepts(ev)) continue;
            Map<String, Object> b;
            try {
                b = cache.computeIfAbsent(t, x -> x.bind(ev));
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("No se pudo leer el evento " + ev.getEventName()
                        + " para " + t.name() + ": " + ex);
                continue;
            }
            // One failing rule only counts an error for that rule. The remaining rules in the
            // group still fire.
            try {
                plugin.rules().fire(r, b, ev);
            } catch (RuntimeException ex) {
                r.stats().error();
                plugin.getLogger().log(Level.WARNING,
                        "Error inesperado en la regla '" + r.name() + "'", ex);
            }
        }
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
        groups.clear();
    }

    /** ¿Hay alguna regla escuchando esta clase de evento? */
    public boolean listens(Class<? extends Event> type) {
        // This checks for the exact class only, so a listener on a subclass does not count.
        for (Key k : groups.keySet()) if (k.type() == type) return true;
        return false;
    }

    /** Nº de suscripciones reales. */
    public int count() {
        return groups.size();
    }

    /** Resumen legible de lo registrado. */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        groups.forEach((k, v) -> out.add(k.type().getSimpleName() + " @" + k.priority() + " → " + v.size() + " regla(s)"));
        return out;
    }

}
