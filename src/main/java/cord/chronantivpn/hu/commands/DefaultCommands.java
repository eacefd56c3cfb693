/*
 * Implements the plugin's main command, whose only subcommand is reload. execute requires a base
 * help permission and shows help when there are no arguments. It runs reload only for senders with
 * the reload permission and only when no further arguments follow. The reload runs in an
 * asynchronous task: it reloads and reinitialises userdata, reloads UUID data in online mode,
 * validates the configuration and then tells the sender, including the plugin version.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class DefaultCommands extends Command implements TabExecutor {
	
	private final Main main;
	private final CreateConf createConf;
	private final CreateUserdata createUserdata;
	private final RandomUtils randomUtils;
	private final TaskUtils taskUtils;
	
	public DefaultCommands(final Main main, final String command, final String... aliases) {
		super(command, null, aliases);
		this.main = main;
		// The if body is empty because the condition itself assigns the final fields. The compiler
		// accepts this because the else branch throws, so a null Main or dependency stops
		// construction.
		if(main != null && (createUserdata = main.getCreateUserdata()) != null && (createConf = main.getCreateConf()) != null 
				&& (randomUtils = main.getRandomUtils()) != null && (taskUtils = main.getTaskUtils()) != null) {
		}else {
			throw new NullPointerException("DefaultCommands class failed to load!");
		}
	}
	
	@Override
	public void execute(final CommandSender sender, final String[] split) {
		final String checkPermission = "chronantivpn.help";
		if(!randomUtils.hasPermission(sender, checkPermission)) {
			randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
			return;
		}
		final int checkCommandSize = split.length;
		if(checkCommandSize == 0) {
			randomUtils.sendUser(sender, CacheConf.RELOAD_HELP);
			return;
		}
		// Matched case-insensitively; any other first argument falls through to the
		// incorrect-usage message below.
		if(split[0].equalsIgnoreCase("reload")) {
			final String reloadPermission = "chronantivpn.reload"; 
			if(randomUtils.hasPermission(sender, reloadPermission)) {
				// reload takes no further arguments, so "reload now" gets the incorrect-usage
				// message.
				if(checkCommandSize == 1) {
					handleReloadCommand(sender);
					return;
				}
				randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
			}else {
				randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", reloadPermission));
			}
			return;
		}
		randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
	}
	
	private void handleReloadCommand(final CommandSender sender) {
		// Every step runs in one asynchronous task, so execute returns at once and the success
		// message is sent only after each earlier step has returned.
		taskUtils.runTaskAsynchronously(() -> {
			createUserdata.reloadUserdata();
			createUserdata.initializeUserdata();
			// UUID data is reloaded only when the ONLINE_MODE flag is set.
			if(main.ONLINE_MODE) { createUserdata.reloadUuiddata(); }
			createConf.checkValidConf();
			randomUtils.sendUser(sender, CacheConf.RELOAD_SUCCESSFULLY.replace("%version%", main.DESCRIPTION.getVersion()));
		});
	}
	
	@Override
	public Iterable<String> onTabComplete(final CommandSender sender, final String[] split) {
		if(split.length == 1) {
			final List<String> subCommands = new ArrayList<String>();
			// Offered only to senders holding the reload permission; every other argument position
			// gets nothing.
			if(randomUtils.hasPermission(sender, "chronantivpn.reload")) { subCommands.add("reload"); }
			return subCommands;
		}else { return new ArrayList<>(); }
	}
}
