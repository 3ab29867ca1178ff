package dev.leo.omnievents.trigger;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.hook.Regions;
import dev.leo.omnievents.rule.Rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Dispara {@code region_enter} / {@code region_leave}: guarda en qué regiones
 * está cada jugador y, al moverse, dispara la diferencia.
 *
 * <p>Solo se registra si alguna regla activa escucha regiones y el soporte de
 * regiones está disponible.
 */
public final class RegionService implements Listener {

    private final OmniEvents plugin;

    /**
     * Último estado conocido por jugador: uuid → (id de región → la propia
     * región). Se guarda la REGIÓN, no solo el id, para poder pasarla a
     * {@code region_leave} al salir.
     */
    private final Map<UUID, Map<String, Regions.Region>> inside = new HashMap<>();

    private List<Rule> enter = List.of();
    private List<Rule> leave = List.of();

    private boolean registered;

    public RegionService(OmniEvents plugin) {
        this.plugin = plugin;
    }

    /** Registra los suscriptores SOLO si alguna regla activa escucha regiones y el soporte está listo. */
    public void register(Collection<Rule> rules) {
        unregister();
        List<Rule> en = new ArrayList<>();
        List<Rule> le = new ArrayList<>();
        for (Rule r : rules) {
            if (!r.enabled() || r.trigger().kind() != TriggerType.Kind.REGION) continue;
            (r.trigger().name().equals("region_enter") ? en : le).add(r);
        }
        enter = List.copyOf(en);
        leave = List.copyOf(le);
        if (enter.isEmpty() && leave.isEmpty()) return;
        if (!plugin.regions().available()) return;

        Bukkit.getPluginManager().registerEvents(this, plugin);
        registered = true;

        // Estado inicial, SIN disparar: los ya conectados no acaban de entrar.
        for (Player p : Bukkit.getOnlinePlayers()) {
            inside.put(p.getUniqueId(), index(plugin.regions().at(p.getLocation())));
        }
    }

    public void unregister() {
        if (registered) HandlerList.unregisterAll(this);
        registered = false;
        inside.clear();
    }

    /** Nº de manejadores de evento registrados (cinco). */
    public int count() { return registered ? 5 : 0; }

    private static Map<String, Regions.Region> index(List<Regions.Region> list) {
        Map<String, Regions.Region> m = new LinkedHashMap<>();
        for (Regions.Region r : list) m.put(r.id(), r);
        return m;
    }

    /**
     * Mientras no cambie el bloque ni el mundo, no hay nada que medir y se
     * sale de aquí sin leer las regiones.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Location f = e.getFrom();
        Location t = e.getTo();
        if (f.getBlockX() == t.getBlockX() && f.getBlockY() == t.getBlockY()
                && f.getBlockZ() == t.getBlockZ() && f.getWorld() == t.getWorld()) return;
        update(e.getPlayer(), t, e);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        update(e.getPlayer(), e.getTo(), e);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        update(e.getPlayer(), e.getPlayer().getLocation(), e);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent e) {
        update(e.getPlayer(), e.getPlayer().getLocation(), e);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        inside.remove(e.getPlayer().getUniqueId());
    }

    /** Recalcula y dispara la diferencia contra el estado archivado. */
    private void update(Player p, Location to, Event e) {
        Map<String, Regions.Region> before = inside.getOrDefault(p.getUniqueId(), Map.of());
        Map<String, Regions.Region> now;
        try {
            now = index(plugin.regions().at(to));
        } catch (RuntimeException ex) {
            // Sin regiones legibles no se cambia el estado archivado.
            plugin.getLogger().warning("No se pudieron leer las regiones de WorldGuard: " + ex);
            return;
        }

        // Salidas primero y sobre lo ANTERIOR; entradas después y sobre lo nuevo.
        for (Regions.Region r : before.values()) {
            if (!now.containsKey(r.id())) fire(leave, p, to, r, e);
        }
        for (Regions.Region r : now.values()) {
            if (!before.containsKey(r.id())) fire(enter, p, to, r, e);
        }

        // Si una regla ha cancelado el evento, el jugador no se ha movido y el
        // estado archivado no cambia. Se evalúa DESPUÉS de disparar porque la
        // regla puede pararlo.
        if (e instanceof Cancellable c && c.isCancelled()) return;
        inside.put(p.getUniqueId(), now);
    }

    private void fire(List<Rule> rules, Player p, Location to, Regions.Region r, Event e) {
        for (Rule rule : rules) {
            Map<String, Object> b = new HashMap<>();
            b.put("player", p);
            b.put("world", to.getWorld());
            b.put("location", to);
            b.put("region", r.asMap());
            b.put("event", e);
            b.put("item", p.getInventory().getItemInMainHand());
            try {
                plugin.rules().fire(rule, b, e);
            } catch (RuntimeException ex) {
                rule.stats().error();
                plugin.getLogger().log(Level.WARNING,
                        "Error inesperado en la regla '" + rule.name() + "'", ex);
            }
        }
    }
}
