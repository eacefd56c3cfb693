/*
 * Resolves player UUIDs. For a username, uuid.yml is checked first. Only when the name is absent
 * is JSON fetched from the address UuidFetcher builds, its "id" read, and the pair stored before
 * it is returned. Failures return CacheConf.UNKNOWN. For a connected Player, the name is checked
 * and the player's own UUID string goes to UuidFetcher.getValidUuid, optionally on an async task
 * with a callback.
 */
package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class BukkitUuidFetcher {

    /**
     * All collaborators are read once, when this class is first used. Main's getters must already
     * return their objects by then, and the online-mode flag is fixed at that moment.
     */
    private static final Main main = Main.getInstance();
    private static final RandomUtils randomUtils = main.getRandomUtils();
    private static final CreateUserdata createUserdata = main.getCreateUserdata();
    private static final JsonFetcher jsonFetcher = main.getJsonFetcher();
    private static final TaskUtils taskUtils = main.getTaskUtils();
    private static final UuidFetcher uuidFetcher = main.getUuidFetcher();
    private static final boolean checkOnlineMode = main.ONLINE_MODE;

    /**
     * A null configuration counts as not stored. Any value under the username counts as stored,
     * even a non-text one.
     */
    private static boolean isUuidConf(FileConfiguration conf, String username) {

        //Conf username uuid set
        if(conf != null && conf.isSet(username)) {
            return true;
        }

        //Return
        return false;
    }

    /**
     * Returns null when the name is unset. A non-text value reports through CreateUserdata, which
     * shuts the server down.
     */
    private static String getConfUuid(FileConfiguration conf, String username) {

        //Return
        return createUserdata.getText(conf, username);
    }

    /**
     * The checks run in order: null arguments, an existing entry, then a null configuration. The
     * existing-entry check already returns false for a null configuration. An existing UUID is
     * never overwritten; both values are logged instead.
     */
    private static void confOfflineUuid(FileConfiguration conf, String username, String uuid) {

        //Check the UUID and username
        if(username == null || uuid == null) {
            randomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", false);
            return;
        }

        //Check if uuid is saved
        if(isUuidConf(conf, username)) {
            randomUtils.sendConsoleError("&cError! &5" + username + " &cUUID has been saved already!" + "\n&f &8» &fSaved UUID: &b" + getConfUuid(conf, username) + "\n&f &8» &fUnsaved UUID: &b" + uuid, false);
            return;
        }

        //Check the conf; getUuiddata has already reported a missing file
        if(conf == null) {
            return;
        }

        //Send info
        randomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'" + username + "' &fretrieved and conf successfully!", false);

        //Save conf
        saveConf(conf, username, uuid);

    }

    /**
     * saveUuiddata writes confUuid, so this only persists when conf is the object getUuiddata
     * returned, as it is in handleGenerateOnlineUuid.
     */
    private static void saveConf(FileConfiguration conf, String username, String uuid) {

        //Conf
        conf.set(username, uuid);

        //Save conf
        createUserdata.saveUuiddata();

    }

    public static String handleGenerateOnlineUuid(String username) {

        //Components
        FileConfiguration conf = createUserdata.getUuiddata();

        //Conf uuid check: username
        if(!isUuidConf(conf, username)) {

            //UUID Fetcher
            JsonObject json = jsonFetcher.fetchJson(uuidFetcher.getWebsiteUrl(username));

            //Json null check
            if(json == null) {
                // A failed fetch returns UNKNOWN and stores nothing, so the next call for this
                // name tries the fetch again.
                randomUtils.sendConsoleError("&cError! &cJSON cannot be null!", false);
                return CacheConf.UNKNOWN;
            }

            //Uuid check
            String uuid = jsonFetcher.getResult(json, "id");
            // Stored only after isUnresolved accepts the id, so an unresolved value is never saved
            // to uuid.yml.
            if(uuidFetcher.isUnresolved(uuid)) {
                randomUtils.sendConsoleError("&cError! &cUUID cannot be null!", false);
                return CacheConf.UNKNOWN;
            }

            //Conf values
            confOfflineUuid(conf, username, uuid);

            //Return
            return uuid;

        }

        //Return
        return getConfUuid(conf, username);

    }

    /**
     * Returns false only for a null player. Otherwise true means the lookup was queued, and the
     * consumer receives the result of the single-argument overload through randomUtils.callback.
     */
    public static boolean getOnlineUuid(Player user, Consumer<String> consumer, boolean checkSynchronously) {

        //User check
        if(user == null) {
            return false;
        }

        //Asynchronous
        taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, getOnlineUuid(user), checkSynchronously));

        return true;

    }

    /**
     * An invalid name returns UNKNOWN before the UUID is read. Otherwise the result of
     * getValidUuid is returned unchanged, with its third argument chosen by the online-mode flag.
     */
    public static String getOnlineUuid(Player user) {

        //User check
        if(user == null) {
            randomUtils.sendConsoleError("&cError! &cUser cannot be null!", false);
            return CacheConf.UNKNOWN;
        }

        //Name check
        if(!uuidFetcher.isValidName(null, user.getName(), true)) {
            return CacheConf.UNKNOWN;
        }

        //Uuid
        String uuid = user.getUniqueId().toString();

        //UUID Fetcher
        return uuidFetcher.getValidUuid(uuid, 36, checkOnlineMode ? 4 : 3, false);

    }

}
