/*
 * Holds a fixed kick decision and its reason, set once in the constructor and read back unchanged.
 */
package mc.chronantivpn.hu.utils;

public class KickUtils {
    private final boolean shouldKick;
    private final String reason;

    public KickUtils(final boolean shouldKick, final String reason) {
        this.shouldKick = shouldKick;
        this.reason = reason;
    }

    public boolean checkKick() {
        return shouldKick;
    }

    public String getReason() {
        return reason;
    }
}
