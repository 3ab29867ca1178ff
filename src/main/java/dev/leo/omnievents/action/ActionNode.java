package dev.leo.omnievents.action;

import dev.leo.omnievents.expr.Expression;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.text.Template;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Entity;

/**
 * Una acción compilada de una lista, con sus modificadores: {@code when} (se salta
 * si no se cumple), {@code chance} (porcentaje) y {@code to}/{@code where} (corre
 * una vez por destinatario, que pasa a ser player; el original queda en source).
 */
public final class ActionNode {

    /** Los efectos que una prueba cuenta como comandos ({@code commands:}). */
    public static final Set<String> COMMANDS = Set.of("console", "command");

    /** Las acciones que en una prueba corren contra el sandbox (además de las de flujo). */
    private static final Set<String> SANDBOXED = Set.of("set", "unset", "call", "cancel", "give_money", "take_money");

    private final String type;
    private final String path;
    private final Action action;
    private final boolean flow;
    private final String text;
    private final Template shown;
    private final Expression when;
    private final double chance;
    private final TargetSpec to;
    private final Expression where;

    ActionNode(String type, String path, Action action, boolean flow, String text, Template shown,
               Expression when, double chance, TargetSpec to, Expression where) {
        this.type = type;
        this.path = path;
        this.action = action;
        this.flow = flow;
        this.text = text;
        this.shown = shown;
        this.when = when;
        this.chance = chance;
        this.to = to;
        this.where = where;
    }

    /** El nombre canónico de la acción (sin alias). */
    public String type() {
        return type;
    }

    /** Dónde está escrita: {@code regla.actions[2]}, {@code regla.actions[0].then[1]}… */
    public String path() {
        return path;
    }

    /** ¿Puede correr fuera del hilo principal? Con {@code to}, nunca. */
    public boolean asyncSafe() {
        return action.asyncSafe() && to == null;
    }

    /** Corre la acción con sus modificadores; devuelve los ticks a esperar. */
    public long execute(ExecContext ctx, Execution exec) {
        if (when != null && !when.test(ctx)) {
            if (exec.traceObj() != null) exec.trace("    ✘ " + type + ": when " + when.explain(ctx));
            return 0;
        }
        if (chance >= 0) {
            double r = (exec.testing() ? exec.sandbox().random().nextDouble()
                    : ThreadLocalRandom.current().nextDouble()) * 100;
            if (r >= chance) {
                exec.trace("    ✘ " + type + ": no salió su " + Values.formatNumber(chance) + "%");
                return 0;
            }
        }
        if (exec.testing() || exec.simulating()) {
            // En una prueba o una simulación no se toca nada real: lo demás queda anotado.
            boolean runs = flow || (exec.testing() ? SANDBOXED.contains(type) : type.equals("call"));
            if (!flow) {
                String t = shown == null ? text : shown.render(ctx, Template.Mode.RAW);
                // give_money y take_money anotan su efecto ellas mismas.
                if (exec.testing() && !type.endsWith("_money")) exec.sandbox().effect(type, path, t);
                if (!runs || to != null)
                    exec.trace("    " + type + (t.isEmpty() ? "" : ": " + t) + (exec.testing()
                            ? (to == null ? "" : " (to " + to + ": una vez, sin destinatarios reales)")
                            : (to == null ? "" : " → " + to) + (runs ? "" : " (no se aplica)")));
            }
            return runs ? action.run(ctx, exec) : 0;
        }
        if (to == null) return action.run(ctx, exec);
        Object source = ctx.subject();
        int n = 0;
        for (Entity e : to.resolve(ctx)) {
            Map<String, Object> b = new HashMap<>();
            b.put("player", e);
            b.put("source", source);
            ExecContext c = ctx.child(b);
            if (where != null && !where.test(c)) continue;
            action.run(c, exec);
            n++;
        }
        exec.trace("    " + type + " → " + to + ": " + n + (n == 1 ? " destinatario" : " destinatarios"));
        return 0;
    }
}
