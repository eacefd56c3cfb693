// Stand-in for a Spigot/Bukkit server: loads each plugin in plugins/ through its plugin.yml, runs its tasks
// and events, dispatches its commands, and takes players and commands from the console (see stub.Console).
package stub.spigot;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import stub.Console;

public class SpigotServer implements Server, BukkitScheduler, PluginManager, Console.Host {
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4);
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
    private final List<String> otherPlugins;
    private final boolean onlineMode;
    private volatile boolean stopping;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            Console.print(message);
        }

        public boolean hasPermission(String name) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    /**
     * args: the names of other plugins that are present (AuthMe, nLogin).
     */
    public SpigotServer(String[] args) throws Exception {
        otherPlugins = Arrays.asList(args);
        Properties properties = new Properties();
        if (new File("server.properties").exists()) {
            try (InputStream in = new FileInputStream("server.properties")) {
                properties.load(in);
            }
        }
        onlineMode = Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
    }

    public static void main(String[] args) throws Exception {
        Console.setUp();
        SpigotServer server = new SpigotServer(args);
        server.runTask(null, server::loadPlugins);
        Console.read(server);
    }

    private void loadPlugins() {
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile file = new JarFile(jar); InputStream yml = file.getInputStream(file.getJarEntry("plugin.yml"))) {
                PluginDescriptionFile description = new PluginDescriptionFile(yml);
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                JavaPlugin.prepare(this, description, new File("plugins", description.getName()));
                plugins.add((JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance());
            } catch (Exception ex) {
                Console.print("Could not load " + jar + ": " + ex);
                ex.printStackTrace(System.out);
            }
        }
        // Enables in directory-listing order, without Bukkit's depend and softdepend ordering.
        for (JavaPlugin plugin : plugins) {
            Console.print("Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.onEnable();
            } catch (Throwable ex) {
                Console.print("Error occurred while enabling " + plugin.getDescription().getName() + ": " + ex);
                ex.printStackTrace(System.out);
            }
        }
        Console.print("Done");
    }

    private void disablePlugins() {
        for (JavaPlugin plugin : plugins) {
            Console.print("Disabling " + plugin.getDescription().getName());
            try {
                plugin.onDisable();
            } catch (Throwable ex) {
                Console.print("Error occurred while disabling " + plugin.getDescription().getName() + ": " + ex);
            }
        }
        // Scheduled tasks keep running, whereas Bukkit cancels a plugin's tasks when disabling it.
        plugins.clear();
        handlers.clear();
    }

    private void callEvent(Object event) {
        // Handlers run in registration order, whereas Bukkit orders them by EventPriority.
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (Exception ex) {
                    Console.print("Could not pass " + event.getClass().getSimpleName() + ": " + ex.getCause());
                    ex.printStackTrace(System.out);
                }
            }
        }
    }

    /**
     * Looks up plugin.yml names only; aliases and Bukkit's plugin:name form are not found.
     */
    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    private CommandSender sender(String name) {
        CommandSender sender = name == null ? console : players.get(name.toLowerCase());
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
        runTask(null, () -> {
            try {
                StandInPlayer player = new StandInPlayer(name, uuid, new InetSocketAddress(InetAddress.getByName(address), 25565));
                players.put(name.toLowerCase(), player);
                Console.print(name + " [/" + address + "] logged in with UUID " + uuid);
                callEvent(new PlayerJoinEvent(player));
            } catch (Exception ex) {
                Console.print("Bad address " + address + ": " + ex);
            }
        });
    }

    @Override
    public void quit(String name) {
        runTask(null, () -> {
            StandInPlayer player = players.remove(name.toLowerCase());
            if (player != null) {
                Console.print(name + " left the game");
                callEvent(new PlayerQuitEvent(player));
            }
        });
    }

    @Override
    public void op(String name) {
        runTask(null, () -> {
            StandInPlayer player = players.get(name.toLowerCase());
            if (player != null) {
                player.op = true;
                Console.print("Made " + name + " a server operator");
            }
        });
    }

    @Override
    public void command(String name, String line) {
        runTask(null, () -> {
            CommandSender sender = sender(name);
            if (sender == null) {
                return;
            }
            if (sender instanceof Player) {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent((Player) sender, "/" + line);
                callEvent(event);
                if (event.isCancelled()) {
                    return;
                }
            }
            String[] words = line.split(" ");
            PluginCommand command = findCommand(words[0]);
            if (command != null && command.getExecutor() != null) {
                // There is no plugin.yml permission check, and a false result is ignored, whereas
                // Bukkit then sends the usage message.
                command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            } else if (sender == console && line.equals("reload")) {
                disablePlugins();
                if (!stopping) {
                    loadPlugins();
                }
            } else {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
            }
        });
    }

    @Override
    public void tab(String name, String line) {
        runTask(null, () -> {
            CommandSender sender = sender(name);
            String[] words = line.split(" ", -1);
            PluginCommand command = findCommand(words[0]);
            // With no completer nothing prints, whereas Bukkit then offers online player names.
            if (sender != null && command != null && command.getTabCompleter() != null) {
                List<String> completions = command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
                Console.print("Tab completions: " + completions);
            }
        });
    }

    @Override
    public void auth(String event, String name) {
        runTask(null, () -> {
            StandInPlayer player = players.get(name.toLowerCase());
            if (player == null) {
                Console.print("No player " + name + " is online");
            } else if (otherPlugins.contains("AuthMe")) {
                callEvent(event.equals("login") ? new fr.xephi.authme.events.LoginEvent(player) : new fr.xephi.authme.events.RegisterEvent(player));
            } else if (otherPlugins.contains("nLogin")) {
                callEvent(event.equals("login") ? new com.nickuc.login.api.event.bukkit.auth.LoginEvent(player)
                        : new com.nickuc.login.api.event.bukkit.auth.RegisterEvent(player));
            } else {
                Console.print("No login plugin is present");
            }
        });
    }

    @Override
    public void stop() {
        shutdown();
    }

    @Override
    public void shutdown() {
        if (!stopping) {
            stopping = true;
            runTask(null, () -> {
                Console.print("Stopping the server");
                disablePlugins();
                System.exit(0);
            });
        }
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    /** As on Bukkit: the exact name, else the shortest online name that starts with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        return exact != null ? exact : players.values().stream().filter(player -> player.name.toLowerCase().startsWith(name.toLowerCase()))
                .min(Comparator.comparingInt(player -> player.name.length())).orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Public methods only, whereas Bukkit also registers the listener class's own non-public
        // handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return otherPlugins.contains(name) || plugins.stream().anyMatch(plugin -> plugin.getDescription().getName().equals(name));
    }

    @Override
    public void runTask(JavaPlugin plugin, Runnable task) {
        mainThread.execute(Console.guard(task));
    }

    @Override
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        pool.schedule(() -> runTask(plugin, task), delay * 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        pool.execute(Console.guard(task));
    }

    @Override
    public void runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay) {
        pool.schedule(Console.guard(task), delay * 50, TimeUnit.MILLISECONDS);
    }

    private class StandInPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final InetSocketAddress address;
        private volatile boolean op;

        StandInPlayer(String name, UUID uuid, InetSocketAddress address) {
            this.name = name;
            this.uuid = uuid;
            this.address = address;
        }

        public void sendMessage(String message) {
            Console.print("[" + name + "] " + message);
        }

        public boolean hasPermission(String permission) {
            // Every permission follows op, whereas Bukkit grants permissions whose default is true
            // to everyone.
            return op;
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            return uuid;
        }

        public InetSocketAddress getAddress() {
            return address;
        }

        public boolean isOnline() {
            return players.get(name.toLowerCase()) == this;
        }

        public void kickPlayer(String message) {
            if (players.remove(name.toLowerCase(), this)) {
                Console.print(name + " was kicked: " + message);
                // Only a quit event is fired, whereas Bukkit fires PlayerKickEvent first.
                callEvent(new PlayerQuitEvent(this));
            }
        }
    }
}
