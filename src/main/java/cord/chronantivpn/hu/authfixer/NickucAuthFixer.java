package cord.chronantivpn.hu.authfixer;

import com.nickuc.login.api.event.bungee.auth.LoginEvent;
import com.nickuc.login.api.event.bungee.auth.RegisterEvent;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.kick.KickMethods;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Runs the VPN check once per player after they log in or register, and forgets them again on a
 * server disconnect.
 */
public class NickucAuthFixer implements Listener {
    private final KickMethods kickMethods;
    // Players already checked since authenticating
    private final Set<ProxiedPlayer> authentications;

    public NickucAuthFixer(Main main) {
         if (main == null || (kickMethods = main.getKickMethods()) == null)
            throw new NullPointerException("NickucAuthFixer class failed to load!");

         authentications = ConcurrentHashMap.newKeySet();
    }

    @EventHandler
    public void onLogin(LoginEvent event) {
        createCheckVPN(event.getPlayer());
    }

    @EventHandler
    public void onRegister(RegisterEvent event) {
        createCheckVPN(event.getPlayer());
    }

    /**
     * The set keeps a login and a register event for the same session from starting the check
     * twice; the proxy fires them on several threads, so the set is concurrent and the add decides.
     */
    private void createCheckVPN(ProxiedPlayer user) {
        if (authentications.add(user)) {
            kickMethods.handleCheckAntiVPN(user);
        }
    }

    @EventHandler
    public void onQuit(ServerDisconnectEvent event) {
        // Removing the player here lets the check run again on their next authentication.
        clearCheckVPN(event.getPlayer());
    }

    private void clearCheckVPN(ProxiedPlayer user) {
        authentications.remove(user);
    }
}
