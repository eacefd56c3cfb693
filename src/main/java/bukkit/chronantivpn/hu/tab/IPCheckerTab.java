/*
 * Completes the first argument of the IP checker command with known IP addresses when the sender
 * has chronantivpn.checker. The addresses are the host addresses of online players plus every
 * entry in the stored "Address" lists, merged in a set. Any other position or sender gets an empty
 * list.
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

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class IPCheckerTab implements TabCompleter {

    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;
    private final Server server;

    public IPCheckerTab(final Main main) {
        if (main == null || (this.randomUtils = main.getRandomUtils()) == null || (this.createUserdata = main.getCreateUserdata()) == null) {
            throw new NullPointerException("IPCheckerTab class failed to load!");
        }
        this.server = main.SERVER;
    }

    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] split) {
        // There is no subcommand here, so addresses are offered directly at the first argument.
        if (split.length == 1 && this.randomUtils.hasPermission(sender, "chronantivpn.checker")) {
            final Set<String> addresses = new HashSet<String>();
            this.server.getOnlinePlayers().forEach(online -> {
                // An unresolved socket address yields null and is skipped.
                final InetAddress address = online.getAddress().getAddress();
                if (address != null) {
                    addresses.add(address.getHostAddress());
                }
            });
            final FileConfiguration conf = this.createUserdata.getUserdata();
            // Each top-level userdata key is looked up as a section, and keys without one add no
            // addresses.
            conf.getKeys(false).forEach(username -> {
                final ConfigurationSection section = this.createUserdata.getSection(conf, username);
                if (section != null) {
                    addresses.addAll(this.createUserdata.getTextList(section, "Address"));
                }
            });
            // The result is built from a HashSet, so the order of the suggestions can vary between
            // calls.
            return new ArrayList<String>(addresses);
        }
        return new ArrayList<String>();
    }
}
