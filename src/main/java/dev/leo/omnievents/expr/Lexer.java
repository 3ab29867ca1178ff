/*
 * Turns expression source into tokens in one left-to-right pass. Whitespace produces no token. An
 * unclosed quote, or a character that is not a bracket, punctuation or listed operator, throws
 * ExprException with a 1-based column. The first character picks each branch, but two branches
 * also look back at tokens already emitted. A name after a scope-prefix identifier and a dot may
 * contain hyphens. A '%' becomes a placeholder only where a value may start.
 */
package dev.leo.omnievents.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * Divide una expresión en tokens. Las posiciones son columnas desde 1; el
 * último token es siempre EOF. Las palabras ({@code and}, {@code in},
 * {@code contains}, {@code true}…) salen como IDENT y el parser las interpreta.
 */
public final class Lexer {

    /** Operadores de símbolos, los largos primero. */
    private static final String[] OPS = {"!~=", "==", "!=", "~=", "<=", ">=", "&&", "||",
            "+", "-", "*", "/", "%", "<", ">", "!"};

    private Lexer() {}

    public static List<Token> tokenize(String src) {
        List<Token> out = new ArrayList<>();
        int n = src.length();
        int i = 0;
        while (i < n) {
            char c = src.charAt(i);
            // start is kept to report the column start + 1. end is set only inside the placeholder
            // test.
            int start = i, end;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (isDigit(c)) {
                while (i < n && isDigit(src.charAt(i))) i++;
                // A fraction needs a digit after the dot, so "1.5" is one NUMBER, while "3." gives
                // NUMBER 3 and then DOT. A leading minus is a separate OP token.
                if (i + 1 < n && src.charAt(i) == '.' && isDigit(src.charAt(i + 1))) {
                    i++;
                    while (i < n && isDigit(src.charAt(i))) i++;
                }
                String t = src.substring(start, i);
                out.add(new Token(Token.Type.NUMBER, t, Double.parseDouble(t), start + 1));
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; ; i++) {
                    // The column points at the opening quote, not at the end of the input.
                    if (i >= n) throw new ExprException("Texto sin cerrar (falta la comilla " + c + " del final)", start + 1);
                    char d = src.charAt(i);
                    if (d == c) break;
                    if (d == '\\' && i + 1 < n) {
                        char e = src.charAt(++i);
                        switch (e) {
                            case 'n' -> sb.append('\n');
                            case 't' -> sb.append('\t');
                            case '\\', '\'', '"' -> sb.append(e);
                            default -> sb.append('\\').append(e); // \d de una regex queda igual
                        }
                    } else {
                        sb.append(d);
                    }
                }
                i++;
                // The token text keeps the quotes and the raw escapes, and the value holds the
                // decoded string.
                out.add(new Token(Token.Type.STRING, src.substring(start, i), sb.toString(), start + 1));
            } else if (Character.isLetter(c) || c == '_') {
                // tras var./pvar./gvar. el nombre admite '-' entre letras (pvar.mi-var)
                boolean var = out.size() >= 2 && out.get(out.size() - 1).type() == Token.Type.DOT
                        && out.get(out.size() - 2).type() == Token.Type.IDENT
                        && Scope.byPrefix(out.get(out.size() - 2).text()) != null;
                // A hyphen is taken only when a letter or underscore follows it. So "pvar.a-1"
                // stops at "a", and without a prefix "x-y" lexes as x, -, y.
                while (i < n && (isWord(src.charAt(i)) || var && src.charAt(i) == '-'
                        && i + 1 < n && (Character.isLetter(src.charAt(i + 1)) || src.charAt(i + 1) == '_'))) i++;
                String t = src.substring(start, i);
                out.add(new Token(Token.Type.IDENT, t, null, start + 1));
            } else if (c == '%' && placeholderAllowed(out) && (end = placeholderEnd(src, i)) > 0) {
                i = end;
                String t = src.substring(start, i);
                out.add(new Token(Token.Type.PLACEHOLDER, t, null, start + 1));
            } else {
                Token.Type type = switch (c) {
                    case '(' -> Token.Type.LPAREN;
                    case ')' -> Token.Type.RPAREN;
                    case '[' -> Token.Type.LBRACK;
                    case ']' -> Token.Type.RBRACK;
                    case ',' -> Token.Type.COMMA;
                    case '.' -> Token.Type.DOT;
                    case '?' -> Token.Type.QUESTION;
                    case ':' -> Token.Type.COLON;
                    default -> Token.Type.OP;
                };
                // op returns null when no entry of OPS starts here, e.g. a lone '=', '&', '|' or
                // '@'.
                String t = type != Token.Type.OP ? String.valueOf(c) : op(src, i);
                if (t == null) {
                    String hint = c == '=' ? " (para comparar usa ==)" : c == '&' ? " (usa &&)"
                            : c == '|' ? " (usa ||)" : "";
                    throw new ExprException("Carácter inesperado '" + c + "'" + hint, start + 1);
                }
                // Advances by the matched length, so "!~=" consumes three characters.
                i += t.length();
                out.add(new Token(type, t, null, start + 1));
            }
        }
        // EOF has empty text and the column one past the last character.
        out.add(new Token(Token.Type.EOF, "", null, n + 1));
        return out;
    }

    private static String op(String src, int i) {
        // Order decides the match: "a!~=b" yields "!~=" only because it is tried before "!=" and
        // "!".
        for (String o : OPS) if (src.startsWith(o, i)) return o;
        return null;
    }

    /**
     * Un '%' abre un placeholder donde se espera un valor: al principio, tras un
     * operador, un paréntesis o una palabra clave ({@code x in %lista%}). Tras un
     * valor es el módulo.
     */
    private static boolean placeholderAllowed(List<Token> out) {
        if (out.isEmpty()) return true;
        Token t = out.get(out.size() - 1);
        return switch (t.type()) {
            // After a value, '%' is modulo: "a %b%" lexes as a, %, b, %.
            case NUMBER, STRING, PLACEHOLDER, RPAREN, RBRACK -> false;
            // An identifier counts as an operator word when Node.Op.byWord knows it or it is and,
            // or, not in any case. Any other identifier is a value.
            case IDENT -> Node.Op.byWord(t.text()) != null
                    || t.text().equalsIgnoreCase("and") || t.text().equalsIgnoreCase("or")
                    || t.text().equalsIgnoreCase("not");
            // Covers OP, opening brackets, COMMA, DOT, QUESTION and COLON.
            default -> true;
        };
    }

    /** Fin (exclusivo) de {@code %nombre%} que empieza en {@code i}, o -1: sin espacios ni comillas. */
    private static int placeholderEnd(String src, int i) {
        for (int j = i + 1; j < src.length(); j++) {
            char c = src.charAt(j);
            // "%%" gives -1, so an empty name is no placeholder. For "%a%" at 0 it returns 3.
            if (c == '%') return j > i + 1 ? j + 1 : -1;
            // A space or a quote ends the attempt, so "% 2" stays modulo.
            if (Character.isWhitespace(c) || c == '\'' || c == '"') return -1;
        }
        return -1;
    }

    private static boolean isDigit(char c) {
        // Only ASCII digits, unlike Character.isDigit.
        return c >= '0' && c <= '9';
    }

    private static boolean isWord(char c) {
        // Letters and digits are Unicode here, while numbers accept only ASCII digits.
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
