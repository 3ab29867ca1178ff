package dev.leo.omnievents.text;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Centrado de las lineas de chat.
 *
 * <p>Medimos el ancho en pixeles con una tabla de glifos y anteponemos los
 * espacios necesarios para acercar cada linea al centro. Las caras bold
 * cuentan +1 px por glifo (salvo el espacio).
 */
public final class Centered {

    /** Centro del chat en px. */
    static final int CENTER_PX = 154;
    private static final int SPACE_PX = 4;

    private Centered() {}

    /** Ancho en px ("cara regular") de un glifo. El resto, 5 px. */
    static int glyph(char c) {
        return switch (c) {
            case ' ' -> 3;
            case '!', ':', 'i', 'l', '|', '\'', '.', ',', ';' -> 1;
            case '`' -> 2;
            case 'I', '[', ']', '"' -> 3;
            case 't', 'f', '(', ')', '{', '}', '<', '>', 'k' -> 4;
            case '@', '~' -> 6;
            default -> 5;
        };
    }

    /** Ancho en px de una cadena; {@code bold} añade 1px por glifo (no el espacio). */
    public static int width(String text, boolean bold) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            w += glyph(c) + 1 + (bold && c != ' ' ? 1 : 0);
        }
        return w;
    }

    /** Espacios iniciales para que una linea del ancho dado quede centrada. */
    public static int spaces(int width) {
        int toCompensate = CENTER_PX - width / 2;
        return toCompensate <= 0 ? 0 : toCompensate / SPACE_PX;
    }

    /**
     * Parte {@code message} en lineas visuales (por los saltos de linea) y las
     * centra.
     */
    public static List<Component> lines(Component message) {
        var out = new ArrayList<Line>();
        out.add(new Line());
        walk(message, Style.empty(), out);
        var result = new ArrayList<Component>();
        for (var l : out) {
            Component line = Component.text(" ".repeat(spaces(l.width)));
            for (Component part : l.parts) line = line.append(part);
            result.add(line);
        }
        return result;
    }

    private static final class Line {
        final List<Component> parts = new ArrayList<>();
        int width;
    }

    private static void walk(Component c, Style parent, List<Line> out) {
        Style style = c.style().merge(parent, Style.Merge.Strategy.IF_ABSENT_ON_TARGET);
        boolean bold = style.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE;
        // Los hijos se recorren aparte (caminar el componente plano también los
        // añadiría y el texto saldría duplicado).
        Component self = c.children(List.of()).style(style);
        if (c instanceof TextComponent t) {
            String[] pieces = t.content().split("\n", -1);
            for (int i = 0; i < pieces.length; i++) {
                if (i > 0) out.add(new Line()); // el salto de linea abre fila
                if (pieces[i].isEmpty()) continue;
                Line cur = out.get(out.size() - 1);
                cur.parts.add(((TextComponent) self).content(pieces[i]));
                cur.width += width(pieces[i], bold);
            }
        } else {
            // Fragmento que no es texto: no se puede medir, se aproxima con un
            // ancho fijo.
            Line cur = out.get(out.size() - 1);
            cur.parts.add(self);
            cur.width += 6;
        }
        for (Component child : c.children()) walk(child, style, out);
    }

}
