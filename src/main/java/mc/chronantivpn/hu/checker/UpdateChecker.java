/*
 * Fetches the latest published version string of a SpigotMC resource, compares it with the running
 * version, and logs the outcome. The fetch runs as a background task, and its result reaches the
 * comparison through the platform callback. Each failure along the way, such as a bad URL, no
 * connection, a non-200 status or an empty body, is logged and yields the UNKNOWN marker, which
 * the comparison treats as no update.
 */
package mc.chronantivpn.hu.checker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class UpdateChecker {
    private final PlatformUtils platformUtils;
    private final JsonFetcher jsonFetcher;

    public UpdateChecker(PlatformUtils platformUtils, JsonFetcher jsonFetcher) {
        this.platformUtils = platformUtils;
        this.jsonFetcher = jsonFetcher;
        if(platformUtils == null || jsonFetcher == null) {
            throw new NullPointerException("UpdateChecker class failed to load!");
        }
    }

    public String getWebsiteUrl(int resourceId) {
        return "https://api.spigotmc.org/legacy/update.php?resource=" + resourceId;
    }

    public boolean getNewVersion(String url, Consumer<String> callback) {
        if(url != null) {
            // true is passed as checkSynchronously to the callback. The return value only reports
            // whether the task was scheduled.
            platformUtils.runTaskAsynchronously(() -> platformUtils.callback(callback, getNewVersion(url), true));
            return true;
        } else {
            return false;
        }
    }

    public String getNewVersion(String url) {
        URL parsedUrl = jsonFetcher.getUrl(url);
        if (parsedUrl == null) {
            return CacheConf.UNKNOWN;
        }

        // Past this check the connection is non-null, so the finally block always has something to
        // close.
        HttpURLConnection connection = jsonFetcher.openConnection(parsedUrl);
        if (connection == null) {
            return CacheConf.UNKNOWN;
        }

        try {
            int code = connection.getResponseCode();
            // getResponseCode returns -1 when the response is not valid HTTP.
            if (code > -1) {
                if (code == HttpURLConnection.HTTP_OK) {
                    return handleResponse(connection);
                } else {
                    platformUtils.sendError("&cError! &cThe website is in an unstable state: &5" + code);
                    return CacheConf.UNKNOWN;
                }
            } else {
                platformUtils.sendError("&cError! &cFailed to retrieve HTTP response code!");
                return CacheConf.UNKNOWN;
            }
        } catch (IOException ex) {
            platformUtils.sendError("&cError! &cFailed to retrieve HTTP response code!", ex);
            return CacheConf.UNKNOWN;
        } finally {
            // Runs on every path once the connection is open, including the early returns and the
            // IOException case.
            jsonFetcher.closeConnection(connection);
        }
    }

    private String handleResponse(HttpURLConnection connection) {
        // The stream and the scanner are both closed on every exit from this block.
        try (InputStream stream = connection.getInputStream();
             Scanner scanner = new Scanner(stream)) {

            if (stream != null && scanner != null) {
                if(scanner.hasNext()) {
                    // Only the first whitespace-separated token of the body is taken as the
                    // version, so a body of "v2.1.0 beta" yields "v2.1.0".
                    String version = scanner.next();
                    if(version != null) {
                        return version;
                    } else {
                        platformUtils.sendError("&cError! &cThe retrieved version number is null!");
                        return CacheConf.UNKNOWN;
                    }
                } else {
                    platformUtils.sendError("&cError! &cNext text not found!");
                    return CacheConf.UNKNOWN;
                }
            } else {
                platformUtils.sendError("&cError! &cStream or scanner cannot be null!");
                return CacheConf.UNKNOWN;
            }
        } catch (NoSuchElementException ex) { // If no more texts are available
            platformUtils.sendError("&cError! &cIf no more texts are available!", ex);
            return CacheConf.UNKNOWN;
        } catch (IllegalArgumentException | IllegalStateException ex) { // If this scanner is closed
            platformUtils.sendError("&cError! &cIf this scanner is closed!", ex);
            return CacheConf.UNKNOWN;
        } catch (IOException ex) {
            platformUtils.sendError("&cError! &cFailed to read the response!", ex);
            return CacheConf.UNKNOWN;
        }
    }

    public void getVersionChecker(String name, int id) {
        getNewVersion(getWebsiteUrl(id), newVersion -> {
            // The running version gets a "v" prefix, so the published string must carry the same
            // prefix to match. For example, a published "v2.1" against a running "2.1" matches,
            // while a published "2.1" would be reported as new.
            String currentVersion = "v" + platformUtils.getCurrentVersion();
            // Any differing string counts as new, including an older one, because no ordering
            // comparison is made.
            if (!newVersion.equals(CacheConf.UNKNOWN) && !newVersion.equals(currentVersion)) {
                ConsoleUtils.sendInfo("&2Info! &a" + name + " new version found!");
                ConsoleUtils.sendInfo("&f &8» &fNew version: &e" + newVersion);
                ConsoleUtils.sendInfo("&f &8» &fCurrent version: &e" + currentVersion);
            } else {
                ConsoleUtils.sendInfo("&2Info! &a" + name + " new version not found!");
            }
        });
    }
}
