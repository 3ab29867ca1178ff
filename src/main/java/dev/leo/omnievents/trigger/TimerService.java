/*
 * Schedules Bukkit repeating tasks that fire enabled rules whose trigger kind is TIMER or CLOCK.
 * start cancels earlier tasks, gives each TIMER rule its own task at its parsed interval, and puts
 * all CLOCK rules under one shared task. Both paths build a bindings map and hand it to the rule
 * registry's fire method with a null third argument. Tasks are kept in one list so stop and count
 * act on everything start scheduled, while lastClock remembers per-rule minute stamps.
 */
package dev.leo.omnievents.trigger;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.rule.Rule;
import dev.leo.omnievents.util.Durations;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** Dispara triggers temporales. */
public final class TimerService {
    private final OmniEvents plugin;
    /**
     * Every task created by start. stop cancels and empties it, and count reports its size.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();
    /**
     * Maps a rule name to the date plus HH:mm at which it last fired. stop does not clear it, so
     * restarting within the same minute does not fire a rule again.
     */
    private final Map<String, String> lastClock = new HashMap<>();

    public TimerService(OmniEvents plugin) { this.plugin = plugin; }

    /** Programa las tareas de las reglas activas. */
    public void start() {
        // Cancelling first means a second call to start replaces the schedule instead of doubling
        // it.
        stop();
        List<Rule> clocks = new ArrayList<>();
        for (Rule rule : plugin.rules().all()) {
            if (!rule.enabled()) continue;
            switch (rule.trigger().kind()) {
                case TIMER -> {
                    // every wins; otherwise repetitive_time gets a "t" suffix, so 40 becomes
                    // "40t", meaning 40 ticks. If neither is set, parseMillis receives null and
                    // throws.
                    Object every = rule.section().get("every", rule.section().get("repetitive_time") == null
                            ? null : rule.section().get("repetitive_time") + "t");
                    // Clamped to at least one tick, since "10ms" gives toTicks(10) = round(0.2) =
                    // 0.
                    long ticks = Math.max(1, Durations.toTicks(Durations.parseMillis(every)));
                    // per_player defaults to true unless the trigger name is repetitive_server,
                    // which then fires once per interval for the whole server.
                    boolean perPlayer = rule.section().getBoolean("per_player",
                            !rule.section().getString("trigger", "").equalsIgnoreCase("repetitive_server"));
                    // The delay equals the period, so the first run comes one interval after
                    // start.
                    tasks.add(Bukkit.getScheduler().runTaskTimer(plugin,
                            () -> tick(rule, perPlayer), ticks, ticks));
                }
                // Clock rules are collected here and checked together by the single task below.
                case CLOCK -> clocks.add(rule);
                default -> { }
            }
        }
        if (!clocks.isEmpty()) {
            // Checks every 20 ticks, so a matching minute is seen many times; lastClock keeps it
            // to one firing.
            tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, () -> clock(clocks), 20L, 20L));
        }
    }

    /**
     * Server-wide mode binds only the first loaded world, while per-player mode fires once per
     * online player with that player's world and location.
     */
    private void tick(Rule rule, boolean perPlayer) {
        if (!perPlayer) {
            Map<String, Object> b = new HashMap<>();
            b.put("world", Bukkit.getWorlds().get(0));
            plugin.rules().fire(rule, b, null);
            return;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            Map<String, Object> b = new HashMap<>();
            b.put("player", p); b.put("world", p.getWorld()); b.put("location", p.getLocation());
            plugin.rules().fire(rule, b, null);
        }
    }

    private void clock(List<Rule> clocks) {
        for (Rule rule : clocks) {
            String tz = rule.section().getString("timezone");
            // A missing timezone falls back to the system default, and ZoneId.of throws on an
            // unknown id.
            ZonedDateTime now = ZonedDateTime.now(tz == null ? ZoneId.systemDefault() : ZoneId.of(tz));
            String hhmm = String.format("%02d:%02d", now.getHour(), now.getMinute());
            // at may be one string or a list, e.g. ["08:00", "20:30"] matches at 20:30. Hours and
            // minutes compare as integers, so "8:5" matches 08:05, and a missing at yields "",
            // which has no colon and never matches.
            List<String> at = rule.section().isList("at") ? rule.section().getStringList("at")
                    : List.of(rule.section().getString("at", ""));
            boolean match = false;
            for (String a : at) {
                String[] p = a.split(":");
                if (p.length == 2 && Integer.parseInt(p[0]) == now.getHour()
                        && Integer.parseInt(p[1]) == now.getMinute()) match = true;
            }
            // Solo una vez por minuto y regla
            String stamp = now.toLocalDate() + " " + hhmm;
            // The date in the stamp lets the same HH:mm fire again on the next day.
            if (match && !stamp.equals(lastClock.get(rule.name()))) {
                lastClock.put(rule.name(), stamp);
                Map<String, Object> b = new HashMap<>();
                b.put("world", Bukkit.getWorlds().get(0)); b.put("time", hhmm);
                plugin.rules().fire(rule, b, null);
            }
        }
    }

    /** Cancela todas las tareas. */
    public void stop() { tasks.forEach(BukkitTask::cancel); tasks.clear(); }
    /** Número de tareas programadas. */
    public int count() { return tasks.size(); }
}
