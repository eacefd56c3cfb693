/*
 * Listens for AuthMe login and register events and passes the player to the kick methods' anti-VPN
 * check. A set records players already checked, so the check runs once per session. A player is
 * removed from the set when they quit, so a later join checks them again.
 */
package bukkit.chronantivpn.hu.authfixer;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.kick.KickMethods;

import fr.xephi.authme.events.LoginEvent;
import fr.xephi.authme.events.RegisterEvent;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class AuthMeFixer implements Listener {
    private final KickMethods kickMethods;
    private final Set<Player> authentications;

    public AuthMeFixer(final Main main) {
        // The assignment inside the condition sets the final field. A null main, or a null
        // kick-methods instance, stops construction with an exception.
        if (main == null || (kickMethods = main.getKickMethods()) == null) {
            throw new NullPointerException("AuthMeFixer class failed to load!");
        }
        authentications = new HashSet<>();
    }

    @EventHandler
    public void onLogin(final LoginEvent event) {
        createCheckVPN(event.getPlayer());
    }

    @EventHandler
    public void onRegister(final RegisterEvent event) {
        createCheckVPN(event.getPlayer());
    }

    private void createCheckVPN(final Player user) {
        // If both the login and register events fire for a player before they quit, only the first
        // one triggers the check.
        if (!authentications.contains(user)) {
            kickMethods.handleCheckAntiVPN(user);
            authentications.add(user);
        }
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        clearCheckVPN(event.getPlayer());
    }

    private void clearCheckVPN(final Player user) {
        // Removing on quit keeps the set from holding players who have left.
        authentications.remove(user);
    }
}
