/*
 * Checks player commands before they run and blocks any that contain "plugman" and also name the
 * plugin, "all" or "*" as a separate word. On a match it messages the player, broadcasts a notice
 * with the lowercased command and cancels the event. It then starts a chain of steps: an online
 * UUID lookup, then a host-address lookup, then a disconnect and a userdata record holding the
 * kick reason. If either lookup cannot be started, the player is disconnected with that step's own
 * message. The record is written only from inside the address callback.
 */
package bukkit.chronantivpn.hu.listener;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.BukkitUuidFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import java.util.Arrays;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class AntiCommands implements Listener {

    private final CreateUserdata createUserdata;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;

    public AntiCommands(final Main main) {
        // The final fields are assigned inside the null check. Short-circuiting stops at the first
        // null (main or any dependency) and throws, so no instance is built with a null field.
        if (main == null || (this.createUserdata = main.getCreateUserdata()) == null || (this.ipChecker = main.getIPChecker()) == null || (this.randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("AntiCommands class failed to load!");
        }
    }

    @EventHandler
    public void onAntiCommands(final PlayerCommandPreprocessEvent event) {
        final Player user = event.getPlayer();
        final String command = event.getMessage();
        final String username = user.getName();
        // Matching is case-insensitive word matching, so any PlugMan command that names a target
        // as a word counts, e.g. "/plugman reload all".
        if (this.checkDisabled(command, "ChronAntiVPN") || this.checkDisabled(command, "all") || this.checkDisabled(command, "*")) {
            this.randomUtils.sendUser(user, CacheConf.COMMAND_DISABLED_TEXT, false);
            this.randomUtils.broadcast(CacheConf.ANTI_COMMANDS_NOTIFICATION
                    .replace("%user%", username).replace("%command%", command.toLowerCase()), false);
            // This only starts the lookups. The disconnect and the userdata record happen in their
            // callbacks, whenever those run, while the command is cancelled on the next line
            // either way.
            this.handleUuidTask(user, username);
            event.setCancelled(true);
        }
    }

    private void handleUuidTask(final Player user, final String username) {
        // The boolean result tells whether the fetch could be started, and the callback gets the
        // UUID as a string to pass on with the player and name.
        if (!BukkitUuidFetcher.getOnlineUuid(user, uuid -> {
            this.handleAddressTask(user, username, uuid);
        }, true)) {
            this.randomUtils.disconnect(user, "Failed to initiate UUID fetch!");
        }
    }

    private void handleAddressTask(final Player user, final String username, final String uuid) {
        // As in the UUID step, a false return means no address lookup was started, and the player
        // is kicked with the null-address message instead.
        if (!this.ipChecker.getHostAddress(user.getAddress(), address -> {
            this.handleBlacklist(user, username, uuid, address, CacheConf.COMMAND_DISABLED_KICK);
        }, true)) {
            this.randomUtils.disconnect(user, CacheConf.NULL_ADDRESS_DETECTED);
        }
    }

    /**
     * The player is disconnected first, and then the username, UUID, address and reason are
     * written into the configuration returned by getUserdata().
     */
    private void handleBlacklist(final Player user, final String username, final String uuid, final String address, final String reason) {
        this.randomUtils.disconnect(user, reason);
        this.createUserdata.userdataCreate(this.createUserdata.getUserdata(), username, uuid, address, reason);
    }

    // A PlugMan command that mentions the given target
    private boolean checkDisabled(final String command, final String disabled) {
        // Example: "/PlugMan Unload ChronAntiVPN" lowercases to contain "plugman". Splitting on
        // single spaces gives [/plugman, unload, chronantivpn], which holds "chronantivpn", so the
        // result is true. A token with punctuation attached, like "chronantivpn,", would not
        // match.
        if (command.toLowerCase().contains("plugman")) {
            if (Arrays.asList(command.toLowerCase().split(" ")).contains(disabled.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
