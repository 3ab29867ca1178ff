/*
 * Parses duration text into milliseconds or nanosecond budgets, converts milliseconds to 50 ms
 * ticks, and formats milliseconds as short text. Bare numbers count as seconds, and other text is
 * a run of number-unit parts that are added together.
 */
package dev.leo.omnievents.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Convierte y formatea duraciones. */
public final class Durations {
    /**
     * ms is listed before m, so "5ms" reads as milliseconds and not as minutes followed by a stray
     * s.
     */
    private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(ms|t|s|m|h|d|w)");

    private Durations() {}

    /** Convierte una duración a milisegundos. */
    public static long parseMillis(Object value) {
        // Numbers are seconds, so 1.5 becomes 1500.
        if (value instanceof Number n) return Math.round(n.doubleValue() * 1000D);
        // Spaces are removed, so "1h 30m" parses like "1h30m".
        String s = String.valueOf(value).trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (s.isEmpty()) throw new IllegalArgumentException("duración vacía");
        if (s.matches("\\d+(\\.\\d+)?")) return Math.round(Double.parseDouble(s) * 1000D);
        Matcher m = PART.matcher(s);
        long total = 0; int end = 0;
        // Parts must follow each other from the start, and a gap ends the loop, leaving end short.
        // For example, 1h30m gives 3_600_000 + 1_800_000 = 5_400_000.
        while (m.find() && m.start() == end) {
            double amount = Double.parseDouble(m.group(1));
            // Each part is rounded on its own, and w is the only unit left for default.
            total += Math.round(switch (m.group(2)) {
                case "ms" -> amount;
                case "t" -> amount * 50D;
                case "s" -> amount * 1000D;
                case "m" -> amount * 60_000D;
                case "h" -> amount * 3_600_000D;
                case "d" -> amount * 86_400_000D;
                default -> amount * 604_800_000D;
            });
            end = m.end();
        }
        if (end != s.length() || end == 0)
            throw new IllegalArgumentException("duración inválida '" + value + "' (usa por ejemplo 10s, 5m, 1h30m, 2d o 20t)");
        return total;
    }

    /** Interpreta un presupuesto como 0.5ms o 200us. */
    public static long parseBudgetNanos(Object value) {
        String s = String.valueOf(value).trim().toLowerCase(Locale.ROOT).replace(" ", "");
        // Also takes a leading decimal such as ".5ms" and µs as a synonym for us. 0.5ms gives
        // 500_000 ns and 200us gives 200_000, while zero is rejected.
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?|\\.\\d+)(ms|us|\u00b5s)").matcher(s);
        if (!m.matches() || Double.parseDouble(m.group(1)) <= 0)
            throw new IllegalArgumentException("presupuesto inválido '" + value + "' (usa por ejemplo 0.5ms o 200us)");
        return Math.round(Double.parseDouble(m.group(1)) * (m.group(2).equals("ms") ? 1_000_000D : 1_000D));
    }

    /** Convierte la duración a ticks. */
    public static long toTicks(long millis) { return Math.max(0, Math.round(millis / 50.0)); }

    /** Formatea como texto legible, p. ej. 1h 5m. */
    public static String format(long millis) {
        // Rounds up to whole seconds, so 1001 ms shows as "2s" and negatives clamp to 0.
        long s = Math.max(0, (millis + 999) / 1000);
        long d = s / 86400, h = s % 86400 / 3600, m = s % 3600 / 60, sec = s % 60;
        StringBuilder sb = new StringBuilder();
        if (d > 0) sb.append(d).append("d ");
        if (h > 0) sb.append(h).append("h ");
        if (m > 0) sb.append(m).append("m ");
        // Seconds are shown when nonzero or when nothing else was written, so 0 gives "0s" and
        // 3_900_000 gives "1h 5m".
        if (sec > 0 || sb.isEmpty()) sb.append(sec).append("s");
        return sb.toString().trim();
    }
}
