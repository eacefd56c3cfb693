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
	private final CreateConf CreateConf;
	private final CreateUserdata CreateUserdata;
	private final RandomUtils RandomUtils;
	private final TaskUtils TaskUtils;
	
	public DefaultCommands(final Main main, final String command, final String... aliases) {
		super(command, null, aliases);
		this.main = main;
		if(main != null && (CreateUserdata = main.getCreateUserdata()) != null && (CreateConf = main.getCreateConf()) != null 
				&& (RandomUtils = main.getRandomUtils()) != null && (TaskUtils = main.getTaskUtils()) != null) {
		}else {
			throw new NullPointerException("DefaultCommands class failed to load!");
		}
	}
	
	/**
	 * The help permission is checked first; "reload" then also needs its own permission and takes
	 * no extra arguments.
	 */
	@Override
	public void execute(final CommandSender sender, final String[] split) {
		final String checkPermission = "chronantivpn.help";
		if(!RandomUtils.hasPermission(sender, checkPermission)) {
			RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
			return;
		}
		final int checkCommandSize = split.length;
		if(checkCommandSize == 0) {
			RandomUtils.sendUser(sender, CacheConf.RELOAD_HELP);
			return;
		}
		// Any first word other than "reload", in any case, is treated as an incorrectly entered
		// command.
		if(split[0].equalsIgnoreCase("reload")) {
			final String checkPermission2 = "chronantivpn.reload"; 
			if(RandomUtils.hasPermission(sender, checkPermission2)) {
				if(checkCommandSize == 1) {
					handleReloadCommand(sender);
					return;
				}
				RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
			}else {
				RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission2));
			}
			return;
		}
		RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
	}
	
	/**
	 * Reload runs off the command thread; the success message is sent only after every step in the
	 * task has finished.
	 */
	private void handleReloadCommand(final CommandSender sender) {
		TaskUtils.runTaskAsynchronously(() -> {
			// Userdata is reloaded before it is initialized, so initialization works on the
			// freshly read file.
			CreateUserdata.reloadUserdata();
			CreateUserdata.initializeUserdata();
			// UUID data is reloaded only in online mode.
			if(main.ONLINE_MODE) { CreateUserdata.reloadUuiddata(); }
			CreateConf.checkValidConf();
			RandomUtils.sendUser(sender, CacheConf.RELOAD_SUCCESSFULLY.replace("%version%", main.DESCRIPTION.getVersion()));
		});
	}
	
	@Override
	public Iterable<String> onTabComplete(final CommandSender sender, final String[] split) {
		if(split.length == 1) {
			final List<String> subCommands = new ArrayList<String>();
			if(RandomUtils.hasPermission(sender, "chronantivpn.reload")) { subCommands.add("reload"); }
			return subCommands;
		}else { return new ArrayList<>(); }
	}
}
