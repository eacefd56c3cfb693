/*
 * Starts the same anti-VPN plugin on a BungeeCord proxy. The checkers, fetchers and notification
 * are built as in the Bukkit plugin. The differences are these: RandomUtils takes no plugin, and
 * PlatformUtils gets false. Only nLogin is looked for, and no command-blocking listener is
 * registered. Each command object carries its own name and is registered with the plugin manager.
 * Other parts reach everything through the static instance and the getters. onDisable shuts the
 * proxy down through ShutdownUtils when the cached PLUGIN_DISABLED flag is set.
 */
package cord.chronantivpn.hu;

import cord.chronantivpn.hu.authfixer.NickucAuthFixer;
import cord.chronantivpn.hu.commands.AddressLimiterCommands;
import cord.chronantivpn.hu.commands.BlacklistCommands;
import cord.chronantivpn.hu.commands.DefaultCommands;
import cord.chronantivpn.hu.commands.IPCheckerCommands;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.kick.CustomKickMethods;
import cord.chronantivpn.hu.kick.KickMethods;
import cord.chronantivpn.hu.listener.AntiVPN;
import cord.chronantivpn.hu.metrics.Metrics;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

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

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * The plugin on a BungeeCord proxy: builds every part in the order their constructors demand, then
 * registers the join check and the commands.
 */
public class Main extends Plugin {

    /**
     * Set as the first step of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static Main instance;
    public final ProxyServer SERVER = getProxy();
    public final PluginDescription DESCRIPTION = getDescription();
    public final File DATA_FOLDER = getDataFolder();
    public final Class<?> CLASS = getClass();
    /**
     * Read from the proxy's own configuration once, when the plugin object is built. It decides
     * whether uuid data is created and is handed to UuidFetcher.
     */
    public final boolean ONLINE_MODE = SERVER.getConfig().isOnlineMode();
    /**
     * A YAML configuration provider kept as a public field for the rest of the plugin.
     */
    public final ConfigurationProvider CONF_PROVIDER = ConfigurationProvider.getProvider(YamlConfiguration.class);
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
        // below runs gets this object.
        instance = this;
        taskUtils = new TaskUtils(this);
        randomUtils = new RandomUtils();
        // false is the platform switch for the proxy. The Bukkit plugin passes true.
        final PlatformUtils platformUtils = new PlatformUtils(this, false);
        createConf = new CreateConf(this);
        // The configuration is checked before user data, fetchers or listeners exist. The test
        // with missing keys expects each key reported and then "Stopping the proxy".
        createConf.checkValidConf();
        createUserdata = new CreateUserdata(this);
        createUserdata.createUserdata();
        // The uuid data file is made only in online mode.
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
        // With nLogin the check waits until the name is proven by a login or registration.
        if (pluginManager.getPlugin("nLogin") != null) {
            // The plugin is looked up by name. Its presence alone decides this branch, and then
            // AntiVPN is not registered.
            pluginManager.registerListener(this, new NickucAuthFixer(this));
        } else {
            // Without nLogin the check runs straight from AntiVPN at join. The test expects a VPN
            // join to be disconnected without any login step.
            pluginManager.registerListener(this, new AntiVPN(this));
        }

        // The command name is given to each constructor here, not looked up in a plugin
        // description as on Bukkit.
        pluginManager.registerCommand(this, new DefaultCommands(this, "chronantivpn"));
        pluginManager.registerCommand(this, new BlacklistCommands(this, "blacklist"));
        pluginManager.registerCommand(this, new AddressLimiterCommands(this, "addresslimiter"));
        pluginManager.registerCommand(this, new IPCheckerCommands(this, "checker"));

        new Metrics(this);
        // Runs last because it needs the JsonFetcher built above.
        new UpdateChecker(platformUtils, jsonFetcher).getVersionChecker(DESCRIPTION.getName(), 113659);
    }

    /**
     * Boolean.TRUE.equals also treats a null flag as false.
     */
    @Override
    public void onDisable() {
        // The proxy is not left running without its protection.
        if (Boolean.TRUE.equals(CacheConf.PLUGIN_DISABLED)) ShutdownUtils.shutdown();
    }

    /**
     * Only prints the message. It stops nothing by itself.
     */
    public void errorConsole() {
        ConsoleUtils.sendError("&cError! &e" + DESCRIPTION.getName() + " could not load its files, so the proxy is shutting down!");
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
