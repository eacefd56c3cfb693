/*
 * Runs the plugin on a Spigot server started per test through Host, and checks it by the console
 * output, the files it writes and the requests logged by the web service the tests run.
 * Host.spigot takes pairs of a path and the text put there before start, then optionally the names
 * of other plugins to load. send types console lines such as joins, player commands and login
 * events, and expect and expectNone match regexes against what the server prints. antivpn() gives
 * the plugin config, and its arguments come in pairs of text to find and text to put in its place.
 * Each server is closed by try-with-resources, and restart starts a new one over the files the
 * first one wrote.
 */
package hosts;

import static hosts.Host.antivpn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The plugin's jobs on the Spigot server stand-in. The lookup stand-in holds 198.51.100.0/26 as a VPN in NL and
 * 198.51.100.128/26 as a residential address in HU (stubs/web/addresses.txt).
 */
class SpigotIT {
    /**
     * Server-relative path of the plugin config; tests that change it pass this together with the
     * edited text.
     */
    private static final String CONF = "plugins/ChronAntiVPN/antivpn.yml";
    /**
     * Tests that need the server in offline mode write this file with online-mode=false.
     */
    private static final String OFFLINE = "server.properties";

    /**
     * Reads the default the plugin bundles from the source resources, so the expected text follows
     * the resources without a copy here.
     */
    private static String resource(String name) throws IOException {
        return Host.text(Paths.get("src/main/resources", name));
    }

    @Test
    void firstStartWritesTheDefaultAndDataFiles() throws Exception {
        // No files are supplied, so the plugin starts with nothing of its own and must write every
        // default.
        try (Host host = Host.spigot(new String[0])) {
            // A failed file load ends in a shutdown (see localeMissingAKeyShutsTheServerDown), so
            // a plain first start must not print one.
            host.expectNone("Stopping the server", 500);
            assertEquals(resource("antivpn.yml"), host.read("antivpn.yml"));
            assertEquals(resource("locale/en.yml"), host.read("locale/en.yml"));
            assertEquals(resource("customkick.yml"), host.read("customkick.yml"));
            // The data files are created, but with no content.
            assertEquals("", host.read("data/user.yml"));
            assertEquals("", host.read("data/uuid.yml"));
        }
    }

    @Test
    void updateCheckReportsTheNewerVersion() throws Exception {
        try (Host host = Host.spigot(new String[0])) {
            // expect takes a regex, so the dots in the versions are escaped.
            host.expect("ChronAntiVPN new version found!");
            host.expect("New version: v1\\.0\\.1");
            host.expect("Current version: v1\\.0\\.0");
        }
    }

    @Test
    void vpnJoinIsKickedNotifiedAndBlacklistedWhileACleanOneStays() throws Exception {
        try (Host host = Host.spigot(new String[] {CONF, antivpn()})) {
            // Alex joins from .150, inside the residential HU range, so he stays; he is made op so
            // the kick notification reaches him.
            host.send("join Alex 198.51.100.150").send("op Alex").expect("Made Alex a server operator");
            host.send("join Steve 198.51.100.7");
            // Steve's .7 lies in the NL VPN range, so the notification names NL and the reason
            // VPN.
            host.expect("^\\[Alex\\] \\[Notification\\] Steve \\(NL\\) was kicked: VPN$");
            host.expect("^Steve was kicked: \\[ChronAntiVPN\\] VPN and proxy connections are blocked on this server!$");
            // The blacklist entry can be written after the kick is printed, so the file is polled
            // rather than read once.
            Host.waitFor(() -> host.read("data/user.yml").contains("198.51.100.7"));
            String user = host.read("data/user.yml");
            assertTrue(user.contains("Username: Steve") && user.contains("Uuid: 4566e69f-c907-48ee-8d71-d7ba5aa00d20")
                    && user.contains("Reason: §cVPN and proxy connections are blocked on this server!"), user);
            host.expectNone("Alex was kicked", 1000);
        }
    }

    @Test
    void blacklistedPlayerIsRefusedAfterARestartFromAnyAddress() throws Exception {
        // Steve's VPN kick puts him on the blacklist, which must hold after the restart.
        try (Host first = Host.spigot(new String[] {CONF, antivpn()})) {
            first.send("join Steve 198.51.100.7").expect("Steve was kicked");
            Host.waitFor(() -> first.read("data/user.yml").contains("198.51.100.7"));
            try (Host host = first.restart()) {
                // Steve now comes from .150, a residential HU address, so only the stored
                // blacklist entry can explain the BLACKLIST kick.
                host.send("join Steve 198.51.100.150");
                host.expect("Steve \\(HU\\) was kicked: BLACKLIST");
                host.expect("^Steve was kicked: \\[ChronAntiVPN\\] VPN and proxy connections are blocked on this server!$");
            }
        }
    }

    /**
     * Each row gives a login plugin and the console event that stands for the player finishing its
     * login.
     */
    @ParameterizedTest
    @CsvSource({"AuthMe, login", "nLogin, register"})
    void withALoginPluginTheCheckWaitsForTheLogin(String plugin, String event) throws Exception {
        try (Host host = Host.spigot(new String[] {CONF, antivpn()}, plugin)) {
            host.send("join Steve 198.51.100.7").expect("Steve \\[/198.51.100.7\\] logged in");
            // While the player has not logged in, no check result may kick him.
            host.expectNone("Steve was kicked", 1500);
            // The login or register event sends the check ahead, and the VPN kick follows.
            host.send(event + " Steve").expect("^Steve was kicked: .*VPN and proxy connections are blocked");
        }
    }

    @Test
    void disablingStopsTheServerOnlyWhenServerShutdownIsEnabled() throws Exception {
        try (Host host = Host.spigot(new String[] {CONF, antivpn()})) {
            // With the default config, a reload disables and re-enables the plugin and the server
            // keeps going to Done.
            host.send("reload").expect("Disabling ChronAntiVPN");
            host.expect("Enabling ChronAntiVPN");
            host.expect("^Done$");
        }
        // Turns on the Enabled flag after the text ending in "unprotected.", which makes disabling
        // the plugin stop the server.
        String enabled = antivpn("unprotected.\n  Enabled: false", "unprotected.\n  Enabled: true");
        try (Host host = Host.spigot(new String[] {CONF, enabled})) {
            host.send("reload").expect("Disabling ChronAntiVPN");
            host.expect("Stopping the server");
            assertTrue(host.exited());
        }
    }

    @Test
    void checkerReportsAnAddressToAPlayerOnly() throws Exception {
        try (Host host = Host.spigot(new String[] {CONF, antivpn()})) {
            // Without op, Alex lacks the checker permission and gets only the refusal.
            host.send("join Alex 198.51.100.150").send("Alex: /checker 198.51.100.7").expect("You need the chronantivpn.checker permission");
            host.send("op Alex").send("Alex: /checker 198.51.100.7");
            // For .7 the result shows a VPN and proxy in NL, with NL not blocked and no open port.
            host.expect("^\\[Alex\\] Address: 198.51.100.7 Status: ✔ Country blocked: ✘ \\(NL\\) Proxy: ✔ VPN: ✔ Open port: ✘$");
            // An address of three sections fails validation before any lookup.
            host.send("Alex: /checker 1.2.3").expect("^\\[Alex\\] The IP address must include four sections!$");
            // The plain line comes from the console, and the command needs a player.
            host.send("checker 198.51.100.7").expect("^This command cannot be sent from the console!$");
            // An address outside both ranges gives Status ✘ with only the open-port field after
            // it.
            host.send("Alex: /checker 8.8.4.4").expect("^\\[Alex\\] Address: 8.8.4.4 Status: ✘ Open port: ✘$");
        }
    }

    @Test
    void joinRulesForExceptionsCountriesAddressChangesAndNames() throws Exception {
        // Three edits: .7 becomes an exception, the country check is turned on with HU listed, and
        // address changes are checked.
        String conf = antivpn("Addresses: []", "Addresses: ['198.51.100.7']", "Check: false\n  Isocode: [HU]", "Check: true\n  Isocode: [HU]",
                "  Address: false", "  Address: true");
        // Offline mode lets names that no account lookup would resolve join.
        try (Host host = Host.spigot(new String[] {CONF, conf, OFFLINE, "online-mode=false\n"})) {
            host.send("join Steve 198.51.100.7").expect("Your address 198.51.100.7 is treated as an exception!");
            // Bob at .200 gets US and is kicked while HU is listed, so here the list holds the
            // countries that are let in.
            host.send("join Bob 198.51.100.200").expect("Bob \\(US\\) was kicked: COUNTRY");
            host.expect("^Bob was kicked: .*Your country is blocked on this server!$");
            // Waits for the lookup of Alex's first address to be logged, then pauses so that join
            // is handled before he quits.
            host.send("join Alex 198.51.100.150").expect("JSON for value '198.51.100.150'");
            Thread.sleep(500);
            // Alex comes back from .151, so the address-change rule kicks him even though both
            // addresses are in the HU range.
            host.send("quit Alex").send("join Alex 198.51.100.151").expect("Alex \\(HU\\) was kicked: ADDRESS CHANGE");
            host.expect("^Alex was kicked: .*Your address has changed!$");
            // The two-letter name "ab" fails the username rule.
            host.send("join ab 198.51.100.152").expect("^ab was kicked: .*Your username is incorrect!$");
            // A loopback address gets the "could not be detected" kick instead of a lookup result.
            host.send("join Eve 127.0.0.1").expect("^Eve was kicked: .*Your address could not be detected!$");
            // Steve, the listed exception, must never have been kicked.
            host.expectNone("Steve was kicked", 0);
        }
    }

    @Test
    void ipAddressRulesRejectMalformedAndReservedAddresses() throws Exception {
        try (Host host = Host.spigot(new String[] {CONF, antivpn()})) {
            // The console's addresslimiter list runs each address through the same validation, and
            // each line gets its own message.
            host.send("addresslimiter list 127.0.0.1").expect("^Local IP addresses are banned!$");
            host.send("addresslimiter list 192.0.2.5").expect("^Test IP addresses are banned!$");
            host.send("addresslimiter list 5.5.5.5").expect("^This IP address is banned!$");
            host.send("addresslimiter list 1.2.3.256").expect("^IP address sections can have values between 0 and 255!$");
            host.send("addresslimiter list 1.2.a.4").expect("^IP addresses must consist of numerical values!$");
            host.send("addresslimiter list 1.2.3.4.").expect("^The IP address cannot end with a dot!$");
            // An address that passes every rule but was never seen gives "No data".
            host.send("addresslimiter list 198.51.100.1").expect("^No data for 198.51.100.1!$");
        }
    }

    @Test
    void addressLimiterKicksTheNameBeyondMaxCountUntilCleared() throws Exception {
        // Lowers the limit to two names per address.
        try (Host host = Host.spigot(new String[] {CONF, antivpn("Max-count: 3", "Max-count: 2")})) {
            for (String name : new String[] {"Alex", "Bob"}) {
                host.send("join " + name + " 198.51.100.150").expect(name + " \\[/198.51.100.150\\] logged in");
                // Paces the joins so each one is handled before the next.
                Thread.sleep(700);
            }
            // Steve is the third name from .150, so the log lists the two earlier names and he is
            // kicked.
            host.send("join Steve 198.51.100.150").expect("Names joined from 198.51.100.150: Alex, Bob\\.");
            host.expect("^Steve was kicked: .*Too many connections from your address!$");
            host.send("addresslimiter list 198.51.100.150").expect("^\\[Notification\\] Names joined from 198.51.100.150: Alex, Bob\\.$");
            // Clearing forgets the names seen for .150, so Steve then gets in and is the only name
            // left.
            host.send("addresslimiter clear 198.51.100.150").expect("The data of 198.51.100.150 is cleared");
            host.send("join Steve 198.51.100.150").expect("Steve \\[/198.51.100.150\\] logged in");
            Thread.sleep(700);
            host.send("addresslimiter list 198.51.100.150").expect("^\\[Notification\\] Names joined from 198.51.100.150: Steve\\.$");
            host.send("addresslimiter list 198.51.100.170").expect("^No data for 198.51.100.170!$");
            host.send("addresslimiter list 198.51.100").expect("^The IP address must include four sections!$");
        }
    }

    @Test
    void blacklistCommandsAddCheckListAndRemove() throws Exception {
        try (Host host = Host.spigot(new String[] {CONF, antivpn()})) {
            // The words after the address become the reason.
            host.send("blacklist add Bob 198.51.100.160 spamming the chat").expect("^Bob \\(198.51.100.160\\) is on the blacklist: spamming the chat$");
            // The UUID comes from resolving the name.
            host.send("blacklist check Bob").expect("^Name: Bob UUID: 2f1c9a7e-5b3d-4c8a-9e6f-0d1b2a3c4e5f Address: 198.51.100.160 Reason: spamming the chat$");
            host.send("blacklist list").expect("^Blacklisted: Bob\\.$");
            // The name cache keeps the UUID without dashes.
            assertTrue(host.read("data/uuid.yml").contains("Bob: 2f1c9a7e5b3d4c8a9e6f0d1b2a3c4e5f"));
            // Bob is refused from .161 too, with his stored reason as the kick text.
            host.send("join Bob 198.51.100.161").expect("^Bob was kicked: .*spamming the chat$");
            host.send("blacklist remove Bob").expect("^Bob is no longer on the blacklist\\.$");
            host.send("blacklist check Bob").expect("^Bob is not on the blacklist!$");
            // A name whose UUID cannot be found cannot be added.
            host.send("blacklist add Nobody 198.51.100.160").expect("^The UUID could not be retrieved!$");
            // add without an address is a usage error.
            host.send("blacklist add Bob").expect("^You entered the command incorrectly!$");
            host.send("blacklist check x!y").expect("^The username cannot contain special characters!$");
        }
    }

    @Test
    void blacklistAddKicksNoOtherNameAndTabCompletesNames() throws Exception {
        try (Host host = Host.spigot(new String[] {CONF, antivpn(), OFFLINE, "online-mode=false\n"})) {
            host.send("join Bobby 198.51.100.150").expect("Bobby \\[/198.51.100.150\\] logged in");
            // Adding Bob must not kick Bobby, whose name only starts with Bob.
            host.send("blacklist add Bob 198.51.100.160").expect("is on the blacklist");
            host.expectNone("Bobby was kicked", 0);
            // The order of completions isn't fixed, so either order matches; the upper-case CHECK
            // shows that sub-commands match without regard to case, and list takes no name.
            host.send("tab blacklist check ").expect("^Tab completions: \\[(Bobby, Bob|Bob, Bobby)\\]$");
            host.send("tab blacklist CHECK ").expect("^Tab completions: \\[(Bobby, Bob|Bob, Bobby)\\]$");
            host.send("tab blacklist list ").expect("^Tab completions: \\[\\]$");
        }
    }

    @Test
    void customKickKicksWhenTheLookupValueIsNotWhitelistedUnlessThePlayerMaySkipTheCheck() throws Exception {
        // Enables custom kicks and adds rule '2', which lets only HU or US through by the isocode
        // of the address; the appended lines depend on the resource ending in the section their
        // six-space indent nests under.
        String customKick = resource("customkick.yml").replace("Enabled: false", "Enabled: true")
                + "      '2':\n        Json-Path: ['%address%', 'isocode']\n        Json-Whitelist: [HU, US]\n        Kick: 'Not HU or US'\n";
        try (Host host = Host.spigot(new String[] {CONF, antivpn(), OFFLINE, "online-mode=false\n", "plugins/ChronAntiVPN/customkick.yml", customKick}, "AuthMe")) {
            host.send("join Alex 198.51.100.150").send("login Alex").send("join Bob 198.51.100.200").send("login Bob");
            // Bob at .200 is refused even though US is whitelisted in rule '2', so another rule in
            // the default file kicks him.
            host.expect("^Bob was kicked: \\[ChronAntiVPN\\] Your country is not allowed on this server!$");
            host.send("join Admin 198.51.100.201").send("op Admin").send("login Admin");
            // Admin, an op, shares .201 with Eve; waiting until the lookup for .201 reached the
            // web service and pausing shows that the op, not the address, is why Admin stays.
            Host.waitFor(() -> Host.webLog().contains("/v2/198.51.100.201?asn=1\n"));
            Thread.sleep(500);
            host.send("join Eve 198.51.100.201").send("login Eve");
            host.expect("^Eve was kicked: \\[ChronAntiVPN\\] Your country is not allowed on this server!$");
            host.expectNone("(Alex|Admin) was kicked", 0);
        }
    }

    @Test
    void localeMissingAKeyShutsTheServerDown() throws Exception {
        // Multiline mode lets ^ match the start of the Reload-help line, and only that line is
        // removed.
        String locale = resource("locale/en.yml").replaceFirst("(?m)^Reload-help:.*\n", "");
        try (Host host = Host.spigot(new String[] {CONF, antivpn(), "plugins/ChronAntiVPN/locale/en.yml", locale})) {
            host.expect("Text 'Reload-help' not found!");
            host.expect("ChronAntiVPN could not load its files, so the server is shutting down!");
            host.expect("Stopping the server");
            assertTrue(host.exited());
        }
    }

    @Test
    void confMissingASectionAndAListReportsEachKeyBeforeTheShutdown() throws Exception {
        // Removes the whole Exception section with its comment and list, and also the Isocode
        // line.
        String conf = antivpn("Exception:\n  # Addresses that are never checked.\n  Addresses: []\n", "", "  Isocode: [HU]\n", "");
        try (Host host = Host.spigot(new String[] {CONF, conf})) {
            host.expect("Section 'Exception' not found!");
            host.expect("Textlist 'Addresses' not found!");
            host.expect("Textlist 'Isocode' not found!");
            host.expect("Stopping the server");
            // Each missing key is reported by name, and neither the generic load-failure message
            // nor a NullPointerException may appear.
            host.expectNone("could not load its files|NullPointerException", 0);
        }
    }

    @Test
    void kickNotifiesTheDiscordWebhookAndReportsAnUnreachableOne() throws Exception {
        String hook = antivpn("Url: ''", "Url: 'https://discord.com/api/webhooks/1/test'");
        try (Host host = Host.spigot(new String[] {CONF, hook, OFFLINE, "online-mode=false\n"})) {
            host.send("join HookOne 198.51.100.8").expect("HookOne was kicked");
            Host.waitFor(() -> Host.webLog().contains("User: HookOne"));
            // Only the log from the Discord message onward is checked, so text from earlier
            // requests cannot satisfy the asserts.
            String message = Host.webLog().substring(Host.webLog().indexOf("Discord message"));
            assertTrue(message.contains("\"author\":{\"name\":\"ChronAntiVPN\"}") && message.contains("Reason: VPN")
                    && message.contains("User: HookOne") && message.contains("Address: 198.51.100.8") && message.contains("Isocode: NL")
                    && message.contains("Server: Minecraft server") && message.contains("minotar.net/avatar/HookOne/64"), message);

            // Port 1 makes the webhook unreachable; the file is rewritten directly and then
            // reloaded with the plugin's command.
            Files.write(host.data.resolve("antivpn.yml"), hook.replace("discord.com/", "discord.com:1/").getBytes(StandardCharsets.UTF_8));
            host.send("chronantivpn reload").expect("ChronAntiVPN 1.0.0 reloaded successfully");
            // HookTwo's .9 is in the VPN range, so the kick tries the webhook and reports the
            // failure.
            host.send("join HookTwo 198.51.100.9").expect("Discord webhook link not work!");
        }
    }

    @Test
    void metricsKeepTheirServerUuidAndStartOnlyWhenEnabled() throws Exception {
        try (Host host = Host.spigot(new String[0])) {
            String metrics = host.read("metrics.yml");
            // metrics.yml must hold exactly two lines, the enabled flag and a 36-character UUID.
            assertTrue(metrics.matches("(?s)enabled: true\nserverUuid: [0-9a-f-]{36}\n"), metrics);
            assertTrue(host.threads().contains("bStats-Metrics"));
            try (Host again = host.restart()) {
                // A restart reuses the stored UUID rather than making a new one.
                assertEquals(metrics, again.read("metrics.yml"));
            }
        }
        // A file with enabled: false must keep the metrics thread from starting.
        try (Host host = Host.spigot(new String[] {"plugins/ChronAntiVPN/metrics.yml", "enabled: false\nserverUuid: 0c7a1f9e-2d3b-4c5d-8e9f-a0b1c2d3e4f5\n"})) {
            assertFalse(host.threads().contains("bStats-Metrics"));
        }
    }

    @Test
    void plugmanCommandNamingThePluginIsCancelledAndItsSenderKicked() throws Exception {
        try (Host host = Host.spigot(new String[] {CONF, antivpn()})) {
            // A plugman command naming this plugin is cancelled, its sender is kicked, and the
            // reason is stored like a blacklist entry.
            host.send("join Alex 198.51.100.150").send("Alex: /plugman disable ChronAntiVPN");
            host.expect("^\\[Alex\\] This command is disabled!$");
            host.expect("^Alex was kicked: \\[ChronAntiVPN\\] You tried to disable the protection!$");
            Host.waitFor(() -> host.read("data/user.yml").contains("Reason: §cYou tried to disable the protection!"));
            // Because the command is cancelled, the server never answers it as unknown.
            host.expectNone("\\[Alex\\] Unknown command", 200);
            // plugman naming another plugin passes through, and the server doesn't know the
            // command.
            host.send("join Bob 198.51.100.151").send("Bob: /plugman install Essentials").expect("^\\[Bob\\] Unknown command");
        }
    }

    @Test
    void openPortOnTheJoiningAddressIsKickedAsVpn() throws Exception {
        // The probe goes to the player's address, so this run puts that address on this machine first.
        InetAddress address = InetAddress.getByName("198.51.100.177");
        // The address is added to loopback only when missing, and added records whether this run
        // must remove it; the ip tool needs the right to change interfaces.
        boolean added = NetworkInterface.getByInetAddress(address) == null
                && new ProcessBuilder("ip", "addr", "add", "198.51.100.177/32", "dev", "lo").start().waitFor() == 0;
        // Where the address could not be put in place, the test is skipped, not failed.
        Assumptions.assumeTrue(NetworkInterface.getByInetAddress(address) != null, "198.51.100.177 could not be put on this machine");
        // ServerSocket(0) listens on a free port, and the config lists that port so the probe
        // finds it open.
        try (ServerSocket proxy = new ServerSocket(0);
             Host host = Host.spigot(new String[] {CONF, antivpn("Sockets: []", "Sockets: [" + proxy.getLocalPort() + "]")})) {
            host.send("join Alex 198.51.100.177").expect("Alex \\(HU\\) was kicked: SOCKET");
            host.expect("^Alex was kicked: .*VPN and proxy connections are blocked on this server!$");
        } finally {
            // Removes the address only if this run added it.
            if (added) {
                new ProcessBuilder("ip", "addr", "del", "198.51.100.177/32", "dev", "lo").start().waitFor();
            }
        }
    }
}
