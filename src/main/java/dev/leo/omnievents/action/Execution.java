package dev.leo.omnievents.action;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.debug.Trace;
import dev.leo.omnievents.expr.ExprException;
import dev.leo.omnievents.rule.Rule;
import dev.leo.omnievents.rule.RuleManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** Una ejecución en curso: pila de marcos explícita para poder pausar en acciones
 *  no asíncronas (pasando al hilo principal) y en delay. */
public final class Execution {

    /** Marcador: el paso ha empujado un marco nuevo y hay que volver a pedir el siguiente. */
    public static final Object PUSHED = new Object();

    public interface Frame {
        /** Siguiente nodo a ejecutar, null si terminó, o PUSHED si empujó. */
        Object step(Execution ex);
    }

    private final OmniEvents plugin;
    private final Rule rule;
    private final int depth;
    private final Deque<Frame> stack = new ArrayDeque<>();
    private final Trace trace;
    private final boolean ownsTrace;
    private final boolean sampled;     // se está perfilando esta ejecución
    private final Sandbox sandbox;
    private ActionNode pending;
    private ExecContext pendingCtx;
    private boolean stopped;
    private boolean finished;
    private int iterations;
    public Execution(OmniEvents plugin, Rule rule, int depth, Trace trace,
                     boolean ownsTrace, boolean sampled) {
        this(plugin, rule, depth, trace, ownsTrace, sampled, null);
    }

    /** Ejecución de una prueba de reglas. */
    public Execution(Sandbox sandbox, Rule rule, int depth,
                     Trace trace) {
        this(null, rule, depth, trace, false, false, sandbox);
    }

    private Execution(OmniEvents plugin, Rule rule, int depth, Trace trace,
                      boolean ownsTrace, boolean sampled, Sandbox sandbox) {
        this.sandbox = sandbox;
        this.ownsTrace = ownsTrace;
        this.sampled = sampled;
        this.plugin = plugin;
        this.rule = rule;
        this.depth = depth;
        this.trace = trace;
    }

    public OmniEvents plugin() {
        return plugin;
    }

    public Rule rule() {
        return rule;
    }

    public int depth() {
        return depth;
    }

    public Trace traceObj() {
        return trace;
    }

    /** ¿Es una simulación? */
    public boolean simulating() {
        return trace != null && trace.simulation();
    }

    /** Ejecución de una prueba de reglas (con sandbox). */
    public boolean testing() {
        return sandbox != null;
    }

    public Sandbox sandbox() {
        return sandbox;
    }

    public void trace(String line) {
        if (trace != null) {
            trace.add(line);
        }
    }

    private Runnable onFinish;
    private Runnable revertUsage;

    public void onFinish(Runnable r) {
        this.onFinish = r;
    }

    /** Enganche de no_cooldown: revierte el uso contado y el enfriamiento al cancelar el uso. */
    public void revertUsage(Runnable r) {
        this.revertUsage = r;
    }

    public void cancelUsage() {
        if (revertUsage != null) {
            revertUsage.run();
            revertUsage = null;
            trace("  no_cooldown: no cuenta el uso ni el enfriamiento");
        }
    }

    public void stop() {
        this.stopped = true;
    }

    public boolean finished() {
        return finished;
    }

    public void countIteration() {
        int max = sandbox != null ? sandbox.maxLoops() : plugin.settings().maxLoopIterations();
        if (sandbox != null) sandbox.step();
        if (++iterations > max) {
            throw new ActionException("se pasó el tope de " + max
                    + " iteraciones (expressions.max-loop-iterations): ¿un while que nunca termina?");
        }
    }

    /** Empuja un bloque para ejecutarse en orden. */
    public void pushBlock(List<ActionNode> nodes, ExecContext ctx) {
        if (nodes == null || nodes.isEmpty()) return;
        stack.push(new BlockFrame(nodes, ctx));
    }

    public void push(Frame f) {
        stack.push(f);
    }

    private final class BlockFrame implements Frame {
        private final List<ActionNode> nodes;
        private final ExecContext ctx;
        private int i;

        BlockFrame(List<ActionNode> nodes, ExecContext ctx) {
            this.nodes = nodes;
            this.ctx = ctx;
        }

        @Override
        public Object step(Execution ex) {
            if (i >= nodes.size()) return null;
            pendingCtx = ctx;
            return nodes.get(i++);
        }
    }

    /** Marco de bucle genérico: next recibe el índice y devuelve el contexto
     *  del cuerpo (null=terminó); el cuerpo corre como bloque con ese contexto. */
    public Frame loop(List<ActionNode> body,
                      Function<Integer, ExecContext> next) {
        return new Frame() {
            private int i;

            @Override
            public Object step(Execution ex) {
                ExecContext c = next.apply(i);
                if (c == null) return null;
                i++;
                countIteration();
                pushBlock(body, c);
                return PUSHED;
            }
        };
    }

    /** Arranca la ejecución de un bloque. */
    public void start(List<ActionNode> nodes, ExecContext ctx) {
        Player p = sandbox == null ? ctx.playerOrNull() : null;
        this.playerId = p == null ? null : p.getUniqueId();
        pushBlock(nodes, ctx);
        resume();
    }

    /** Avanza hasta terminar o hasta pasar al hilo principal / esperar un delay. */
    public void resume() {
        if (sandbox == null && !plugin.isEnabled() && !plugin.disabling()) {
            // el plugin se apagó durante un delay: terminar sin tocar la API
            finish();
            return;
        }
        while (!stopped) {
            ActionNode node;
            ExecContext ctx;
            if (pending != null) {
                node = pending;
                ctx = pendingCtx;
                pending = null;
            } else {
                Frame f = stack.peek();
                if (f == null) break;
                Object s;
                try {
                    s = f.step(this);
                } catch (RuntimeException e) {
                    fail(null, e);
                    stopped = true;
                    break;
                }
                if (s == null) {
                    stack.pop();
                    continue;
                }
                if (s == PUSHED) continue;
                node = (ActionNode) s;
                ctx = pendingCtx;
            }
            // si la acción necesita el hilo principal y estamos asíncronos, cambiar
            if (sandbox != null) {
                try {
                    sandbox.step();
                } catch (ActionException e) {
                    fail(node, e);
                    stopped = true;   // tope de pasos de la prueba: corta limpio
                    break;
                }
            } else if (!Bukkit.isPrimaryThread() && !node.asyncSafe()) {
                pending = node;
                pendingCtx = ctx;
                trace("  » pasa al hilo principal para '" + node.type() + "'");
                Bukkit.getScheduler().runTask(plugin, this::resume);
                return;
            }
            long t0 = sampled ? System.nanoTime() : 0;
            long wait;
            try {
                wait = node.execute(ctx, this);
            } catch (ActionException | ExprException e) {
                fail(node, e);
                continue;
            } catch (RuntimeException e) {
                // error no previsto de una acción: no debe tirar el plugin para el resto
                fail(node, e);
                if (sandbox == null) plugin.getLogger().log(Level.WARNING, "Detalle del error", e);
                continue;
            }
            if (sampled && rule != null) {
                plugin.profiler().recordPart(rule.name(), rule.trigger().name(),
                        rule.trigger().async(), RuleManager.part(rule, node.path()),
                        System.nanoTime() - t0);
            }
            if (wait > 0 && !stopped) {
                if (simulating() || testing()) {
                    // en pruebas y simulaciones no se espera; se deja constancia
                    trace("    (espera " + wait + " ticks: en la " + (testing() ? "prueba" : "simulación")
                            + " no se espera)");
                    continue;
                }
                // pausar: reanudar en el siguiente paso al acabar el delay
                if (plugin.disabling()) {
                    // el servidor se está apagando: no se programa la espera
                    trace("  delay ignorado: el servidor se está apagando");
                    continue;
                }
                waitTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    waitTask = null;
                    plugin.rules().waiting(this, false);
                    resume();
                }, wait);
                plugin.rules().waiting(this, true);
                return;
            }
        }
        finish();
    }

    private UUID playerId;
    private BukkitTask waitTask;

    public UUID playerId() {
        return playerId;
    }

    /** Corta una ejecución esperando su delay (/omni interrupt). */
    public boolean interrupt() {
        if (waitTask != null && !finished) {
            waitTask.cancel();
            waitTask = null;
            stopped = true;
            trace("  ✘ interrumpida (/omni interrupt)");
            finish();
            return true;
        }
        return false;
    }

    private void fail(ActionNode node, RuntimeException e) {
        String where = "regla '" + (rule == null ? "?" : rule.name()) + "'"
                + (node == null ? "" : ", " + node.path() + " (" + node.type() + ")");
        String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        trace("  ✘ " + (node == null ? "" : node.type() + ": ") + msg);
        if (sandbox != null) {
            sandbox.error((node == null ? "" : node.path() + " (" + node.type() + "): ") + msg);
            if (e instanceof ActionException ae && ae.getMessage() != null
                    && ae.getMessage().contains("tope")) stopped = true;
            return;
        }
        plugin.getLogger().warning("Error en " + where + ": " + msg);
        if (rule != null) rule.stats().error();
        if (e instanceof ActionException ae && ae.getMessage() != null
                && ae.getMessage().contains("tope")) stopped = true;
    }

    private void finish() {
        if (finished) return;
        finished = true;
        if (trace != null && ownsTrace) plugin.debugger().flush(trace);
        if (onFinish != null) onFinish.run();
    }
}
