// Stand-in for the Bukkit API's BukkitScheduler; delays are in ticks, 20 a second.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    void runTask(JavaPlugin plugin, Runnable task);

    void runTaskLater(JavaPlugin plugin, Runnable task, long delay);

    void runTaskAsynchronously(JavaPlugin plugin, Runnable task);

    void runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay);
}
