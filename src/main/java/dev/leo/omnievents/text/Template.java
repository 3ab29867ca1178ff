package dev.leo.omnievents.text;

import dev.leo.omnievents.expr.EvalContext;
import dev.leo.omnievents.expr.ExprException;
import dev.leo.omnievents.expr.Expression;
import dev.leo.omnievents.expr.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Plantilla compilada de un subcampo de texto: mezcla de texto literal y
 * expresiones {@code {...}} precompiladas.
 *
 * <p>Reglas:
 * <ul>
 *   <li>{@code {}} delimita una expresión. Para un '{' literal: {@code \{}.</li>
 *   <li>Las expresiones se compilan UNA vez al compilar la plantilla:
 *       renderizarla no parsea el DSL en caliente.</li>
 *   <li>Cada expresión se renderiza según el DESTINO ({@link Mode}): en un
 *       comando se sanea, en un mensaje se escapan sus tags MiniMessage (un
 *       nombre con {@code <rainbow>} no formatea nada).</li>
 * </ul>
 */
public final class Template {

    public enum Mode {
        /** Pieza de un mensaje: los tags MiniMessage de los valores se escapan. */
        MESSAGE,
        /** Pieza de un comando: se sanea (§, saltos de línea, NUL) sin escapar. */
        COMMAND,
        /** Tal cual. */
        RAW
    }

    private sealed interface Part permits Lit, Expr {}

    /** Texto literal; si trae {@code %placeholder%} se resuelve en render. */
    private record Lit(String text, boolean hasPlaceholders) implements Part {}

    private record Expr(Expression expr) implements Part {}

    private static final Pattern PLACEHOLDER = Pattern.compile("%[A-Za-z0-9_:{}.\\-#]+%");

    private final String source;
    private final List<Part> parts;

    private Template(String source, List<Part> parts) {
        this.source = source;
        this.parts = parts;
    }

    /**
     * Compila la plantilla. Los errores de forma (una expresión mal escrita, un
     * {@code {} sin cerrar) se detectan aquí.
     *
     * @throws ExprException con la posición dentro del texto
     */
    public static Template compile(String src) {
        if (src == null) src = "";
        List<Part> parts = new ArrayList<>();
        StringBuilder lit = new StringBuilder();
        for (int i = 0; i < src.length(); ) {
            char c = src.charAt(i);
            if (c == '\\' && i + 1 < src.length() && (src.charAt(i + 1) == '{' || src.charAt(i + 1) == '}')) {
                lit.append(src.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '{') {
                int end = closing(src, i);
                if (end < 0) {
                    throw new ExprException("Falta '}' para cerrar la expresión que empieza aquí", i + 1);
                }
                String inner = src.substring(i + 1, end).trim();
                if (lit.length() > 0) {
                    parts.add(lit(lit.toString()));
                    lit.setLength(0);
                }
                try {
                    parts.add(new Expr(Expression.compile(inner)));
                } catch (ExprException e) {
                    throw new ExprException("En {" + inner + "}: " + e.getMessage(), i + 1);
                }
                i = end + 1;
            } else {
                lit.append(c);
                i++;
            }
        }
        if (lit.length() > 0) parts.add(lit(lit.toString()));
        return new Template(src, List.copyOf(parts));
    }

    private static Lit lit(String s) {
        return new Lit(s, PLACEHOLDER.matcher(s).find());
    }

    /**
     * Índice del '}' que cierra el '{' de {@code open}, respetando literales y
     * su escape ({@code \'} no cierra). -1 si no hay cierre.
     */
    private static int closing(String s, int open) {
        int depth = 0;
        char quote = 0;
        for (int j = open; j < s.length(); j++) {
            char c = s.charAt(j);
            if (quote != 0) {
                if (c == '\\') j++;
                else if (c == quote) quote = 0;
                continue;
            }
            if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return j;
            }
        }
        return -1;
    }

    /** Texto original. */
    public String source() {
        return source;
    }

    /** {@code true} si el render no necesita contexto (ni expresiones ni %placeholders%). */
    public boolean isConstant() {
        for (Part p : parts) {
            if (p instanceof Expr) return false;
            if (p instanceof Lit l && l.hasPlaceholders()) return false;
        }
        return true;
    }

    /** Expresiones de la plantilla. */
    public List<Expression> expressions() {
        List<Expression> out = new ArrayList<>();
        for (Part p : parts) if (p instanceof Expr e) out.add(e.expr());
        return out;
    }

    /**
     * Renderiza la plantilla. Cada expresión se evalúa y su resultado se
     * formatea según {@code mode}. Los literales resuelven sus %placeholders%
     * y, en modo mensaje, se convierten de legacy a MiniMessage.
     */
    public String render(EvalContext ctx, Mode mode) {
        StringBuilder sb = new StringBuilder();
        for (Part p : parts) {
            if (p instanceof Lit l) {
                String text = l.hasPlaceholders() && ctx != null ? placeholders(l.text(), ctx) : l.text();
                sb.append(mode == Mode.MESSAGE ? TextFormat.legacyToMini(text) : text);
            } else if (p instanceof Expr e) {
                String v = Values.str(e.expr().eval(ctx));
                sb.append(switch (mode) {
                    case MESSAGE -> TextFormat.escapeForMessage(v);
                    case COMMAND -> TextFormat.sanitizeForCommand(v);
                    case RAW -> v;
                });
            }
        }
        return sb.toString();
    }

    /** Plantilla → componente Adventure (atajo para los consumidores de mensajes). */
    public Component component(EvalContext ctx) {
        return MiniMessage.miniMessage().deserialize(render(ctx, Mode.MESSAGE));
    }

    private static String placeholders(String text, EvalContext ctx) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object v = ctx.placeholder(m.group(), null);
            m.appendReplacement(sb, Matcher.quoteReplacement(Values.str(v)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        return source;
    }
}
