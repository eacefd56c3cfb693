/*
 * Implements the blacklist command of a BungeeCord proxy, with the subcommands add, remove, check
 * and list, plus tab completion. execute first requires a base help permission. It then requires a
 * per-subcommand permission built from the lowercased first argument and checks the argument count
 * before passing control to a handler. Add and remove validate the name and then start an offline
 * UUID fetch; the userdata write or clear happens in that fetch's callback, so the outcome reaches
 * the sender later. Check and list read stored userdata directly, and tab completion merges online
 * players with entries already stored in userdata.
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

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.tab.CheckSubCommands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.config.Configuration;

public class BlacklistCommands extends Command implements TabExecutor {
	
	private final Main main;
	private final CreateUserdata createUserdata;
	private final IPChecker ipChecker;
	private final UuidFetcher uuidFetcher;
	private final RandomUtils randomUtils;
	private final ProxyServer server;
	/**
	 * Holds add, remove and check but not list; it is handed to CheckSubCommands when deciding
	 * whether to suggest player names for a second argument.
	 */
	private final List<String> subCommands;
	
	public BlacklistCommands(final Main main, final String command, final String... aliases) {
		super(command, null, aliases);
		this.main = main;
		// The final fields are assigned inside the condition. The compiler accepts this because
		// the else branch throws, so a null Main or any null dependency aborts construction with a
		// NullPointerException.
		if(main != null && (createUserdata = main.getCreateUserdata()) != null && (ipChecker = main.getIPChecker()) != null
				&& (uuidFetcher = main.getUuidFetcher()) != null && (randomUtils = main.getRandomUtils()) != null) {
			server = main.SERVER;
			subCommands = new ArrayList<String>();
			subCommands.add("add");
			subCommands.add("remove");
			subCommands.add("check");
		}else {
			throw new NullPointerException("BlacklistCommands class failed to load!");
		}
	}
	
	@Override
	public void execute(final CommandSender sender, final String[] split) {
		// This base permission is needed before any subcommand runs, including the help text shown
		// when there are no arguments.
		String checkPermission = "chronantivpn.blacklist.help";
		if(!randomUtils.hasPermission(sender, checkPermission)) {
			randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
			return;
		}
		final int checkCommandSize = split.length;
		if(checkCommandSize == 0) {
			randomUtils.sendUser(sender, CacheConf.BLACKLIST_HELP);
			return;
		}
		final String subCommand = split[0].toLowerCase();
		// True only for exactly two arguments, because remove and check take a name and nothing
		// more; "check Steve extra" gets the incorrect-usage message.
		final boolean hasArgument = checkCommandSize == 2; 
		// Built from the lowercased subcommand, so "ADD" and "add" both need
		// chronantivpn.blacklist.add.
		checkPermission = "chronantivpn.blacklist." + subCommand;
		switch(subCommand) {
			case "add":
				if(randomUtils.hasPermission(sender, checkPermission)) {
					if(checkCommandSize >= 3) {
						handleAddCommand(sender, split);
						return;
					}
					randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
					return;
				}
				randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
				return;
			 
			case "remove":
				if(randomUtils.hasPermission(sender, checkPermission)) {
					if(hasArgument) {
						handleRemoveCommand(sender, split[1]);
						return;
					}
					randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
					return;
				}
				randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
				return;
			
			case "check":
				if(randomUtils.hasPermission(sender, checkPermission)) {
					if(hasArgument) {
						handleCheckCommand(sender, split[1]);
						return;
					}
					randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
					return;
				}
				randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
				return;
			
			case "list":
				if(randomUtils.hasPermission(sender, checkPermission)) {
					// list takes no arguments after its own name.
					if(checkCommandSize == 1) {
						handleListCommand(sender);
						return;
					}
					randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
					return;
				}
				randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
				return;
				
			default:
				randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
				return;
			}
		}
	
	/**
	 * The name check and the address check both receive the sender. Either one ends the command on
	 * failure, before any UUID fetch starts.
	 */
	private void handleAddCommand(final CommandSender sender, final String[] split) {
		final String reason = randomUtils.getReason(split);
		final String name = split[1];
		if(!uuidFetcher.isValidName(sender, name, false)) {
			return;
		}
		final String address = split[2];
		if(ipChecker.isUnresolved(sender, address, false, true)) {
			return;
		}
		randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED);
		// The entry is stored in the callback once the UUID arrives. A false return means the
		// fetch never started, so the sender gets an error and nothing is stored.
		if(!uuidFetcher.getOfflineUuid(name, uuid -> handleCreateUuidTasks(sender, name, uuid, address, reason), true)) {
			randomUtils.sendUser(sender,"§cError! §cFailed to initiate UUID fetch!");
			return;
		}
	}
	
	/**
	 * Callback of the add fetch. A resolved UUID leads to storing the entry, disconnecting an
	 * online player of that name with the reason, confirming to the sender and broadcasting who
	 * added them. Otherwise the sender is told that the lookup failed.
	 */
	private void handleCreateUuidTasks(final CommandSender sender, final String name, final String uuid, final String address, final String reason) {
		if(!uuidFetcher.isUnresolved(uuid)) {
			createUserdata.userdataCreate(createUserdata.getUserdata(), name, uuid, address, reason);
			randomUtils.disconnect(main.SERVER.getPlayer(name), reason);
			randomUtils.sendUser(sender, CacheConf.ADDED_TO_THE_BLACKLIST
				.replace("%name%", name)
				.replace("%address%", address)
				.replace("%reason%", reason));
			randomUtils.broadcast(CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM
				.replace("%name%", name)
				.replace("%sender%", randomUtils.getSender(sender)));
		}else {
			randomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL);
		}
	}
	
	private void handleRemoveCommand(final CommandSender sender, final String name) {
		if(!uuidFetcher.isValidName(sender, name, false)) {
			return;
		}
		final Configuration conf = createUserdata.getUserdata();
		// Checking for the configuration key first avoids a UUID fetch for names that are not
		// stored; the lookup uses the name exactly as typed.
		if(!conf.contains(name)) {
			randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", name));
			return;
		}
		randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED);
		// The clear runs in the callback against the configuration read above. A false return
		// means the fetch never started.
		if(!uuidFetcher.getOfflineUuid(name, uuid -> handleRemoveUuidTasks(conf, sender, name, uuid), true)) {
			randomUtils.sendUser(sender,"§cError! §cFailed to initiate UUID fetch!");
			return;
		}
	}
	
	private void handleRemoveUuidTasks(final Configuration conf, final CommandSender sender, final String name, final String uuid) {
		createUserdata.userdataClear(conf, name, uuid);
		randomUtils.sendUser(sender, CacheConf.REMOVED_TO_THE_BLACKLIST.replace("%name%", name));
		randomUtils.broadcast(CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM
			.replace("%name%", name)
			.replace("%sender%", randomUtils.getSender(sender)));
	}
	
	private void handleCheckCommand(final CommandSender sender, final String name) {
		if(!uuidFetcher.isValidName(sender, name, false)) {
			return;
		}
		// Slot 0 of the returned array is a flag held as text, and slots 1 to 4 fill username,
		// uuid, address and reason, in that order.
		final String[] userdata = createUserdata.getUserdata(name);
		// Boolean.valueOf gives true only for "true" in any letter case, so null or any other text
		// is reported as not blacklisted.
		if(Boolean.valueOf(userdata[0])) {
			randomUtils.sendUser(sender, CacheConf.BLACKLIST_DATA_RETRIEVAL
				.replace("%username%", userdata[1])
				.replace("%uuid%", userdata[2])
				.replace("%address%", userdata[3])
				.replace("%reason%", userdata[4]));
		}else {
			randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", name));
		}
	}
	
	private void handleListCommand(final CommandSender sender) {
		// The text from getBlacklist replaces %blacklisted% as a single string.
		randomUtils.sendUser(sender, CacheConf.ON_THE_BLACKLIST.replace("%blacklisted%", createUserdata.getBlacklist()));
	}
	
	@Override
	public Iterable<String> onTabComplete(final CommandSender sender, final String[] split) {
		final int checkCommandSize = split.length;
		// A single argument gets only the subcommands the sender holds the matching permission
		// for.
		if(checkCommandSize == 1) {
			final List<String> subCommands = new ArrayList<String>();
			if(randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
				subCommands.add("add");
			}
			if(randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) {
				subCommands.add("remove");
			}
			if(randomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) {
				subCommands.add("check");
			}
			if(randomUtils.hasPermission(sender, "chronantivpn.blacklist.list")) {
				subCommands.add("list");
			}
			return subCommands;
		}else {
			final String subCommand = split[0];
			// The permission is built from split[0] exactly as typed, without lowercasing.
			final boolean checkPermission = randomUtils.hasPermission(sender, "chronantivpn.blacklist." + subCommand);
			// For the third argument of add, suggests the host addresses of online players plus
			// every address in each userdata entry's "Address" list; the set removes duplicates.
			if(checkCommandSize == 3 && subCommand.toLowerCase().equals("add") && checkPermission) {
				final Set<String> addresses = new HashSet<>();
				server.getPlayers().forEach(online -> {
					// InetSocketAddress.getAddress returns null when the address is unresolved, so
					// such players contribute nothing.
					final InetAddress address = online.getAddress().getAddress();
					if(address != null) { addresses.add(address.getHostAddress()); }
				});	
				final Configuration conf = createUserdata.getUserdata();
				conf.getKeys().forEach(username -> {
					final Configuration section = createUserdata.getSection(conf, username);
					if(section != null) { addresses.addAll(createUserdata.getTextList(section, "Address")); }
				});	
				return addresses;
			}else if(checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, subCommands) && checkPermission) {
				final Set<String> usernames = new HashSet<>();
				server.getPlayers().forEach(online -> { usernames.add(online.getName()); });
				final Configuration conf = createUserdata.getUserdata();
				conf.getKeys().forEach(username -> usernames.add(username));
				return usernames;
			}
		}
		// Any other argument position gets no suggestions.
		return new ArrayList<>();
	}
}
