// Stand-in for the Bukkit API (stubs/): tasks on the main thread (20 ticks a second) or other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private static final long TICK_MS = 50L;

    private final List<Task> tasks = new ArrayList<Task>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "StandIn-Async");
            t.setDaemon(true);
            return t;
        }
    });
    private long currentTick;
    private int nextId = 1;

    private static final class Task implements BukkitTask, Runnable {
        final int id;
        final Plugin plugin;
        final Runnable body;
        final long period;
        long nextTick;
        volatile boolean cancelled;
        volatile Future<?> future;

        Task(int id, Plugin plugin, Runnable body, long nextTick, long period) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            Future<?> f = future;
            if (f != null) {
                f.cancel(false);
            }
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                body.run();
            } catch (Throwable t) {
                if (plugin != null && plugin.getLogger() != null) {
                    plugin.getLogger().log(Level.SEVERE, "Task #" + id + " of " + plugin.getName()
                            + " threw an exception", t);
                } else {
                    t.printStackTrace();
                }
            }
        }
    }

    /** Runs the task on the main thread at the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 1, 0);
    }

    /** Runs the task on the main thread after delay ticks, then every period ticks. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return sync(plugin, task, delay, Math.max(1, period));
    }

    /** Runs the task on another thread after delay ticks, then every period ticks (50 ms each). */
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        Task t;
        synchronized (this) {
            t = new Task(nextId++, plugin, task, 0, period);
        }
        if (period > 0) {
            // Delay and period are measured in wall-clock milliseconds on this stub's two daemon
            // threads, not counted in server ticks. The tasks keep their pace even when tick()
            // falls behind or is never called. On a Bukkit server, asynchronous tasks are started
            // from the main thread's tick.
            t.future = async.scheduleAtFixedRate(t, Math.max(0, delay) * TICK_MS, period * TICK_MS,
                    TimeUnit.MILLISECONDS);
        } else {
            t.future = async.schedule(t, Math.max(0, delay) * TICK_MS, TimeUnit.MILLISECONDS);
        }
        return t;
    }

    private synchronized BukkitTask sync(Plugin plugin, Runnable body, long delay, long period) {
        Task t = new Task(nextId++, plugin, body, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    /** Host side, main thread: advances one tick and runs the tasks that are due. */
    public void tick() {
        List<Task> due = new ArrayList<Task>();
        long now;
        synchronized (this) {
            now = ++currentTick;
            for (Task t : tasks) {
                if (t.nextTick <= now) {
                    due.add(t);
                }
            }
        }
        for (Task t : due) {
            t.run();
            synchronized (this) {
                if (t.period > 0 && !t.cancelled) {
                    t.nextTick = now + t.period;
                } else {
                    tasks.remove(t);
                }
            }
        }
        synchronized (this) {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (tasks.get(i).cancelled) {
                    tasks.remove(i);
                }
            }
        }
    }

    /** Host side: drops every task and stops the async threads. */
    public void shutdown() {
        synchronized (this) {
            for (Task t : tasks) {
                t.cancelled = true;
            }
            tasks.clear();
        }
        async.shutdownNow();
    }
}
