/*
 * Resolves a player's UUID for the proxy. getOnlineUuid takes it from the connected ProxiedPlayer
 * after a name check. handleGenerateOnlineUuid looks the username up in uuid.yml and, when it is
 * absent, fetches it as JSON from a web service and stores the result. All collaborators are
 * static fields read from Main.getInstance() when the class is first loaded, so Main and its
 * getters must be ready before any method here is used.
 */
package cord.chronantivpn.hu.fetcher;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class CordUuidFetcher {
    private static final Main main = Main.getInstance();
    private static final RandomUtils randomUtils = main.getRandomUtils();
    private static final CreateUserdata createUserdata = main.getCreateUserdata();
    private static final JsonFetcher jsonFetcher = main.getJsonFetcher();
    private static final TaskUtils taskUtils = main.getTaskUtils();
    private static final UuidFetcher uuidFetcher = main.getUuidFetcher();
    /**
     * ONLINE_MODE is read once at class load, so later changes to it are not seen here.
     */
    private static final boolean checkOnlineMode = main.ONLINE_MODE;

    /**
     * A null configuration counts as not stored, so callers must still check for null before
     * writing.
     */
    private static boolean isUuidConf(Configuration conf, String username) {
        if (conf == null || !conf.contains(username)) {
            return false;
        }

        return true;
    }

    /**
     * Returns null when the stored value is not a string, after that error has been reported.
     */
    private static String getConfUuid(Configuration conf, String username) {
        return createUserdata.getText(conf, username);
    }

    private static void confOfflineUuid(Configuration conf, String username, String uuid) {
        if (username == null || uuid == null) {
            randomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", false);
            return;
        }

        // An existing mapping is never overwritten. Both UUIDs are logged and the new one is
        // discarded.
        if (isUuidConf(conf, username)) {
            randomUtils.sendConsoleError("&cError! &5" + username + " &cUUID has been saved already!" +
                    "\n&f &8» &fSaved UUID: &b" + getConfUuid(conf, username) + "\n&f &8» &fUnsaved UUID: &b" + uuid, false);
            return;
        }

        // getUuiddata or getProvider has already reported a missing or unreadable file.
        if (conf == null) {
            return;
        }

        randomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'" + username + "' &fretrieved and conf successfully!", false);
        // Writes the mapping and saves uuid.yml at once, so each new username costs one file
        // write.
        saveConf(conf, username, uuid);
    }

    private static void saveConf(Configuration conf, String username, String uuid) {
        conf.set(username, uuid);
        createUserdata.saveUuiddata();
    }

    public static String handleGenerateOnlineUuid(String username) {
        Configuration conf = createUserdata.getUuiddata();

        // Only a miss triggers the network request, and a stored UUID is returned without one.
        if (!isUuidConf(conf, username)) {
            JsonObject json = jsonFetcher.fetchJson(uuidFetcher.getWebsiteUrl(username));

            if (json == null) {
                randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", false);
                return CacheConf.UNKNOWN;
            }

            // When isUnresolved rejects the id field, CacheConf.UNKNOWN is returned and nothing is
            // stored.
            String uuid = jsonFetcher.getResult(json, "id");

            if (uuidFetcher.isUnresolved(uuid)) {
                randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", false);
                return CacheConf.UNKNOWN;
            }

            confOfflineUuid(conf, username, uuid);

            // The fetched UUID is returned even when conf was null and nothing could be saved.
            return uuid;
        }

        return getConfUuid(conf, username);
    }

    public static boolean getOnlineUuid(ProxiedPlayer user, Consumer<String> consumer) {
        if (user != null) {
            // Returns true at once, and the consumer later receives the result on an async task
            // thread. A null user schedules nothing.
            taskUtils.runTaskAsynchronously(() -> consumer.accept(getOnlineUuid(user)));
            return true;
        }

        return false;
    }

    public static String getOnlineUuid(ProxiedPlayer user) {
        if (user == null) {
            randomUtils.sendConsoleError("&cError! &cUser cannot be null!", false);
            return CacheConf.UNKNOWN;
        }

        // An invalid name gives CacheConf.UNKNOWN without the UUID being read.
        if (!uuidFetcher.isValidName(null, user.getName(), true)) {
            return CacheConf.UNKNOWN;
        }

        String uuid = user.getUniqueId().toString();

        // The last numeric argument depends only on online mode: 4 when ONLINE_MODE is set, and 3
        // otherwise.
        return uuidFetcher.getValidUuid(uuid, 36, checkOnlineMode ? 4 : 3, false);
    }
}
