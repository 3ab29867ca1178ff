/*
 * Describes a trigger: its kind, group, optional Bukkit event class, and how a matching event
 * becomes named bindings. event wraps typed lambdas into Event-typed ones with defaults for nulls,
 * special builds non-event kinds with only the given roots, and custom covers any event class.
 * accepts decides whether an event applies and bind builds its values. roots lists the names a
 * type advertises, and hasPlayer reads from it.
 */
package dev.leo.omnievents.trigger;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Representa un tipo de trigger. */
public final class TriggerType {
    public enum Kind { EVENT, TIMER, CLOCK, CALL, COMMAND, SERVER_START, SERVER_STOP, CUSTOM, STATE, VAR_EXPIRE, REGION, MENU }

    private final String name;
    private final Kind kind;
    private final String group;
    private final Class<? extends Event> eventClass;
    private final Function<Event, Object> player;
    private final BiConsumer<Event, Map<String, Object>> binder;
    private final Predicate<Event> filter;
    /**
     * Insertion-ordered names of the bindings the type exposes.
     */
    private final Set<String> roots;
    private final boolean async;
    /**
     * The only mutable field, set through the chaining doc method.
     */
    private String description = "";

    private TriggerType(String name, Kind kind, String group, Class<? extends Event> eventClass,
                        Function<Event, Object> player, BiConsumer<Event, Map<String, Object>> binder,
                        Predicate<Event> filter, Set<String> roots, boolean async) {
        this.name = name; this.kind = kind; this.group = group; this.eventClass = eventClass;
        this.player = player; this.binder = binder; this.filter = filter; this.roots = roots; this.async = async;
    }

    public static <E extends Event> TriggerType event(String name, String group, Class<E> type,
            Function<E, ?> player, BiConsumer<E, Map<String, Object>> binder, Predicate<E> filter,
            boolean async, String... roots) {
        // Every event type lists event, world and location, then player only when an extractor is
        // given, then extra roots in call order, with duplicates dropped.
        Set<String> r = new LinkedHashSet<>(List.of("event", "world", "location"));
        if (player != null) r.add("player");
        r.addAll(List.of(roots));
        // The casts to E depend on the event being of type, which accepts checks with isInstance.
        // A null player, binder or filter becomes no player, no extra bindings, or accept-all.
        return new TriggerType(name, Kind.EVENT, group, type,
                player == null ? e -> null : e -> player.apply((E) e),
                binder == null ? (e, m) -> {} : (e, m) -> binder.accept((E) e, m),
                filter == null ? e -> true : e -> filter.test((E) e), r, async);
    }

    public static TriggerType special(String name, Kind kind, String group, String... roots) {
        Set<String> r = new LinkedHashSet<>(List.of(roots));
        // With no event class, accepts and cancellable are always false for these kinds.
        return new TriggerType(name, kind, group, null, e -> null, (e, m) -> {}, e -> true, r, false);
    }

    public static TriggerType custom(Class<? extends Event> type, Function<Event, Object> player) {
        Set<String> r = new LinkedHashSet<>(List.of("event", "player", "world", "location"));
        // async is true when the class's simple name starts with "Async", e.g.
        // AsyncPlayerChatEvent.
        return new TriggerType("custom", Kind.CUSTOM, "otros", type, player, (e, m) -> {}, e -> true, r,
                !isSyncEvent(type));
    }

    private static boolean isSyncEvent(Class<? extends Event> type) {
        return !type.getSimpleName().startsWith("Async");
    }

    public TriggerType doc(String description) { this.description = description; return this; }
    public String description() { return description; }
    public String name() { return name; }
    public Kind kind() { return kind; }
    public String group() { return group; }
    public Class<? extends Event> eventClass() { return eventClass; }
    public boolean async() { return async; }
    public Set<String> roots() { return roots; }
    public boolean hasPlayer() { return roots.contains("player"); }
    public boolean cancellable() { return eventClass != null && Cancellable.class.isAssignableFrom(eventClass); }

    /**
     * The filter runs only after the instance check has passed.
     */
    public boolean accepts(Event e) { return eventClass != null && eventClass.isInstance(e) && filter.test(e); }

    /** Rellena los bindings. */
    public Map<String, Object> bind(Event e) {
        // Order matters: entity world and location go in first, binder may overwrite them, and
        // item is added only if binder left it unset.
        Map<String, Object> m = new HashMap<>();
        m.put("event", e);
        Object p = player.apply(e);
        // The player key is always present, holding null when no player applies.
        m.put("player", p);
        if (p instanceof Entity ent) {
            m.put("world", ent.getWorld());
            m.put("location", ent.getLocation());
        }
        binder.accept(e, m);
        if (p instanceof Player pl) m.putIfAbsent("item", pl.getInventory().getItemInMainHand());
        return m;
    }
}
