/*
 * Logs through the root logger (empty name) at info or warning level, after turning color codes
 * into ANSI escapes.
 */
package mc.chronantivpn.hu.utils;

import java.util.logging.Logger;

public class ConsoleUtils {
    private static final Logger sendConsole = Logger.getLogger("");

    public static void sendInfo(final String text) {
        sendConsole.info(ColorUtils.getConsoleColorCodes(text));
    }

    public static void sendError(final String text) {
        sendConsole.warning(ColorUtils.getConsoleColorCodes(text));
    }
}
