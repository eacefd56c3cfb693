/*
 * Implements a player-only command that inspects one IP address. After a console check, a
 * permission check and address validation, it chains three asynchronous stages through callbacks:
 * a JSON lookup at a URL built for the address, then a socket check, then a report that fills
 * numbered placeholders. If the JSON status check fails, the report carries only the address, the
 * status and the socket result. Otherwise it adds the country, ISO code, proxy and VPN verdicts
 * from VPNChecker. Tab completion suggests the addresses of online players and of stored userdata
 * entries.
 */
package cord.chronantivpn.hu.commands;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.command.ConsoleCommandSender;
import net.md_5.bungee.config.Configuration;

public class IPCheckerCommands extends Command implements TabExecutor {
	
	private final CreateUserdata createUserdata;
	private final JsonFetcher jsonFetcher;
	private final SocketFetcher socketFetcher;
	private final IPChecker ipChecker;
	private final VPNChecker vpnChecker;
	private final RandomUtils randomUtils;
	private final ProxyServer server;
	
	public IPCheckerCommands(final Main main, String command) {
		super(command);
		if(main != null && (createUserdata = main.getCreateUserdata()) != null && (jsonFetcher = main.getJsonFetcher()) != null
				&& (socketFetcher = main.getSocketFetcher()) != null && (ipChecker = main.getIPChecker()) != null 
				&& (vpnChecker = main.getVPNChecker()) != null && (randomUtils = main.getRandomUtils()) != null) {
			server = main.SERVER;
		}else {
			throw new NullPointerException("IPCheckerCommands class failed to load!");
		}
	}
	
	@Override
	public void execute(final CommandSender sender, final String[] split) {
		// Console senders are refused before any permission check.
		if(sender instanceof ConsoleCommandSender) {
			randomUtils.sendUser(sender, CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE);
			return;
		}
		final String checkPermission = "chronantivpn.checker";
		if(!randomUtils.hasPermission(sender, checkPermission)) {
			randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
			return;
		}
		final int checkCommandSize = split.length;
		if(checkCommandSize == 0) {
			randomUtils.sendUser(sender, CacheConf.CHECKER_HELP);
			return;
		}
		// Only the first argument is used; any further arguments are ignored.
		final String address = split[0];
		// isUnresolved receives the sender and ends the command when it returns true, before any
		// network lookup starts.
		if(ipChecker.isUnresolved(sender, address, false, true)) {
			return;
		}
		handleAddressCheck(sender, address);
	}
	
	private void handleAddressCheck(CommandSender sender, String address) {
		final String url = jsonFetcher.getWebsiteUrl(address);
		randomUtils.sendUser(sender, CacheConf.JSON_DATA_RETRIEVAL_STARTED);
		// handleJsonTasks runs once the JSON arrives. A false return means the fetch never
		// started, and the sender is told so.
		if(!jsonFetcher.getJson(address, 1, url, json -> handleJsonTasks(sender, address, json), true)) {
			randomUtils.sendUser(sender,"§cError! §cFailed to initiate Json fetch!");
			return;
		}
	}
	
	private void handleJsonTasks(CommandSender sender, String address, JsonObject json) {
		randomUtils.sendUser(sender, CacheConf.SOCKET_DATA_RETRIEVAL_STARTED);
		// The socket check starts only after the JSON result is in and carries the json along, so
		// the last stage can report both.
		if(!socketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(sender, address, json, checkSocket), true)) {
			randomUtils.sendUser(sender,"§cError! §cFailed to initiate Socket fetch!");
			return;
		}
	}
	
	/**
	 * Final stage: getBoolean turns the status and socket results into text, and the status then
	 * decides which message template is used.
	 */
	private void handleSocketTasks(CommandSender sender, final String address, final JsonObject json, final Boolean checkSocket) {
		final Boolean checkStatus = jsonFetcher.checkStatus(json); 
		final String status = randomUtils.getBoolean(checkStatus);
		final String socket = randomUtils.getBoolean(checkSocket);
		// With a false status only {0} to {2} are filled, and the country, proxy and VPN checks
		// are not run at all.
		if(!checkStatus) {
			randomUtils.sendUser(sender, CacheConf.USER_CHECK_UNSUCCESSFUL
					.replace("{0}", address)
					.replace("{1}", status)
					.replace("{2}", socket));
		}else {
			// The ISO code is read once, used for the country verdict in {2} and shown as-is in
			// {3}; in this template the socket result moves to {6}.
			final String isocode = vpnChecker.getIsoCode(json, address);
			randomUtils.sendUser(sender, CacheConf.USER_CHECK_SUCCESSFUL
					.replace("{0}", address)
					.replace("{1}", status)
					.replace("{2}", randomUtils.getBoolean(vpnChecker.checkCOUNTRY(isocode)))
					.replace("{3}", isocode)
					.replace("{4}", randomUtils.getBoolean(vpnChecker.checkUsePROXY(json, address)))
					.replace("{5}", randomUtils.getBoolean(vpnChecker.checkUseVPN(json, address)))
					.replace("{6}", socket));
		}
	}
	
	@Override
	public Iterable<String> onTabComplete(final CommandSender sender, final String[] split) {
		// Only the first argument gets suggestions, and only with the checker permission: the host
		// addresses of online players plus each userdata "Address" list, with duplicates removed
		// by the set.
		if(split.length == 1 && randomUtils.hasPermission(sender, "chronantivpn.checker")) {
			final Set<String> addresses = new HashSet<>();
			server.getPlayers().forEach(online -> {
				// InetSocketAddress.getAddress returns null for an unresolved address, so such
				// players add nothing.
				final InetAddress address = online.getAddress().getAddress();
				if(address != null) { addresses.add(address.getHostAddress()); }
			});	
			final Configuration conf = createUserdata.getUserdata();
			conf.getKeys().forEach(username -> {
				final Configuration section = createUserdata.getSection(conf, username);
				if(section != null) { addresses.addAll(createUserdata.getTextList(section, "Address")); }
			});	
			return addresses;
		}else { return new ArrayList<>(); }
	}
}
