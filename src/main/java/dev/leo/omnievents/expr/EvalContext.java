package dev.leo.omnievents.expr;

import java.util.Set;

/**
 * Contrato que el evaluador le pide al contexto que lo ejecuta; desacopla el
 * DSL de Bukkit.
 */
public interface EvalContext {

    /** Resuelve una raíz por nombre. */
    Object resolve(String name);

    /** Nombres de raíz válidos (para errores). */
    default Set<String> roots() { return Set.of(); }

    /** Lee variable de un ámbito. Por defecto no hay ninguna: null. */
    default Object getVar(Scope scope, String name) {
        return null;
    }

    /** Reenvía un placeholder al motor externo; sin motor, lo devuelve tal cual. */
    default Object placeholder(String raw, Object player) { return raw; }

    /** Jugador del contexto; por defecto la raíz "player". */
    default Object player() { return resolve("player"); }

    /** Centinela "no es un objeto rico". */
    Object NOT_OBJECT = new Object();

    /** Variable de un objeto rico; NOT_OBJECT si target no es un objeto. */
    default Object objectVar(Object target, String name) { return NOT_OBJECT; }

    /** Servicio nombrado. Por defecto null. */
    default Object service(String name, Object... args) { return null; }
}
