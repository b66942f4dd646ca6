// Stand-in server logic: the scheduler, a tick counter that the server advances.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    Scheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final Runnable body;
        final long period;
        long next;
        boolean cancelled;

        Task(Runnable body, long next, long period) {
            this.body = body;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plug-in argument is ignored, so a disabled plug-in can still schedule here, where
        // Bukkit throws IllegalPluginAccessException.
        return add(new Task(task, tick + 1, 0));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(task, tick + Math.max(1, delay), Math.max(1, period)));
    }

    private Task add(Task task) {
        tasks.add(task);
        return task;
    }

    /** Runs one tick: every task that is due, in the order scheduled; what they schedule waits. */
    public void tick() {
        tick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.next > tick) continue;
            if (t.period == 0) t.cancelled = true;
            else t.next += t.period;
            try {
                t.body.run();
            } catch (RuntimeException e) {
                server.fail("task", e);
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
