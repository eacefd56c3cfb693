package hosts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * A host stand-in (Spigot server or BungeeCord proxy) run as its own process on the packaged plugin jar, in a
 * fresh folder, next to the web stand-in; lines go to its console and its output is read back.
 */
public class Host implements AutoCloseable {
    /**
     * Absolute because the child processes run in their own folders.
     */
    private static final Path STUBS = Paths.get("stubs/target").toAbsolutePath();
    /**
     * One web process serves every host in this JVM. It is started on first use and destroyed when
     * the JVM exits.
     */
    private static Process web;
    public final Path dir;
    public final Path data;
    private final String main;
    private final String[] args;
    private final Process process;
    private final PrintStream console;
    private final List<String> output = new ArrayList<>();
    private int seen;

    private Host(Path dir, String main, String... args) throws IOException {
        this.dir = dir;
        this.data = dir.resolve("plugins/ChronAntiVPN");
        this.main = main;
        this.args = args;
        startWeb();
        Files.createDirectories(data);
        // Files.copy refuses an existing target, and restart reuses the folder that already holds
        // the jar.
        Files.deleteIfExists(dir.resolve("plugins/ChronAntiVPN.jar"));
        Files.copy(Paths.get(System.getProperty("plugin.jar", "target/ChronAntiVPN.jar")), dir.resolve("plugins/ChronAntiVPN.jar"));
        // The hosts file sends the plugin's name lookups to the web process, and the trust store
        // makes its certificate accepted.
        List<String> command = new ArrayList<>(Arrays.asList(tool("java"), "-Djdk.net.hosts.file=" + STUBS.resolve("web/hosts"),
                "-Djavax.net.ssl.trustStore=" + STUBS.resolve("web/trust.p12"), "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8", "-cp", STUBS.resolve("stubs.jar").toString(), main));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        console = new PrintStream(process.getOutputStream(), true, "UTF-8");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("  | " + line);
                    synchronized (output) {
                        // Colour escape codes are stripped so that patterns match plain text.
                        // notifyAll wakes a waiting expect.
                        output.add(line.replaceAll("\u001b\\[[0-9;]*m", ""));
                        output.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so an unfinished read never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** A Spigot server stand-in in a new folder; files (path, text pairs) are written there before it starts. */
    public static Host spigot(String[] files, String... args) throws IOException {
        return new Host(prepare(files), "stub.spigot.SpigotServer", args).ready();
    }

    public static Host bungee(String[] files, String... args) throws IOException {
        return new Host(prepare(files), "net.md_5.bungee.BungeeCord", args).ready();
    }

    /** Stops, then starts again in the same folder with the files already there. */
    public Host restart() throws Exception {
        stop();
        return new Host(dir, main, args).ready();
    }

    private static Path prepare(String[] files) throws IOException {
        Path dir = Files.createTempDirectory(Paths.get("target"), "host");
        // Files come as path, text pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) {
            Path file = dir.resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /** The shipped antivpn.yml with no port probes (the player addresses here are not on this machine), changed by pairs of texts. */
    public static String antivpn(String... changes) throws IOException {
        String text = text(Paths.get("src/main/resources/antivpn.yml"))
                .replace("Sockets: [1080, 3128, 8080]", "Sockets: []");
        for (int i = 0; i < changes.length; i += 2) {
            // Each text to change has to be in the shipped file, so a changed default fails here
            // instead of quietly not applying.
            assertTrue(text.contains(changes[i]), changes[i]);
            text = text.replace(changes[i], changes[i + 1]);
        }
        return text;
    }

    /** A command of the JDK the tests run on. */
    private static String tool(String name) {
        return Paths.get(System.getProperty("java.home"), "bin", name).toString();
    }

    static String text(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static synchronized void startWeb() throws IOException {
        if (web == null) {
            web = new ProcessBuilder(tool("java"), "-cp", STUBS.resolve("stubs.jar").toString(), "stub.web.WebServer",
                    "stubs/web", STUBS.resolve("web/server.p12").toString()).redirectErrorStream(true)
                    .redirectOutput(new File("target/web-stand-in.log")).start();
            // Registered once, together with the start.
            Runtime.getRuntime().addShutdownHook(new Thread(web::destroy));
            waitFor(() -> webLog().contains("listening"));
        }
    }

    /** What the web stand-in has printed so far. */
    public static String webLog() throws IOException {
        return text(Paths.get("target/web-stand-in.log"));
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check check) {
        // Polls every 50 ms for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!check.holds()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                Thread.sleep(50);
            }
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Waits until the host has started; what it printed while starting is still to be expected. */
    private Host ready() {
        expect("^Done$");
        // Resetting seen lets the lines printed during startup still be expected.
        seen = 0;
        return this;
    }

    public Host send(String line) {
        console.println(line);
        return this;
    }

    /** Waits for the next output line matching the pattern (searched for anywhere in the line) and returns it. */
    public String expect(String regex) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 20000;
        synchronized (output) {
            while (true) {
                // seen moves past each matched line. Expects therefore have to follow the output
                // order, and one line satisfies only one expect.
                for (; seen < output.size(); seen++) {
                    if (pattern.matcher(output.get(seen)).find()) {
                        return output.get(seen++);
                    }
                }
                long left = end - System.currentTimeMillis();
                // A host that has exited with all its output read fails at once instead of after
                // the full 20 seconds.
                if (left <= 0 || !process.isAlive() && seen == output.size()) {
                    fail("no line matching " + regex);
                }
                try {
                    // Waits at most 200 ms at a time, so the deadline and the exit are checked
                    // again even without new output.
                    output.wait(Math.min(left, 200));
                } catch (InterruptedException ex) {
                    throw new AssertionError(ex);
                }
            }
        }
    }

    /** Checks that no line printed since the start, up to the end of the pause, matches. */
    public void expectNone(String regex, long pauseMillis) throws InterruptedException {
        Thread.sleep(pauseMillis);
        synchronized (output) {
            // Scans from the first line, not from seen, and leaves seen unchanged.
            assertFalse(output.stream().anyMatch(line -> Pattern.compile(regex).matcher(line).find()), regex);
        }
    }

    public String read(String file) throws IOException {
        return text(data.resolve(file));
    }

    /** The host's thread dump. */
    public String threads() throws Exception {
        Process jcmd = new ProcessBuilder(tool("jcmd"), String.valueOf(process.pid()), "Thread.print").redirectErrorStream(true).start();
        try (java.util.Scanner scanner = new java.util.Scanner(jcmd.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole output a single token.
            return scanner.useDelimiter("\\A").next();
        }
    }

    public boolean exited() throws InterruptedException {
        return process.waitFor(20, TimeUnit.SECONDS);
    }

    public void stop() throws InterruptedException {
        if (process.isAlive()) {
            // Asks the host to stop, and kills it when it has not exited within 20 seconds.
            send("stop");
            if (!exited()) {
                process.destroyForcibly();
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        stop();
    }
}
