package dev.leo.omnievents.action;

import java.util.function.Consumer;

/** Lo que corre un nodo: devuelve los ticks que hay que esperar antes de seguir (0: sigue ya). */
@FunctionalInterface
public interface Action {

    long run(ExecContext ctx, Execution exec);

    /** ¿Puede correr fuera del hilo principal? */
    default boolean asyncSafe() {
        return false;
    }

    /** Una acción que hace algo con el contexto y no espera. */
    static Action of(Consumer<ExecContext> body) {
        return (ctx, exec) -> {
            body.accept(ctx);
            return 0;
        };
    }

    /** La misma acción, que puede correr fuera del hilo principal. */
    static Action safe(Action a) {
        return new Action() {
            @Override
            public long run(ExecContext ctx, Execution exec) {
                return a.run(ctx, exec);
            }

            @Override
            public boolean asyncSafe() {
                return true;
            }
        };
    }
}
