package mc.chronantivpn.hu.bstats;

import java.util.function.Consumer;

import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bstats.json.JsonObjectBuilder;

/**
 * Hands the plugin's metrics on to bStats (bstats-base, shaded into the jar under this package), which submits
 * them on its own schedule.
 */
public class MetricsBase {
    /**
     * The plugin's id at bStats: set it to the id bStats gives the plugin.
     */
    private static final int PLUGIN_ID = 0;

    /**
     * With enabled false nothing is scheduled. checkPlatform true means Bukkit and false the cord platform.
     */
    public void startScheduler(boolean enabled, boolean checkPlatform, Object main, String serverUuid, String platform) {
        // main has to be the Main class of the platform that checkPlatform names, or the cast
        // throws ClassCastException.
        if (checkPlatform) {
            bukkit.chronantivpn.hu.Main bukkitMain = (bukkit.chronantivpn.hu.Main) main;
            // onlineMode is sent as 1 or 0, and the server's own version goes along as
            // bukkitVersion.
            start(enabled, platform, serverUuid, bukkitMain.DESCRIPTION.getVersion(), data -> data
                    .appendField("playerAmount", bukkitMain.SERVER.getOnlinePlayers().size())
                    .appendField("onlineMode", bukkitMain.ONLINE_MODE ? 1 : 0)
                    .appendField("bukkitVersion", bukkitMain.SERVER.getVersion()), bukkitMain.getTaskUtils()::runTaskSynchronously);
        } else {
            // On the proxy the player count is getOnlineCount, and the version is sent as
            // bungeecordVersion.
            cord.chronantivpn.hu.Main cordMain = (cord.chronantivpn.hu.Main) main;
            start(enabled, platform, serverUuid, cordMain.DESCRIPTION.getVersion(), data -> data
                    .appendField("playerAmount", cordMain.SERVER.getOnlineCount())
                    .appendField("onlineMode", cordMain.ONLINE_MODE ? 1 : 0)
                    .appendField("bungeecordVersion", cordMain.SERVER.getVersion()), cordMain.getTaskUtils()::runTaskAsynchronously);
        }
    }

    private void start(boolean enabled, String platform, String serverUuid, String version, Consumer<JsonObjectBuilder> platformData, Consumer<Runnable> scheduler) {
        // () -> true makes bStats treat the service as always enabled, so only enabled switches
        // metrics off. bStats hands each submission to the given scheduler.
        new org.bstats.MetricsBase(platform, serverUuid, PLUGIN_ID, enabled, platformData,
                service -> service.appendField("pluginVersion", version), scheduler, () -> true,
                (text, ex) -> ConsoleUtils.sendError("&cError! &c" + text + ": " + ex), ConsoleUtils::sendInfo,
                true, false, false, false);
    }
}
