// Stand-in for a BungeeCord proxy (only the proxy itself: its API is served). It loads plugins from plugins/
// through the API's own PluginManager, runs their tasks, and takes players and commands from the console (see
// stub.Console). Members a plugin here doesn't call throw UnsupportedOperationException.
package net.md_5.bungee;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.command.ConsoleCommandSender;

import org.yaml.snakeyaml.Yaml;

import stub.Console;

public class BungeeCord extends ProxyServer implements Console.Host {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4);
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final boolean nLogin;
    private final boolean onlineMode;
    private final ProxyConfig config;
    private final TaskScheduler scheduler;
    private final PluginManager pluginManager;
    // The one backend server players are on; they leave it when they disconnect.
    private final ServerInfo lobby = (ServerInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServerInfo.class},
        (self, method, a) -> method.getName().equals("getName") || method.getName().equals("toString") ? "lobby" : unsupported());
    private volatile boolean running = true;

    /**
     * args: the names of other plugins that are present (nLogin).
     */
    public BungeeCord(String[] args) throws Exception {
        nLogin = Arrays.asList(args).contains("nLogin");
        Map<?, ?> yaml = null;
        if (new File("config.yml").exists()) {
            try (InputStream in = new FileInputStream("config.yml")) {
                yaml = new Yaml().load(in);
            }
        }
        onlineMode = yaml == null || !Boolean.FALSE.equals(yaml.get("online_mode"));
        config = (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProxyConfig.class}, (self, method, a) -> {
            switch (method.getName()) {
                case "isOnlineMode":
                    return onlineMode;
                case "isLogCommands":
                    return false;
                default:
                    return unsupported();
            }
        });
        scheduler = (TaskScheduler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TaskScheduler.class}, (self, method, a) -> {
            switch (method.getName()) {
                case "runAsync":
                    // The plugin argument in a[0] is ignored, and runAsync and schedule return
                    // null, unlike BungeeCord, whose scheduler returns a ScheduledTask tied to the
                    // plugin.
                    pool.execute(Console.guard((Runnable) a[1]));
                    return null;
                case "schedule":
                    if (a.length == 4) {
                        pool.schedule(Console.guard((Runnable) a[1]), (Long) a[2], (TimeUnit) a[3]);
                    } else {
                        pool.scheduleAtFixedRate(Console.guard((Runnable) a[1]), (Long) a[2], (Long) a[3], (TimeUnit) a[4]);
                    }
                    return null;
                default:
                    return unsupported();
            }
        });
        pluginManager = new PluginManager(this);
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    public static void main(String[] args) throws Exception {
        Console.setUp();
        BungeeCord proxy = new BungeeCord(args);
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(new File("plugins"));
        if (proxy.nLogin) {
            File stubs = new File(BungeeCord.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            proxy.pluginManager.detectPlugins(new File(stubs.getParentFile(), "nlogin"));
        }
        proxy.pluginManager.loadPlugins();
        synchronized (proxy) {
            proxy.pluginManager.enablePlugins();
            Console.print("Done");
        }
        Console.read(proxy);
    }

    private static <T> T unsupported() {
        throw new UnsupportedOperationException("not in the stand-in proxy");
    }

    private static String text(Object message) {
        if (message instanceof BaseComponent[]) {
            return TextComponent.toLegacyText((BaseComponent[]) message);
        }
        return message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : String.valueOf(message);
    }

    private ProxiedPlayer newPlayer(String name, UUID uuid, InetSocketAddress address) {
        return (ProxiedPlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProxiedPlayer.class}, (self, method, a) -> {
            switch (method.getName()) {
                case "getName":
                case "getDisplayName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "getAddress":
                case "getSocketAddress":
                    return address;
                case "isConnected":
                    return players.get(name.toLowerCase()) == self;
                case "hasPermission":
                    // Every permission is granted to ops and none to others, unlike BungeeCord,
                    // which takes permissions from the groups in its config.
                    return ops.contains(name.toLowerCase());
                case "sendMessage":
                    Console.print("[" + name + "] " + text(a[a.length - 1]));
                    return null;
                case "disconnect":
                    if (players.remove(name.toLowerCase(), self)) {
                        Console.print(name + " was disconnected: " + text(a[0]));
                        pluginManager.callEvent(new ServerDisconnectEvent((ProxiedPlayer) self, lobby));
                    }
                    return null;
                case "equals":
                    return self == a[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    return unsupported();
            }
        });
    }

    private CommandSender sender(String name) {
        CommandSender sender = name == null ? getConsole() : players.get(name.toLowerCase());
        if (sender == null) {
            Console.print("No player " + name + " is online");
        }
        return sender;
    }

    @Override
    public void join(String name, String address) {
        UUID uuid = Console.uuid(name, onlineMode);
        if (uuid == null) {
            Console.print(name + " was refused: failed to verify username");
            return;
        }
        try {
            ProxiedPlayer player = newPlayer(name, uuid, new InetSocketAddress(InetAddress.getByName(address), 25565));
            players.put(name.toLowerCase(), player);
            Console.print(name + " [/" + address + "] logged in with UUID " + uuid);
            pluginManager.callEvent(new PostLoginEvent(player));
        } catch (Exception ex) {
            Console.print("Bad address " + address + ": " + ex);
        }
    }

    @Override
    public void quit(String name) {
        ProxiedPlayer player = players.remove(name.toLowerCase());
        if (player != null) {
            Console.print(name + " disconnected");
            pluginManager.callEvent(new ServerDisconnectEvent(player, lobby));
        }
    }

    @Override
    public void op(String name) {
        ops.add(name.toLowerCase());
        Console.print("Gave " + name + " every permission");
    }

    @Override
    public void command(String name, String line) {
        CommandSender sender = sender(name);
        if (sender != null && !pluginManager.dispatchCommand(sender, line)) {
            sender.sendMessage("Unknown command: " + line);
        }
    }

    @Override
    public void tab(String name, String line) {
        CommandSender sender = sender(name);
        List<String> completions = new ArrayList<>();
        if (sender != null && pluginManager.dispatchCommand(sender, line, completions)) {
            Console.print("Tab completions: " + completions);
        }
    }

    @Override
    public void auth(String event, String name) {
        ProxiedPlayer player = players.get(name.toLowerCase());
        if (player == null || !nLogin) {
            Console.print(player == null ? "No player " + name + " is online" : "No login plugin is present");
        } else {
            pluginManager.callEvent(event.equals("login") ? new com.nickuc.login.api.event.bungee.auth.LoginEvent(player)
                    : new com.nickuc.login.api.event.bungee.auth.RegisterEvent(player));
        }
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Returns the key unchanged and ignores args, unlike BungeeCord, which formats the key's
        // message from its bundle.
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(new ArrayList<>(players.values()));
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return unsupported();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return unsupported();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        return unsupported();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        unsupported();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        return unsupported();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        unsupported();
    }

    @Override
    public void stop() {
        stop("Proxy restarting.");
    }

    /**
     * As on the real proxy, the stop runs on a thread of its own, disabling every plugin, and only once; one asked
     * for while the plugins are enabling waits for that to end.
     */
    @Override
    public synchronized void stop(String reason) {
        if (running) {
            running = false;
            new Thread(() -> {
                synchronized (this) {
                    Console.print("Stopping the proxy: " + reason);
                }
                for (Plugin plugin : pluginManager.getPlugins()) {
                    try {
                        plugin.onDisable();
                    } catch (Throwable ex) {
                        Console.print("Exception disabling plugin " + plugin.getDescription().getName() + ": " + ex);
                    }
                }
                System.exit(0);
            }, "Shutdown Thread").start();
        }
    }

    @Override
    public void registerChannel(String channel) {
        unsupported();
    }

    @Override
    public void unregisterChannel(String channel) {
        unsupported();
    }

    @Override
    public Collection<String> getChannels() {
        return unsupported();
    }

    @Override
    public String getGameVersion() {
        return unsupported();
    }

    @Override
    public int getProtocolVersion() {
        return unsupported();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return unsupported();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return unsupported();
    }

    @Override
    public CommandSender getConsole() {
        return ConsoleCommandSender.getInstance();
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        unsupported();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        unsupported();
    }

    @Override
    public void broadcast(BaseComponent message) {
        unsupported();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty, unlike BungeeCord, which returns the disabled commands set in its config.
        return Collections.emptySet();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        return unsupported();
    }

    @Override
    public Title createTitle() {
        return unsupported();
    }
}
