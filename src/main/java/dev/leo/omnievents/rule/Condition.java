package dev.leo.omnievents.rule;

import dev.leo.omnievents.action.ActionNode;
import dev.leo.omnievents.expr.EvalContext;
import dev.leo.omnievents.expr.ExprException;
import dev.leo.omnievents.expr.Expression;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Una condición del {@code conditions:}: una expresión suelta o un grupo «al menos N de». */
public sealed interface Condition {
    /** Ruta de la clave (fragmento de seguimiento). */
    String path();

    /** Acciones propias de esta condición al denegar. */
    List<ActionNode> deny();

    /** Texto original, para los informes. */
    String source();

    /** Evalúa la condición. {@code out} recibe el explicado (o null); {@code onError} las fallas de evaluación. */
    boolean test(EvalContext ctx, Consumer<String> out, String indent, boolean full,
            BiConsumer<Single, ExprException> onError);

    /** Una expresión: {@code money >= 500 and pvar.rep >= 10}. */
    record Single(String path, Expression expr, List<ActionNode> deny) implements Condition {
        public String source() {
            return expr.source();
        }

        public boolean test(EvalContext ctx, Consumer<String> out, String indent, boolean full,
                BiConsumer<Single, ExprException> onError) {
            try {
                boolean ok = expr.test(ctx);
                if (out != null) out.accept(indent + (ok ? "✔ " : "✘ ") + expr.explain(ctx));
                return ok;
            } catch (ExprException e) {
                // An evaluation error counts as not met rather than propagating; only
                // ExprException is caught.
                if (onError != null) onError.accept(this, e);
                if (out != null) out.accept(indent + "✘ error en «" + expr.source() + "»: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Se cumple si se cumplen al menos {@code min} de las hijas. Sin {@code full} deja de evaluar en cuanto el
     * resultado ya está decidido; el informe dice cuántas hijas se evaluaron.
     */
    record AnyOf(String path, int min, List<Condition> of, List<ActionNode> deny) implements Condition {
        public String source() {
            var parts = new ArrayList<String>();
            for (var c : of) parts.add(c.source());
            return "al menos " + min + " de [" + String.join(" | ", parts) + "]";
        }

        public boolean test(EvalContext ctx, Consumer<String> out, String indent, boolean full,
                BiConsumer<Single, ExprException> onError) {
            // Child lines are buffered so the group's summary line, known only after the loop,
            // prints above them.
            var lines = out == null ? null : new ArrayList<String>();
            int passed = 0;
            int evaluated = 0;
            // Without full, stops once passed reaches min or the children left can no longer reach
            // it. For example, with min 2 of 4 where the first two pass, evaluated is 2. With min
            // 0 or less, nothing is evaluated and the group passes; with an empty list and min
            // above 0, it fails.
            for (int i = 0; i < of.size() && (full || (passed < min && passed + (of.size() - i) >= min)); i++) {
                evaluated++;
                // Children get four extra spaces so nested groups indent one level deeper.
                if (of.get(i).test(ctx, lines == null ? null : lines::add, indent + "    ", full, onError)) passed++;
            }
            boolean ok = passed >= min;
            if (out != null) {
                out.accept(indent + (ok ? "✔ " : "✘ ") + "al menos " + min + " de " + of.size()
                        + " → se cumplen " + passed + (evaluated < of.size() ? " (de " + evaluated + " evaluadas)" : ""));
                lines.forEach(out);
            }
            return ok;
        }
    }
}
