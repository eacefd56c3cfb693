/*
 * Completes only the first argument of the base command, offering "reload" to senders with
 * chronantivpn.reload and nothing to others. Any later argument gets an empty list.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class DefaultTab implements TabCompleter {

    private final RandomUtils randomUtils;

    public DefaultTab(final Main main) {
        if (main == null || (this.randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("DefaultTab class failed to load!");
        }
    }

    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] split) {
        // A new list is returned on every call, so an empty result is a fresh list and never
        // shared state.
        if (split.length == 1) {
            final List<String> subCommands = new ArrayList<String>();
            if (this.randomUtils.hasPermission(sender, "chronantivpn.reload")) {
                subCommands.add("reload");
            }
            return subCommands;
        }
        return new ArrayList<String>();
    }
}
