package dev.leo.omnievents.action;

/** Error al correr una acción: la ejecución lo informa y sigue con la siguiente. */
public final class ActionException extends RuntimeException {

    public ActionException(String message) {
        super(message);
    }
}
