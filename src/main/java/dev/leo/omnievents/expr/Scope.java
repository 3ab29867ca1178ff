package dev.leo.omnievents.expr;

/** Variable scopes: local, player and global. */
public enum Scope {
    LOCAL("var"), PLAYER("pvar"), GLOBAL("gvar");

    /** Syntax prefix of the scope: {@code var} / {@code pvar} / {@code gvar}. */
    public final String prefix;

    Scope(String prefix) {
        this.prefix = prefix;
    }

    public static Scope byPrefix(String p) {
        for (Scope s : values()) if (s.prefix.equalsIgnoreCase(p)) return s;
        return null;
    }
}
