/*
 * Runs the plugin in a separate BungeeCord host process, one fresh folder per test. Files are
 * written there before the start, and lines are typed into its console. The tests then wait for
 * output matching a pattern or read the plugin's data files back. Together they cover first start,
 * broken configuration, the join check with and without nLogin, custom kick, and the checker,
 * blacklist and address limiter commands.
 */
package hosts;

import static hosts.Host.antivpn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The plugin's jobs on the BungeeCord proxy stand-in (addresses as in SpigotIT).
 */
class BungeeIT {
    /**
     * A path relative to the host folder. Each test pairs it with the configuration text to write
     * there.
     */
    private static final String CONF = "plugins/ChronAntiVPN/antivpn.yml";

    @Test
    void firstStartWritesTheDefaultAndDataFiles() throws Exception {
        // No files are given, so the plugin has to write every default itself.
        try (Host host = Host.bungee(new String[0])) {
            host.expect("Enabled plugin ChronAntiVPN version 1.0.0");
            // Waits half a second and then checks that no line so far asked the proxy to stop.
            host.expectNone("Stopping the proxy", 500);
            for (String file : new String[] {"antivpn.yml", "locale/en.yml", "customkick.yml"}) {
                // Each default file has to equal the shipped resource exactly.
                assertEquals(Host.text(Paths.get("src/main/resources", file)), host.read(file));
            }
            // metrics.yml must hold exactly these two lines: enabled true and a 36-character uuid.
            assertTrue(host.read("metrics.yml").matches("(?s)enabled: true\nserverUuid: [0-9a-f-]{36}\n"));
            // The uuid data file has to exist, empty, after the first start.
            assertEquals("", host.read("data/uuid.yml"));
        }
    }

    @Test
    void confMissingASectionAndAListReportsEachKeyBeforeTheShutdown() throws Exception {
        // The pairs remove the whole Exception section, including its Addresses list, and the
        // Isocode line. That leaves three missing keys to report.
        String conf = antivpn("Exception:\n  # Addresses that are never checked.\n  Addresses: []\n", "", "  Isocode: [HU]\n", "");
        try (Host host = Host.bungee(new String[] {CONF, conf})) {
            host.expect("Section 'Exception' not found!");
            host.expect("Textlist 'Addresses' not found!");
            host.expect("Textlist 'Isocode' not found!");
            host.expect("Stopping the proxy");
            // A zero pause checks every line printed so far.
            host.expectNone("NullPointerException", 0);
        }
    }

    @Test
    void vpnJoinIsDisconnectedAndBlacklistedWhileACleanOneStays() throws Exception {
        try (Host host = Host.bungee(new String[] {CONF, antivpn()})) {
            // Two joins from different addresses. Only Steve's is expected to be refused.
            host.send("join Alex 198.51.100.150").send("join Steve 198.51.100.7");
            host.expect("^Steve was disconnected: \\[ChronAntiVPN\\] VPN and proxy connections are blocked on this server!$");
            // The user file is polled for up to 20 seconds, because the blacklist entry appears
            // only some time after the kick.
            Host.waitFor(() -> host.read("data/user.yml").contains("198.51.100.7"));
            String user = host.read("data/user.yml");
            assertTrue(user.contains("Username: Steve") && user.contains("Uuid: 4566e69f-c907-48ee-8d71-d7ba5aa00d20"), user);
            host.expectNone("Alex was disconnected", 1000);
        }
    }

    @Test
    void withNLoginTheCheckWaitsForTheLogin() throws Exception {
        // The extra argument makes the host start with nLogin enabled, so the plugin takes the
        // NickucAuthFixer branch.
        try (Host host = Host.bungee(new String[] {CONF, antivpn()}, "nLogin")) {
            host.expect("Enabled plugin nLogin");
            host.send("join Steve 198.51.100.7").expect("Steve \\[/198.51.100.7\\] logged in");
            // For one and a half seconds after joining, with no login yet, no kick is allowed.
            host.expectNone("Steve was disconnected", 1500);
            // The login starts the check, and only then is the player disconnected.
            host.send("login Steve").expect("^Steve was disconnected: .*VPN and proxy connections are blocked");
        }
    }

    @Test
    void customKickDisconnectsWhenTheLookupValueIsNotWhitelistedButNotAPlayerWhoMaySkipTheCheck() throws Exception {
        // String.replace switches on every "Enabled: false" in the shipped customkick.yml.
        String customKick = Host.text(Paths.get("src/main/resources/customkick.yml")).replace("Enabled: false", "Enabled: true");
        try (Host host = Host.bungee(new String[] {CONF, antivpn(), "plugins/ChronAntiVPN/customkick.yml", customKick}, "nLogin")) {
            host.send("join Bob 198.51.100.202").send("login Bob");
            host.expect("^Bob was disconnected: \\[ChronAntiVPN\\] Your country is not allowed on this server!$");
            // Alex uses the same address as Bob. After op, which gives every permission, the login
            // must not lead to a kick.
            host.send("join Alex 198.51.100.202").send("op Alex").send("login Alex").expect("Gave Alex every permission");
            host.expectNone("Alex was disconnected", 1500);
        }
    }

    @Test
    void checkerReportsAnAddressToAPlayerOnly() throws Exception {
        try (Host host = Host.bungee(new String[] {CONF, antivpn()})) {
            // "Alex:" sends the rest as that player's command, so this passes the Player and
            // permission checks.
            host.send("join Alex 198.51.100.150").send("op Alex").send("Alex: /checker 198.51.100.200");
            host.expect("^\\[Alex\\] Address: 198.51.100.200 Status: ✔ Country blocked: ✘ \\(US\\) Proxy: ✘ VPN: ✘ Open port: ✘$");
            // The same command from the console gets only the refusal.
            host.send("checker 198.51.100.7").expect("^This command cannot be sent from the console!$");
        }
    }

    @Test
    void blacklistCommandsAndTheirCompletion() throws Exception {
        try (Host host = Host.bungee(new String[] {CONF, antivpn()})) {
            host.send("blacklist add Bob 198.51.100.160 spamming").expect("^Bob \\(198.51.100.160\\) is on the blacklist: spamming$");
            host.send("blacklist check Bob").expect("^Name: Bob UUID: 2f1c9a7e-5b3d-4c8a-9e6f-0d1b2a3c4e5f Address: 198.51.100.160 Reason: spamming$");
            host.send("join Alex 198.51.100.150").expect("Alex \\[/198.51.100.150\\] logged in");
            // The sub-command is matched without regard to case. Completion offers the blacklisted
            // name and the online one, in either order.
            host.send("tab blacklist CHECK ").expect("^Tab completions: \\[(Alex, Bob|Bob, Alex)\\]$");
            // The list sub-command takes no name, so nothing is offered.
            host.send("tab blacklist list ").expect("^Tab completions: \\[\\]$");
            host.send("blacklist remove Bob").expect("^Bob is no longer on the blacklist\\.$");
            // Polled, because the entry leaves the user file only after the command has answered.
            Host.waitFor(() -> !host.read("data/user.yml").contains("Bob"));
            host.send("blacklist list").expect("^Blacklisted: no one\\.$");
        }
    }

    @Test
    void addressLimiterDisconnectsTheNameBeyondMaxCountUntilCleared() throws Exception {
        // Max-count drops from 3 to 1. Alex is then remembered (0 names, fewer than 1, so added).
        // Bob finds 1 name, not below 1, and is refused.
        try (Host host = Host.bungee(new String[] {CONF, antivpn("Max-count: 3", "Max-count: 1")})) {
            host.send("join Alex 198.51.100.150").expect("Alex \\[/198.51.100.150\\] logged in");
            // Alex's name has to be remembered before Bob's check runs, or Bob would take the only
            // place.
            Thread.sleep(700);
            host.send("join Bob 198.51.100.150").expect("^Bob was disconnected: .*Too many connections from your address!$");
            // Only Alex is listed, because a refused name is never added.
            host.send("addresslimiter list 198.51.100.150").expect("Names joined from 198.51.100.150: Alex\\.$");
            host.send("addresslimiter clear 198.51.100.150").expect("The data of 198.51.100.150 is cleared");
            // After clear the address has no entry left, so the list reports no data.
            host.send("addresslimiter list 198.51.100.150").expect("^No data for 198.51.100.150!$");
        }
    }
}
