package dev.leo.omnievents.debug;

/**
 * Presupuesto de tiempo de una regla: promedio de los últimos disparos tras un
 * calentamiento (los primeros disparos, con el JIT frío, no cuentan).
 */
public final class Budget {

    /** Disparos que se descartan al principio. */
    static final int WARMUP = 20;
    /** Disparos que entran en el promedio reciente. */
    static final int WINDOW = 20;

    private final long[] recent = new long[WINDOW];
    private long fires;
    private long sum;
    private long lastWarn = Long.MIN_VALUE;

    /**
     * Anota un disparo. true si hay que avisar: ya calentó, el promedio
     * reciente pasa de {@code budgetNanos} y el último aviso tiene al menos
     * {@code warnEveryMs}.
     */
    public synchronized boolean record(long nanos, long budgetNanos, long nowMillis, long warnEveryMs) {
        long k = fires++ - WARMUP;
        if (k < 0) return false;
        int slot = (int) (k % WINDOW);
        sum += nanos - recent[slot];
        recent[slot] = nanos;
        if (warmingUp() || sum <= budgetNanos * WINDOW) return false;
        if (lastWarn != Long.MIN_VALUE && nowMillis - lastWarn < warnEveryMs) return false;
        lastWarn = nowMillis;
        return true;
    }

    /** Promedio reciente en ms (0 sin disparos medidos). */
    public synchronized double recentMillis() {
        long n = Math.min(WINDOW, Math.max(0, fires - WARMUP));
        return n == 0 ? 0 : sum / (double) n / 1e6;
    }

    /** true mientras no haya una ventana completa de disparos medidos. */
    public synchronized boolean warmingUp() {
        return fires < WARMUP + WINDOW;
    }

    public synchronized long fires() {
        return fires;
    }
}
