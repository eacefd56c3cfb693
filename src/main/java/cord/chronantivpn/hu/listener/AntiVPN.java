/*
 * Hooks the proxy's post-login event and hands each logged-in player to the kick handler for the
 * VPN check. The handler is fetched once in the constructor, which throws NullPointerException if
 * the plugin or handler is missing.
 */
package cord.chronantivpn.hu.listener;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.kick.KickMethods;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class AntiVPN implements Listener {
    private final KickMethods kickMethods;
    public AntiVPN(Main main) {
        if(main == null || (kickMethods = main.getKickMethods()) == null) {
            throw new NullPointerException("AntiVPN class failed to load!");
        }
    }

    @EventHandler
    public void onServerJoinEvent(PostLoginEvent event) {
        createCheckVPN(event.getPlayer());
    }

    private void createCheckVPN(ProxiedPlayer user) {
        // A null player is skipped silently instead of being passed on.
        if(user != null)
            kickMethods.handleCheckAntiVPN(user);
    }
}
