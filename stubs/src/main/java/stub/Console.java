// The console both host stand-ins share: it reads one line at a time from standard input and hands it to the host.
package stub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Console {

    /**
     * What a host does for each console line.
     */
    public interface Host {
        void join(String name, String address);

        void quit(String name);

        void op(String name);

        /** name is null for the console; line has no leading slash. */
        void command(String name, String line);

        void tab(String name, String line);

        void auth(String event, String name);

        void stop();
    }

    private Console() {
    }

    public static void setUp() {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
    }

    /**
     * Prints a line as the host's console shows it, colour codes left out.
     */
    public static synchronized void print(String text) {
        System.out.println(text.replaceAll("\u00a7.", ""));
    }

    public static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable ex) {
                print("Exception in task: " + ex);
                ex.printStackTrace(System.out);
            }
        };
    }

    /**
     * The player's UUID: offline-mode as the server derives it, or in online mode the one the profile lookup
     * holds for the name (null when it holds none).
     */
    public static UUID uuid(String name, boolean onlineMode) {
        if (!onlineMode) {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://api.mojang.com/users/profiles/minecraft/" + name).openConnection();
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream stream = connection.getInputStream(); Scanner scanner = new Scanner(stream, "UTF-8")) {
                Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"(\\w{32})\"").matcher(scanner.useDelimiter("\\A").next());
                return id.find() ? UUID.fromString(id.group(1).replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5")) : null;
            }
        } catch (Exception ex) {
            print("Profile lookup failed: " + ex);
            return null;
        }
    }

    public static void read(Host host) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String raw = line.replaceFirst("^\\s+", "");
            line = line.trim();
            String[] words = line.split(" ");
            if (line.isEmpty()) {
                continue;
            } else if (words[0].equals("join") && words.length == 3) {
                host.join(words[1], words[2]);
            } else if (words[0].equals("quit") && words.length == 2) {
                host.quit(words[1]);
            } else if (words[0].equals("op") && words.length == 2) {
                host.op(words[1]);
            } else if ((words[0].equals("login") || words[0].equals("register")) && words.length == 2) {
                host.auth(words[0], words[1]);
            } else if (words[0].equals("stop")) {
                host.stop();
            } else if (words[0].equals("tab")) {
                String rest = raw.substring(3).replaceFirst("^ ", "");
                int colon = rest.indexOf(": ");
                if (colon > 0 && !rest.substring(0, colon).contains(" ")) {
                    host.tab(rest.substring(0, colon), rest.substring(colon + 2).replaceFirst("^/", ""));
                } else {
                    host.tab(null, rest.replaceFirst("^/", ""));
                }
            } else if (words[0].endsWith(":") && words.length > 1 && words[1].startsWith("/")) {
                host.command(words[0].substring(0, words[0].length() - 1), line.substring(words[0].length()).trim().substring(1));
            } else {
                host.command(null, line.replaceFirst("^/", ""));
            }
        }
    }
}
