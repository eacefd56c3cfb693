// Stand-in for the Bukkit API's Server: only what the plugin and the stand-in server call.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    void shutdown();

    boolean getOnlineMode();

    PluginManager getPluginManager();

    String getVersion();
}
