// Stand-in for the Bukkit API (stubs/): a scheduled task that can be cancelled.
package org.bukkit.scheduler;

public interface BukkitTask {

    int getTaskId();

    boolean isCancelled();

    void cancel();
}
