package dev.leo.omnievents.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * MiniMessage + compatibilidad con las secuencias clásicas de Minecraft.
 *
 * <p>El texto se escribe como {@code <gradient:#f00:#00f>Hola</gradient>}
 * o {@code <#ff8800><bold>Oferta</bold></#ff8800>}, pero también se aceptan
 * {@code &aVerde &l{player}} o {@code §c¡ERROR!}. Por eso preprocesamos:
 *
 * <ul>
 *   <li>{@code &0-&f}, {@code &k-&o}, {@code &r} y sus equivalentes con
 *       {@code §} se traducen a etiquetas MiniMessage.</li>
 *   <li>{@code &#ff8800} se traduce a &lt;#ff8800&gt;.</li>
 *   <li>{@code &x&f&f&8&8&0&0} (formato hex de Bukkit) también.</li>
 *   <li>Los '&' que no forman un código válido se dejan tal cual:
 *       {@code &q} no cambia.</li>
 * </ul>
 *
 * <p>Los resultados de las expresiones se insertan ESCAPANDO los tags
 * ({@code <rainbow>} dentro de un nombre no debe formatear nada); para colores
 * deliberados se puede usar &lt;…&gt; de forma explícita en la plantilla.
 */
public final class TextFormat {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** &#rrggbb y §#rrggbb. */
    private static final Pattern HEX = Pattern.compile("[&§]#([0-9a-fA-F]{6})");
    /** Formato hex de Bukkit: &x&r&r&g&g&b&b. */
    private static final Pattern BUKKIT_HEX = Pattern.compile("[&§]x((?:[&§][0-9a-fA-F]){6})");
    /** Códigos legacy de una letra. */
    private static final Pattern CODE = Pattern.compile("[&§]([0-9a-fk-orA-FK-OR])");

    private TextFormat() {}

    /** Texto MiniMessage+legacy → componente Adventure. */
    public static Component parse(String miniWithLegacy) {
        return MM.deserialize(legacyToMini(miniWithLegacy));
    }

    /** Solo la conversión de legacy a MiniMessage. */
    public static String legacyToMini(String s) {
        // Input without '&' or '§' is returned unchanged, so plain MiniMessage text skips all
        // three passes. Null input throws.
        if (s.indexOf('&') < 0 && s.indexOf('§') < 0) return s;

        // 1) formato hex de Bukkit (&x&f&f&0&0&0&0)
        Matcher bx = BUKKIT_HEX.matcher(s);
        StringBuilder sb = new StringBuilder();
        // This must run before the single-letter pass, otherwise each "&f" inside "&x&f&f&8&8&0&0"
        // would become a color tag. Here that input becomes "<reset><#ff8800>".
        while (bx.find()) {
            String hex = bx.group(1).replaceAll("[&§]", "");
            bx.appendReplacement(sb, Matcher.quoteReplacement("<reset><#" + hex + ">"));
        }
        bx.appendTail(sb);
        s = sb.toString();

        // 2) &#rrggbb
        s = HEX.matcher(s).replaceAll("<reset><#$1>");

        // 3) códigos de una letra
        Matcher m = CODE.matcher(s);
        sb = new StringBuilder();
        while (m.find()) {
            // Lowercasing makes "&A" and "&a" produce the same tag.
            m.appendReplacement(sb, Matcher.quoteReplacement(tag(Character.toLowerCase(m.group(1).charAt(0)))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String tag(char c) {
        // Color codes emit <reset> first, so bold or italic set before a color is cleared.
        // Decoration codes add to the current style without resetting.
        return switch (c) {
            case '0' -> "<reset><black>";
            case '1' -> "<reset><dark_blue>";
            case '2' -> "<reset><dark_green>";
            case '3' -> "<reset><dark_aqua>";
            case '4' -> "<reset><dark_red>";
            case '5' -> "<reset><dark_purple>";
            case '6' -> "<reset><gold>";
            case '7' -> "<reset><gray>";
            case '8' -> "<reset><dark_gray>";
            case '9' -> "<reset><blue>";
            case 'a' -> "<reset><green>";
            case 'b' -> "<reset><aqua>";
            case 'c' -> "<reset><red>";
            case 'd' -> "<reset><light_purple>";
            case 'e' -> "<reset><yellow>";
            case 'f' -> "<reset><white>";
            case 'k' -> "<obfuscated>";
            case 'l' -> "<bold>";
            case 'm' -> "<strikethrough>";
            case 'n' -> "<underlined>";
            case 'o' -> "<italic>";
            case 'r' -> "<reset>";
            default -> "<reset>";
        };
    }

    /**
     * Escapa el resultado de una expresión antes de meterlo en una plantilla:
     * los '§' pasan a '&' y los {@code <tag>} que contenga se convierten en
     * literales — sin esto un texto de usuario podría formatear el mensaje.
     * El resultado va a MiniMessage sin {@link #parse}: sus '&' volverían a ser códigos.
     */
    public static String escapeForMessage(String untrusted) {
        return MM.escapeTags(untrusted.replace("§", "&"));
    }

    /**
     * Sanea un valor antes de meterlo en un comando: los saltos de línea pasan
     * a espacios y se quitan los '§' y los NUL.
     */
    public static String sanitizeForCommand(String untrusted) {
        // CR and LF are replaced separately, so "\r\n" becomes two spaces.
        return untrusted.replace("\r", " ").replace("\n", " ").replace("§", "").replace("\0", "");
    }

    /** Texto plano (sin ningún color). */
    public static String plain(String s) {
        // The input goes through parse, so legacy codes are stripped as well: "&aHola" gives
        // "Hola".
        return PlainTextComponentSerializer.plainText().serialize(parse(s));
    }
}
