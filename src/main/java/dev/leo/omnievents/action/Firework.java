/*
 * Turns a firework action's space-separated key:value text into one compiled template per key,
 * then renders those templates at run time to build the effect, power, damage flag and shot
 * velocity. parse compiles the pairs, requires colors, and checks every constant value right away
 * with the same validators used at run time. Values containing expressions are only checked when
 * get renders them, so a bad rendered value throws ActionException during the action instead of at
 * load.
 */
package dev.leo.omnievents.action;

import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.text.Template;
import dev.leo.omnievents.util.Suggest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.util.Vector;

/**
 * El valor de la acción firework, como en ConditionalEvents: pares
 * {@code clave:valor} separados por espacios ({@code colors:RED,#FFAA00 type:STAR
 * power:1 fade:WHITE trail:true}). Cada valor admite {expresiones}; los fijos se
 * revisan al cargar.
 */
final class Firework {

    /**
     * Any key outside this list makes parse fail, with a suggestion of the closest one.
     */
    private static final List<String> KEYS = List.of("colors", "type", "power", "fade", "flicker", "trail",
            "location", "damage", "shot_direction");

    /**
     * Names are looked up after uppercasing, so "red" matches; any other color must be written as
     * #RRGGBB.
     */
    private static final Map<String, Color> COLORS = Map.ofEntries(
            Map.entry("WHITE", Color.WHITE), Map.entry("SILVER", Color.SILVER), Map.entry("GRAY", Color.GRAY),
            Map.entry("BLACK", Color.BLACK), Map.entry("RED", Color.RED), Map.entry("MAROON", Color.MAROON),
            Map.entry("YELLOW", Color.YELLOW), Map.entry("OLIVE", Color.OLIVE), Map.entry("LIME", Color.LIME),
            Map.entry("GREEN", Color.GREEN), Map.entry("AQUA", Color.AQUA), Map.entry("TEAL", Color.TEAL),
            Map.entry("BLUE", Color.BLUE), Map.entry("NAVY", Color.NAVY), Map.entry("FUCHSIA", Color.FUCHSIA),
            Map.entry("PURPLE", Color.PURPLE), Map.entry("ORANGE", Color.ORANGE));

    /**
     * Holds only the keys that were written, in the order they were written; a repeated key keeps
     * its first position but takes the later value.
     */
    private final Map<String, Template> values;

    private Firework(Map<String, Template> values) {
        this.values = values;
    }

    static Firework parse(String text) {
        Map<String, Template> m = new LinkedHashMap<>();
        for (String part : Args.split(text, ' ')) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            int c = p.indexOf(':');
            // c <= 0 rejects both a part with no colon and one with an empty key, such as ":RED".
            if (c <= 0) throw new IllegalArgumentException("firework: '" + p + "' no es clave:valor (p. ej. colors:RED)");
            String key = p.substring(0, c).toLowerCase(Locale.ROOT);
            if (!KEYS.contains(key))
                throw new IllegalArgumentException("firework: clave desconocida '" + key + "'" + Suggest.hint(key, KEYS));
            m.put(key, Template.compile(p.substring(c + 1)));
        }
        if (!m.containsKey("colors"))
            throw new IllegalArgumentException("firework necesita colors (p. ej. \"colors:RED,#FFAA00 type:STAR\")");
        Firework fw = new Firework(m);
        try {
            m.forEach((k, t) -> {
                // Only constant templates can be checked here; a value like {expression} has no
                // text to validate until it is rendered.
                if (t.isConstant()) fw.check(k, t.source());
            });
        } catch (ActionException e) {
            // The load-time failure is rethrown as IllegalArgumentException, the same kind parse
            // throws for its other errors.
            throw new IllegalArgumentException(e.getMessage());
        }
        return fw;
    }

    /** Revisa un valor fijo: lanza el mismo error que daría al lanzarlo. */
    private void check(String key, String v) {
        // location, flicker, trail and damage are not checked, so any text is accepted for them.
        switch (key) {
            case "colors", "fade" -> colors(v);
            case "type" -> type(v);
            case "power" -> power(v);
            case "shot_direction" -> ranges(v);
            default -> { }
        }
    }

    /** Dónde se lanza (mundo;x;y;z o x;y;z;mundo), o null: desde el jugador. */
    Template location() {
        return values.get("location");
    }

    FireworkEffect effect(ExecContext ctx) {
        // type defaults to BALL; an absent flicker or trail key hands null to Values.truthy.
        FireworkEffect.Builder b = FireworkEffect.builder()
                .withColor(colors(get("colors", ctx)))
                .with(values.containsKey("type") ? type(get("type", ctx)) : FireworkEffect.Type.BALL)
                .flicker(Values.truthy(get("flicker", ctx)))
                .trail(Values.truthy(get("trail", ctx)));
        if (values.containsKey("fade")) b.withFade(colors(get("fade", ctx)));
        return b.build();
    }

    int power(ExecContext ctx) {
        // Without a power key the firework uses power 1.
        return values.containsKey("power") ? power(get("power", ctx)) : 1;
    }

    boolean damage(ExecContext ctx) {
        return Values.truthy(get("damage", ctx));
    }

    /** La velocidad del disparo en ángulo (shot_direction), al azar dentro de sus rangos; o null. */
    Vector shot(ExecContext ctx) {
        if (!values.containsKey("shot_direction")) return null;
        double[] r = ranges(get("shot_direction", ctx));
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        double[] v = new double[4];
        // Each of the four values is picked uniformly between its min and max; for the range 0,1
        // and a random 0.5, the value is 0.5.
        for (int i = 0; i < 4; i++) v[i] = r[2 * i] + (r[2 * i + 1] - r[2 * i]) * rnd.nextDouble();
        // La dirección, de largo 1, por la velocidad.
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // The direction is normalized and then scaled by the speed: for (3,0,4) and speed 2, len
        // is 5, k is 0.4 and the vector is (1.2,0,1.6). A zero direction yields a zero vector
        // rather than dividing by zero.
        double k = len == 0 ? 0 : v[3] / len;
        return new Vector(v[0] * k, v[1] * k, v[2] * k);
    }

    private String get(String key, ExecContext ctx) {
        Template t = values.get(key);
        // A constant is read from its source text without rendering.
        return t == null ? null : t.isConstant() ? t.source() : t.render(ctx, Template.Mode.RAW);
    }

    private static List<Color> colors(String s) {
        List<Color> out = new ArrayList<>();
        for (String raw : s.split(",")) {
            String c = raw.trim().toUpperCase(Locale.ROOT);
            // Empty entries are skipped, so "RED,,BLUE" works; a text with only commas still fails
            // below.
            if (c.isEmpty()) continue;
            Color color = COLORS.get(c);
            // Because the text is already uppercased, "#ffaa00" also matches and is read as a
            // base-16 RGB value.
            if (color == null && c.matches("#[0-9A-F]{6}")) color = Color.fromRGB(Integer.parseInt(c.substring(1), 16));
            if (color == null)
                throw new ActionException("color de firework desconocido '" + raw.trim() + "' (un nombre o #RRGGBB)"
                        + Suggest.hint(c, COLORS.keySet()));
            out.add(color);
        }
        if (out.isEmpty()) throw new ActionException("firework necesita al menos un color");
        return out;
    }

    private static FireworkEffect.Type type(String s) {
        return Actions.enumOf(FireworkEffect.Type.class, s, "tipo de firework");
    }

    private static int power(String s) {
        Double d = Values.toNumberOrNull(s);
        if (d == null || d < 0 || d > 3) throw new ActionException("power de firework va de 0 a 3 y es '" + s + "'");
        // The bounds 0 and 3 are inclusive, and intValue truncates, so 2.9 becomes power 2.
        return d.intValue();
    }

    /** xmin,xmax;ymin,ymax;zmin,zmax;vmin-vmax; un solo número vale por los dos extremos. */
    private static double[] ranges(String s) {
        // The text needs exactly four semicolon-separated parts: three axes, then the speed.
        String[] p = s.split(";");
        if (p.length != 4) throw new ActionException("shot_direction se escribe xmin,xmax;ymin,ymax;zmin,zmax;vmin-vmax");
        double[] r = new double[8];
        for (int i = 0; i < 4; i++) {
            // The speed is split only on a hyphen that follows a digit, so a leading minus stays
            // with its number: "-1-2" gives -1 and 2.
            String[] ab = i < 3 ? p[i].split(",") : p[i].split("(?<=\\d)-");
            // With a single number, the first and last pieces are the same, so "0.5" becomes min
            // 0.5 and max 0.5.
            Double a = Values.toNumberOrNull(ab[0]), b = Values.toNumberOrNull(ab[ab.length - 1]);
            if (ab.length > 2 || a == null || b == null)
                throw new ActionException("shot_direction: rango inválido '" + p[i] + "'");
            r[2 * i] = a;
            r[2 * i + 1] = b;
        }
        return r;
    }
}
