/*
 * Proxy-side helpers for chat messages, permission checks, joining command arguments, console
 * error reporting with optional proxy shutdown, and kicking players with the configured message.
 * The console variants of the error methods print only when the config flag allows it.
 */
package cord.chronantivpn.hu.utils;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class RandomUtils {
    private final BungeeCord instance = BungeeCord.getInstance();

    public void sendUser(CommandSender sender, String text) {
        sender.sendMessage(new TextComponent(text));
    }

    public void broadcast(String text) {
        for(ProxiedPlayer online : instance.getPlayers()) {
            if(hasPermission(online, "chronantivpn.notification")) {
                sendUser(online, text);
            }
        }
    }

    public boolean hasPermission(CommandSender user, String text) {
        // A sender passes if it holds either the exact node or the plugin wildcard
        // "chronantivpn.*".
        if(!user.hasPermission(text) && !user.hasPermission("chronantivpn.*")) {
            return false;
        }

        return true;
    }

    /**
     * Joins the arguments from index 3 onward with single spaces, so ["a","b","c","spam","bot"]
     * gives "spam bot". With fewer than four arguments, or an empty or null fourth, it returns the
     * configured no-reason text.
     */
    public String getReason(String... split) {
        if(split.length <= 3 || split[3] == null || split[3].isEmpty()) {
            return CacheConf.NO_REASON;
        }

        StringBuilder reasons = new StringBuilder();

        for(int i = 3; i < split.length; i++) {
            reasons.append(split[i]).append(" ");
        }

        return reasons.toString().trim();
    }

    public String getSender(CommandSender sender) {
        return sender instanceof ProxiedPlayer ? sender.getName() : CacheConf.CONSOLE;
    }

    public String getBoolean(Boolean check) {
        // Returns a check or cross mark prefixed with a legacy color code.
        return check ? "§2✔" : "§4✘";
    }

    public void sendConsoleError(String text, Exception ex, boolean checkClose) {
        if(CacheConf.SEND_CONSOLE_ERROR) {
            sendError(text, ex, checkClose);
        }
    }

    public void sendError(String text, Exception ex, boolean checkClose) {
        // When checkClose is set, the proxy is told to stop before the message and stack trace are
        // printed.
        if(checkClose) {
            ShutdownUtils.shutdown();
        }

        ConsoleUtils.sendError(text);
        ex.printStackTrace();
    }

    public void sendConsoleError(String text, boolean checkClose) {
        if(CacheConf.SEND_CONSOLE_ERROR) {
            sendError(text, checkClose);
        }
    }

    public void sendError(String text, boolean checkClose) {
        if(checkClose) {
            ShutdownUtils.shutdown();
        }
        
        ConsoleUtils.sendError(text);
    }

    /**
     * Here the flag picks the target: true logs to the console, and false sends the text to the
     * user object. That object must be a CommandSender or the cast fails, and null is ignored.
     */
    public void sendError(Object user, String text, boolean checkConsole) {
        if(checkConsole) {
            ConsoleUtils.sendError(text);
        } else {
            checkSendUser(user, text);
        }
    }

    private void checkSendUser(Object user, String text) {
        if(user != null) {
            sendUser((CommandSender) user, text);
        }
    }

    public int getMilliseconds(int number) {
        return 1000 * number;
    }

    public void disconnect(ProxiedPlayer user, String reason) {
        // A blank reason is rejected before the connection state is checked. The reason replaces
        // %reason% in the configured kick message.
        if(reason == null || reason.trim().isEmpty()) {
            throw new NullPointerException("Kick reason cannot be null or empty!");
        }
        
        if(user != null && user.isConnected()) {
            user.disconnect(new TextComponent(CacheConf.CUSTOM_KICK.replace("%reason%", reason)));
        }
    }
}
