/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Tasks by ticks (20 a second). Sync tasks run on the thread that advances the ticks (the server's main thread);
 * async tasks are handed to a pool when they fall due.
 */
public class StandInScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Stand-in Scheduler Worker");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.nextRun = currentTick + Math.max(delay, sync ? 1 : 0);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; cancelTask(id); }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task scheduled = new Task(plugin, task, sync, delay, period);
        // An async task with no delay goes to the pool at once. Bukkit's scheduler hands it over
        // only on the next tick.
        if (!sync && delay <= 0) {
            asyncPool.execute(() -> dispatchAsync(scheduled));
            if (period <= 0) {
                return scheduled;
            }
            scheduled.nextRun = currentTick + period;
        }
        tasks.add(scheduled);
        return scheduled;
    }

    private void dispatchAsync(Task task) {
        if (!task.cancelled) {
            task.run();
        }
    }

    /** One server tick: runs the sync tasks that fall due, hands the async ones to the pool. */
    public synchronized void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) {
            if (!task.cancelled && task.nextRun <= currentTick) {
                due.add(task);
            }
        }
        for (Task task : due) {
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                tasks.remove(task);
            }
            if (task.cancelled) {
                continue;
            }
            if (task.sync) {
                task.run();
            } else {
                asyncPool.execute(() -> dispatchAsync(task));
            }
        }
    }

    public long getCurrentTick() { return currentTick; }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, 0); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, 0); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, 0); }
    /**
     * Here and in the async timer below, a negative period becomes 1, so the task repeats every
     * tick. Bukkit treats a negative period as no repeat and runs the task once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }

    @Override
    public void cancelTask(int taskId) {
        for (Task task : tasks) {
            if (task.id == taskId) {
                task.cancelled = true;
                tasks.remove(task);
            }
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.owner == plugin) {
                cancelTask(task.id);
            }
        }
    }

    /** At stop: lets the async tasks running now finish. */
    public void shutdown(long millis) {
        asyncPool.shutdown();
        try {
            asyncPool.awaitTermination(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
