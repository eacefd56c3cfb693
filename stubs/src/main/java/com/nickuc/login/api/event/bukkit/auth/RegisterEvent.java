// Stand-in for nLogin's Bukkit RegisterEvent, which isn't served: fired for a player by the stand-in server's console.
package com.nickuc.login.api.event.bukkit.auth;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class RegisterEvent extends PlayerEvent {
    public RegisterEvent(Player player) {
        super(player);
    }
}
