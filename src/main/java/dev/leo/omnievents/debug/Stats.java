/*
 * Counts a rule's fires, passes and errors and accumulates fire durations in lock-free adders that
 * any thread may update. Each read sums the adders at call time, so a read made while other
 * threads write can mix older and newer values.
 */
package dev.leo.omnievents.debug;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/** Contadores de una regla: disparos, aciertos, errores y tiempos. Seguros entre hilos. */
public final class Stats {

    private final LongAdder fired = new LongAdder();
    private final LongAdder passed = new LongAdder();
    private final LongAdder errors = new LongAdder();
    private final LongAdder timed = new LongAdder();
    private final LongAdder totalNanos = new LongAdder();
    /**
     * This is the longest single duration passed to time. It starts at 0, so maxMillis reports 0
     * until the first timed fire.
     */
    private final AtomicLong maxNanos = new AtomicLong();

    public void fired() {
        fired.increment();
    }

    public void passed() {
        passed.increment();
    }

    public void error() {
        errors.increment();
    }

    /** Suma la duración de un disparo. */
    public void time(long nanos) {
        timed.increment();
        totalNanos.add(nanos);
        // accumulateAndGet retries until the stored value is the larger one, so concurrent calls
        // never lose a bigger duration.
        maxNanos.accumulateAndGet(nanos, Math::max);
    }

    public long firedCount() {
        return fired.sum();
    }

    public long passedCount() {
        return passed.sum();
    }

    public long errorCount() {
        return errors.sum();
    }

    public double avgMillis() {
        long n = timed.sum();
        // Divides by the timed count, not by fired: timed fires of 2, 4 and 6 ms give 12e6 / 3 /
        // 1e6 = 4.0.
        return n == 0 ? 0 : totalNanos.sum() / (double) n / 1e6;
    }

    public double maxMillis() {
        return maxNanos.get() / 1e6;
    }

    public double totalMillis() {
        return totalNanos.sum() / 1e6;
    }
}
