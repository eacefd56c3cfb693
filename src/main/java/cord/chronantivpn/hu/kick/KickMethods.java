/*
 * Screens a joining proxy player through a chain of stages: name validation, UUID lookup, address
 * resolution, a JSON lookup of the address, stored userdata, several rule checks, a socket probe,
 * and finally the custom kicks. Each stage is started by a call that takes a callback and returns
 * false if it could not start, in which case the player is disconnected. The next stage runs
 * inside the previous stage's callback, so nesting fixes the order. The first check that fires
 * ends the chain with a kick, or with a blacklist entry followed by a kick.
 */
package cord.chronantivpn.hu.kick;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.fetcher.CordUuidFetcher;
import cord.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class KickMethods {

    private final CreateUserdata createUserdata;
    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final UuidFetcher uuidFetcher;
    private final RandomUtils randomUtils;
    private final DiscordNotification discordNotification;
    private final CustomKickMethods customKickMethods;

    public KickMethods(Main main) {
        // Main must already have built every collaborator, including CustomKickMethods, before
        // this constructor runs, or it throws.
        if ((main == null) || (createUserdata = main.getCreateUserdata()) == null || (addressLimiterChecker = main.getAddressLimiterChecker()) == null
                || (ipChecker = main.getIPChecker()) == null || (vpnChecker = main.getVPNChecker()) == null || (jsonFetcher = main.getJsonFetcher()) == null || (socketFetcher = main.getSocketFetcher()) == null
                || (uuidFetcher = main.getUuidFetcher()) == null || (randomUtils = main.getRandomUtils()) == null || (discordNotification = main.getDiscordNotification()) == null
                || (customKickMethods = main.getCustomKickMethods()) == null) {
            throw new NullPointerException("KickMethods class failed to load!");
        }
    }

    public void handleCheckAntiVPN(ProxiedPlayer user) {
        String name = user.getName();
        if (!uuidFetcher.isValidName(null, name, true)) {
            randomUtils.disconnect(user, CacheConf.INCORRECT_USERNAME);
            return;
        }
        // The rest of the chain continues in handleUuidTasks once the UUID callback fires.
        if (!CordUuidFetcher.getOnlineUuid(user, uuid -> handleUuidTasks(user, name, uuid))) {
            randomUtils.disconnect(user, "Failed to initiate UUID fetch!");
            return;
        }
    }

    private void handleUuidTasks(ProxiedPlayer user, String name, String uuid) {
        if (uuidFetcher.isUnresolved(uuid)) {
            randomUtils.disconnect(user, CacheConf.FAILED_TO_RETRIEVE_UUID);
            return;
        }
        if (!ipChecker.getHostAddress(user.getAddress(), address -> handleAddressTasks(user, name, uuid, address), true)) {
            // No address was obtained, so both the address and the country code are reported as
            // UNKNOWN.
            handleKick(user, name, uuid, CacheConf.UNKNOWN, CacheConf.UNKNOWN, CacheConf.NULL_ADDRESS_DETECTED, "UNRESOLVED", true);
            return;
        }
    }

    private void handleAddressTasks(ProxiedPlayer user, String name, String uuid, String address) {
        String url = jsonFetcher.getWebsiteUrl(address);
        if (!jsonFetcher.getJson(address, 1, url, json -> handleJsonTasks(user, name, uuid, address, json), true)) {
            randomUtils.disconnect(user, "Failed to initiate Json fetch!");
            return;
        }
    }

    private void handleJsonTasks(ProxiedPlayer user, String name, String uuid, String address, JsonObject json) {
        // The country code is read before the unresolved test so that a kick here can still report
        // it.
        String iso = vpnChecker.getIsoCode(json, address);
        if (ipChecker.isUnresolved(null, address, false, false)) {
            handleKick(user, name, uuid, address, iso, CacheConf.NULL_ADDRESS_DETECTED, "UNRESOLVED", true);
            return;
        }
        // Fetch the stored userdata of the joining player
        if (!createUserdata.getReason(name, uuid, address, userdata -> handleUserdataTasks(user, name, uuid, address, iso, userdata, json))) {
            randomUtils.disconnect(user, "Failed to initiate Reason fetch!");
            return;
        }
    }

    private void handleUserdataTasks(ProxiedPlayer user, String name, String uuid, String address, String iso, String[] userdata, JsonObject json) {
        // Handle players who are in the blacklist
        if (Boolean.valueOf(userdata[0])) {
            randomUtils.broadcast(CacheConf.CONNECTION_UNSUCCESSFUL.replace("%name%", name));
            handleBlacklist(user, name, uuid, address, iso, userdata[1], "BLACKLIST", true);
            return;
        }
        // Player is treated as exception here
        if (vpnChecker.checkException(address)) {
            ConsoleUtils.sendInfo("&8[&3»&8] &fYour address &b" + address + " &fis treated as an exception!");
            return;
        }
        if (addressLimiterChecker.checkAddressCount(address, name)) {
            // Too many connections from this address
            handleKick(user, name, uuid, address, iso, CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS, "LIMITER", false);
            return;
        }
        if (ipChecker.checkCHANGE(address, name, uuid)) {
            // The player's address has changed
            handleKick(user, name, uuid, address, iso, CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS, "ADDRESS CHANGE", true);
            return;
        }
        // Checks that rely on the lookup result
        if (jsonFetcher.checkStatus(json)) {
            if (vpnChecker.checkCHANGE(iso, name, uuid)) {
                // The player's country code has changed
                handleKick(user, name, uuid, address, iso, CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE, "COUNTRY CHANGE", true);
                return;
            }
            if (vpnChecker.checkVPN(json, address)) {
                // VPN detected
                handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_VPN, "VPN", true);
                return;
            }
            if (vpnChecker.checkCOUNTRY(iso)) {
                // The player's country is blocked
                handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE, "COUNTRY", true);
                return;
            }
        }
        if (!socketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(user, name, uuid, address, iso, checkSocket), true)) {
            randomUtils.disconnect(user, "Failed to initiate Socket fetch!");
            return;
        }
    }

    private void handleSocketTasks(ProxiedPlayer user, String name, String uuid, String address, String iso, boolean checkSocket) {
        if (checkSocket) {
            // A positive probe blacklists the player with the VPN reason, reported under mode
            // SOCKET.
            handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_VPN, "SOCKET", true);
            return;
        }
        // Custom kicks run last, and only for players who passed every earlier check.
        customKickMethods.handleCheckCustomKick(user, name, uuid, address);
    }

    //Kick utility
    private void handleKick(ProxiedPlayer user, String name, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        // A player who has already disconnected gets no Discord message and no broadcast.
        if ((user == null) || !user.isConnected()) {
            return;
        }

        // The order is Discord first, then the in-game broadcast plus console line, then the
        // disconnect.
        discordNotification.sendDiscord(mode, name, address, iso);
        sendNotification(name, iso, address, mode, checkNotification);
        randomUtils.disconnect(user, reason);
    }

    //Blacklist utility
    private void handleBlacklist(ProxiedPlayer user, String name, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        // The userdata entry is written before handleKick checks the connection, so the player is
        // recorded even if they have already left.
        createUserdata.automaticUserdataCreate(createUserdata.getUserdata(), name, uuid, address, reason);
        handleKick(user, name, uuid, address, iso, reason, mode, checkNotification);
    }


    private void sendNotification(String name, String iso, String address, String mode, Boolean checkNotification) {
        // For example, mode VPN with checkNotification true fills %user%, %isocode% and %mode%.
        // With false, %address% and %list% are filled, using the name list the limiter keeps for
        // that address.
        String notification = checkNotification
                ? CacheConf.ANTI_VPN_NOTIFICATION.replace("%user%", name).replace("%isocode%", iso).replace("%mode%", mode)
                : CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", addressLimiterChecker.getName(address));
        randomUtils.broadcast(notification);
        ConsoleUtils.sendInfo(notification);
    }
}
