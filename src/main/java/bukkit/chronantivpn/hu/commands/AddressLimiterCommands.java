/*
 * Handles the address limiter command. The sender must first have the help permission. The list
 * and clear subcommands then each need their own permission and exactly one address argument. Both
 * subcommands validate the address through the IP checker and require the limiter to be enabled in
 * CacheConf. List then reports the usernames stored for that address, and clear resets its data
 * through AddressLimiterChecker. onCommand returns true on every path, so usage errors appear as
 * configured messages rather than the server's usage text.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class AddressLimiterCommands implements CommandExecutor {
    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;

    public AddressLimiterCommands(final Main main) {
        // The assignments inside the condition set the final fields. Any null dependency stops
        // construction with an exception.
        if (main == null || (addressLimiterChecker = main.getAddressLimiterChecker()) == null
            || (ipChecker = main.getIPChecker()) == null || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("AddressLimiterCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] split) {
        final String helpPermission = "chronantivpn.addresslimiter.help";
        if (!randomUtils.hasPermission(sender, helpPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", helpPermission), false);
            return true;
        }
        final int argCount = split.length;
        if (argCount == 0) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_HELP, false);
            return true;
        }
        // The subcommand is lowercased, so "LIST" and "list" take the same case and build the same
        // permission node, chronantivpn.addresslimiter.list.
        final String subCommand = split[0].toLowerCase();
        String address = null;
        // Only exactly two arguments count as having an address. With one argument, or with three
        // or more, list and clear break out to the incorrect-command message.
        final boolean hasAddress = argCount == 2;
        if (hasAddress) address = split[1];
        // This node is built before the switch even for unknown subcommands, which never read it.
        final String subCommandPermission = "chronantivpn.addresslimiter." + subCommand;
        switch (subCommand) {
            case "list":
                if (randomUtils.hasPermission(sender, subCommandPermission)) {
                    if (hasAddress) {
                        handleListCommand(sender, address);
                        return true;
                    }
                    // Breaking out of the switch sends a permitted sender with the wrong argument
                    // count to the incorrect-command message below.
                    break;
                }
                randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", subCommandPermission), false);
                return true;
            case "clear":
                if (randomUtils.hasPermission(sender, subCommandPermission)) {
                    if (hasAddress) {
                        handleClearCommand(sender, address);
                        return true;
                    }
                    break;
                }
                randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", subCommandPermission), false);
                return true;
            default:
                break;
        }
        randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
        return true;
    }

    /**
     * Returns true when the caller must stop. The address is checked before the enabled flag, so
     * an invalid address is turned away even while the limiter is off, and the disabled notice
     * only appears for a valid address.
     */
    private boolean checkCommands(final CommandSender sender, final String address) {
        if (ipChecker.isUnresolved(sender, address, false, true)) return true;
        if (!CacheConf.ADDRESS_LIMITER_CHECK) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_DISABLED, false);
            return true;
        }
        return false;
    }

    private void handleListCommand(final CommandSender sender, final String address) {
        if (checkCommands(sender, address)) return;
        // Checking membership first means an unknown address gets the not-found message and no
        // lookup runs.
        if (addressLimiterChecker.checkContainsAddress(address)) {
            final String usernames = addressLimiterChecker.getName(address);
            final String notification = CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", usernames);
            randomUtils.sendUser(sender, notification, false);
        } else {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address), false);
        }
    }

    private void handleClearCommand(final CommandSender sender, final String address) {
        if (checkCommands(sender, address)) return;
        // Clearing only happens for an address the checker already holds. The confirmation is sent
        // after clearAddressCount returns.
        if (addressLimiterChecker.checkContainsAddress(address)) {
            addressLimiterChecker.clearAddressCount(address);
            randomUtils.sendUser(sender, CacheConf.ADDRESS_DATA_CLEARED.replace("%address%", address), false);
        } else {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address), false);
        }
    }
}
