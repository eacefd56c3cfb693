/*
 * Loads blacklist entries from data/user.yml into four parallel in-memory lists, answers lookups
 * by username, uuid or address from those lists, and writes additions and removals to both the
 * YAML configuration and the lists. It also holds the configuration for data/uuid.yml.
 * createUserdata and createUuiddata must run first: they create the files if needed and set the
 * File and Configuration fields that every getter, reload and save reads. initializeUserdata then
 * fills the lists from the loaded user configuration. Every reported error goes through sendError,
 * which also calls ShutdownUtils.shutdown().
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.config.Configuration;

/**
 * Holds blacklist entries from user.yml in four parallel lists; index i in each list refers to the
 * same entry, so every add, set and remove must touch all four together. Async tasks use them too,
 * so their readers and writers lock this object.
 */
public class CreateUserdata {
    private final Main main;
    private final TaskUtils taskUtils;
    private final List<String> usernames;
    private final List<String> uuids;
    private final List<List<String>> addresses;
    private final List<String> reasons;
    /**
     * These are set by createUserdata and createUuiddata and replaced by the reload methods. A
     * reload swaps the reference, so a Configuration obtained earlier keeps its old contents.
     */
    private Configuration confUser, confUuid;
    /**
     * These stay null until the matching create method runs. The getters, reloads and saves
     * dereference them without a check.
     */
    private File fileUser, fileUuid;

    public CreateUserdata(Main main) {
        this.main = main;
        // The async lookup and edit paths need the task scheduler, so a missing Main or TaskUtils
        // makes construction throw a NullPointerException here rather than later.
        if (this.main == null || (taskUtils = this.main.getTaskUtils()) == null) {
            throw new NullPointerException("CreateUserdata class failed to load!");
        }
        usernames = new ArrayList<>();
        uuids = new ArrayList<>();
        addresses = new ArrayList<>();
        reasons = new ArrayList<>();
    }

    /**
     * Creates any missing parent folders, then an empty file. An existing file is left untouched,
     * so stored data survives each start. A failure in either step is reported through sendError.
     */
    private void createNewFile(File file) {
        File filePath = file.getParentFile();
        String fileAllPath = file.getPath();

        if (!filePath.exists()) {
            if (!filePath.mkdirs()) {
                sendError("&cError! &eFailed to create folder: &5" + fileAllPath, null);
                return;
            }

            ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + fileAllPath);
        }

        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                    return;
                } else
                    sendError("&cError! &eFailed to create file: &5" + fileAllPath, null);
            } catch (IOException ex) {
                sendError("&cError! &eFailed to create the userdata file: &5" + fileAllPath, ex);
            }
        }
    }

    public synchronized void initializeUserdata() {
        // The lists are cleared only when all four hold entries. Every writer in this class
        // touches all four at once, so they are either all empty or all filled, and in effect any
        // loaded data is cleared.
        if (!usernames.isEmpty() && !uuids.isEmpty() && !addresses.isEmpty() && !reasons.isEmpty()) {
            usernames.clear();
            uuids.clear();
            addresses.clear();
            reasons.clear();
        }

        Configuration conf = getUserdata();
        // A missing file has already been reported and yields null here, which leaves the lists
        // empty.
        if (conf == null)
            return;

        // Each top-level key is one entry, and keys whose value is not a section are skipped.
        for (String userdata : conf.getKeys()) {
            Configuration section = getSection(conf, userdata);
            if (section == null)
                continue;

            String username = getText(section, "Username");
            String uuid = getText(section, "Uuid");
            List<String> address = getTextList(section, "Address");
            String reason = getText(section, "Reason");

            // An entry is added only when all four values are present, which keeps the lists
            // aligned. For example, a section without Reason is dropped entirely.
            if (username != null && uuid != null && address != null && reason != null) {
                usernames.add(username);
                uuids.add(uuid);
                addresses.add(address);
                reasons.add(reason);
            }
        }
    }

    public void createUserdata() {
        // The path is relative to the plugin's data folder. The file is created empty if it is
        // absent, and then loaded.
        createNewFile(fileUser = new File(main.DATA_FOLDER, "data/user.yml"));
        confUser = getProvider(fileUser);
    }

    public void createUuiddata() {
        createNewFile(fileUuid = new File(main.DATA_FOLDER, "data/uuid.yml"));
        confUuid = getProvider(fileUuid);
    }

    /**
     * This is synchronized so that a reload cannot swap confUser while a locked edit is saving it.
     */
    public synchronized void reloadUserdata() {
        confUser = getProvider(fileUser);
    }

    public void reloadUuiddata() {
        confUuid = getProvider(fileUuid);
    }

    public synchronized void saveUserdata() {
        try {
            main.CONF_PROVIDER.save(confUser, fileUser);
        } catch (IOException ex) {
            sendError("&cError! &eThe userdata file cannot be saved: &5" + fileUser.getPath(), ex);
        }
    }

    public synchronized void saveUuiddata() {
        try {
            main.CONF_PROVIDER.save(confUuid, fileUuid);
        } catch (IOException ex) {
            sendError("&cError! &eThe userdata file cannot be saved: &5" + fileUuid.getPath(), ex);
        }
    }

    /**
     * Returns the cached Configuration, not a fresh load. Only the file's existence is checked,
     * and a missing file is reported and yields null.
     */
    public Configuration getUserdata() {
        if (!fileUser.exists()) {
            sendError("&cError! &eFile does not exist: &5" + fileUser.getPath(), null);
            return null;
        }

        return confUser;
    }

    public Configuration getUuiddata() {
        if (!fileUuid.exists()) {
            sendError("&cError! &eFile does not exist: &5" + fileUuid.getPath(), null);
            return null;
        }

        return confUuid;
    }

    /**
     * A load failure is reported and yields null, so callers of getUserdata and getUuiddata can
     * receive null.
     */
    public Configuration getProvider(File file) {
        try {
            return main.CONF_PROVIDER.load(file);
        } catch (IOException ex) {
            sendError("&cError! &eThe userdata file cannot be loaded: &5" + file.getPath(), ex);
            return null;
        }
    }

    /**
     * An absent key returns null quietly, while a present key of the wrong type is reported with
     * the given message before null is returned. For example, Username set to a number raises an
     * error, but a missing Username does not.
     */
    private synchronized <Value> Value getValue(Configuration section, String text, String error, Class<Value> clazz) {
        if (!section.contains(text))
            return null;

        Object value = section.get(text);

        if (!clazz.isInstance(value)) {
            sendError(error, null);
            return null;
        }

        return clazz.cast(value);
    }

    /**
     * Keeps only elements of the wanted type, so a YAML list such as [a, 5] becomes [a] instead of
     * failing.
     */
    private <Element> List<Element> filterList(List<?> list, Class<Element> element) {
        return list.stream().filter(element::isInstance).map(element::cast).collect(Collectors.toList());
    }

    public Configuration getSection(Configuration section, String sectionName) {
        String error = "&cError! &eSection &6'" + sectionName + "' &eis not a section!";
        return getValue(section, sectionName, error, Configuration.class);
    }

    public String getText(Configuration section, String text) {
        String error = "&cError! &eText &6'" + text + "' &eis not a text!";
        return getValue(section, text, error, String.class);
    }

    public List<String> getTextList(Configuration section, String text) {
        String error = "&cError! &eText list &6'" + text + "' &eis not a text list!";
        List<?> list = getValue(section, text, error, List.class);
        return list == null ? null : filterList(list, String.class);
    }

    /**
     * Looks up by username first and then by uuid, and a uuid match overwrites a username match.
     * The result is {"true", username, uuid, addresses joined by ", ", reason}, so addresses [a,
     * b] become "a, b". When nothing matches, the result is {"false"}.
     */
    public synchronized String[] getUserdata(String identifier) {
        String username = null;
        String uuid = null;
        List<String> address = null;
        String reason = null;

        if (usernames.contains(identifier)) {
            int usernameIndex = usernames.indexOf(identifier);

            if (usernameIndex >= 0) {
                username = usernames.get(usernameIndex);
                uuid = uuids.get(usernameIndex);
                address = addresses.get(usernameIndex);
                reason = reasons.get(usernameIndex);
            }
        }

        if (uuids.contains(identifier)) {
            int uuidIndex = uuids.indexOf(identifier);

            if (uuidIndex >= 0) {
                username = usernames.get(uuidIndex);
                uuid = uuids.get(uuidIndex);
                address = addresses.get(uuidIndex);
                reason = reasons.get(uuidIndex);
            }
        }

        if (username == null || uuid == null || address == null || reason == null)
            return new String[]{"false"};

        return new String[]{"true", username, uuid, String.join(", ", address), reason};
    }

    /**
     * Tries an exact username match, then an exact uuid match, then the first entry whose address
     * list contains the address, and the first hit's reason is used. The result is {"true",
     * reason} or {"false", CacheConf.NO_REASON}.
     */
    public synchronized String[] getReason(String username, String uuid, String address) {
        String reason = null;

        if (reason == null) {
            reason = usernames.stream().filter(filterUsername -> filterUsername.equals(username)).findFirst().map(filterUsername -> reasons.get(usernames.indexOf(filterUsername))).orElse(null);
        }

        if (reason == null) {
            reason = uuids.stream().filter(filterUuid -> filterUuid.equals(uuid)).findFirst().map(filterUuid -> reasons.get(uuids.indexOf(filterUuid))).orElse(null);
        }

        if (reason == null) {
            reason = addresses.stream().filter(filterAddress -> filterAddress.contains(address)).findFirst().map(filterAddress -> reasons.get(addresses.indexOf(filterAddress))).orElse(null);
        }

        return reason == null ? new String[]{"false", CacheConf.NO_REASON} : new String[]{"true", reason};
    }

    /**
     * When any argument is null, this returns false and schedules nothing. Otherwise it returns
     * true at once, and the consumer later receives the array on an async task thread.
     */
    public boolean getReason(String username, String uuid, String address, Consumer<String[]> consumer) {
        if (username != null && uuid != null && address != null) {
            taskUtils.runTaskAsynchronously(() -> consumer.accept(getReason(username, uuid, address)));
            return true;
        }

        return false;
    }

    public synchronized String getBlacklist() {
        // Names are joined with colour codes, so [A, B] gives "§3A§f, §3B§f.". An empty list gives
        // the configured message instead.
        return usernames.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST : "§3" + String.join("§f, §3", usernames) + "§f.";
    }

    // ----------
    // -- Edit --
    // ----------

    private void setSectionValues(Configuration section, String username, String uuid, List<String> address, String reason, boolean checkCreateAndClear) {
        // With the flag false, all four keys are set to null.
        section.set("Username", checkCreateAndClear ? username : null);
        section.set("Uuid", checkCreateAndClear ? uuid : null);
        section.set("Address", checkCreateAndClear ? address : null);
        section.set("Reason", checkCreateAndClear ? reason : null);
    }

    /**
     * On removal, the whole username key is set to null at the top level after setSectionValues
     * has nulled its fields.
     */
    private void clearSectionValues(Configuration conf, String username, String uuid, boolean checkCreateAndClear) {
        if (!checkCreateAndClear)
            conf.set(username, null);
    }

    /**
     * Keeps the lists in step with the file. For a known username, create replaces the row, and
     * clear removes it from all four lists at the same index. An unknown username is appended only
     * on create, and clearing it does nothing.
     */
    private synchronized void userdataCreateAndClearList(String username, String uuid, List<String> address, String reason, boolean checkCreateAndClear) {
        if (usernames.contains(username)) {
            int usernameIndex = usernames.indexOf(username);

            if (checkCreateAndClear) {
                usernames.set(usernameIndex, username);
                uuids.set(usernameIndex, uuid);
                addresses.set(usernameIndex, address);
                reasons.set(usernameIndex, reason);
            } else {
                usernames.remove(usernameIndex);
                uuids.remove(usernameIndex);
                addresses.remove(usernameIndex);
                reasons.remove(usernameIndex);
            }
            return;
        }

        if (checkCreateAndClear) {
            usernames.add(username);
            uuids.add(uuid);
            addresses.add(address);
            reasons.add(reason);
        }
    }

    /**
     * Runs async, holding this object's lock, so the file write and the list update happen after
     * this method returns.
     */
    private void userdataCreateAndClear(Configuration conf, String username, String uuid, List<String> address, String reason, boolean checkCreateAndClear) {
        taskUtils.runTaskAsynchronously(() -> {
            synchronized (this) {
                // This calls the Configuration's own getSection rather than the checked helper, so
                // no type error is reported here.
                Configuration section = conf.getSection(username);

                setSectionValues(section, username, uuid, address, reason, checkCreateAndClear);
                clearSectionValues(conf, username, uuid, checkCreateAndClear);
                userdataCreateAndClearList(username, uuid, address, reason, checkCreateAndClear);

                // This saves confUser, so conf must be the user configuration for the edit to
                // reach disk.
                saveUserdata();
            }
        });
    }

    public void automaticUserdataCreate(Configuration conf, String username, String uuid, String address, String reason) {
        // An entry is added only when CacheConf.AUTOMATIC is true.
        if (CacheConf.AUTOMATIC) {
            userdataCreate(conf, username, uuid, address, reason);
        }
    }

    /**
     * For a known username, a new address is appended and saved with the given reason and uuid,
     * synchronously; reason and uuid changes alone are not written.
     */
    public synchronized void userdataCreate(Configuration conf, String username, String uuid, String address, String reason) {
        // A new username takes the async path with a one-element address list.
        if (!conf.contains(username)) {
            List<String> addresses = new ArrayList<>();
            addresses.add(address);
            userdataCreateAndClear(conf, username, uuid, addresses, reason, true);
            return;
        }

        Configuration section = getSection(conf, username);
        List<String> addresses = getTextList(section, "Address");

        // A missing Address starts a fresh list.
        if (addresses == null) {
            addresses = new ArrayList<>();
        }

        // An address that is already listed changes nothing. For example, stored [a] plus new
        // address b gives [a, b], which replaces both the list row and the section and is saved
        // before this returns.
        if (!addresses.contains(address)) {
            addresses.add(address);
            userdataCreateAndClearList(username, uuid, addresses, reason, true);
            setSectionValues(section, username, uuid, addresses, reason, true);
            saveUserdata();
        }
    }

    /**
     * Schedules removal of the username's section and of its row in the lists. Both are found by
     * username alone.
     */
    public void userdataClear(Configuration conf, String username, String uuid) {
        userdataCreateAndClear(conf, username, uuid, null, null, false);
    }

    /**
     * Logs the message, prints the stack trace of any exception, and then shuts down for every
     * error, including a type mismatch in getValue.
     */
    private void sendError(String error, Exception exception) {
        ConsoleUtils.sendError(error);

        if (exception != null) {
            exception.printStackTrace();
        }

        ShutdownUtils.shutdown();
    }
}
