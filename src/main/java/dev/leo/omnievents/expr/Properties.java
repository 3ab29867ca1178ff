package dev.leo.omnievents.expr;

import dev.leo.omnievents.text.TextFormat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

/**
 * Reflective property access for expressions. Public getters are readable as properties (names compared without
 * underscores and case: {@code is_empty} == {@code isEmpty}), and read-only methods are callable via
 * {@code obj.method(args)}.
 */
public final class Properties {
    private static final Properties INSTANCE = new Properties();

    public static Properties get() { return INSTANCE; }

    private static final Object MISSING = new Object();
    /** Curated aliases checked BEFORE generic getters. */
    private final Map<Class<?>, Map<String, Function<Object, Object>>> aliases = new LinkedHashMap<>();
    private final Map<Class<?>, Map<String, Method>> getterIndex = new ConcurrentHashMap<>();
    /** Effective (class -> merged alias map, or MISSING), so property reads don't scan every curated type. */
    private final Map<Class<?>, Object> aliasCache = new ConcurrentHashMap<>();
    /**
     * Volatile, so a change made from another thread is seen by later invoke and write calls.
     */
    private volatile boolean allowUnsafe;

    private Properties() {
    }

    public void setAllowUnsafe(boolean allow) { this.allowUnsafe = allow; }

    @SuppressWarnings("unchecked")
    public synchronized <T> void alias(Class<T> type, String name, Function<T, Object> getter) {
        aliases.computeIfAbsent(type, k -> new HashMap<>()).put(key(name), (Function<Object, Object>) getter);
        aliasCache.clear(); // a newly-registered type may affect cached superclass lookups
    }

    /** All curated alias names reachable on values of this type. */
    public synchronized List<String> aliasNames(Class<?> type) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<Class<?>, Map<String, Function<Object, Object>>> e : aliases.entrySet()) {
            if (e.getKey().isAssignableFrom(type)) out.addAll(e.getValue().keySet());
        }
        return out;
    }

    /** Property/getter read. Returns null when nothing matches (the caller may then treat it as a method). */
    public Object read(Object target, String name) {
        if (target == null) return null;
        Object raw = Values.raw(target);
        String k = key(name);
        // Maps only expose their keys: exact key first, then a normalized key match.
        if (raw instanceof Map<?, ?> m) {
            // The exact key is tried first. If several keys normalize alike, the fallback scan
            // returns the first one in the map's iteration order.
            if (m.containsKey(name)) return Values.normalize(m.get(name));
            for (Map.Entry<?, ?> e : m.entrySet()) if (key(String.valueOf(e.getKey())).equals(k)) return Values.normalize(e.getValue());
            return null;
        }
        // a Named wrapper answers name/key with its own name
        if (target instanceof Named n && (k.equals("name") || k.equals("key"))) {
            return n.name();
        }
        // Aliases are checked before the built-in List and String properties, so an alias
        // registered on one of those types overrides size, length, upper or lower.
        Function<Object, Object> alias = findAlias(raw.getClass(), k);
        if (alias != null) return Values.normalize(alias.apply(raw));
        if (raw instanceof List<?> l && (k.equals("size") || k.equals("length"))) return (double) l.size();
        if (raw instanceof String s) return switch (k) {
            case "length", "size" -> (double) s.length();
            case "upper" -> s.toUpperCase(Locale.ROOT);
            case "lower" -> s.toLowerCase(Locale.ROOT);
            default -> null;
        };
        // Getter indexes are built once per runtime class and never cleared.
        Method getter = getterIndex.computeIfAbsent(raw.getClass(), this::indexGetters).get(k);
        if (getter == null) return null;
        try {
            return Values.normalize(getter.invoke(raw));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Reflection wraps getter failures, so the innermost cause gives the useful message.
            throw new ExprException("No se pudo leer '" + name + "' de "
                    + raw.getClass().getSimpleName() + ": " + rootMessage(e));
        }
    }

    /** Message of the innermost cause of a failure, or its class name when it has none. */
    private static String rootMessage(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null) t = t.getCause();
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }

    /** True if {@code type} can yield a value for {@code name} (alias or generic getter). */
    public boolean has(Class<?> type, String name) {
        String k = key(name);
        return findAlias(type, k) != null || getterIndex.computeIfAbsent(type, this::indexGetters).containsKey(k);
    }

    /** Invoke a method {@code obj.name(args)}. Read-only prefixes only, unless allow-unsafe. */
    public Object invoke(Object target, String name, Object[] args) {
        if (target == null) return null;
        Object raw = Values.raw(target);
        String lower = name.toLowerCase(Locale.ROOT);
        // Blocked names are rejected ignoring case, before the prefix check, so allow-unsafe
        // cannot re-enable them.
        if (BLOCKED.stream().anyMatch(name::equalsIgnoreCase))
            throw new ExprException("El método '" + name + "' no está disponible en expresiones");
        if (!allowUnsafe && !(lower.startsWith("get") || lower.startsWith("is")
                || lower.startsWith("has") || (lower.startsWith("can") && !lower.startsWith("cancel")))) {
            throw new ExprException("El método '" + name + "' no es de lectura: solo se permiten get*, is*, has* y can* "
                    + "(expressions.allow-unsafe-methods)");
        }
        for (Method m : raw.getClass().getMethods()) {
            // Names match ignoring case. The first overload whose arguments all coerce is invoked,
            // so overloads with equal arity depend on getMethods() order.
            if (!m.getName().equalsIgnoreCase(name) || m.getParameterCount() != args.length) continue;
            if (Modifier.isStatic(m.getModifiers())) continue;
            Object[] coerced = coerce(m.getParameterTypes(), args);
            if (coerced == null) continue;
            // A public method on a non-public class cannot be invoked reflectively from here, so
            // the call goes through the matching public interface method.
            Method pub = publicVersion(m);
            if (pub == null) continue;
            try {
                return Values.normalize(pub.invoke(raw, coerced));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new ExprException("Falló " + name + "(): " + rootMessage(e));
            }
        }
        throw new ExprException("No existe el método '" + name + "' con " + args.length
                + " argumentos en " + raw.getClass().getSimpleName());
    }

    /**
     * Assigns {@code target.name = value} by invoking {@code setName(value)} or a fluent {@code name(value)}.
     * Matching ignores underscores and case. Text values are parsed for {@link Component} setters.
     */
    public void write(Object target, String name, Object value) {
        Object raw = Values.raw(target);
        String k = key(name);
        Object v = Values.raw(value);
        for (Method m : raw.getClass().getMethods()) {
            if (m.getParameterCount() != 1 || Modifier.isStatic(m.getModifiers())) continue;
            String n = m.getName();
            boolean setter = n.startsWith("set") && key(n.substring(3)).equals(k);
            // a fluent name(value) counts only beside its name() getter, as a property; other methods stay unsafe
            boolean fluent = key(n).equals(k) && !BLOCKED.contains(n) && (allowUnsafe || has(raw.getClass(), n));
            if (!setter && !fluent) continue;
            Class<?> type = m.getParameterTypes()[0];
            Object arg;
            if (type == Component.class) {
                // Component parameters take text parsed by TextFormat. A null value passes through
                // as null.
                arg = v == null ? null : TextFormat.parse(Values.str(v));
            } else {
                Object[] c = coerce(new Class<?>[]{type}, new Object[]{v});
                // An incompatible value skips this method and lets another overload or setter
                // match.
                if (c == null) continue;
                arg = c[0];
            }
            Method pub = publicVersion(m);
            if (pub == null) continue;
            try {
                pub.invoke(raw, arg);
                return;
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new ExprException("No se pudo asignar '" + name + "': " + rootMessage(e));
            }
        }
        throw new ExprException(raw.getClass().getSimpleName() + " no tiene una propiedad '" + name
                + "' que se pueda asignar con ese valor");
    }

    // ------------------------------------------------------------------

    /** Coerces expression values to the parameter types, or null if incompatible. */
    private static Object[] coerce(Class<?>[] types, Object[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = types[i];
            Object a = Values.raw(args[i]);
            if (a == null) {
                // Null cannot fill a primitive parameter, so this overload is rejected rather than
                // failing at invoke time.
                if (t.isPrimitive()) return null;
                out[i] = null;
            } else if (t.isInstance(a)) {
                out[i] = a;
            } else if (t == String.class) {
                out[i] = Values.str(a);
            } else if ((t == int.class || t == Integer.class) && Values.isNumeric(a)) {
                // A narrowing cast truncates toward zero, so 2.9 becomes 2 rather than 3.
                out[i] = (int) Values.num(a);
            } else if ((t == double.class || t == Double.class) && Values.isNumeric(a)) {
                out[i] = Values.num(a);
            } else if ((t == float.class || t == Float.class) && Values.isNumeric(a)) {
                out[i] = (float) Values.num(a);
            } else if ((t == long.class || t == Long.class) && Values.isNumeric(a)) {
                out[i] = (long) Values.num(a);
            } else if (t == boolean.class || t == Boolean.class) {
                // Any value is accepted for a boolean through Values.truthy, with no numeric
                // check.
                out[i] = Values.truthy(a);
            } else if (t.isEnum()) {
                try {
                    // Constant names are upper-cased, so "stone" matches STONE. An unknown name
                    // rejects the overload instead of throwing.
                    out[i] = Enum.valueOf(t.asSubclass(Enum.class),
                            Values.str(a).toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return out;
    }

    /** Curated aliases for a runtime type, merged across every supertype that registered them. */
    private Function<Object, Object> findAlias(Class<?> type, String k) {
        Object cached = aliasCache.get(type);
        // the monitor is taken before the cache's own lock, in the same order as alias() takes them
        if (cached == null) synchronized (this) {
            cached = aliasCache.computeIfAbsent(type, t -> {
                Map<String, Function<Object, Object>> merged = new HashMap<>();
                for (Map.Entry<Class<?>, Map<String, Function<Object, Object>>> e : aliases.entrySet()) {
                    // Curated types are visited in registration order and putIfAbsent keeps the
                    // first, so when two supertypes register the same name, the one registered
                    // earlier wins.
                    if (e.getKey().isAssignableFrom(t))
                        for (Map.Entry<String, Function<Object, Object>> a : e.getValue().entrySet())
                            merged.putIfAbsent(a.getKey(), a.getValue());
                }
                // ConcurrentHashMap cannot hold null values, so the MISSING sentinel lets types
                // with no aliases be cached too, instead of being rescanned on every read.
                return merged.isEmpty() ? MISSING : merged;
            });
        }
        if (cached == MISSING) return null;
        @SuppressWarnings("unchecked") Map<String, Function<Object, Object>> map = (Map<String, Function<Object, Object>>) cached;
        return map.get(k);
    }

    static String key(String name) {
        // For example, "is_Empty" becomes "isempty", so it matches the key of isEmpty().
        return name.replace("_", "").toLowerCase(Locale.ROOT);
    }

    private Map<String, Method> indexGetters(Class<?> type) {
        Map<String, Method> out = new HashMap<>();
        // Priority per property name: get*  >  is*  >  has*/can*  >  bare non-boolean name.
        Map<String, Integer> rank = new HashMap<>();
        for (Method m : type.getMethods()) {
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) continue;
            Class<?> r = m.getReturnType();
            // Object's own methods are skipped, so getClass and hashCode never become properties.
            if (r == void.class || m.getDeclaringClass() == Object.class) continue;
            String n = m.getName();
            if (BLOCKED.contains(n)) continue;
            String prop;
            int prio;
            // The length check keeps a bare get() from producing an empty property name. Such a
            // method falls through to the bare-name rank if it is non-boolean.
            if (n.startsWith("get") && n.length() > 3) { prop = n.substring(3); prio = 0; }
            else if (n.startsWith("is") && n.length() > 2) { prop = n.substring(2); prio = 1; }
            else if ((n.startsWith("has") || n.startsWith("can")) && n.length() > 3) { prop = n; prio = 2; }
            else if (r != boolean.class && r != Boolean.class && !BLOCKED.contains(n)) { prop = n; prio = 3; }
            else continue; // bare booleans are not indexed as properties
            Method pub = publicVersion(m);
            if (pub == null) continue;
            String k = key(prop);
            Integer prev = rank.get(k);
            // A lower rank wins, so when both getName() and name() exist, "name" maps to getName()
            // whatever order getMethods() returns them in.
            if (prev == null || prio < prev) {
                out.put(k, pub);
                rank.put(k, prio);
            }
            // has*/can* also stay reachable under their full name: key(hasPermission) = "haspermission".
            if (prio == 2) out.putIfAbsent(key(n), pub);
        }
        return out;
    }

    /** Members never exposed as properties, and never invokable as methods. */
    private static final Set<String> BLOCKED = Set.of(
            "clone", "hashCode", "toString", "spigot", "remove", "damage", "teleport", "zero",
            "normalize", "update", "launchProjectile", "getHandle", "wait", "notify", "notifyAll",
            "getClass");

    /**
     * Returns a version of the method that is invokable from outside: the method itself when its declaring class
     * is public, otherwise the matching method of a public interface (searched recursively), or null.
     */
    private static Method publicVersion(Method m) {
        if (Modifier.isPublic(m.getDeclaringClass().getModifiers())) return m;
        for (Class<?> c = m.getDeclaringClass(); c != null; c = c.getSuperclass()) {
            Method found = searchInterfaces(c, m);
            if (found != null) return found;
        }
        return null;
    }

    private static Method searchInterfaces(Class<?> c, Method m) {
        for (Class<?> i : c.getInterfaces()) {
            // The search continues into non-public interfaces, because a public superinterface of
            // theirs may still declare the method.
            if (Modifier.isPublic(i.getModifiers())) {
                try {
                    return i.getMethod(m.getName(), m.getParameterTypes());
                } catch (NoSuchMethodException ignored) {
                }
            }
            Method deeper = searchInterfaces(i, m);
            if (deeper != null) return deeper;
        }
        return null;
    }
}
