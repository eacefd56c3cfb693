/*
 * Converts color codes two ways. & codes become the section-sign form for chat, using BungeeCord's
 * ChatColor when that class loads and Bukkit's otherwise. Both & and § codes become ANSI escape
 * sequences for terminal output.
 */
package mc.chronantivpn.hu.utils;

import net.md_5.bungee.api.ChatColor;

public class ColorUtils {
    /**
     * Probed once at class initialization, so the choice of ChatColor implementation is fixed for
     * the life of the class.
     */
    private static final boolean checkChatColor = checkChatColor();

    private static boolean checkChatColor() {
        try {
            Class.forName("net.md_5.bungee.api.ChatColor");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    public static String getTranslateAlternateColorCodes(final String text) {
        if (checkChatColor) {
            return ChatColor.translateAlternateColorCodes('&', text);
        }
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Only the sixteen color codes with lowercase 0-9 and a-f are replaced, e.g. "&c" becomes
     * "\033[91m". Uppercase codes and format codes such as &l stay as literal text.
     */
    public static String getConsoleColorCodes(final String text) {
        return text
                .replace("§0", "\033[30m")
                .replace("§1", "\033[34m")
                .replace("§2", "\033[32m")
                .replace("§3", "\033[36m")
                .replace("§4", "\033[31m")
                .replace("§5", "\033[35m")
                .replace("§6", "\033[33m")
                .replace("§7", "\033[37m")
                .replace("§8", "\033[90m")
                .replace("§9", "\033[94m")
                .replace("§a", "\033[92m")
                .replace("§b", "\033[96m")
                .replace("§c", "\033[91m")
                .replace("§d", "\033[95m")
                .replace("§e", "\033[93m")
                .replace("§f", "\033[97m")
                .replace("&0", "\033[30m")
                .replace("&1", "\033[34m")
                .replace("&2", "\033[32m")
                .replace("&3", "\033[36m")
                .replace("&4", "\033[31m")
                .replace("&5", "\033[35m")
                .replace("&6", "\033[33m")
                .replace("&7", "\033[37m")
                .replace("&8", "\033[90m")
                .replace("&9", "\033[94m")
                .replace("&a", "\033[92m")
                .replace("&b", "\033[96m")
                .replace("&c", "\033[91m")
                .replace("&d", "\033[95m")
                .replace("&e", "\033[93m")
                .replace("&f", "\033[97m")
        ;
    }
}
