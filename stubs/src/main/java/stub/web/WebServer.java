// Stand-in for the web services the plugin calls: the address lookup (proxycheck.io), the profile lookup
// (api.mojang.com), the update check (api.spigotmc.org), a Discord webhook (discord.com) and bStats (bstats.org).
// One HTTPS server answers them all by the request's Host, from the data files beside it; runs point those names
// at it with a hosts file and trust its self-signed certificate (see setup.sh).
package stub.web;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers each HTTPS request on the loopback address by matching the Host header (with any port
 * removed) and the path against fixed routes, and rereads the data files on every lookup, so edits
 * to them take effect without a restart. The proxycheck route turns the address into a 32-bit
 * number and returns the first addresses.txt row whose inclusive range holds it. The profile and
 * version routes return the first row whose first column matches, ignoring case. A handler that
 * throws is logged and answered with 500, and every exchange is closed.
 */
public class WebServer {
    private final File data;

    public WebServer(File data) {
        this.data = data;
    }

    /**
     * args: the folder of the data files, the key store (PKCS12, password changeit), and optionally the port.
     */
    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        WebServer web = new WebServer(new File(args[0]));
        server.createContext("/", exchange -> {
            try {
                web.handle(exchange);
            } catch (Exception ex) {
                print("Failed " + exchange.getRequestURI() + ": " + ex);
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        print("Web stand-in listening on port " + port);
    }

    private static synchronized void print(String text) {
        System.out.println(text);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        print(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI());
        if (host.equals("proxycheck.io") && path.startsWith("/v2/")) {
            String address = path.substring(4);
            String[] row = addressRow(address);
            JsonObject json = new JsonObject();
            if (row == null) {
                json.addProperty("status", "error");
                json.addProperty("message", "No data for " + address);
            } else {
                JsonObject result = new JsonObject();
                result.addProperty("proxy", row[2]);
                result.addProperty("type", row[3]);
                result.addProperty("isocode", row[4]);
                json.addProperty("status", "ok");
                json.add(address, result);
            }
            send(exchange, 200, "application/json", json.toString());
        } else if (host.equals("api.mojang.com") && path.startsWith("/users/profiles/minecraft/")) {
            String name = path.substring(26);
            String[] row = row("accounts.txt", 0, name);
            send(exchange, row == null ? 404 : 200, "application/json", row == null
                    ? "{\"path\":\"" + path + "\",\"errorMessage\":\"Couldn't find any profile with name " + name + "\"}"
                    : "{\"id\":\"" + row[1] + "\",\"name\":\"" + row[0] + "\"}");
        } else if (host.equals("api.spigotmc.org") && path.equals("/legacy/update.php") && query != null && query.startsWith("resource=")) {
            String[] row = row("versions.txt", 0, query.substring(9));
            send(exchange, row == null ? 404 : 200, "text/plain", row == null ? "Invalid resource" : row[1]);
        } else if (host.equals("discord.com") && path.startsWith("/api/webhooks/") && exchange.getRequestMethod().equals("POST")) {
            // Any webhook id and token in the path is accepted and never checked, unlike Discord,
            // which rejects a webhook that does not exist or has the wrong token.
            JsonObject message = JsonParser.parseString(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            print("Discord message from " + message.get("username") + ": " + message.getAsJsonArray("embeds"));
            exchange.sendResponseHeaders(204, -1);
        } else if (host.equals("bstats.org") && path.startsWith("/api/v2/data/") && exchange.getRequestMethod().equals("POST")) {
            JsonObject data = JsonParser.parseString(new String(read(new GZIPInputStream(exchange.getRequestBody())), StandardCharsets.UTF_8)).getAsJsonObject();
            print("bStats data for " + path.substring(13) + " from server " + data.get("serverUUID") + ", plugin id " + data.getAsJsonObject("service").get("id"));
            send(exchange, 200, "application/json", "{}");
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The rows of a data file: whitespace-separated columns, '#' starting a comment.
     */
    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, file).toPath(), StandardCharsets.UTF_8)) {
            line = line.replaceFirst("#.*", "").trim();
            if (!line.isEmpty()) {
                rows.add(line.split("\\s+"));
            }
        }
        return rows;
    }

    private String[] row(String file, int column, String value) throws IOException {
        return rows(file).stream().filter(row -> row[column].equalsIgnoreCase(value)).findFirst().orElse(null);
    }

    /**
     * The row of addresses.txt whose range (first and last address, inclusive) holds the address.
     */
    private String[] addressRow(String address) throws IOException {
        long value = number(address);
        return value < 0 ? null : rows("addresses.txt").stream()
                .filter(row -> number(row[0]) <= value && value <= number(row[1])).findFirst().orElse(null);
    }

    private static long number(String address) {
        String[] parts = address.split("\\.");
        long value = 0;
        if (parts.length != 4) {
            return -1;
        }
        for (String part : parts) {
            try {
                value = value * 256 + Integer.parseInt(part);
            } catch (NumberFormatException ex) {
                return -1;
            }
        }
        return value;
    }
}
