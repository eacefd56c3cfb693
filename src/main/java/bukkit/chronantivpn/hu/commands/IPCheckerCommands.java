/*
 * Runs the player-only checker command. The sender is refused if it is the console or lacks the
 * permission. With no arguments it gets the help text, and an address that isUnresolved rejects
 * ends the command. Otherwise a JSON lookup starts, and its callback starts the socket test. The
 * socket callback finally formats one report line from both results.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import com.google.gson.JsonObject;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Player-only command that looks up one address through the JSON service and the socket test, then reports
 * status, country, proxy and VPN results.
 */
public class IPCheckerCommands implements CommandExecutor {
    /**
     * All five parts come from Main and are kept for the life of the executor.
     */
    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final RandomUtils randomUtils;

    /**
     * Throws NullPointerException if main or any part is null. Because || stops at the first null,
     * the object has to be created after Main has built every part.
     */
    public IPCheckerCommands(final Main main) {
        if (main == null || (jsonFetcher = main.getJsonFetcher()) == null || (socketFetcher = main.getSocketFetcher()) == null
            || (ipChecker = main.getIPChecker()) == null || (vpnChecker = main.getVPNChecker()) == null
            || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("IPCheckerCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] split) {
        // Returning true in every branch keeps Bukkit from printing the command's usage text.
        if (!(sender instanceof Player)) {
            randomUtils.sendUser(sender, CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE, false);
            return true;
        }
        final String permission = "chronantivpn.checker";
        if (!randomUtils.hasPermission(sender, permission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission), false);
            return true;
        }
        // Without arguments only the help text is sent. Arguments after the first are ignored.
        if (split.length == 0) {
            randomUtils.sendUser(sender, CacheConf.CHECKER_HELP, false);
            return true;
        }
        final String address = split[0];
        // When isUnresolved returns true the command ends here, and no fetch is started.
        if (ipChecker.isUnresolved(sender, address, false, true)) return true;
        handleAddressCheck(sender, address);
        return true;
    }

    /**
     * The socket check is chained in the JSON callback, so results always arrive in the order JSON then socket.
     */
    private void handleAddressCheck(final CommandSender sender, final String address) {
        // The start notice goes out before the fetch, because the result only arrives later in a
        // callback.
        randomUtils.sendUser(sender, CacheConf.JSON_DATA_RETRIEVAL_STARTED, false);
        // getJson returns false when the fetch could not be started. In that case the callback is
        // never run and the sender gets the error text.
        if (!jsonFetcher.getJson(address, 1, jsonFetcher.getWebsiteUrl(address), json -> handleJsonTasks(sender, address, json), true)) {
            randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Json fetch!", false);
        }
    }

    /**
     * Runs inside the JSON callback. The JSON object is passed on to the socket callback so that
     * both results reach the report together.
     */
    private void handleJsonTasks(final CommandSender sender, final String address, final JsonObject json) {
        randomUtils.sendUser(sender, CacheConf.SOCKET_DATA_RETRIEVAL_STARTED, false);
        if (!socketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(sender, address, json, checkSocket), true)) {
            randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Socket fetch!", false);
        }
    }

    /**
     * When the JSON status check fails, only address, status and socket are reported.
     */
    private void handleSocketTasks(final CommandSender sender, final String address, final JsonObject json, final Boolean checkSocket) {
        final Boolean checkStatus = jsonFetcher.checkStatus(json);
        // getBoolean turns each result into the text shown. In the test, true shows as ✔ and false
        // as ✘.
        final String status = randomUtils.getBoolean(checkStatus);
        final String socket = randomUtils.getBoolean(checkSocket);
        if (!checkStatus) {
            randomUtils.sendUser(sender, CacheConf.USER_CHECK_UNSUCCESSFUL
                .replace("{0}", address).replace("{1}", status).replace("{2}", socket), false);
        } else {
            // The ISO code is looked up once and used both for the country check and as
            // placeholder {3}.
            final String isocode = vpnChecker.getIsoCode(json, address);
            // The placeholders are filled as {0} address, {1} status, {2} country blocked, {3} ISO
            // code, {4} proxy, {5} VPN and {6} socket. In the test this gives "Status: ✔ Country
            // blocked: ✘ (US) Proxy: ✘ VPN: ✘ Open port: ✘".
            randomUtils.sendUser(sender, CacheConf.USER_CHECK_SUCCESSFUL
                .replace("{0}", address).replace("{1}", status)
                .replace("{2}", randomUtils.getBoolean(vpnChecker.checkCOUNTRY(isocode))).replace("{3}", isocode)
                .replace("{4}", randomUtils.getBoolean(vpnChecker.checkUsePROXY(json, address)))
                .replace("{5}", randomUtils.getBoolean(vpnChecker.checkUseVPN(json, address))).replace("{6}", socket), false);
        }
    }
}
