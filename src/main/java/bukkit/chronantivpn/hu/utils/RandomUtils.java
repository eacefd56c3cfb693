/*
 * Shared Bukkit-side helpers: they send messages or run callbacks either directly or on the main
 * server thread through TaskUtils, check permissions with a wildcard fallback, report errors to
 * the console with an optional server shutdown, and kick players with the configured message. Main
 * must already hold a TaskUtils when this class is built, because the constructor reads it and
 * fails otherwise. CacheConf values are read on each call, not stored here.
 */
package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RandomUtils {
    private final Main main;
    private final TaskUtils taskUtils;

    public RandomUtils(Main main) {
        this.main = main;

        // Throws if Main is null or has no TaskUtils yet, so Main must create TaskUtils before
        // this class.
        if (main == null || (taskUtils = main.getTaskUtils()) == null) {
            throw new NullPointerException("RandomUtils class failed to load!");
        }
    }

    /**
     * When checkSynchronously is true, the consumer runs later on the main thread through the
     * scheduler. Otherwise it runs on the calling thread before this method returns.
     */
    public <Value> void callback(Consumer<Value> consumer, Value value, boolean checkSynchronously) {
        if (checkSynchronously) {
            taskUtils.runTaskSynchronously(() -> consumer.accept(value));
        } else
            consumer.accept(value);
    }

    private void sendUser(CommandSender sender, String text) {
        sender.sendMessage(text);
    }

    public void sendUser(CommandSender sender, String text, boolean checkSynchronously) {
        if (checkSynchronously) {
            taskUtils.runTaskSynchronously(() -> sendUser(sender, text));
        } else
            sendUser(sender, text);
    }

    public void broadcast(String text, boolean checkSynchronously) {
        for (Player online : main.SERVER.getOnlinePlayers()) {
            if (hasPermission(online, "chronantivpn.notification"))
                sendUser(online, text, checkSynchronously);
        }
    }

    public boolean hasPermission(CommandSender user, String text) {
        // The chronantivpn.* wildcard grants every permission that is checked through this method.
        return user.hasPermission(text) || user.hasPermission("chronantivpn.*");
    }

    /**
     * Joins every argument from index 3 onward with single spaces, so [a, b, c, too, many] gives
     * "too many". With fewer than four arguments, or an empty fourth one, the result is NO_REASON.
     */
    public String getReason(String... split) {
        if (split.length > 3 && split[3] != null && !split[3].isEmpty()) {
            StringBuilder reasons = new StringBuilder();
            for (int i = 3; i < split.length; i++) {
                reasons.append(split[i]).append(" ");
            }

            return reasons.toString().trim();
        }

        return CacheConf.NO_REASON;
    }

    public String getSender(CommandSender sender) {
        return sender instanceof Player ? sender.getName() : CacheConf.CONSOLE;
    }

    public String getBoolean(Boolean check) {
        return check ? "§2✔" : "§4✘";
    }

    public void sendConsoleError(String text, Exception ex, boolean checkClose) {
        if (CacheConf.SEND_CONSOLE_ERROR)
            sendError(text, ex, checkClose);
    }

    /**
     * When checkClose is set, the shutdown is requested before the message and stack trace are
     * printed.
     */
    public void sendError(String text, Exception ex, boolean checkClose) {
        if (checkClose)
            main.SERVER.shutdown();

        ConsoleUtils.sendError(text);
        ex.printStackTrace();
    }

    public void sendConsoleError(String text, boolean checkClose) {
        if (CacheConf.SEND_CONSOLE_ERROR)
            sendError(text, checkClose);
    }

    public void sendError(String text, boolean checkClose) {
        if (checkClose)
            main.SERVER.shutdown();

        ConsoleUtils.sendError(text);
    }

    /**
     * checkConsole sends the text to the console. Otherwise it goes to user, which must be a
     * CommandSender or null; a null user is skipped.
     */
    public void sendError(Object user, String text, boolean checkConsole) {
        if (checkConsole)
            ConsoleUtils.sendError(text);
        else
            checkSendUser(user, text);
    }

    private void checkSendUser(Object user, String text) {
        if (user != null) {
             sendUser((CommandSender) user, text, false);
        }
    }

    /**
     * Converts seconds to milliseconds, so 5 gives 5000.
     */
    public int getMilliseconds(int number) {
        return 1000 * number;
    }

    /**
     * A blank reason throws even when the player is offline. An online player is kicked with
     * %reason% in CUSTOM_KICK replaced by the reason.
     */
    public void disconnect(Player user, String reason) {
        if (reason == null || reason.trim().isEmpty())
            throw new NullPointerException("Kick reason cannot be null or empty!");

        if (user != null && user.isOnline())
            user.kickPlayer(CacheConf.CUSTOM_KICK.replace("%reason%", reason));
    }
}
