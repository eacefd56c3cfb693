// Stand-in for AuthMe's RegisterEvent, which isn't served: fired for a player by the stand-in server's console.
package fr.xephi.authme.events;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class RegisterEvent extends PlayerEvent {
    public RegisterEvent(Player player) {
        super(player);
    }
}
