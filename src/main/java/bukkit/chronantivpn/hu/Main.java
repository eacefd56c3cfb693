/*
 * Starts the anti-VPN plugin on a Bukkit server. onEnable builds the shared utilities, checks the
 * configuration, prepares user data, creates the fetchers and checkers, and then the kick helpers.
 * It picks one join listener depending on whether AuthMe or nLogin is enabled, and binds four
 * commands to an executor and a tab completer each. Last, it starts metrics and the update check.
 * Other parts reach everything through the static instance and the getters. onDisable stops the
 * whole server when the cached PLUGIN_DISABLED flag is set.
 */
package bukkit.chronantivpn.hu;

import bukkit.chronantivpn.hu.authfixer.AuthMeFixer;
import bukkit.chronantivpn.hu.authfixer.NickucAuthFixer;
import bukkit.chronantivpn.hu.commands.AddressLimiterCommands;
import bukkit.chronantivpn.hu.commands.BlacklistCommands;
import bukkit.chronantivpn.hu.commands.DefaultCommands;
import bukkit.chronantivpn.hu.commands.IPCheckerCommands;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.kick.CustomKickMethods;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.listener.AntiCommands;
import bukkit.chronantivpn.hu.listener.AntiVPN;
import bukkit.chronantivpn.hu.metrics.Metrics;
import bukkit.chronantivpn.hu.tab.AddressLimiterTab;
import bukkit.chronantivpn.hu.tab.BlacklistTab;
import bukkit.chronantivpn.hu.tab.DefaultTab;
import bukkit.chronantivpn.hu.tab.IPCheckerTab;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.io.File;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.UpdateChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin on a Spigot/Bukkit server: builds every part in the order their constructors demand, then
 * registers the join check and the commands.
 */
public class Main extends JavaPlugin {

    /**
     * Set as the first step of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static Main instance;
    /**
     * These five values are read once, when the plugin object is built. ONLINE_MODE later decides
     * whether uuid data is created, and it is handed to UuidFetcher.
     */
    public final Server SERVER = getServer();
    public final PluginDescriptionFile DESCRIPTION = getDescription();
    public final File DATA_FOLDER = getDataFolder();
    public final Class<?> CLASS = getClass();
    public final boolean ONLINE_MODE = SERVER.getOnlineMode();
    private TaskUtils taskUtils;
    private RandomUtils randomUtils;
    private CreateConf createConf;
    private CreateUserdata createUserdata;
    private JsonFetcher jsonFetcher;
    private SocketFetcher socketFetcher;
    private UuidFetcher uuidFetcher;
    private IPChecker ipChecker;
    private VPNChecker vpnChecker;
    private AddressLimiterChecker addressLimiterChecker;
    private DiscordNotification discordNotification;
    private CustomKickMethods customKickMethods;
    private KickMethods kickMethods;

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Assigned before any part is built, so code that calls getInstance while a constructor
        // below runs gets this object and not null.
        instance = this;
        taskUtils = new TaskUtils(this);
        randomUtils = new RandomUtils(this);
        // Shared by the fetchers, the IP checker, the update check and the Discord notification.
        // The cord plugin passes false here.
        final PlatformUtils platformUtils = new PlatformUtils(this, true);
        createConf = new CreateConf(this);
        // The configuration is checked before user data, fetchers or listeners exist.
        createConf.checkValidConf();
        createUserdata = new CreateUserdata(this);
        createUserdata.createUserdata();
        // The uuid data file is made only in online mode. In offline mode only the user data is
        // created and initialized.
        if (ONLINE_MODE) createUserdata.createUuiddata();
        createUserdata.initializeUserdata();
        jsonFetcher = new JsonFetcher(platformUtils);
        socketFetcher = new SocketFetcher(platformUtils);
        uuidFetcher = new UuidFetcher(platformUtils, ONLINE_MODE);
        ipChecker = new IPChecker(platformUtils);
        // VPNChecker is given the JsonFetcher, so it has to be built after it.
        vpnChecker = new VPNChecker(jsonFetcher);
        addressLimiterChecker = new AddressLimiterChecker();
        discordNotification = new DiscordNotification(platformUtils);
        customKickMethods = new CustomKickMethods(this);
        kickMethods = new KickMethods(this);

        final PluginManager pluginManager = SERVER.getPluginManager();
        // AntiCommands is registered in every case, whichever join listener is chosen below.
        pluginManager.registerEvents(new AntiCommands(this), this);
        // With a login plugin the check waits until the name is proven by a login or registration.
        if (pluginManager.isPluginEnabled("AuthMe")) {
            // If both login plugins are enabled, AuthMe wins because it is tested first.
            pluginManager.registerEvents(new AuthMeFixer(this), this);
        } else if (pluginManager.isPluginEnabled("nLogin")) {
            pluginManager.registerEvents(new NickucAuthFixer(this), this);
        } else {
            // Only when neither login plugin is enabled does the check run straight from AntiVPN.
            pluginManager.registerEvents(new AntiVPN(this), this);
        }

        // Each name must be declared in the plugin description. setCommand uses the result of
        // getCommand without a null check.
        setCommand("chronantivpn", new DefaultCommands(this), new DefaultTab(this));
        setCommand("blacklist", new BlacklistCommands(this), new BlacklistTab(this));
        setCommand("addresslimiter", new AddressLimiterCommands(this), new AddressLimiterTab(this));
        setCommand("checker", new IPCheckerCommands(this), new IPCheckerTab(this));

        new Metrics(this);
        // Runs last because it needs the JsonFetcher built above.
        new UpdateChecker(platformUtils, jsonFetcher).getVersionChecker(DESCRIPTION.getName(), 113659);
    }

    /**
     * Boolean.TRUE.equals also treats a null flag as false.
     */
    @Override
    public void onDisable() {
        // The server is not left running without its protection.
        if (Boolean.TRUE.equals(CacheConf.PLUGIN_DISABLED)) SERVER.shutdown();
    }

    /**
     * Binds the executor and the completer to the command of that name.
     */
    private void setCommand(final String name, final CommandExecutor executor, final TabCompleter completer) {
        final PluginCommand command = getCommand(name);
        command.setExecutor(executor);
        command.setTabCompleter(completer);
    }

    /**
     * Only prints the message. It stops nothing by itself.
     */
    public void errorConsole() {
        ConsoleUtils.sendError("&cError! &e" + DESCRIPTION.getName() + " could not load its files, so the server is shutting down!");
    }

    /**
     * Each getter returns null until onEnable has assigned its field.
     */
    public TaskUtils getTaskUtils() {
        return taskUtils;
    }

    public RandomUtils getRandomUtils() {
        return randomUtils;
    }

    public CreateConf getCreateConf() {
        return createConf;
    }

    public CreateUserdata getCreateUserdata() {
        return createUserdata;
    }

    public JsonFetcher getJsonFetcher() {
        return jsonFetcher;
    }

    public SocketFetcher getSocketFetcher() {
        return socketFetcher;
    }

    public UuidFetcher getUuidFetcher() {
        return uuidFetcher;
    }

    public IPChecker getIPChecker() {
        return ipChecker;
    }

    public VPNChecker getVPNChecker() {
        return vpnChecker;
    }

    public AddressLimiterChecker getAddressLimiterChecker() {
        return addressLimiterChecker;
    }

    public DiscordNotification getDiscordNotification() {
        return discordNotification;
    }

    public CustomKickMethods getCustomKickMethods() {
        return customKickMethods;
    }

    public KickMethods getKickMethods() {
        return kickMethods;
    }
}
