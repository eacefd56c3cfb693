/*
 * Wraps the Bukkit scheduler so that every task is registered under the plugin, with delays given
 * in seconds and converted to ticks. Any exception thrown while scheduling is printed, and the
 * server is shut down if SERVER_SHUTDOWN is set.
 */
package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.scheduler.BukkitScheduler;

public class TaskUtils {
    private final Main main;
    private final BukkitScheduler scheduler;

    public TaskUtils(Main main) {
        this.main = main;

        if (main == null || (scheduler = main.SERVER.getScheduler()) == null)
            throw new NullPointerException("TaskUtils class failed to load!");
    }

    public void runTaskSynchronously(Runnable code) {
        checkException(() -> scheduler.runTask(main, code));
    }

    public void runTaskLaterSynchronously(Runnable code, int seconds) {
        checkException(() -> scheduler.runTaskLater(main, code, getTicks(seconds)));
    }

    public void runTaskAsynchronously(Runnable code) {
        checkException(() -> scheduler.runTaskAsynchronously(main, code));
    }

    public void runTaskLaterAsynchronously(Runnable code, int seconds) {
        checkException(() -> scheduler.runTaskLaterAsynchronously(main, code, getTicks(seconds)));
    }

    /**
     * At 20 ticks per second, 3 seconds gives 60 ticks.
     */
    public int getTicks(int number) {
        return 20 * number;
    }

    /**
     * Only failures of the scheduling call reach this catch, because the Runnable itself runs
     * later under the scheduler.
     */
    private void checkException(TaskRunner taskRunner) {
        try {
            taskRunner.run();
        } catch (Exception ex) {
            ex.printStackTrace();
            serverShutdown();
        }
    }

    @FunctionalInterface
    private interface TaskRunner {
        void run() throws Exception;
    }

    private void serverShutdown() {
        if (CacheConf.SERVER_SHUTDOWN)
            main.SERVER.shutdown();
    }
}
