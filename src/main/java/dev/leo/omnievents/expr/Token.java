/*
 * Immutable token record holding a kind, its text, an optional value and a position, with helpers
 * that test kind and text together.
 */
package dev.leo.omnievents.expr;

public record Token(Token.Type type, String text, Object value, int pos) {
    public enum Type {
        NUMBER, STRING, IDENT, PLACEHOLDER, OP, LPAREN, RPAREN, LBRACK, RBRACK, COMMA, DOT, QUESTION, COLON, EOF
    }

    /**
     * Text is compared ignoring case, so a call like is(IDENT, "and") also matches "AND".
     */
    public boolean is(Type t, String s) {
        return type == t && text.equalsIgnoreCase(s);
    }

    /**
     * Unlike is, the operator text must match exactly, including case.
     */
    public boolean isOp(String s) {
        return type == Type.OP && text.equals(s);
    }
}
