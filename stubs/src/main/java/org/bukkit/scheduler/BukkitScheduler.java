// Stand-in for Bukkit's scheduler: main-thread tasks run when the console lets them, async ones on threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private static final long MILLIS_PER_TICK = 50L;

    private final Map<Integer, ScheduledTask> tasks = new LinkedHashMap<>();
    private final List<Thread> asyncThreads = new ArrayList<>();
    private int nextTaskId = 1;

    private static final class ScheduledTask {
        private final Runnable work;
        private final long periodMillis;
        private long dueAtMillis;

        private ScheduledTask(Runnable work, long delayMillis, long periodMillis) {
            this.work = work;
            this.periodMillis = periodMillis;
            this.dueAtMillis = System.currentTimeMillis() + delayMillis;
        }
    }

    public synchronized void runTask(Plugin plugin, Runnable task) {
        tasks.put(nextTaskId++, new ScheduledTask(task, 0L, -1L));
    }

    public synchronized void runTaskAsynchronously(Plugin plugin, Runnable task) {
        // Each task gets a new thread rather than Bukkit's shared pool, and no task handle is
        // returned.
        Thread thread = new Thread(task, "async task of " + plugin.getName());
        asyncThreads.add(thread);
        thread.start();
    }

    public synchronized int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        // Delay and period become wall-clock milliseconds at 50 per tick and run only when
        // runDueTasks is called, whereas Bukkit counts server ticks from its own loop.
        tasks.put(nextTaskId, new ScheduledTask(task, delay * MILLIS_PER_TICK, period * MILLIS_PER_TICK));
        return nextTaskId++;
    }

    public synchronized void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    /**
     * Runs, on the calling thread, every main-thread task that is due.
     */
    public void runDueTasks() {
        for (Runnable work = takeDueTask(); work != null; work = takeDueTask()) {
            work.run();
        }
    }

    /**
     * Waits for the async tasks, and for those they lead to, running what they queue.
     */
    public void finishRunningTasks() throws InterruptedException {
        runDueTasks();

        for (List<Thread> running = takeAsyncThreads(); !running.isEmpty(); running = takeAsyncThreads()) {
            for (Thread thread : running) {
                thread.join();
            }

            runDueTasks();
        }
    }

    private synchronized List<Thread> takeAsyncThreads() {
        List<Thread> running = new ArrayList<>(asyncThreads);
        asyncThreads.clear();
        return running;
    }

    private synchronized Runnable takeDueTask() {
        long now = System.currentTimeMillis();

        for (Iterator<ScheduledTask> iterator = tasks.values().iterator(); iterator.hasNext(); ) {
            ScheduledTask task = iterator.next();

            if (task.dueAtMillis <= now) {
                if (task.periodMillis < 0) {
                    iterator.remove();
                } else {
                    task.dueAtMillis = now + task.periodMillis;
                }

                return task.work;
            }
        }

        return null;
    }
}
