package dev.leo.omnievents.hook;

import dev.leo.omnievents.expr.EvalContext;
import dev.leo.omnievents.expr.Functions;
import dev.leo.omnievents.expr.Values;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * %placeholders%: %random_A_B% (a fresh draw each time, also
 * recorded through {@link Functions#lastRandom}) and the online player's
 * data are native; anything else is handed to PAPI when it is hooked.
 */
public final class Placeholders {

    private volatile BiFunction<OfflinePlayer, String, String> papi;

    public void hook(BiFunction<OfflinePlayer, String, String> papi) {
        this.papi = papi;
    }

    public boolean hasPapi() {
        return papi != null;
    }

    /**
     * Unknown placeholders come back intact: native ones are matched first
     * and the rest is handed to PAPI.
     */
    public Object resolve(String raw, OfflinePlayer player, EvalContext ctx) {
        // raw still carries its enclosing percent signs, so it must be at least two characters
        // long.
        String inner = raw.substring(1, raw.length() - 1);
        String k = inner.toLowerCase(Locale.ROOT);
        if (k.startsWith("random_")) {
            String[] parts = k.split("_");
            // Anything but "random_a_b" with two numbers falls through as unknown.
            if (parts.length == 3 && Values.isNumeric(parts[1]) && Values.isNumeric(parts[2])) {
                long from = (long) Values.num(parts[1]);
                long to = (long) Values.num(parts[2]);
                // The upper bound of nextLong is exclusive, hence the +1; %random_5_1% draws from
                // 1 to 5 inclusive.
                long n = ThreadLocalRandom.current().nextLong(Math.min(from, to), Math.max(from, to) + 1);
                return Functions.lastRandom(n);
            }
        }
        if (player instanceof Player pl) {
            switch (k) {
                case "player", "player_name" -> { return pl.getName(); }
                case "player_world" -> { return pl.getWorld().getName(); }
                case "player_x" -> { return (double) pl.getLocation().getBlockX(); }
                case "player_y" -> { return (double) pl.getLocation().getBlockY(); }
                case "player_z" -> { return (double) pl.getLocation().getBlockZ(); }
                case "player_uuid" -> { return pl.getUniqueId().toString(); }
                default -> { /* not a native placeholder: PAPI's */ }
            }
        }
        // The volatile field is read once, so a concurrent hook() cannot change it between the
        // null check and the call.
        BiFunction<OfflinePlayer, String, String> expansion = papi;
        if (expansion != null) {
            // PAPI gets the raw text with its percent signs and original case, even for an offline
            // player.
            String out = expansion.apply(player, raw);
            if (out != null) return out;
        }
        return raw; // unresolved: stays visible
    }
}
