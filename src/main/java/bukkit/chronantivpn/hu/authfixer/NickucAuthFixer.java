/*
 * Listens for the com.nickuc.login login and register events and passes the player to the kick
 * methods' anti-VPN check. A set of already-checked players limits this to once per session.
 * Quitting removes a player from the set, so their next join is checked again.
 */
package bukkit.chronantivpn.hu.authfixer;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.kick.KickMethods;

import com.nickuc.login.api.event.bukkit.auth.LoginEvent;
import com.nickuc.login.api.event.bukkit.auth.RegisterEvent;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class NickucAuthFixer implements Listener {
    private final KickMethods kickMethods;
    private final Set<Player> authentications;

    public NickucAuthFixer(final Main main) {
        // The assignment in the condition fills the final field. If main or its kick methods are
        // null, construction fails with an exception.
        if (main == null || (kickMethods = main.getKickMethods()) == null) {
            throw new NullPointerException("NickucAuthFixer class failed to load!");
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
        // When login and register both fire before a quit, only the first one triggers the check.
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
        authentications.remove(user);
    }
}
