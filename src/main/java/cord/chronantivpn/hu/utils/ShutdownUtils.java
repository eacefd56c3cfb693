/*
 * Static wrappers that stop the whole proxy, with or without a reason, using the instance captured
 * when the class loads.
 */
package cord.chronantivpn.hu.utils;

import net.md_5.bungee.BungeeCord;

public class ShutdownUtils {
    private static final BungeeCord instance = BungeeCord.getInstance();

    public static void shutdown() {
        instance.stop();
    }

    public static void shutdown(String reason) {
        instance.stop(reason);
    }
}
