/*
 * Loads user.yml and uuid.yml from the plugin data folder and mirrors each complete user.yml entry
 * into four parallel lists. Lookups by username, uuid or address are answered from those lists.
 * createUserdata and createUuiddata must run before any get, reload or save, because they set the
 * File and FileConfiguration fields those methods read. initializeUserdata then fills the lists
 * from the user configuration. Writes go through userdataCreate or userdataClear, which update
 * both the section keyed by username and the lists, then save user.yml. Every file or type error
 * goes through sendError, which also shuts the server down.
 */
package bukkit.chronantivpn.hu.createconf;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps file-backed userdata plus four parallel in-memory lists; index i in usernames, uuids,
 * addresses and reasons always describes the same entry, so every add, set and remove must touch
 * all four at the same index. Async tasks use them too, so their readers and writers lock this
 * object.
 */
public class CreateUserdata {

    private final Main main;
    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;
    private final List<String> usernames;
    private final List<String> uuids;
    /**
     * Each element holds every address recorded for one user, not a single address, so an address
     * match means list membership.
     */
    private final List<List<String>> addresses;
    private final List<String> reasons;
    /**
     * These four stay null until createUserdata or createUuiddata runs, so the get, reload and
     * save methods depend on that call order.
     */
    private FileConfiguration confUser;
    private File fileUser;
    private FileConfiguration confUuid;
    private File fileUuid;

    public CreateUserdata(Main main) {

        this.main = main;

        // The final fields are assigned inside the condition itself, and the check short-circuits.
        // A null main, task utils or random utils aborts construction with a NullPointerException
        // before the lists exist.
        if (main == null || (taskUtils = main.getTaskUtils()) == null || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("CreateUserdata class failed to load!");
        }

        usernames = new ArrayList<>();
        uuids = new ArrayList<>();
        addresses = new ArrayList<>();
        reasons = new ArrayList<>();

    }

    /**
     * Creates missing parent folders first, then the file. A folder failure reports, which shuts
     * the server down, and returns before the file is tried. An existing file is left untouched.
     */
    private void createNewFile(File file) {

        File filePath = file.getParentFile();
        String fileAllPath = filePath.getPath();

        //Folder path
        if (!filePath.exists()) {
            // mkdirs returning false means the folder could not be made, and continuing would only
            // fail again on createNewFile.
            if (!filePath.mkdirs()) {
                sendError("&cError! &eFailed to create folder: &5" + fileAllPath, null);
                return;
            }
            ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + fileAllPath);
        }

        //File path
        if (!file.exists()) {
            try {
                // createNewFile returns false when another process made the file in between, which
                // is reported like any other failure.
                if (file.createNewFile()) {
                    ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                } else {
                    sendError("&cError! &eFailed to create file: &5" + fileAllPath, null);
                }
            } catch (IOException ex) {
                sendError("&cError! &eFailed to create the userdata file: &5" + fileAllPath, ex);
            }
        }

    }

    public synchronized void initializeUserdata() {

        //Clear lists
        if (!usernames.isEmpty() && !uuids.isEmpty() && !addresses.isEmpty() && !reasons.isEmpty()) {
            usernames.clear();
            uuids.clear();
            addresses.clear();
            reasons.clear();
        }

        //ConfigurationSection
        ConfigurationSection conf;
        // A missing user.yml is reported and the server shut down; the lists are left empty.
        if ((conf = getUserdata()) == null) {
            return;
        }

        //Set lists
        for (String userdata : conf.getKeys(false)) {

            //ConfigurationSection
            ConfigurationSection section;
            if ((section = getSection(conf, userdata)) == null) {
                continue;
            }

            //Text values
            String username = getText(section, "Username");
            String uuid = getText(section, "Uuid");
            List<String> address = getTextList(section, "Address");
            String reason = getText(section, "Reason");

            //Check values
            if (username == null || uuid == null || address == null || reason == null) {
                // Entries missing any value are skipped, so the lists only ever hold complete
                // entries. A value of the wrong type also reaches sendError inside getValue.
                continue;
            }

            //Add values
            usernames.add(username);
            uuids.add(uuid);
            addresses.add(address);
            reasons.add(reason);

        }

    }

    public void createUserdata() {

        //File & Configuration
        createNewFile((fileUser = new File(main.DATA_FOLDER, "data/user.yml")));
        confUser = YamlConfiguration.loadConfiguration(fileUser);

    }

    public void createUuiddata() {

        //File & Configuration
        createNewFile((fileUuid = new File(main.DATA_FOLDER, "data/uuid.yml")));
        confUuid = YamlConfiguration.loadConfiguration(fileUuid);

    }

    /**
     * Re-reading from disk drops unsaved changes, but the lists keep their old contents until
     * initializeUserdata runs again.
     */
    public synchronized void reloadUserdata() {

        //Configuration
        confUser = YamlConfiguration.loadConfiguration(fileUser);

    }

    public void reloadUuiddata() {

        //Configuration
        confUuid = YamlConfiguration.loadConfiguration(fileUuid);

    }

    /**
     * Synchronized so a save never overlaps the async create and clear task, which holds the same
     * lock while editing confUser.
     */
    public synchronized void saveUserdata() {

        //Save file
        try {
            confUser.save(fileUser);
        } catch (IOException ex) {
            sendError("&cError! &eThe userdata file cannot be saved: &5" + fileUser.getPath(), ex);
        }

    }

    public synchronized void saveUuiddata() {

        //Save file
        try {
            confUuid.save(fileUuid);
        } catch (IOException ex) {
            sendError("&cError! &eThe userdata file cannot be saved: &5" + fileUuid.getPath(), ex);
        }

    }

    /**
     * The cached configuration is returned only while the file still exists on disk; otherwise the
     * method reports, shuts down and returns null.
     */
    public FileConfiguration getUserdata() {

        //File
        if (!fileUser.exists()) {
            sendError("&cError! &eFile does not exist: &5" + fileUser.getPath(), null);
            return null;
        }

        return confUser;

    }

    public FileConfiguration getUuiddata() {

        //File
        if (!fileUuid.exists()) {
            sendError("&cError! &eFile does not exist: &5" + fileUuid.getPath(), null);
            return null;
        }

        return confUuid;

    }

    /**
     * An unset path returns null quietly. A set value of the wrong class reports an error, which
     * shuts the server down, and then returns null.
     */
    private synchronized <Value> Value getValue(ConfigurationSection section, String text, String error, Class<Value> clazz) {

        //Set
        if (!section.isSet(text)) {
            return null;
        }

        //Value
        Object value = section.get(text);

        //Instance
        if (!(clazz.isInstance(value))) {
            sendError(error, null);
            return null;
        }

        //Cast
        return clazz.cast(value);

    }

    /**
     * Non-matching elements are dropped rather than rejected, so a stored list of "a" and 5 yields
     * a list holding only "a".
     */
    private <Element> List<Element> filterList(List<?> list, Class<Element> element) {
        return list.stream().filter(element::isInstance).map(element::cast).collect(Collectors.toList());
    }

    public ConfigurationSection getSection(ConfigurationSection section, String sectionName) {
        String error = "&cError! &eSection &6'" + sectionName + "' &eis not a section!";
        return getValue(section, sectionName, error, ConfigurationSection.class);
    }

    public String getText(ConfigurationSection section, String text) {
        String error = "&cError! &eText &6'" + text + "' &eis not a text!";
        return getValue(section, text, error, String.class);
    }

    public List<String> getTextList(ConfigurationSection section, String text) {
        String error = "&cError! &eText list &6'" + text + "' &eis not a text list!";
        List<?> list = getValue(section, text, error, List.class);
        // A new filtered list is returned, so later additions to it do not change the
        // configuration until it is set back.
        return list == null ? null : filterList(list, String.class);
    }

    public synchronized String[] getUserdata(String identifier) {

        //Variables
        String username = null;
        String uuid = null;
        List<String> address = null;
        String reason = null;

        //Identification String: Username
        if (usernames.contains(identifier)) {

            //Index
            int usernameIndex = usernames.indexOf(identifier);
            if (usernameIndex >= 0) {

                //Values
                username = usernames.get(usernameIndex);
                uuid = uuids.get(usernameIndex);
                address = addresses.get(usernameIndex);
                reason = reasons.get(usernameIndex);

            }

        }

        //Identification String: Uuid
        if (uuids.contains(identifier)) {

            //Index
            int uuidIndex = uuids.indexOf(identifier);
            if (uuidIndex >= 0) {

                //Values
                username = usernames.get(uuidIndex);
                uuid = uuids.get(uuidIndex);
                address = addresses.get(uuidIndex);
                reason = reasons.get(uuidIndex);

            }

        }

        //Return
        return (username != null && uuid != null && address != null && reason != null) ? new String[]{"true", username, uuid, String.join(", ", address), reason} : new String[]{"false"};

    }

    /**
     * Priority is username, then uuid, then any entry whose address list contains the address.
     * indexOf picks the earliest equal element, so with duplicate names the first entry's reason
     * is used.
     */
    public synchronized String[] getReason(String username, String uuid, String address) {

        //Variables
        String reason = null;

        //Reason: Username
        if (reason == null) {

            //Stream
            reason = usernames.stream()
                    .filter(filterUsername -> filterUsername.equals(username))
                    .findFirst().map(filterUsername -> reasons.get(usernames.indexOf(filterUsername)))
                    .orElse(null);

        }

        //Reason: Uuid
        if (reason == null) {

            //Stream
            reason = uuids.stream()
                    .filter(filterUuid -> filterUuid.equals(uuid))
                    .findFirst().map(filterUuid -> reasons.get(uuids.indexOf(filterUuid)))
                    .orElse(null);

        }

        //Reason: Address
        if (reason == null) {

            //Stream
            reason = addresses.stream()
                    .filter(filterAddress -> filterAddress.contains(address))
                    .findFirst().map(filterAddress -> reasons.get(addresses.indexOf(filterAddress)))
                    .orElse(null);

        }

        return (reason == null) ? new String[]{"false", CacheConf.NO_REASON} : new String[]{"true", reason};

    }

    /**
     * Returns false without scheduling when any argument is null. true only means the lookup was
     * queued on an async task, whose result array goes to randomUtils.callback.
     */
    public boolean getReason(String username, String uuid, String address, Consumer<String[]> consumer, boolean checkSynchronously) {

        //Check
        if (username == null || uuid == null || address == null) {
            return false;
        }

        //Asynchronous
        taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, getReason(username, uuid, address), checkSynchronously));

        return true;

    }

    public synchronized String getBlacklist() {

        // Names are joined with colour codes, so the list A, B gives "§3A§f, §3B§f.".
        return usernames.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST : "\u00a73" + String.join("\u00a7f, \u00a73", usernames) + "\u00a7f.";

    }

    /**
     * With the flag false, all four keys are set to null, which removes them from the section.
     */
    private void setSectionValues(ConfigurationSection section, String username, String uuid, List<String> address, String reason, boolean checkCreateAndClear) {

        section.set("Username", checkCreateAndClear ? username : null);
        section.set("Uuid", checkCreateAndClear ? uuid : null);
        section.set("Address", checkCreateAndClear ? address : null);
        section.set("Reason", checkCreateAndClear ? reason : null);

    }

    /**
     * Clearing removes the whole username key from the configuration. Creation leaves the
     * configuration as setSectionValues wrote it.
     */
    private void clearSectionValues(ConfigurationSection conf, String username, String uuid, boolean checkCreateAndClear) {

        if (!checkCreateAndClear) {
            conf.set(username, null);
        }

    }

    /**
     * A known username is overwritten in place or removed at the same index in all four lists. An
     * unknown username is only appended when creating, so clearing an unknown name changes
     * nothing.
     */
    private synchronized void userdataCreateAndClearList(String username, String uuid, List<String> address, String reason, boolean checkCreateAndClear) {

        //Contains
        if (usernames.contains(username)) {

            //Index
            int usernameIndex = usernames.indexOf(username);

            //Set
            if (checkCreateAndClear) {
                usernames.set(usernameIndex, username);
                uuids.set(usernameIndex, uuid);
                addresses.set(usernameIndex, address);
                reasons.set(usernameIndex, reason);
            }

            //Clear by index so the parallel lists stay aligned
            else {
                usernames.remove(usernameIndex);
                uuids.remove(usernameIndex);
                addresses.remove(usernameIndex);
                reasons.remove(usernameIndex);
            }

            //Return
            return;

        }

        //Add
        if (checkCreateAndClear) {
            usernames.add(username);
            uuids.add(uuid);
            addresses.add(address);
            reasons.add(reason);
        }

    }

    /**
     * Runs off the main thread and touches both the configuration and the lists from that task,
     * holding this object's lock.
     */
    private void userdataCreateAndClear(FileConfiguration conf, String username, String uuid, List<String> address, String reason, boolean checkCreateAndClear) {
        // The lambda runs later on another thread, so the caller's lock, such as the one held by
        // synchronized userdataCreate, is already released. The task therefore takes this lock
        // itself. createSection replaces any existing section under the username with an empty one
        // before values are set.
        taskUtils.runTaskAsynchronously(() -> {
            synchronized (this) {

                //ConfigurationSection & values
                ConfigurationSection section = conf.createSection(username);
                setSectionValues(section, username, uuid, address, reason, checkCreateAndClear);

                //Conf
                clearSectionValues(conf, username, uuid, checkCreateAndClear);

                //List
                userdataCreateAndClearList(username, uuid, address, reason, checkCreateAndClear);

                //Save
                saveUserdata();

            }
        });
    }

    /**
     * Does nothing unless automatic recording is switched on in CacheConf.
     */
    public void automaticUserdataCreate(FileConfiguration conf, String username, String uuid, String address, String reason) {

        //Check
        if (!CacheConf.AUTOMATIC) {
            return;
        }
        //Create
        userdataCreate(conf, username, uuid, address, reason);

    }

    /**
     * With no section yet, a one-address list is written asynchronously. For an existing section,
     * a new address is appended to the lists and the section synchronously. A known address
     * returns without change, even if uuid or reason differ. saveUserdata always writes confUser,
     * whatever conf was passed.
     */
    public synchronized void userdataCreate(FileConfiguration conf, String username, String uuid, String address, String reason) {

        //ConfigurationSection
        ConfigurationSection section;
        if ((section = getSection(conf, username)) == null) {
            List<String> addresses = new ArrayList<>();
            addresses.add(address);
            userdataCreateAndClear(conf, username, uuid, addresses, reason, true);
            return;
        }

        //Values
        List<String> addresses;
        // A missing or non-list Address starts from an empty list, so the new address becomes the
        // only one.
        if ((addresses = getTextList(section, "Address")) == null) {
            addresses = new ArrayList<>();
        }

        //IP
        if (!addresses.contains(address)) {
            addresses.add(address);
            userdataCreateAndClearList(username, uuid, addresses, reason, true);
        } else {
            return;
        }

        //Conf
        setSectionValues(section, username, uuid, addresses, reason, true);

        //Save
        saveUserdata();

    }

    public void userdataClear(FileConfiguration conf, String username, String uuid) {

        //Clear
        userdataCreateAndClear(conf, username, uuid, null, null, false);

    }

    /**
     * Every error path, including a missing file or a wrongly typed value, ends here and stops the
     * server after logging.
     */
    private void sendError(String error, Exception exception) {
        ConsoleUtils.sendError(error);
        if (exception != null) {
            exception.printStackTrace();
        }
        main.SERVER.shutdown();
    }

}
