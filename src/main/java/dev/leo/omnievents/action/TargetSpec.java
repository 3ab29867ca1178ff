/*
 * Parses recipient text once into a kind plus a template argument or a compiled expression;
 * resolve turns it into entities each time an action runs. Radii written as numbers are checked at
 * load time, while templated ones are only converted when resolve runs. resolve throws
 * ActionException for an unknown world, a missing location or an expression value of an
 * unsupported type, whereas a player name that matches no online player simply adds no recipient.
 */
package dev.leo.omnievents.action;

import dev.leo.omnievents.expr.Expression;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.text.Template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Destinatarios de {@code for_each} y del modificador {@code to}: {@code all},
 * {@code world:<mundo>}, {@code radius:<n>} (jugadores a esa distancia),
 * {@code nearby:<n>} (entidades a esa distancia), {@code player:<nombre>} o una
 * expresión que dé un jugador, una entidad, un nombre o una lista de ellos
 * ({@code target}…).
 */
final class TargetSpec {

    private enum Kind { ALL, WORLD, PLAYER, RADIUS, NEARBY, EXPR }

    /**
     * The text as written, shown by toString in trace lines and used in error messages.
     */
    private final String source;
    private final Kind kind;
    /**
     * Set only for the prefixed kinds; expr is set only for EXPR.
     */
    private final Template arg;
    private final Expression expr;

    private TargetSpec(String source, Kind kind, Template arg, Expression expr) {
        this.source = source;
        this.kind = kind;
        this.arg = arg;
        this.expr = expr;
    }

    static TargetSpec parse(String text) {
        String t = text.trim();
        if (t.isEmpty())
            throw new IllegalArgumentException("faltan los destinatarios (all, world:<mundo>, radius:<n>, "
                    + "nearby:<n>, player:<nombre> o una expresión)");
        if (t.equalsIgnoreCase("all")) return new TargetSpec(t, Kind.ALL, null, null);
        int c = t.indexOf(':');
        // The prefix before the first colon is trimmed and compared without case, so "WORLD :
        // lobby" is a WORLD target.
        Kind kind = c < 0 ? null : switch (t.substring(0, c).trim().toLowerCase(Locale.ROOT)) {
            case "world" -> Kind.WORLD;
            case "player" -> Kind.PLAYER;
            case "radius" -> Kind.RADIUS;
            case "nearby" -> Kind.NEARBY;
            default -> null;
        };
        // Text with no colon or with an unknown prefix, such as "target", is compiled as an
        // expression.
        if (kind == null) return new TargetSpec(t, Kind.EXPR, null, Expression.compile(t));
        Template arg = Template.compile(t.substring(c + 1).trim());
        if (arg.source().isEmpty())
            throw new IllegalArgumentException("a '" + t + "' le falta el valor después de ':'");
        // A constant radius must be a number above zero, so "radius:0" fails at load time.
        if ((kind == Kind.RADIUS || kind == Kind.NEARBY) && arg.isConstant()) {
            Double r = Values.toNumberOrNull(arg.source());
            if (r == null || r <= 0)
                throw new IllegalArgumentException("el radio de '" + t + "' debe ser un número mayor que 0");
        }
        return new TargetSpec(t, kind, arg, null);
    }

    /** Los destinatarios en este momento. */
    List<Entity> resolve(ExecContext ctx) {
        List<Entity> out = new ArrayList<>();
        String a = arg == null ? null : arg.isConstant() ? arg.source() : arg.render(ctx, Template.Mode.RAW).trim();
        switch (kind) {
            case ALL -> out.addAll(Bukkit.getOnlinePlayers());
            case WORLD -> {
                World w = Bukkit.getWorld(a);
                if (w == null) throw new ActionException("mundo desconocido '" + a + "'");
                out.addAll(w.getPlayers());
            }
            case PLAYER -> {
                // Only an exact name of an online player matches; otherwise the list stays empty
                // and no error is raised.
                Player p = Bukkit.getPlayerExact(a);
                if (p != null) out.add(p);
            }
            case RADIUS, NEARBY -> {
                Location at = ctx.location();
                if (at == null) throw new ActionException("'" + source + "' necesita una ubicación y el disparador no tiene");
                double r = Values.num(a);
                // RADIUS scans every player in the world, while NEARBY asks for entities in a box
                // of half-size r. Both are then filtered by squared distance to give a sphere:
                // with r = 5, an entity at offset (3,0,4) is included (25 <= 25), but a box corner
                // at (5,5,5) is not (75).
                Collection<? extends Entity> pool = kind == Kind.RADIUS ? at.getWorld().getPlayers()
                        : at.getWorld().getNearbyEntities(at, r, r, r);
                for (Entity e : pool) if (e.getLocation().distanceSquared(at) <= r * r) out.add(e);
            }
            case EXPR -> add(expr.eval(ctx), out);
        }
        return out;
    }

    private void add(Object v, List<Entity> out) {
        Object raw = Values.raw(v);
        if (raw == null) return;
        // Collections are flattened recursively, null values are skipped, and names are resolved
        // to online players.
        if (raw instanceof Entity e) out.add(e);
        else if (raw instanceof Collection<?> c) for (Object o : c) add(o, out);
        else if (raw instanceof String name) {
            Player p = Bukkit.getPlayerExact(name);
            if (p != null) out.add(p);
        } else throw new ActionException("'" + source + "' dio " + Values.typeName(raw)
                + ": los destinatarios son jugadores, entidades o nombres");
    }

    @Override
    public String toString() {
        return source;
    }
}
