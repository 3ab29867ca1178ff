// Stand-in server: BukkitScheduler whose tasks run on the main thread as ticks pass, async ones on workers.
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

/** Sync tasks wait for their tick and run in {@link #tick()}; async tasks start at once on a worker. */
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
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin owner, Consumer<? super BukkitTask> body, long period) {
            if (!owner.isEnabled()) {
                throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
            }
            this.owner = owner;
            this.body = body;
            this.period = period == 0 ? 1 : Math.max(period, -1);
        }

        void run() {
            try {
                body.accept(this);
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner + " generated an exception", e);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (pending) {
                pending.remove(this);
            }
        }
    }

    private Task schedule(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period) {
        Task t = new Task(plugin, body, period);
        synchronized (pending) {
            t.next = tick + Math.max(delay, 0);
            pending.add(t);
        }
        return t;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, x -> task.run(), -1);
        running.incrementAndGet();
        // Unlike Bukkit, which skips an async task that was cancelled before it starts, this
        // worker runs the task even after cancel() has been called. The task goes to the pool at
        // once and the cancelled flag is never checked.
        workers.execute(() -> {
            try {
                t.run();
            } finally {
                synchronized (running) {
                    if (running.decrementAndGet() == 0) running.notifyAll();
                }
            }
        });
        return t;
    }

    /** One tick passes: the due tasks run here (the main thread), in order. */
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
        for (Task t : due) if (!t.cancelled) t.run();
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
        return schedule(plugin, t -> task.run(), 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, t -> task.run(), delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), delay, period);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, task, delay, period);
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (pending) {
            // Only sync tasks are reached here. An async task is never in pending, so its
            // cancelled flag stays unset, whereas Bukkit's cancelTasks also cancels the plugin's
            // async tasks.
            pending.removeIf(t -> t.owner == plugin && (t.cancelled = true));
        }
    }
}
