/*
 * Runs the VPN check for each joining player by passing them to KickMethods.handleCheckAntiVPN,
 * where the check and any kick take place.
 */
package bukkit.chronantivpn.hu.listener;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.kick.KickMethods;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class AntiVPN implements Listener {

    private final KickMethods kickMethods;

    public AntiVPN(final Main main) {
        // Construction fails with a NullPointerException if main or its KickMethods is null.
        if (main == null || (this.kickMethods = main.getKickMethods()) == null) {
            throw new NullPointerException("AntiVPN class failed to load!");
        }
    }

    @EventHandler
    public void onServerJoinEvent(final PlayerJoinEvent event) {
        this.createCheckVPN(event.getPlayer());
    }

    private void createCheckVPN(final Player user) {
        // A null player is skipped rather than passed on.
        if (user != null) {
            this.kickMethods.handleCheckAntiVPN(user);
        }
    }
}
