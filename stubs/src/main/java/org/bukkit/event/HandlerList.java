// Stand-in for Paper 1.21.4's org.bukkit.event.HandlerList: the listeners of one event class, by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners registered for one event class, handed out in priority order. */
public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();

    private final Map<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        for (EventPriority p : EventPriority.values()) {
            slots.put(p, new ArrayList<>());
        }
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> slot = slots.get(listener.getPriority());
        if (slot.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority "
                    + listener.getPriority());
        }
        slot.add(listener);
        // Unlike Bukkit's HandlerList, which only clears its array here and rebuilds it on the
        // next read, this stub rebuilds the ordered array on every change, so callers get the same
        // listeners either way.
        bake();
    }

    public synchronized void unregister(Plugin plugin) {
        removeIf(r -> r.getPlugin().equals(plugin));
    }

    public synchronized void unregister(Listener listener) {
        removeIf(r -> r.getListener().equals(listener));
    }

    private void removeIf(Predicate<RegisteredListener> test) {
        boolean changed = false;
        for (List<RegisteredListener> slot : slots.values()) {
            changed |= slot.removeIf(test);
        }
        if (changed) {
            bake();
        }
    }

    private void bake() {
        List<RegisteredListener> all = new ArrayList<>();
        slots.values().forEach(all::addAll);
        baked = all.toArray(new RegisteredListener[0]);
    }

    /** The listeners, LOWEST first and MONITOR last. */
    public RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : getHandlerLists()) {
            h.unregister(plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList h : getHandlerLists()) {
            h.unregister(listener);
        }
    }

    public static ArrayList<HandlerList> getHandlerLists() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }
}
