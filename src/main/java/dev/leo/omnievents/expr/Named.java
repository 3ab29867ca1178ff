package dev.leo.omnievents.expr;

/**
 * Valor con un nombre; como texto se muestra el nombre.
 */
public record Named(String name, Object raw) {

    @Override
    public String toString() {
        return name;
    }
}
