// Stand-in for nLogin's Bukkit LoginEvent, which isn't served: fired for a player by the stand-in server's console.
package com.nickuc.login.api.event.bukkit.auth;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class LoginEvent extends PlayerEvent {
    public LoginEvent(Player player) {
        super(player);
    }
}
