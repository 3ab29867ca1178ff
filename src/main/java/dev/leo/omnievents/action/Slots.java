package dev.leo.omnievents.action;

import dev.leo.omnievents.util.Suggest;

import java.util.List;
import java.util.Locale;

/**
 * Casillas por nombre o número del inventario del jugador, con el número crudo
 * de Bukkit:
 *
 * <pre>
 *    HAND / MAIN_HAND     la casilla elegida                (-1)
 *    OFF_HAND / OFFHAND   la otra mano                      (Bukkit: 40)
 *    HELMET / HEAD        casco                             (Bukkit: 39)
 *    CHESTPLATE / CHEST   pecho                             (Bukkit: 38)
 *    LEGGINGS / LEGS      pantalón                          (Bukkit: 37)
 *    BOOTS / FEET         botas                             (Bukkit: 36)
 * </pre>
 *
 * También se acepta un número de 0 a 40.
 */
public final class Slots {

    /** La casilla elegida en la barra ("hand"). */
    public static final int HAND = -1;

    /** Los nombres aceptados — para las sugerencias de error, sin los alias. */
    public static final List<String> NAMES =
            List.of("HAND", "OFF_HAND", "HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS");

    private Slots() {}

    /** La casilla cruda de un nombre o número; si no, un error con las que se esperan. */
    public static int parse(String text) {
        String s = text.trim().toUpperCase(Locale.ROOT);
        switch (s) {
            case "HAND":
            case "MAIN_HAND":
                return HAND;
            case "OFF_HAND":
            case "OFFHAND":
                return 40;
            case "HELMET":
            case "HEAD":
                return 39;
            case "CHESTPLATE":
            case "CHEST":
                return 38;
            case "LEGGINGS":
            case "LEGS":
                return 37;
            case "BOOTS":
            case "FEET":
                return 36;
            default:
                try {
                    int n = Integer.parseInt(s);
                    if (n >= 0 && n <= 40) return n;
                } catch (NumberFormatException ignored) {
                }
        }
        throw new IllegalArgumentException("casilla desconocida '" + text.trim() + "' (usa 0 a 40 o "
                + String.join(", ", NAMES) + ")" + Suggest.hint(s, NAMES));
    }
}
