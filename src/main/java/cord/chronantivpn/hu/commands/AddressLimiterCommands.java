/*
 * Proxy command that lets staff inspect or reset the per-address data kept by
 * AddressLimiterChecker: "list" shows the usernames recorded for an address, and "clear" resets
 * its count. execute checks the help permission, then the subcommand permission, then the argument
 * count, and passes the address to a handler. Each handler first stops through checkCommands. Tab
 * completion offers only the subcommands the sender may use and, for the address argument, the
 * addresses of online players plus every address stored in the userdata.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.tab.CheckSubCommands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.config.Configuration;

public class AddressLimiterCommands extends Command implements TabExecutor {
    private final CreateUserdata createUserdata;
    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;
    private final ProxyServer server;
    private final List<String> subCommands;

    public AddressLimiterCommands(Main main, String command, String... aliases) {
        // No permission is passed to the proxy, so anyone can invoke the command and every
        // permission check happens in execute.
        super(command, null, aliases);

        // Every dependency comes from Main, which must have created all of them before this
        // command is built; any null aborts construction.
        if (main == null || (createUserdata = main.getCreateUserdata()) == null
                || (addressLimiterChecker = main.getAddressLimiterChecker()) == null
                || (ipChecker = main.getIPChecker()) == null
                || (randomUtils = main.getRandomUtils()) == null)
            throw new NullPointerException("AddressLimiterCommands class failed to load!");

        server = main.SERVER;
        // Full list of subcommands, used only to validate the first argument during tab
        // completion.
        subCommands = new ArrayList<>();
        subCommands.add("list");
        subCommands.add("clear");
    }

    @Override
    public void execute(CommandSender sender, String[] split) {
        // The help permission gates the whole command, so a sender needs it in addition to the
        // per-subcommand permission.
        String checkPermission = "chronantivpn.addresslimiter.help";

        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_HELP);
            return;
        }

        String subCommand = split[0].toLowerCase();

        String address = null;
        // Exactly two arguments count as having an address. One argument, or three or more, leaves
        // hasAddress false, and both subcommands then reply with the incorrect-usage message.
        boolean hasAddress = checkCommandSize == 2;

        if (hasAddress)
            address = split[1];

        // Built from the lowercased subcommand, so "LIST" checks chronantivpn.addresslimiter.list.
        checkPermission = "chronantivpn.addresslimiter." + subCommand;
        switch (subCommand) {
            case "clear":
                if (randomUtils.hasPermission(sender, checkPermission)) {
                    if (hasAddress) {
                        handleClearCommand(sender, address);
                        return;
                    }

                    randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
                    return;
                }

                randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
                return;
            case "list":
                if (randomUtils.hasPermission(sender, checkPermission)) {
                    if (hasAddress) {
                        handleListCommand(sender, address);
                        return;
                    }

                    randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
                    return;
                }

                randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
                return;
        }

        // Reached for any subcommand other than clear or list.
        randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
    }

    /**
     * Returns true when the handler should stop. That happens when ipChecker.isUnresolved returns
     * true for the address, or when the limiter is turned off, in which case the sender gets
     * ADDRESS_LIMITER_DISABLED.
     */
    private boolean checkCommands(CommandSender sender, String address) {
        if (ipChecker.isUnresolved(sender, address, false, true))
            return true;

        if (!CacheConf.ADDRESS_LIMITER_CHECK) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_DISABLED);
            return true;
        }

        return false;
    }

    private void handleListCommand(CommandSender sender, String address) {
        if (checkCommands(sender, address))
            return;

        // Addresses the checker does not contain get ADDRESS_NOT_FOUND instead of a list.
        if (addressLimiterChecker.checkContainsAddress(address)) {
            String usernames = addressLimiterChecker.getName(address);
            String notification = CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", usernames);
            randomUtils.sendUser(sender, notification);
        } else {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address));
        }
    }

    private void handleClearCommand(CommandSender sender, String address) {
        if (checkCommands(sender, address))
            return;

        // Only addresses the checker already contains are cleared; any other address gets
        // ADDRESS_NOT_FOUND.
        if (addressLimiterChecker.checkContainsAddress(address)) {
            addressLimiterChecker.clearAddressCount(address);
            randomUtils.sendUser(sender, CacheConf.ADDRESS_DATA_CLEARED.replace("%address%", address));
        } else {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address));
        }
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] split) {
        int checkCommandSize = split.length;
        if (checkCommandSize == 1) {
            // This local list shadows the field and holds only the subcommands the sender has
            // permission for.
            List<String> subCommands = new ArrayList<>();

            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list"))
                subCommands.add("list");

            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear"))
                subCommands.add("clear");

            return subCommands;
        }

        String subCommand = split[0];
        // Addresses are suggested only for the second argument, only when the typed subcommand
        // passes CheckSubCommands against the field list, and only when the sender holds that
        // subcommand's permission.
        if (checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, subCommands) && randomUtils.hasPermission(sender, "chronantivpn.addresslimiter." + subCommand)) {
            // Suggest addresses of online players and every address stored in the userdata
            Set<String> addresses = new HashSet<>();
            // The HashSet keeps one copy of an address shared by several players or userdata
            // entries.
            server.getPlayers().forEach(online -> {
                InetAddress inetAddress = online.getAddress().getAddress();

                // getAddress() on the socket address returns null when it is unresolved, so such
                // players add nothing.
                if (inetAddress != null)
                    addresses.add(inetAddress.getHostAddress());
            });

            Configuration conf = createUserdata.getUserdata();
            conf.getKeys().forEach(username -> {
                // Usernames without a section are skipped; every other section's Address list is
                // merged into the set.
                Configuration section = createUserdata.getSection(conf, username);
                if (section != null)
                    addresses.addAll(createUserdata.getTextList(section, "Address"));
            });

            return addresses;
        }

        // Any other argument position gets no suggestions.
        return new ArrayList<>();
    }
}
