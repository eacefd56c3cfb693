// Stand-in for the Bukkit API's JavaPlugin. As on a real server, the loader hands the server, description and
// data folder over before the subclass is constructed, so they can be read in its field initialisers.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private static final ThreadLocal<Object[]> NEXT = new ThreadLocal<>();
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public static void prepare(Server server, PluginDescriptionFile description, File dataFolder) {
        NEXT.set(new Object[] {server, description, dataFolder});
    }

    /**
     * Needs a prepare on this thread just before, and each prepare serves one plugin; otherwise
     * next is null and this throws NullPointerException.
     */
    protected JavaPlugin() {
        Object[] next = NEXT.get();
        NEXT.remove();
        server = (Server) next[0];
        description = (PluginDescriptionFile) next[1];
        dataFolder = (File) next[2];
        for (String name : description.getCommands()) {
            commands.put(name.toLowerCase(), new PluginCommand(name));
        }
    }

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
