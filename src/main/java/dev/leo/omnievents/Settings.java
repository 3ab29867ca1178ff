/*
 * Holds an immutable snapshot of config.yml values built by from, which supplies a default for
 * each missing key and clamps numeric values into fixed ranges so counts and limits are at least
 * 1.
 */
package dev.leo.omnievents;

import dev.leo.omnievents.util.Durations;

import org.bukkit.configuration.file.FileConfiguration;

public record Settings(
        boolean cooldownBypassOp,
        boolean allowUnsafeMethods,
        int maxLoopIterations,
        int maxCallDepth,
        int autosaveMinutes,
        boolean placeholderApi,
        int sampleEvery,
        long budgetWarnEveryMs,
        int exportBuffer,
        int objectMaxText,
        int objectMaxVars,
        boolean testsOnLoad,
        int chatPacketsPerSecond) {

    /**
     * Clamping example: max-text-length 100000 becomes 65536, and 0 becomes 1;
     * max-messages-per-second is bounded to 1..1000.
     */
    public static Settings from(FileConfiguration c) {
        long warnEvery;
        try {
            warnEvery = Durations.parseMillis(c.getString("profiler.budget-warn-every", "5m"));
        } catch (IllegalArgumentException e) {
            // An unparsable duration falls back to the same 5 minutes as the default; a negative
            // parsed value is raised to 0 below.
            warnEvery = 300_000L; // duración inválida: 5 minutos
        }
        return new Settings(
                c.getBoolean("cooldown-bypass-op", false),
                c.getBoolean("expressions.allow-unsafe-methods", false),
                Math.max(1, c.getInt("expressions.max-loop-iterations", 1000)),
                Math.max(1, c.getInt("expressions.max-call-depth", 16)),
                Math.max(1, c.getInt("storage.autosave-minutes", 5)),
                c.getBoolean("placeholderapi", true),
                Math.max(1, c.getInt("profiler.sample-every", 10)),
                Math.max(0, warnEvery),
                Math.max(1, Math.min(5000, c.getInt("debug.export-buffer", 200))),
                Math.max(1, Math.min(65536, c.getInt("object-data.max-text-length", 256))),
                Math.max(1, Math.min(1024, c.getInt("object-data.max-vars", 32))),
                c.getBoolean("tests.on-load", true),
                Math.max(1, Math.min(1000, c.getInt("protocollib.max-messages-per-second", 20)))
        );
    }
}
