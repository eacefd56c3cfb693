/*
 * Sends a Discord webhook alert about a flagged player. The configured URL is checked for valid
 * syntax first, and nothing is sent if it fails. Otherwise a task handed to platformUtils builds
 * one embed from five configured message templates and posts it.
 */
package mc.chronantivpn.hu.webhook;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class DiscordNotification {

    private PlatformUtils platformUtils;

    /**
     * The constructor throws on a null platformUtils, so every built instance can schedule tasks.
     */
    public DiscordNotification(PlatformUtils platformUtils) {
        this.platformUtils = platformUtils;
        if(platformUtils == null) {
            throw new NullPointerException("DiscordNotification class failed to load!");
        }
    }

    public String getUrl() {
        return CacheConf.URL;
    }

    /**
     * Checks syntax only, with no connection made. A null URL throws NullPointerException and a
     * malformed one throws MalformedURLException, and both give false.
     */
    public boolean checkUrl() {
        try {
            new URL(getUrl());
            return true;
        } catch (NullPointerException | MalformedURLException ex) {
            return false;
        }
    }

    public void sendDiscord(String reason, String name, String address, String isocode) {
        // With an invalid URL the alert is dropped without any log.
        if(checkUrl()) {
            platformUtils.runTaskAsynchronously(() -> {
                try {
                    DiscordWebhook webhook = new DiscordWebhook(getUrl());
                    webhook.setAvatarUrl("https://www.spigotmc.org/data/resource_icons/113/113659.jpg?1700573701");
                    webhook.setUsername("ChronAntiVPN");
                    // Needs at least five templates, since indexes 0 to 4 are read. Each one
                    // replaces its own placeholder, so "Reason: %reason%" with reason "VPN"
                    // becomes "Reason: VPN" inside a md code block.
                    String[] notifications = CacheConf.NOTIFICATIONS;
                    webhook.addEmbed(new DiscordWebhook.Embed()
                            .setAuthor(CacheConf.HEADER, null, null)
                            .setDescription(new StringBuilder()
                                    .append("```md\\n").append(notifications[0].replace("%reason%", reason)).append("\\n```\\n")
                                    .append("```md\\n").append(notifications[1].replace("%user%", name)).append("\\n```\\n")
                                    .append("```md\\n").append(notifications[2].replace("%address%", address)).append("\\n```\\n")
                                    .append("```md\\n").append(notifications[3].replace("%isocode%", isocode)).append("\\n```\\n")
                                    .append("```md\\n").append(notifications[4].replace("%server%", CacheConf.SERVER)).append("\\n```\\n")
                                    .toString())
                            .setThumbnail(new StringBuilder().append("https://minotar.net/avatar/").append(name).append("/64").toString())
                            .setFooter(CacheConf.FOOTER, null));
                    // Only IOException is caught, and it is logged inside the task, so the caller
                    // never sees the failure and nothing is retried.
                    webhook.execute();
                } catch (IOException ex) {
                    ConsoleUtils.sendError("&cError! &cDiscord webhook link not work!");
                }
            });
        }
    }

}
