/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the main thread at the next tick. */
    void runTask(Plugin plugin, Runnable task);

    /** Runs the task off the main thread after delay ticks, then every period ticks. */
    void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** Runs the task on the main thread; the future gives its result. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
