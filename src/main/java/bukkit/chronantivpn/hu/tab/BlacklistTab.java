/*
 * Provides tab completion for the blacklist command. The first argument offers add, remove, check
 * and list, each filtered by its own permission node. For "add", the third argument completes IP
 * addresses from online players and stored "Address" lists. For a recognized subcommand, the
 * second argument completes usernames from online players and userdata keys. Every other position
 * returns an empty list.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mc.chronantivpn.hu.tab.CheckSubCommands;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class BlacklistTab implements TabCompleter {

    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;
    private final Server server;
    /**
     * This holds add, remove and check but not list, so "list" gets no second-argument completion
     * even though it is offered first.
     */
    private final List<String> subCommands;

    public BlacklistTab(final Main main) {
        if (main == null || (this.randomUtils = main.getRandomUtils()) == null || (this.createUserdata = main.getCreateUserdata()) == null) {
            throw new NullPointerException("BlacklistTab class failed to load!");
        }
        this.server = main.SERVER;
        this.subCommands = new ArrayList<String>();
        this.subCommands.add("add");
        this.subCommands.add("remove");
        this.subCommands.add("check");
    }

    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] split) {
        final int checkCommandSize = split.length;
        if (checkCommandSize == 1) {
            final List<String> subCommands = new ArrayList<String>();
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
                subCommands.add("add");
            }
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) {
                subCommands.add("remove");
            }
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) {
                subCommands.add("check");
            }
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.list")) {
                subCommands.add("list");
            }
            return subCommands;
        }
        final String subCommand = split[0];
        // The node is built from the typed first argument and checked once, then reused by both
        // branches below.
        final boolean checkPermission = this.randomUtils.hasPermission(sender, "chronantivpn.blacklist." + subCommand);
        // Example: "/blacklist add Steve " splits into [add, Steve, ""], which has length 3, so
        // addresses are offered. The equals check runs on the lowercased text, while the
        // permission node keeps the typed case.
        if (checkCommandSize == 3 && subCommand.toLowerCase().equals("add") && checkPermission) {
            final Set<String> addresses = new HashSet<String>();
            this.server.getOnlinePlayers().forEach(online -> {
                // Players whose address did not resolve give null here and are left out.
                final InetAddress address = online.getAddress().getAddress();
                if (address != null) {
                    addresses.add(address.getHostAddress());
                }
            });
            final FileConfiguration conf = this.createUserdata.getUserdata();
            conf.getKeys(false).forEach(username -> {
                final ConfigurationSection section = this.createUserdata.getSection(conf, username);
                if (section != null) {
                    addresses.addAll(this.createUserdata.getTextList(section, "Address"));
                }
            });
            return new ArrayList<String>(addresses);
        }
        // At length 2 the add branch above cannot apply, so "add" with one argument typed falls
        // through to here and gets usernames.
        if (checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, this.subCommands) && checkPermission) {
            final Set<String> usernames = new HashSet<String>();
            this.server.getOnlinePlayers().forEach(online -> usernames.add(online.getName()));
            final FileConfiguration conf = this.createUserdata.getUserdata();
            // Top-level userdata keys are taken as usernames, and the set merges a name that is
            // both online and stored.
            conf.getKeys(false).forEach(username -> usernames.add(username));
            return new ArrayList<String>(usernames);
        }
        return new ArrayList<String>();
    }
}
