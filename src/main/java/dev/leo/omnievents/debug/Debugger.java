package dev.leo.omnievents.debug;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.text.TextFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /omni debug}: quién mira qué regla, las trazas en vivo y las últimas
 * trazas guardadas para exportar. Seguro entre hilos.
 */
public final class Debugger {

    private final OmniEvents plugin;
    /** Quien mira → nombre de la regla, o "*" para todas. */
    private final Map<CommandSender, String> watchers = new ConcurrentHashMap<>();
    private final Deque<Trace> recent = new ArrayDeque<>();

    public Debugger(OmniEvents plugin) {
        this.plugin = plugin;
    }

    /** Empieza a mirar una regla (cualquier mayúscula), "all" para todas, o null para dejar de mirar. */
    public void watch(CommandSender sender, String target) {
        if (target == null) watchers.remove(sender);
        else watchers.put(sender, target.equalsIgnoreCase("all") ? "*" : target);
    }

    /** null, "*" o la regla que mira. */
    public String watching(CommandSender sender) {
        return watchers.get(sender);
    }

    /** Una traza nueva si alguien mira esta regla (o todas); si no, null. */
    public Trace start(String rule) {
        if (watchers.isEmpty()) return null;
        for (String w : watchers.values()) if (matches(w, rule)) return new Trace(rule);
        return null;
    }

    /** Manda la traza a quienes la miran y la guarda para exportar; null no hace nada. */
    public void flush(Trace trace) {
        if (trace == null) return;
        remember(trace);
        List<String> lines = trace.lines();
        MiniMessage mm = MiniMessage.miniMessage();
        watchers.forEach((s, w) -> {
            if (s instanceof Player p && !p.isOnline()) {
                watchers.remove(s);
                return;
            }
            if (!matches(w, trace.rule())) return;
            s.sendMessage(mm.deserialize("<dark_gray>[debug] <gold>" + TextFormat.escapeForMessage(trace.rule())));
            for (String line : lines) {
                String color = line.contains("✘") ? "<red>"
                        : line.contains("✔") ? "<green>" : line.startsWith("→") ? "<yellow>" : "<gray>";
                s.sendMessage(mm.deserialize(color + TextFormat.escapeForMessage(line)));
            }
        });
    }

    /** Guarda una traza para exportar sin mandarla (las simulaciones). */
    public void remember(Trace trace) {
        int max = plugin.settings() == null ? 200 : plugin.settings().exportBuffer();
        synchronized (recent) {
            recent.addLast(trace);
            while (recent.size() > max) recent.removeFirst();
        }
    }

    /** Copia de las trazas guardadas, de la más vieja a la más nueva. */
    public List<Trace> recent() {
        synchronized (recent) {
            return new ArrayList<>(recent);
        }
    }

    private static boolean matches(String watched, String rule) {
        return watched.equals("*") || watched.equalsIgnoreCase(rule);
    }
}
