/*
 * Runs code on the proxy's asynchronous scheduler with the plugin as task owner. The scheduler is
 * taken from the plugin's server in the constructor, which throws if either is missing.
 */
package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

import net.md_5.bungee.api.scheduler.TaskScheduler;

public class TaskUtils {
    private final Main main;
    private final TaskScheduler scheduler;

    public TaskUtils(Main main) {
        this.main = main;
        if(main == null || (scheduler = main.SERVER.getScheduler()) == null) {
            throw new NullPointerException("TaskUtils class failed to load!");
        }
    }

    public void runTaskAsynchronously(Runnable code) {
        scheduler.runAsync(main, code);
    }
}
