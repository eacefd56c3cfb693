/*
 * Runs the join-time anti-VPN pipeline as a chain of callbacks: name validation, UUID lookup,
 * address lookup, address JSON fetch, stored userdata, the socket check, and finally
 * CustomKickMethods. Each stage starts the next only when the player passes. A failed check or a
 * fetch that cannot be started disconnects the player and ends the chain. handleBlacklist saves a
 * userdata record before kicking, while handleKick only notifies and disconnects, so only
 * blacklist outcomes are persisted.
 */
package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.BukkitUuidFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import com.google.gson.JsonObject;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import org.bukkit.entity.Player;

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
        // Every dependency, CustomKickMethods included, must already be available from Main, or
        // construction throws.
        if (main == null || (createUserdata = main.getCreateUserdata()) == null || (addressLimiterChecker = main.getAddressLimiterChecker()) == null || (ipChecker = main.getIPChecker()) == null
                || (vpnChecker = main.getVPNChecker()) == null || (jsonFetcher = main.getJsonFetcher()) == null || (socketFetcher = main.getSocketFetcher()) == null
                || (uuidFetcher = main.getUuidFetcher()) == null || (randomUtils = main.getRandomUtils()) == null || (discordNotification = main.getDiscordNotification()) == null
                || (customKickMethods = main.getCustomKickMethods()) == null) {
            throw new NullPointerException("KickMethods class failed to load!");
        }
    }

    /**
     * Entry point; an invalid name is rejected before any asynchronous lookup starts.
     */
    public void handleCheckAntiVPN(Player user) {
        String name = user.getName();

        // Validate name
        if (!uuidFetcher.isValidName(null, name, true)) {
            randomUtils.disconnect(user, CacheConf.INCORRECT_USERNAME);
            return;
        }

        // The boolean reports whether the lookup could be started; false disconnects immediately
        // with a fixed message.
        if (!BukkitUuidFetcher.getOnlineUuid(user, uuid -> handleUuidTasks(user, name, uuid), true)) {
            randomUtils.disconnect(user, "Failed to initiate UUID fetch!");
        }
    }

    private void handleUuidTasks(Player user, String name, String uuid) {
        // Validate UUID
        if (uuidFetcher.isUnresolved(uuid)) {
            randomUtils.disconnect(user, CacheConf.FAILED_TO_RETRIEVE_UUID);
            return;
        }

        if (!ipChecker.getHostAddress(user.getAddress(), address -> handleAddressTasks(user, name, uuid, address), true)) {
            // With no usable address, the kick reports UNKNOWN for both address and ISO and saves
            // no userdata.
            handleKick(user, name, uuid, CacheConf.UNKNOWN, CacheConf.UNKNOWN, CacheConf.NULL_ADDRESS_DETECTED, "UNRESOLVED", true);
        }
    }

    private void handleAddressTasks(Player user, String name, String uuid, String address) {
        String url = jsonFetcher.getWebsiteUrl(address);

        if (!jsonFetcher.getJson(address, 1, url, json -> handleJsonTasks(user, name, uuid, address, json), true)) {
            randomUtils.disconnect(user, "Failed to initiate Json fetch!");
        }
    }

    /**
     * The ISO code is read before the address test so that even the unresolved-address kick can
     * report a country.
     */
    private void handleJsonTasks(Player user, String name, String uuid, String address, JsonObject json) {
        // Get ISO code
        String iso = vpnChecker.getIsoCode(json, address);

        // Validate address
        if (ipChecker.isUnresolved(null, address, false, false)) {
            // This will kick the user without saving the userdata
            handleKick(user, name, uuid, address, iso, CacheConf.NULL_ADDRESS_DETECTED, "UNRESOLVED", true);
            return;
        }

        if (!createUserdata.getReason(name, uuid, address, userdata -> handleUserdataTasks(user, name, uuid, address, iso, userdata, json), true)) {
            randomUtils.disconnect(user, "Failed to initiate Reason fetch!");
        }
    }

    private void handleUserdataTasks(Player user, String name, String uuid, String address, String iso, String[] userdata, JsonObject json) {
        // Check if the user is on the local blacklist
        if (Boolean.valueOf(userdata[0])) {
            randomUtils.broadcast(CacheConf.CONNECTION_UNSUCCESSFUL.replace("%name%", name), false);
            handleBlacklist(user, name, uuid, address, iso, userdata[1], "BLACKLIST", true);
            return;
        }

        // Check if the address is treated as an exception
        if (vpnChecker.checkException(address)) {
            ConsoleUtils.sendInfo("&8[&3\u00bb&8] &fYour address &b" + address + " &fis treated as an exception!");
            // An excepted address skips every later step: limiter, change checks, VPN, country,
            // socket and custom checks. The blacklist above still applies to it.
            return;
        }

        // Check if the address limitation is exceeded
        if (addressLimiterChecker.checkAddressCount(address, name)) {
            // Passing false selects the address-limiter message in sendNotification; limiter kicks
            // are not blacklisted.
            handleKick(user, name, uuid, address, iso, CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS, "LIMITER", false);
            return;
        }

        // Check for an address change
        if (ipChecker.checkCHANGE(address, name, uuid)) {
            handleKick(user, name, uuid, address, iso, CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS, "ADDRESS CHANGE", true);
            return;
        }

        // Check the Json status
        if (jsonFetcher.checkStatus(json)) {
            // Check for a country change
            if (vpnChecker.checkCHANGE(iso, name, uuid)) {
                // The change, VPN and country checks run only when the JSON status check passes;
                // otherwise the flow goes straight to the socket check.
                handleKick(user, name, uuid, address, iso, CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE, "COUNTRY CHANGE", true);
                return;
            }

            // Check if address is VPN
            if (vpnChecker.checkVPN(json, address)) {
                handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_VPN, "VPN", true);
                return;
            }

            // Check if address is from a banned country
            if (vpnChecker.checkCOUNTRY(iso)) {
                handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE, "COUNTRY", true);
                return;
            }
        }

        if (!socketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(user, name, uuid, address, iso, checkSocket), true)) {
            randomUtils.disconnect(user, "Failed to initiate Socket fetch!");
        }
    }

    private void handleSocketTasks(Player user, String name, String uuid, String address, String iso, boolean checkSocket) {
        // Check if the socket check flagged the address
        if (checkSocket) {
            // A socket hit is blacklisted with the same reason as a VPN hit but is reported under
            // the mode SOCKET.
            handleBlacklist(user, name, uuid, address, iso, CacheConf.BLOCKED_ON_THE_SERVER_VPN, "SOCKET", true);
            return;
        }

        // Reached only after every built-in check has passed.
        customKickMethods.handleCheckCustomKick(user, name, uuid, address);
    }

    /**
     * The online test covers callbacks that finish after the player has left. The Discord notice
     * and the broadcast go out before the disconnect.
     */
    private void handleKick(Player user, String name, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        if (user != null && user.isOnline()) {
            // Send Discord notification
            discordNotification.sendDiscord(mode, name, address, iso);
            // Broadcast on the game and the terminal
            sendNotification(name, iso, address, mode, checkNotification);
            randomUtils.disconnect(user, reason);
        }
    }

    private void handleBlacklist(Player user, String name, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        // The userdata record is written even if the player is already offline, because the online
        // test happens only inside handleKick.
        createUserdata.automaticUserdataCreate(createUserdata.getUserdata(), name, uuid, address, reason);
        handleKick(user, name, uuid, address, iso, reason, mode, checkNotification);
    }

    private void sendNotification(String name, String iso, String address, String mode, Boolean checkNotification) {
        // When true, the anti-VPN template is filled with the user, ISO code and mode. When false,
        // the limiter template is filled with the address and the names addressLimiterChecker
        // lists for it.
        String notification = checkNotification ? CacheConf.ANTI_VPN_NOTIFICATION.replace("%user%", name).replace("%isocode%", iso).replace("%mode%", mode) :
                CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", addressLimiterChecker.getName(address));

        // Send notification
        randomUtils.broadcast(notification, false);
        ConsoleUtils.sendInfo(notification);
    }
}
