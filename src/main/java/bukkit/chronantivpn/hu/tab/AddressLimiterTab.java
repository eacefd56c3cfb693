/*
 * Provides tab completion for the address limiter command. For the first argument it offers "list"
 * and "clear", each only if the sender holds the matching permission. For the second argument,
 * after a recognized subcommand the sender may use, it offers IP addresses from online players and
 * from every stored "Address" list, merged in a set to drop duplicates. Every other case gets an
 * empty list.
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

public class AddressLimiterTab implements TabCompleter {

    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;
    private final Server server;
    /**
     * This is the fixed set of names accepted at the second-argument step, separate from the
     * per-call list built for the first argument.
     */
    private final List<String> subCommands;

    public AddressLimiterTab(final Main main) {
        if (main == null || (this.randomUtils = main.getRandomUtils()) == null || (this.createUserdata = main.getCreateUserdata()) == null) {
            throw new NullPointerException("AddressLimiterTab class failed to load!");
        }
        this.server = main.SERVER;
        this.subCommands = new ArrayList<String>();
        this.subCommands.add("list");
        this.subCommands.add("clear");
    }

    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] split) {
        // split holds only the arguments after the label, so a length of 1 means the first
        // argument is being typed.
        final int checkCommandSize = split.length;
        if (checkCommandSize == 1) {
            final List<String> subCommands = new ArrayList<String>();
            if (this.randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list")) {
                subCommands.add("list");
            }
            if (this.randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear")) {
                subCommands.add("clear");
            }
            return subCommands;
        }
        final String subCommand = split[0];
        // The permission node is built from the raw typed text. For example, "clear" gives
        // "chronantivpn.addresslimiter.clear", which must be held along with CheckSubCommands
        // accepting the text.
        if (checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, this.subCommands) && this.randomUtils.hasPermission(sender, "chronantivpn.addresslimiter." + subCommand)) {
            final Set<String> addresses = new HashSet<String>();
            this.server.getOnlinePlayers().forEach(online -> {
                // InetSocketAddress.getAddress() returns null for an unresolved address, and such
                // players are skipped.
                final InetAddress address = online.getAddress().getAddress();
                if (address != null) {
                    addresses.add(address.getHostAddress());
                }
            });
            final FileConfiguration conf = this.createUserdata.getUserdata();
            // getKeys(false) yields only top-level keys, which are read as usernames. A key whose
            // section comes back null adds nothing.
            conf.getKeys(false).forEach(username -> {
                final ConfigurationSection section = this.createUserdata.getSection(conf, username);
                if (section != null) {
                    addresses.addAll(this.createUserdata.getTextList(section, "Address"));
                }
            });
            // The values come from a HashSet, so the order of the suggestions is not fixed.
            return new ArrayList<String>(addresses);
        }
        return new ArrayList<String>();
    }
}
