// Stand-in server: BukkitScheduler whose sync tasks run on the main thread as ticks pass, async ones on workers.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks wait for their tick; {@link #tick()} runs the due sync tasks and starts the due async ones. */
public final class StandinScheduler implements BukkitScheduler {
    private final StandinServer server;
    private final List<Task> pending = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Standin async worker");
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;

    StandinScheduler(StandinServer server) {
        this.server = server;
    }

    /** A scheduled task: runs at tick {@code next}, then every {@code period} ticks if period > 0. */
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Consumer<? super BukkitTask> body;
        final boolean sync;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin owner, Consumer<? super BukkitTask> body, boolean sync, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        void run() {
            try {
                body.accept(this);
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner + " generated an exception", e);
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() {
            cancelled = true;
            synchronized (pending) {
                pending.remove(this);
            }
        }
    }

    private Task schedule(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period, boolean sync) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, body, sync, period == 0 ? 1 : Math.max(period, -1));
        if (!sync && delay <= 0) {
            start(t);
            if (t.period < 0) return t;
            delay = t.period;
        }
        synchronized (pending) {
            t.next = tick + Math.max(delay, 0);
            pending.add(t);
        }
        return t;
    }

    private void start(Task t) {
        running.incrementAndGet();
        workers.execute(() -> {
            try {
                t.run();
            } finally {
                synchronized (running) {
                    if (running.decrementAndGet() == 0) running.notifyAll();
                }
            }
        });
    }

    /** One tick passes: due sync tasks run here (the main thread) in order, due async tasks start on workers. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (pending) {
            tick++;
            for (Task t : pending) if (t.next <= tick) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
            for (Task t : due) {
                if (t.period > 0) t.next = tick + t.period;
                else pending.remove(t);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) t.run();
            else start(t);
        }
    }

    long currentTick() {
        return tick;
    }

    /** Waits (at most 30 s) until no async task is running. */
    public void awaitAsync() {
        long end = System.currentTimeMillis() + 30_000;
        synchronized (running) {
            for (long left; running.get() > 0 && (left = end - System.currentTimeMillis()) > 0; ) {
                try {
                    running.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Runs an action on a worker thread and waits for it (async events such as pre-login and chat). */
    void runAsyncAndWait(Runnable r) {
        try {
            workers.submit(r).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void shutdown() {
        workers.shutdown();
        try {
            workers.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, t -> task.run(), 0, -1, true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, t -> task.run(), 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, t -> task.run(), delay, -1, true);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, t -> task.run(), delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), delay, period, true);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, task, delay, period, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), delay, period, false);
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (pending) {
            pending.removeIf(t -> t.id == taskId && (t.cancelled = true));
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (pending) {
            pending.removeIf(t -> t.owner == plugin && (t.cancelled = true));
        }
    }
}
