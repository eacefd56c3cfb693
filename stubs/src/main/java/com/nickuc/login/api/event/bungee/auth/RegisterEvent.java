// Stand-in for nLogin's BungeeCord RegisterEvent, which isn't served: fired for a player by the stand-in proxy's console.
package com.nickuc.login.api.event.bungee.auth;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

public class RegisterEvent extends Event {
    private final ProxiedPlayer player;

    public RegisterEvent(ProxiedPlayer player) {
        this.player = player;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }
}
