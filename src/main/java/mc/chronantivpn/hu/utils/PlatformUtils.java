/*
 * Hides the difference between the two server platforms behind one object. The checkPlatform flag
 * picks the side: true requires a Bukkit main, false a cord main. The constructor takes that
 * main's RandomUtils and TaskUtils and nulls the other side's fields, and every method branches on
 * the same flag. Construction fails on a null main, a main of the wrong type or missing helpers.
 */
package mc.chronantivpn.hu.utils;

import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;

public class PlatformUtils {
    private final boolean checkPlatform;
    private final bukkit.chronantivpn.hu.Main bukkitMain;
    private final cord.chronantivpn.hu.Main cordMain;
    private final bukkit.chronantivpn.hu.utils.RandomUtils bukkitRandomUtils;
    private final cord.chronantivpn.hu.utils.RandomUtils cordRandomUtils;
    private final bukkit.chronantivpn.hu.utils.TaskUtils bukkitTaskUtils;
    private final cord.chronantivpn.hu.utils.TaskUtils cordTaskUtils;

    public PlatformUtils(Object main, boolean checkPlatform) {
        if (main == null) throw new NullPointerException("PlatformUtils class failed to load!");
        this.checkPlatform = checkPlatform;
        if (checkPlatform) {
            // Rejects a main that does not match the flag, naming its actual class in the message.
            if (!(main instanceof bukkit.chronantivpn.hu.Main)) throw new ClassCastException("Main class is not an instance: " + main.getClass().getName());
            this.bukkitMain = (bukkit.chronantivpn.hu.Main) main;
            this.bukkitRandomUtils = bukkitMain.getRandomUtils();
            this.bukkitTaskUtils = bukkitMain.getTaskUtils();
            this.cordMain = null;
            this.cordRandomUtils = null;
            this.cordTaskUtils = null;
        } else {
            if (!(main instanceof cord.chronantivpn.hu.Main)) throw new ClassCastException("Main class is not an instance: " + main.getClass().getName());
            this.cordMain = (cord.chronantivpn.hu.Main) main;
            this.cordRandomUtils = cordMain.getRandomUtils();
            this.cordTaskUtils = cordMain.getTaskUtils();
            this.bukkitMain = null;
            this.bukkitRandomUtils = null;
            this.bukkitTaskUtils = null;
        }
        // Guards the helpers taken from main so later methods can dereference them without checks.
        if ((checkPlatform && ((bukkitRandomUtils == null) || (bukkitTaskUtils == null))) || (!checkPlatform && ((cordRandomUtils == null) || (cordTaskUtils == null)))) {
            throw new NullPointerException("PlatformUtils class failed to load!");
        }
    }

    public boolean getPlatform() {
        return checkPlatform;
    }

    public String getCurrentVersion() {
        return checkPlatform ? bukkitMain.DESCRIPTION.getVersion() : cordMain.DESCRIPTION.getVersion();
    }

    public void runTaskAsynchronously(Runnable code) {
        if (checkPlatform) {
            bukkitTaskUtils.runTaskAsynchronously(code);
        } else {
            cordTaskUtils.runTaskAsynchronously(code);
        }
    }

    public void sendError(final String text) {
        if (checkPlatform) {
            bukkitRandomUtils.sendConsoleError(text, false);
        } else {
            cordRandomUtils.sendConsoleError(text, false);
        }
    }

    public void sendError(final String text, Exception ex) {
        if (checkPlatform) {
            bukkitRandomUtils.sendConsoleError(text, ex, false);
        } else {
            cordRandomUtils.sendConsoleError(text, ex, false);
        }
    }

    /**
     * User-facing error; user, text and checkConsole are forwarded unchanged to the active
     * platform's helper.
     */
    public void sendError(Object user, String text, boolean checkConsole) {
        if (checkPlatform) {
            bukkitRandomUtils.sendError(user, text, checkConsole);
        } else {
            cordRandomUtils.sendError(user, text, checkConsole);
        }
    }

    /**
     * On Bukkit the helper decides how to deliver the value using checkSynchronously. On the cord
     * side the consumer runs at once on the current thread and the flag is ignored.
     */
    public <Value> void callback(Consumer<Value> consumer, Value value, boolean checkSynchronously) {
        if (checkPlatform) {
            bukkitRandomUtils.callback(consumer, value, checkSynchronously);
        } else {
            consumer.accept(value);
        }
    }

    public boolean checkUnknown(final String initialValue, final boolean defaultValue) {
        // True when the value equals CacheConf.UNKNOWN ignoring case; a null value yields
        // defaultValue.
        return equals(initialValue, CacheConf.UNKNOWN, defaultValue);
    }

    /**
     * Null on either side returns defaultValue without comparing, e.g. (null, "x", true) gives
     * true. Otherwise case is ignored, so ("Abc", "aBC", false) gives true.
     */
    public boolean equals(final String initialValue, final String secondValue, final boolean defaultValue) {
        if ((initialValue == null) || (secondValue == null)) return defaultValue;
        return initialValue.equalsIgnoreCase(secondValue);
    }
}
