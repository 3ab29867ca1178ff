/*
 * Holds the registry of functions that the expression language can call. Entries are keyed by
 * lowercase name in a sorted map that the static block fills and that other code can extend or
 * trim at runtime. Each Def carries its arity bounds, a lazy flag, the implementation, and a
 * signature and description for listings. Eager implementations get evaluated argument values and
 * convert them through n and s. Lazy ones get unevaluated Node objects and evaluate them against
 * the EvalContext themselves. Some functions read Bukkit world state and refuse to run off the
 * main thread, others delegate to named EvalContext services, and a per-thread slot keeps the last
 * random integer.
 */
package dev.leo.omnievents.expr;

import dev.leo.omnievents.action.PlayerPurse;
import dev.leo.omnievents.hook.Npcs;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleBinaryOperator;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Funciones de las expresiones. Cada una declara su rango de argumentos; las
 * perezosas (`if`, `ttl`) reciben los Node sin evaluar, así `if` no evalúa la
 * rama que no se elige.
 *
 * <p>Terceros pueden añadir las suyas con {@link #register}, p. ej.
 * {@code Functions.register("saldo", 0, 0, (ctx, args) -> myEcon.balance());}</p>
 */
public final class Functions {

    /** Descripción de las funciones registradas sin documentación. */
    public static final String EXTERNAL = "Funci\u00f3n registrada por otro plugin.";

    /** Implementación de una función. */
    @FunctionalInterface
    public interface Impl {
        /**
         * For a lazy Def the array holds Node instances, for any other Def it holds evaluated
         * values; implementations index it directly, so its length must stay within the Def's min
         * and max.
         */
        Object call(EvalContext ctx, Object[] args);
    }

    /** Una función: nombre, aridad, firma y descripción. */
    public record Def(String name, int min, int max, boolean lazy, Impl impl,
                      String signature, String description) {
    }

    /**
     * A TreeMap, so names() and all() iterate in alphabetical order, which suits help listings.
     */
    private static final Map<String, Def> DEFS = new TreeMap<>();

    // Último número de random(a, b) / %random_a_b% en este hilo.
    private static final ThreadLocal<Double> LAST_RANDOM = new ThreadLocal<>();

    /** Guarda y devuelve el número aleatorio para %random_last%. */
    public static double lastRandom(double v) {
        // Stored per thread, so random_last() on one thread never sees a number drawn on another;
        // returning v lets the call wrap the random expression inline.
        LAST_RANDOM.set(v);
        return v;
    }

    static {
        // Números y aleatoriedad
        doc("random(a, b)", "Entero al azar entre a y b, ambos incluidos.", 2, 2,
                (c, a) -> lastRandom(ThreadLocalRandom.current().nextLong((long) Math.min(n(a, 0), n(a, 1)),
                        (long) Math.max(n(a, 0), n(a, 1)) + 1)));
        // nextDouble excludes its bound, so Math.nextUp lifts the bound just above the maximum and
        // lets it be returned. It also keeps equal ends valid: randomf(3, 3) draws from [3,
        // nextUp(3)) and returns 3 instead of throwing.
        doc("randomf(a, b)", "Decimal al azar entre a y b.", 2, 2,
                (c, a) -> ThreadLocalRandom.current().nextDouble(Math.min(n(a, 0), n(a, 1)),
                        Math.nextUp(Math.max(n(a, 0), n(a, 1)))));
        // A single collection argument is picked from; in every other case the arguments
        // themselves are the pool, so pick(x) with a scalar x returns x. An empty pool yields
        // null.
        doc("pick(lista)", "Un elemento al azar de la lista, o de los argumentos con pick(a, b, …); "
                        + "nulo si no hay ninguno. pick(players()).name es un jugador al azar.", 1,
                Integer.MAX_VALUE, (c, a) -> {
            List<Object> items = a.length == 1 && Values.raw(a[0]) instanceof Collection
                    ? Values.list(a[0]) : Arrays.asList(a);
            return items.isEmpty() ? null : items.get(ThreadLocalRandom.current().nextInt(items.size()));
        });
        // nextDouble(100) lies in [0, 100), so chance(25) is true for about a quarter of draws,
        // chance(0) is never true and chance(100) is always true.
        doc("chance(p)", "true con una probabilidad de p por ciento.", 1, 1,
                (c, a) -> ThreadLocalRandom.current().nextDouble(100) < n(a, 0));
        // Both min and max go through fold, which treats a single argument as a list and returns 0
        // for an empty one.
        doc("min(a, b, …)", "El menor de los números (o de una lista).", 1, Integer.MAX_VALUE,
                (c, a) -> fold(a, Math::min));
        doc("max(a, b, …)", "El mayor de los números (o de una lista).", 1, Integer.MAX_VALUE,
                (c, a) -> fold(a, Math::max));
        doc("abs(x)", "Valor absoluto.", 1, 1, (c, a) -> Math.abs(n(a, 0)));
        doc("round(x[, decimales])", "Redondea (a 0 decimales por defecto).", 1, 2,
                (c, a) -> Values.round(n(a, 0), a.length > 1 ? (int) n(a, 1) : 0));
        doc("floor(x)", "Redondea hacia abajo.", 1, 1, (c, a) -> Math.floor(n(a, 0)));
        doc("ceil(x)", "Redondea hacia arriba.", 1, 1, (c, a) -> Math.ceil(n(a, 0)));
        doc("sqrt(x)", "Raíz cuadrada.", 1, 1, (c, a) -> Math.sqrt(n(a, 0)));
        doc("pow(x, y)", "x elevado a y.", 2, 2, (c, a) -> Math.pow(n(a, 0), n(a, 1)));
        // Applies the upper bound first, then the lower: clamp(15, 0, 10) gives min(10, 15) = 10,
        // then max(0, 10) = 10. If min exceeds max, the result is always min, e.g. clamp(5, 10, 0)
        // gives 10.
        doc("clamp(x, min, max)", "x limitado al rango [min, max].", 3, 3,
                (c, a) -> Math.max(n(a, 1), Math.min(n(a, 2), n(a, 0))));

        // Texto
        doc("len(x)", "Largo de un texto, o tamaño de una lista o un mapa.", 1, 1, (c, a) -> (double) size(a[0]));
        // Sizes are returned as double so they mix with the other numeric results.
        doc("size(x)", "Igual que len.", 1, 1, (c, a) -> (double) size(a[0]));
        doc("lower(t)", "Texto en minúsculas.", 1, 1, (c, a) -> s(a, 0).toLowerCase(Locale.ROOT));
        doc("upper(t)", "Texto en mayúsculas.", 1, 1, (c, a) -> s(a, 0).toUpperCase(Locale.ROOT));
        doc("trim(t)", "Quita los espacios de los extremos.", 1, 1, (c, a) -> s(a, 0).trim());
        doc("replace(t, buscar, poner)", "Reemplaza cada aparición de buscar.", 3, 3,
                (c, a) -> s(a, 0).replace(s(a, 1), s(a, 2)));
        // Both indexes are clamped so substring never throws. substr('hello', -2) starts at 0, and
        // substr('hello', 3, 1) gives from 3, to max(3, 1) = 3, so an empty text.
        doc("substr(t, desde[, hasta])", "Parte de un texto (posiciones desde 0).", 2, 3, (c, a) -> {
            String str = s(a, 0);
            int from = Math.max(0, Math.min(str.length(), (int) n(a, 1)));
            int to = a.length > 2 ? Math.max(from, Math.min(str.length(), (int) n(a, 2))) : str.length();
            return str.substring(from, to);
        });
        // Pattern.quote makes the separator literal, and limit -1 keeps trailing empty parts:
        // split('a,b,', ',') gives [a, b, '']. Copying into an ArrayList yields a mutable list.
        doc("split(t, separador)", "Lista con las partes del texto.", 2, 2,
                (c, a) -> new ArrayList<>(List.of(s(a, 0).split(Pattern.quote(s(a, 1)), -1))));
        // Each element is converted with Values.str before joining, so non-text items such as
        // numbers are accepted.
        doc("join(lista[, separador])", "Une una lista en un texto (\", \" por defecto).", 1, 2, (c, a) -> {
            StringBuilder sb = new StringBuilder();
            String sep = a.length > 1 ? s(a, 1) : ", ";
            for (Object o : Values.list(a[0])) {
                if (!sb.isEmpty()) {
                    sb.append(sep);
                }
                sb.append(Values.str(o));
            }
            return sb.toString();
        });
        doc("str(x)", "Convierte a texto.", 1, 1, (c, a) -> s(a, 0));
        // Any value that does not convert becomes 0.0, so num never returns null.
        doc("num(x)", "Convierte a número (0 si no se puede).", 1, 1, (c, a) -> {
            Double d = Values.toNumberOrNull(a[0]);
            return d == null ? 0.0 : d;
        });
        // longValue truncates toward zero, so int(-2.7) is -2.0; the result stays a double.
        doc("int(x)", "Convierte a entero, sin decimales (0 si no se puede).", 1, 1, (c, a) -> {
            Double d = Values.toNumberOrNull(a[0]);
            return d == null ? 0.0 : (double) d.longValue();
        });
        doc("is_number(x)", "true si x es un número o un texto con un número (spec 015; %is_number_x% de ConditionalEvents).", 1, 1,
                (c, a) -> Values.toNumberOrNull(a[0]) != null);
        doc("bool(x)", "Convierte a booleano.", 1, 1, (c, a) -> Values.truthy(a[0]));
        // The first pattern removes & or § followed by a colour or format code, in any case; the
        // second removes any <...> with no nested angle brackets. '&aHi <bold>x' becomes 'Hi x'.
        doc("strip(t)", "Quita los colores & y § y las etiquetas MiniMessage.", 1, 1,
                (c, a) -> s(a, 0).replaceAll("(?i)[&§][0-9a-fk-orx]", "").replaceAll("<[^<>]*>", ""));
        // Builds a pattern such as %,.1f; Locale.ROOT fixes comma grouping and a dot for decimals.
        // format(1234.5, 1) gives 1,234.5, and with 0 decimals it gives 1,235 because Formatter
        // rounds half up.
        doc("format(x[, decimales])", "Número con separador de miles (1,234.5).", 1, 2,
                (c, a) -> String.format(Locale.ROOT, "%,." + (a.length > 1 ? (int) n(a, 1) : 0) + "f", n(a, 0)));
        // Emptiness is judged on the text form, so a value that renders as '' is also replaced by
        // the fallback.
        doc("default(x, otro)", "x, o otro si x es nulo o vacío.", 2, 2,
                (c, a) -> a[0] == null || Values.str(a[0]).isEmpty() ? a[1] : a[0]);

        // Lógica
        lazyDoc("if(condición, a, b)", "a si la condición se cumple, si no b (solo evalúa la rama elegida).", 3, 3,
                (c, a) -> Values.truthy(((Node) a[0]).eval(c)) ? ((Node) a[1]).eval(c) : ((Node) a[2]).eval(c));

        // Tiempo (hora del servidor)
        doc("now()", "Milisegundos desde 1970 (hora del servidor).", 0, 0,
                (c, a) -> (double) System.currentTimeMillis());
        // LocalDateTime.now() uses the server's default time zone, as do minute, weekday and date.
        doc("hour()", "Hora del día del servidor (0 a 23).", 0, 0, (c, a) -> (double) LocalDateTime.now().getHour());
        doc("minute()", "Minuto de la hora (0 a 59).", 0, 0, (c, a) -> (double) LocalDateTime.now().getMinute());
        // getValue follows ISO order, Monday 1 to Sunday 7.
        doc("weekday()", "Día de la semana: 1 es lunes, 7 es domingo.", 0, 0,
                (c, a) -> (double) LocalDateTime.now().getDayOfWeek().getValue());
        // The pattern comes from the expression; an invalid one makes DateTimeFormatter.ofPattern
        // throw IllegalArgumentException.
        doc("date([patrón])", "Fecha de hoy con un patrón de Java (yyyy-MM-dd por defecto).", 0, 1,
                (c, a) -> LocalDateTime.now().format(DateTimeFormatter.ofPattern(a.length > 0 ? s(a, 0) : "yyyy-MM-dd")));

        // Jugadores
        doc("online(nombre)", "true si ese jugador está conectado.", 1, 1,
                (c, a) -> Bukkit.getPlayerExact(s(a, 0)) != null);
        doc("player(nombre)", "El jugador conectado con ese nombre, o nulo.", 1, 1,
                (c, a) -> Bukkit.getPlayerExact(s(a, 0)));
        // Copied into an ArrayList so the expression gets its own list, not Bukkit's online
        // collection.
        doc("players()", "Lista de jugadores conectados.", 0, 0, (c, a) -> new ArrayList<>(Bukkit.getOnlinePlayers()));
        doc("perm(permiso[, jugador])", "true si el jugador (el del evento por defecto) tiene el permiso.", 1, 2,
                (c, a) -> {
                    // The second argument may be a Player or a name that is resolved to an online
                    // player. Anything that is not a Player, including an offline name, yields
                    // false.
                    Object p = a.length > 1 ? a[1] : c.player();
                    if (p instanceof String name) {
                        p = Bukkit.getPlayerExact(name);
                    }
                    return p instanceof Player pl && pl.hasPermission(s(a, 0));
                });
        doc("papi(texto[, jugador])", "Resuelve placeholders de PlaceholderAPI; si el resultado es un número, "
                + "devuelve número.", 1, 2, (c, a) -> {
            // Unlike perm, no player is taken from the context by default; null is passed unless
            // one is given.
            Object p = a.length > 1 ? a[1] : null;
            if (p instanceof String name) {
                p = Bukkit.getPlayerExact(name);
            }
            Object v = c.placeholder(s(a, 0), p);
            Double d = Values.toNumberOrNull(v);
            return d != null ? d : v;
        });

        // Mundo y ubicaciones
        doc("distance(a, b)", "Distancia entre dos ubicaciones, entidades o bloques (-1 si están en mundos distintos).", 2, 2,
                (c, a) -> {
                    Location x = loc(a[0]);
                    Location y = loc(a[1]);
                    // Worlds are compared by reference. A value with no location, or a pair in
                    // different worlds, gives -1.0 instead of letting Location.distance throw.
                    return x == null || y == null || x.getWorld() != y.getWorld() ? -1.0 : x.distance(y);
                });
        // The world is resolved before the thread check, so an unknown world returns null even off
        // the main thread.
        doc("block_at(mundo, x, y, z)", "El bloque en esas coordenadas (.type, .data…; spec 015); nulo si el mundo no existe o el chunk no está cargado (no lo carga). Solo en el hilo principal.", 4, 4, (c, a) -> {
            Object w = Values.raw(a[0]);
            World world = w instanceof World ww ? ww : Bukkit.getWorld(s(a, 0));
            if (world == null) {
                return null;
            }
            if (!Bukkit.isPrimaryThread()) {
                throw new ExprException("block_at solo se puede usar en el hilo principal (no en player_chat ni player_pre_login)", -1);
            }
            // Floor, not truncation, so -0.5 maps to block -1 as in world coordinates.
            int x = (int) Math.floor(n(a, 1));
            int y = (int) Math.floor(n(a, 2));
            int z = (int) Math.floor(n(a, 3));
            // x >> 4 is the chunk index, with arithmetic shift rounding down (x = -1 gives chunk
            // -1); checking first keeps getBlockAt from loading the chunk.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                return null;
            }
            return world.getBlockAt(x, y, z);
        });
        doc("world(nombre)", "El mundo con ese nombre, o nulo (world('nether').time).", 1, 1, (c, a) -> {
            Object value = Values.raw(a[0]);
            return value instanceof World w ? w : Bukkit.getWorld(s(a, 0));
        });
        doc("location(mundo, x, y, z)", "Una ubicación (mundo por nombre o un mundo); nulo si el mundo no existe.", 4, 4,
                (c, a) -> {
                    Object w = Values.raw(a[0]);
                    World world = w instanceof World ww ? ww : Bukkit.getWorld(s(a, 0));
                    // A World value is used as is; any other value is read as a world name.
                    return world == null ? null : new Location(world, n(a, 1), n(a, 2), n(a, 3));
                });
        doc("near(a, b, radio)", "true si a y b (ubicaciones, entidades o bloques) están en el mismo "
                        + "mundo a radio bloques o menos (%is_nearby_…% de ConditionalEvents).", 3, 3, (c, a) -> {
            Location x = loc(a[0]);
            Location y = loc(a[1]);
            // Compares squared distance with the squared radius to skip a square root; a negative
            // radius squares to a positive one, so radius -3 behaves as 3.
            return x != null && y != null && x.getWorld() == y.getWorld() && x.distanceSquared(y) <= n(a, 2) * n(a, 2);
        });

        // Listas
        doc("slice(x, desde[, hasta])", "Parte de una lista (o de un texto): posiciones desde 0, hasta "
                        + "sin incluir y recortado al largo. join(slice(args, 1, 4), ' ') une los argumentos 2 a 4.", 2,
                3, (c, a) -> {
                    // Non-collections fall back to the same clamped substring logic as substr.
                    Object o = Values.raw(a[0]);
                    if (!(o instanceof Collection)) {
                        String str = s(a, 0);
                        int from = Math.max(0, Math.min(str.length(), (int) n(a, 1)));
                        return str.substring(from,
                                a.length > 2 ? Math.max(from, Math.min(str.length(), (int) n(a, 2))) : str.length());
                    }
                    List<Object> l = Values.list(a[0]);
                    int from = Math.max(0, Math.min(l.size(), (int) n(a, 1)));
                    int to = a.length > 2 ? Math.max(from, Math.min(l.size(), (int) n(a, 2))) : l.size();
                    // subList is a view, so it is copied to keep the result apart from the source
                    // list.
                    return new ArrayList<>(l.subList(from, to));
                });

        doc("relative(entidad, adelante, lado, arriba)", "La ubicación de la entidad corrida según hacia "
                        + "dónde mira (solo el giro horizontal): adelante y derecha positivos, arriba positivo "
                        + "(%player_location_…% de ConditionalEvents).", 4, 4, (c, a) -> {
            // Anything that loc cannot resolve to a location yields null.
            Location l = loc(a[0]);
            return l == null ? null : relative(l, n(a, 1), n(a, 2), n(a, 3));
        });

        // The distance is clamped to 1..120 before ray tracing: 500 becomes 120, 0 becomes 1.
        // Without a second argument the context player is used.
        doc("looking_block(distancia[, entidad])", "El bloque que mira el jugador (o la entidad) "
                        + "a esa distancia o menos, o nulo. Solo en el hilo principal.", 1, 2, (c, a) -> {
            requireMain("looking_block");
            Object e = Values.raw(a.length > 1 ? a[1] : c.player());
            return e instanceof LivingEntity l
                    ? l.getTargetBlockExact((int) Math.max(1, Math.min(120, n(a, 0)))) : null;
        });
        doc("looking_entity(distancia[, entidad])", "La entidad que mira el jugador (o la entidad) "
                        + "a esa distancia o menos, o nulo. Solo en el hilo principal.", 1, 2, (c, a) -> {
            requireMain("looking_entity");
            Object e = Values.raw(a.length > 1 ? a[1] : c.player());
            return e instanceof LivingEntity l
                    ? l.getTargetEntity((int) Math.max(1, Math.min(120, n(a, 0)))) : null;
        });
        // Scans every block from one above the entity's block up to getMaxHeight() - 1, so the
        // cost grows with the height of the world.
        doc("is_outside([entidad])", "true si no hay ningún bloque (que no sea aire) encima del jugador "
                + "hasta el techo del mundo (%player_is_outside% de ConditionalEvents). Solo en el hilo principal.", 0, 1,
                (c, a) -> {
                    requireMain("is_outside");
                    Location l = loc(a.length > 0 ? a[0] : c.player());
                    if (l == null || l.getWorld() == null) {
                        return false;
                    }
                    int max = l.getWorld().getMaxHeight();
                    for (int y = l.getBlockY() + 1; y < max; y++) {
                        if (!l.getWorld().getBlockAt(l.getBlockX(), y, l.getBlockZ()).getType().isAir()) {
                            return false;
                        }
                    }
                    return true;
                });
        // Null until random(a, b) or lastRandom has run on this thread.
        doc("random_last()", "El último número de random(a, b) o %random_a_b% en este hilo, o nulo "
                + "(%random_last% de ConditionalEvents).", 0, 0, (c, a) -> LAST_RANDOM.get());

        // Uses the context player only. World names are compared ignoring case, and between makes
        // each axis inclusive of whole blocks.
        doc("in_area(mundo,x1, y1, z1, x2, y2, z2)", "true si el jugador está dentro del cubo.", 7, 7, (c, a) -> {
            Location l = loc(c.player());
            if (l == null || l.getWorld() == null
                    || !l.getWorld().getName().equalsIgnoreCase(s(a, 0))) {
                return false;
            }
            return between(l.getX(), n(a, 1), n(a, 4))
                    && between(l.getY(), n(a, 2), n(a, 5))
                    && between(l.getZ(), n(a, 3), n(a, 6));
        });

        // Without a second argument at least one item is required; an unknown material name gives
        // false.
        doc("has_item(material[, n])", "true si el jugador lleva al menos n (1 por defecto) del "
            + "material, tengan o no nombre (sin contar la armadura).", 1, 2, (c, a) -> {
            Object p = c.player();
            if (p instanceof Player pl) {
                Material m = Material.matchMaterial(s(a, 0));
                return m != null && PlayerPurse.count(pl.getInventory(), m) >= (a.length > 1 ? (int) n(a, 1) : 1);
            }
            return false;
        });

        // Servicios del contexto de evaluación.
        doc("cooldown(regla)", "Segundos de enfriamiento que le quedan al jugador en esa regla.", 1, 1,
                (c, a) -> c.service("cooldown", s(a, 0)));
        // Like cooldown and the calls below, this passes a key and the arguments to
        // EvalContext.service and returns whatever the context supplies.
        doc("uses(regla)", "Usos que lleva el jugador en esa regla.", 1, 1, (c, a) -> c.service("uses", s(a, 0)));
        doc("in_state(regla)", "true si el jugador está en el estado de esa regla state "
                + "(o si el estado del servidor está activo).", 1, 1, (c, a) -> c.service("in_state", s(a, 0)));
        // Lazy so the argument's reference node can be inspected instead of its value. A VarRef
        // passes scope and name; any other node is cast to DataRef, whose target is evaluated, and
        // a null target gives null.
        lazyDoc("ttl(variable)", "Segundos que le quedan a una variable con expire (pvar.x, gvar.x u "
                + "objeto.data.x); -1 si no caduca; nulo si no existe.", 1, 1, (c, a) -> {
            if (a[0] instanceof Node.VarRef v) {
                return c.service("ttl", v.scope(), v.name());
            }
            Node.DataRef d = (Node.DataRef) a[0];
            Object target = d.target().eval(c);
            return target == null ? null : c.service("ttl_data", target, d.name());
        });
        // The first argument is passed as it came, not converted to text.
        doc("pvar_of(jugador, nombre)", "Variable pvar de otro jugador (por nombre).", 2, 2,
                (c, a) -> c.service("pvar_of", a[0], s(a, 1)));
        // Economía (Vault) y regiones (WorldGuard): herramientas de tests:.
        doc("money()", "Saldo del jugador en la economía de Vault; nulo sin Vault o sin jugador. "
                + "En tests:, el de given.money.", 0, 0, (c, a) -> c.service("money"));
        // The raw argument goes to the service, so the number form is left to it.
        doc("money_format(n)", "La cantidad con la moneda de la economía (p. ej. $1,500.00); sin "
                + "economía, el número.", 1, 1, (c, a) -> c.service("money_format", a[0]));
        doc("in_region(id)", "true si el jugador está en esa región de WorldGuard (sin WorldGuard, "
                + "false). En tests:, given.regions.", 1, 1, (c, a) -> c.service("in_region", s(a, 0)));
        doc("regions()", "Ids de las regiones de WorldGuard donde está el jugador, de mayor a menor "
                + "prioridad (sin WorldGuard, vacía).", 0, 0, (c, a) -> c.service("regions"));
        doc("is_bedrock()", "true si el jugador entró desde Bedrock (Geyser + Floodgate); sin "
                + "Floodgate, false. En tests:, given.bedrock.", 0, 0, (c, a) -> c.service("is_bedrock"));
        // A map with npc set to TRUE stands for a test entity; any other value goes to Npcs.isNpc.
        doc("is_npc(entidad)", "true si la entidad es un NPC de Citizens. En tests:, un objeto de "
                + "given con npc: true.", 1, 1, (c, a) -> {
            Object o = Values.raw(a[0]);
            if (o instanceof Map<?, ?> m) {
                return Boolean.TRUE.equals(m.get("npc"));
            }
            return Npcs.isNpc(o);
        });
    }

    /**
     * Only static members, so no instances are made.
     */
    private Functions() {
    }

    /**
     * Registra una función de un tercero, sin firma ni descripción propias.
     */
    public static void register(String name, int min, int max, Impl impl) {
        // Lowercased so lookups through find match whatever case the caller used. The signature is
        // synthesized as name() when max is 0, otherwise as name(…). An existing entry, built-in
        // or not, is replaced.
        String n = name.toLowerCase(Locale.ROOT);
        DEFS.put(n, new Def(n, min, max, false, impl, n + "(" + (max == 0 ? "" : "…") + ")",
                EXTERNAL));
    }

    /**
     * Registra una función con su firma y descripción; el nombre es lo que va
     * antes del paréntesis (p. ej.
     * {@code register("max_health(jugador[, max])", "...", 1, 2, impl)}).
     */
    public static void register(String signature, String description, int min, int max, Impl impl) {
        // The signature must contain '(': indexOf returns -1 otherwise and substring throws.
        // register('Max_Health(j)', ...) is stored under max_health.
        String n = signature.substring(0, signature.indexOf('(')).toLowerCase(Locale.ROOT);
        DEFS.put(n, new Def(n, min, max, false, impl, signature, description));
    }

    /**
     * Built-ins share the public registration path, so they are stored just like third-party
     * functions.
     */
    private static void doc(String signature, String description, int min, int max, Impl impl) {
        register(signature, description, min, max, impl);
    }

    private static void lazyDoc(String signature, String description, int min, int max, Impl impl) {
        // The name is stored as written, so it is only found by find, which lowercases, when the
        // signature starts in lowercase, as both uses here do.
        String n = signature.substring(0, signature.indexOf('('));
        DEFS.put(n, new Def(n, min, max, true, impl, signature, description));
    }

    /**
     * Lowercases like register, so any case removes the entry; an unknown name is a no-op.
     */
    public static void unregister(String name) {
        DEFS.remove(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns null for unknown names.
     */
    public static Def find(String name) {
        return DEFS.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * keySet is a live view of the registry, so later registrations and removals show up in it.
     */
    public static Set<String> names() {
        return DEFS.keySet();
    }

    public static Collection<Def> all() {
        return DEFS.values();
    }

    /**
     * Every numeric argument passes through Values.num.
     */
    private static double n(Object[] args, int index) {
        return Values.num(args[index]);
    }

    /**
     * Every text argument passes through Values.str.
     */
    private static String s(Object[] args, int index) {
        return Values.str(args[index]);
    }

    // La API de Bukkit (bloques, entidades) no es thread-safe: fuera del hilo
    // principal se avisa con un error.
    private static void requireMain(String fn) {
        // The message names events that run off the main thread, so the author of an expression
        // sees why the call failed.
        if (!Bukkit.isPrimaryThread()) {
            throw new ExprException(fn + " solo se puede usar en el hilo principal (no en player_chat, player_pre_login ni player_receive_chat)", -1);
        }
    }

    /**
     * Ubicación corrida relativa a su yaw: front/side/up en bloques relativos a
     * dónde mira (solo el giro; no importa el pitch). Origen de
     * %player_location_…% de ConditionalEvents.
     */
    public static Location relative(Location l, double front, double side, double up) {
        // Yaw 0 faces +Z, so the forward vector is (-sin yaw, cos yaw) and right is (-cos yaw,
        // -sin yaw). At yaw 90, facing -X, relative(l, 2, 1, 0) moves x by -2 and z by -1. Pitch
        // is ignored, and the clone leaves l unchanged.
        double yaw = Math.toRadians(l.getYaw());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        return l.clone().add(fx * front - fz * side, up, fz * front + fx * side);
    }

    /**
     * The ends may come in either order, and the +1 on the upper end counts the whole block:
     * between(5.9, 5, 5) is true because 5.9 <= 6.
     */
    private static boolean between(double v, double lo, double hi) {
        return v >= Math.min(lo, hi) && v <= Math.max(lo, hi) + 1;
    }

    /**
     * The value is unwrapped with Values.raw first, so wrapped entities and blocks resolve too;
     * anything else yields null.
     */
    private static Location loc(Object o) {
        o = Values.raw(o);
        if (o instanceof Location l) {
            return l;
        }
        if (o instanceof Entity e) {
            return e.getLocation();
        }
        if (o instanceof Block b) {
            return b.getLocation();
        }
        return null;
    }

    /**
     * null counts as 0. Values other than collections and maps are measured by the length of their
     * text form, so a number counts its characters.
     */
    private static int size(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Collection<?> c) {
            return c.size();
        }
        if (o instanceof Map<?, ?> m) {
            return m.size();
        }
        return Values.str(o).length();
    }

    /**
     * A single argument is treated as a list, and an empty list gives 0. max(3, 9, 4) starts at 3,
     * then max(3, 9) = 9, then max(9, 4) = 9.
     */
    private static double fold(Object[] args, DoubleBinaryOperator op) {
        List<Object> items = args.length == 1 ? Values.list(args[0]) : Arrays.asList(args);
        if (items.isEmpty()) {
            return 0;
        }
        double r = Values.num(items.get(0));
        for (int i = 1; i < items.size(); i++) {
            r = op.applyAsDouble(r, Values.num(items.get(i)));
        }
        return r;
    }
}
