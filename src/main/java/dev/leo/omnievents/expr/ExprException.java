package dev.leo.omnievents.expr;

/**
 * Error de expresión con la columna en que se produjo, si se conoce.
 */
public class ExprException extends RuntimeException {

    private final int column;

    public ExprException(String message, int column) {
        super(message);
        this.column = column;
    }

    public ExprException(String message) {
        this(message, -1);
    }

    /** Columna en la expresión, o -1 si no aplica. */
    public int column() { return column; }

    @Override
    public String getMessage() {
        return column > 0 ? super.getMessage() + " (columna " + column + ")" : super.getMessage();
    }
}
