/*
 * Creates, loads, saves and reads the plugin's YAML files under the data folder, and copies their
 * values into the static fields of CacheConf. createConf makes the folder and an empty file, and
 * can fill the file from a bundled resource with the same path; getConf then loads it through
 * YamlConfiguration. Every typed getter goes through getValue, which reports a missing key or a
 * wrong type through randomUtils and returns null, so one bad entry leaves a null or empty field
 * instead of stopping the load. checkValidConf must read antivpn.yml before the locale file,
 * because the locale file's path is built from CacheConf.LOCALE.
 */
package bukkit.chronantivpn.hu.createconf;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ColorUtils;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds no state of its own beyond the two references below, so one instance can be reused for
 * every file and every reload.
 */
public class CreateConf {
	
    /**
     * Source of DATA_FOLDER, the resource lookup object CLASS and SERVER, all read directly as
     * fields rather than through getters.
     */
    private final Main main;
    /**
     * Error reporter used on every failure path; the constructor guarantees it is non-null, so no
     * method checks it again.
     */
    private final RandomUtils randomUtils;
    
    public CreateConf(Main main) {
    	this.main = main;
    	// Short-circuit evaluation means a null main throws here before getRandomUtils is
    	// called, and no instance is built without a usable error reporter.
    	if (main == null || (randomUtils = main.getRandomUtils()) == null) {
    	    throw new NullPointerException("CreateConf class failed to load!");
    	}
    }

    /**
     * Only ever creates a file and never overwrites one that exists, so a user's edits survive
     * every call. With checkClone false the result is an empty file, which getConf loads as a
     * configuration with no keys.
     */
    public void createConf(final String filePath, final boolean checkClone) {
    	
        // The leading slash in paths such as "/antivpn.yml" does not make the child absolute here,
        // because File(parent, child) joins it under DATA_FOLDER, giving DATA_FOLDER/antivpn.yml.
        final File file = new File(main.DATA_FOLDER, filePath);
        final String fileAllPath = file.getPath();
        
        // For "/locale/en.yml" the parent is DATA_FOLDER/locale, and mkdirs creates DATA_FOLDER
        // itself too when it is missing.
        final File fileParent = file.getParentFile();
        if (!fileParent.exists()) {
            if (!fileParent.mkdirs()) {
            	randomUtils.sendError("&cError! &eFailed to create folder: &5" + fileAllPath, true);
                // Stops before createNewFile, which would throw anyway without the folder; the
                // failure is only reported, never thrown to the caller.
                return;
            } else ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + fileAllPath);
        }
        // An existing file, even an empty one, skips both creation and the resource copy.
        if (!file.exists()) {
            try {
                // createNewFile returns false instead of throwing when the file already exists at
                // this point, which lands in the "Failed to create file" report.
                if (file.createNewFile()) {
                    if (checkClone) {
                        // The same path string is used as the resource name, so "/antivpn.yml" on
                        // disk is filled from "/antivpn.yml" in the plugin's resources;
                        // try-with-resources closes the stream on every path.
                        try (final InputStream cloned = main.CLASS.getResourceAsStream(filePath)) {
                            if (cloned != null) {
                                // REPLACE_EXISTING is required because createNewFile has already
                                // made the target; without it Files.copy would throw
                                // FileAlreadyExistsException every time.
                                Files.copy(cloned, file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                                ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                            } else randomUtils.sendError("&cError! &eDefault file not found or empty: &5" + fileAllPath, true);
                        } catch (final IOException ex) {
                        	// A copy failure is reported here and does not reach the outer catch,
                        	// so checkValidConf carries on and loads whatever the file contains.
                        	randomUtils.sendError("&cError! &eFailed to clone default file: &5" + fileAllPath, ex, true);
                        }
                    } else ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                } else randomUtils.sendError("&cError! &eFailed to create file: &5" + fileAllPath, true);
            } catch (final IOException ex) {
            	randomUtils.sendError("&cError! &eFailed to create file: &5" + fileAllPath, ex, true);
            }
        }
    }
    
    /**
     * Writes to the same DATA_FOLDER-relative path that createConf and getConf use; a failed save
     * is reported and swallowed, so callers get no other signal.
     */
    public void saveConf(final String filePath, final FileConfiguration conf) {
        final File file = new File(main.DATA_FOLDER, filePath);
        try {
            conf.save(file);
        } catch (final IOException ex) {
            randomUtils.sendError("&cError! &eThe file cannot be saved: &5" + file.getPath(), ex, true);
        }
    }
    
    /**
     * Returns null when the file is absent, which is why checkValidConf guards each block with a
     * null check; callers should run createConf first.
     */
    public FileConfiguration getConf(final String filePath) {
        
        final File file = new File(main.DATA_FOLDER, filePath);
        final String fileAllPath = file.getPath();
        
        if (!file.exists()) {
            randomUtils.sendError("&cError! &cFile does not exist: &5" + fileAllPath, true);
            return null;
        }
        
        // Reads the whole file into memory; the returned configuration is detached from the file,
        // so later changes need saveConf to persist.
        final FileConfiguration conf = YamlConfiguration.loadConfiguration(file);
        
        if (conf == null) {
            randomUtils.sendError("&cError! &cFailed to load the file: &5" + fileAllPath, true);
        }
        
        return conf;
    }
    
    /**
     * Returns null and reports initialError when the key or its section is absent. It reports
     * secondError when the value has a different type. isInstance is false for null, so a present
     * key with a null value counts as the wrong type.
     */
    private <Value> Value getValue(final ConfigurationSection section, final String text, final String initialError, final String secondError, final Class<Value> clazz) {
        
        if (section == null || !section.isSet(text)) {
            randomUtils.sendError(initialError, true);
            return null;
        }
        
        final Object value = section.get(text);
        
        if (!clazz.isInstance(value)) {
            randomUtils.sendError(secondError, true);
            return null;
        }
        
        return clazz.cast(value);
    }

    /**
     * Elements of another type are dropped silently rather than reported. For example, [1, "a", 2]
     * filtered to Integer gives [1, 2], and an empty or missing (already reported) list gives an
     * empty list.
     */
    private <Element> List<Element> filterList(final List<?> list, final Class<Element> element) {
        
        return list == null ? new ArrayList<>() : list.stream()
                .filter(element::isInstance)
                .map(element::cast)
                .collect(Collectors.toList());
    }
    
    /**
     * Accepts a null parent section, as happens when the enclosing section is itself missing;
     * getValue then reports this name as not found and returns null.
     */
    public ConfigurationSection getSection(final ConfigurationSection section, final String sectionName) {
        final String initialError = "&cError! &eSection &5'" + sectionName + "' &enot found!";
        final String secondError  = "&cError! &eSection &5'" + sectionName + "' &eis not a section!";
        return getValue(section, sectionName, initialError, secondError, ConfigurationSection.class);
    }
    
    public String getText(final ConfigurationSection section, final String text) {
        final String initialError = "&cError! &eText &5'" + text + "' &enot found!";
        final String secondError  = "&cError! &eText &5'" + text + "' &eis not a text!";
        final String value = getValue(section, text, initialError, secondError, String.class);
        // The null from a failed lookup is also handed to ColorUtils, so what callers receive for
        // a missing key depends on how that method treats null.
        return ColorUtils.getTranslateAlternateColorCodes(value);
    }
    
    public List<String> getTextList(final ConfigurationSection section, final String text) {
        final String initialError = "&cError! &eTextlist &5'" + text + "' &enot found!";
        final String secondError  = "&cError! &eTextlist &5'" + text + "' &eis not a textlist!";
        final List<?> value = getValue(section, text, initialError, secondError, List.class);
        // Never returns null; a missing or mistyped list becomes an empty ArrayList.
        return filterList(value, String.class);
    }
    
    /**
     * Only values loaded as Integer pass; a YAML value such as 5.0, loaded as Double, fails
     * isInstance and is reported as the wrong type, returning null.
     */
    public Integer getInt(final ConfigurationSection section, final String text) {
        final String initialError = "&cError! &eText &5'" + text + "' &enot found!";
        final String secondError  = "&cError! &eText &5'" + text + "' &eis not a text!";
        return getValue(section, text, initialError, secondError, Integer.class);
    }
    
    public List<Integer> getIntList(final ConfigurationSection section, final String text) {
        final String initialError = "&cError! &eIntlist &5'" + text + "' &enot found!";
        final String secondError  = "&cError! &eIntlist &5'" + text + "' &eis not a intlist!";
        final List<?> value = getValue(section, text, initialError, secondError, List.class);
        return filterList(value, Integer.class);
    }
    
    /**
     * Returns the wrapper type, so a missing or mistyped key comes back as null rather than false.
     */
    public Boolean getBoolean(final ConfigurationSection section, final String text) {
        final String initialError = "&cError! &eBoolean &5'" + text + "' &enot found!";
        final String secondError  = "&cError! &eBoolean &5'" + text + "' &eis not a boolean!";
        return getValue(section, text, initialError, secondError, Boolean.class);
    }

    /**
     * Reads antivpn.yml, then the locale file it names, then ensures customkick.yml exists. Each
     * field is set independently, so a missing key nulls only that field and the rest still load.
     */
    public void checkValidConf() {
        
        try {
            
            // Checking antivpn.yml and setting CacheConf variables
            
            final String confPath = "/antivpn.yml";
            // Creating the file before loading it means a first run copies the bundled default and
            // then reads it in the same call.
            createConf(confPath, true);
            final FileConfiguration file = getConf(confPath);
            
            if (file != null) {
                
                // Read first because localePath below is built from this value.
                CacheConf.LOCALE = getText(file, "Locale");
                
                // Each getSection result may be null if the section is absent; the following
                // lookups then report their keys as not found.
                final ConfigurationSection AntiVPN = getSection(file, "AntiVPN");
                CacheConf.CODE = getText(AntiVPN, "Code");
                
                final ConfigurationSection Exception = getSection(file, "Exception");
                // addAll appends to the collection CacheConf already holds rather than replacing
                // it, unlike the list fields assigned below, so entries from earlier calls stay in
                // it.
                CacheConf.EXCEPTION.addAll(getTextList(Exception, "Addresses"));
                
                final ConfigurationSection BlackListMode = getSection(file, "Blacklist-mode");
                CacheConf.AUTOMATIC = getBoolean(BlackListMode, "Automatic");
                // Replaced with a new list on every call; non-integer entries are dropped, so
                // [25565, "x"] becomes [25565].
                CacheConf.SOCKETS = getIntList(BlackListMode, "Sockets");
                
                final ConfigurationSection WhiteListMode = getSection(file, "Whitelist-mode");
                CacheConf.ISOCODE_CHECK = getBoolean(WhiteListMode, "Check");
                CacheConf.ISOCODE = getTextList(WhiteListMode, "Isocode");
                
                final ConfigurationSection SwitchCheck = getSection(file, "Switch-check");
                CacheConf.SWITCH_ADDRESS = getBoolean(SwitchCheck, "Address");
                CacheConf.SWITCH_ISOCODE = getBoolean(SwitchCheck, "Isocode");
                
                final ConfigurationSection AddressLimiter = getSection(file, "Address-limiter");
                CacheConf.ADDRESS_LIMITER_CHECK = getBoolean(AddressLimiter, "Check");
                CacheConf.MAX_COUNT = getInt(AddressLimiter, "Max-count");
                
                final ConfigurationSection ServerShutdown = getSection(file, "Server-shutdown");
                CacheConf.PLUGIN_DISABLED = getBoolean(ServerShutdown, "Enabled");
                
                final ConfigurationSection RunTaskError = getSection(file, "Run-task-error");
                CacheConf.SERVER_SHUTDOWN = getBoolean(RunTaskError, "Server-shutdown");
                
                final ConfigurationSection JsonFetcher = getSection(file, "Json-fetcher");
                CacheConf.SET_USE_CACHES = getBoolean(JsonFetcher, "Set-use-caches");
                CacheConf.SET_CONNECT_TIMEOUT = getInt(JsonFetcher, "Set-connect-timeout");
                CacheConf.SET_READ_TIMEOUT = getInt(JsonFetcher, "Set-read-timeout");
                CacheConf.SEND_CONSOLE_ERROR = getBoolean(JsonFetcher, "Send-console-error");
                
                final ConfigurationSection SocketFetcher = getSection(file, "Socket-fetcher");
                CacheConf.SET_SOCKET_TIMEOUT = getInt(SocketFetcher, "Set-socket-timeout");
                
                final ConfigurationSection DiscordWebhook = getSection(file, "Discord-webhook");
                CacheConf.URL = getText(DiscordWebhook, "Url");
                CacheConf.HEADER = getText(DiscordWebhook, "Header");
                CacheConf.FOOTER = getText(DiscordWebhook, "Footer");
                // Looked up inside Discord-webhook, so when Discord-webhook is missing this lookup
                // and all five texts below are reported as not found as well.
                final ConfigurationSection Notifications = getSection(DiscordWebhook, "Notifications");
                // The array always has five slots in this fixed order, Reason, User, Address, Iso,
                // Server; a missing key leaves null in its slot, not a shorter array.
                CacheConf.NOTIFICATIONS = new String[] {
                        getText(Notifications, "Reason"),
                        getText(Notifications, "User"),
                        getText(Notifications, "Address"),
                        getText(Notifications, "Iso"),
                        getText(Notifications, "Server")};
                
                final ConfigurationSection Placeholder = getSection(file, "Placeholder");
                CacheConf.UNKNOWN = getText(Placeholder, "Unknown");
                CacheConf.SERVER = getText(Placeholder, "Server");
                CacheConf.CONSOLE = getText(Placeholder, "Console");
            }
            
            // Checking <locale>.yml and setting locale variables
            
            final String localePath = "/locale/" + CacheConf.LOCALE + ".yml";
            // With Locale set to "en" this creates DATA_FOLDER/locale/en.yml from the resource
            // "/locale/en.yml". If antivpn.yml could not be loaded, LOCALE keeps whatever value it
            // held before, and a null value concatenates to "/locale/null.yml".
            createConf(localePath, true);
            final FileConfiguration locale = getConf(localePath);
            
            if (locale != null) {
                
                // These keys sit at the top level of the locale file, with no enclosing section,
                // so each is looked up directly on the loaded configuration.
                CacheConf.FAILED_TO_RETRIEVE_UUID = getText(locale, "Failed-to-retrieve-uuid");
                CacheConf.NULL_ADDRESS_DETECTED = getText(locale, "Null-address-detected");
                CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS = getText(locale, "Failed-to-deceive-the-address");
                CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE = getText(locale, "Blocked-on-the-server-isocode");
                CacheConf.BLOCKED_ON_THE_SERVER_VPN = getText(locale, "Blocked-on-the-server-vpn");
                CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS = getText(locale, "Excessive-connections-detected-from-this-address");
                CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE = getText(locale, "Failed-to-deceive-the-isocode");
                CacheConf.INCORRECT_USERNAME = getText(locale, "Incorrect-username");
                CacheConf.COMMAND_DISABLED_KICK = getText(locale, "Command-disabled-kick");
                CacheConf.YOU_DIDN_T_ENTER_AN_IP_ADDRESS = getText(locale, "You-didn-t-enter-an-IP-address");
                CacheConf.CANNOT_END_WITH_A_DOT = getText(locale, "Cannot-end-with-a-dot");
                CacheConf.A_NULL_IP_ADDRESS_WAS_DETECTED = getText(locale, "A-null-IP-address-was-detected");
                CacheConf.IP_ADDRESS_MUST_INCLUDE_FOUR_SECTIONS = getText(locale, "IP-address-must-include-four-sections");
                CacheConf.IP_ADDRESSES_CAN_HAVE_VALUES_BETWEEN = getText(locale, "IP-addresses-can-have-values-between");
                CacheConf.IP_ADDRESSES_MUST_CONSIST_OF_NUMERICAL_VALUES = getText(locale, "IP-addresses-must-consist-of-numerical-values");
                CacheConf.IP_ADDRESS_FORMAT_IS_INCORRECT = getText(locale, "IP-address-format-is-incorrect");
                CacheConf.INETADDRESS_NOT_FOUND = getText(locale, "InetAddress-not-found");
                CacheConf.THE_IP_ADDRESS_IS_BANNED = getText(locale, "The-IP-address-is-banned");
                CacheConf.THE_LOCAL_IP_ADDRESS_IS_BANNED = getText(locale, "The-local-IP-address-is-banned");
                CacheConf.THE_TEST_IP_ADDRESS_IS_BANNED = getText(locale, "The-test-IP-address-is-banned");
                CacheConf.ADDRESS_LIMITER_NOTIFICATION = getText(locale, "Address-limiter-notification");
                CacheConf.ANTI_VPN_NOTIFICATION = getText(locale, "AntiVPN-notification");
                CacheConf.ANTI_COMMANDS_NOTIFICATION = getText(locale, "AntiCommands-notification");
                CacheConf.CONNECTION_UNSUCCESSFUL = getText(locale, "Connection-unsuccessful");
                CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE = getText(locale, "You-cannot-send-commands-from-the-console");
                CacheConf.JSON_DATA_RETRIEVAL_STARTED = getText(locale, "Json-data-retrieval-started");
                CacheConf.SOCKET_DATA_RETRIEVAL_STARTED = getText(locale, "Socket-data-retrieval-started");
                CacheConf.CHECKER_HELP = getText(locale, "Checker-help");
                CacheConf.PLEASE_CHECK_THE_CONSOLE = getText(locale, "Please-check-the-console");
                CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND = getText(locale, "You-do-not-have-access-to-this-command");
                CacheConf.UUID_DATA_RETRIEVAL_STARTED = getText(locale, "Uuid-data-retrieval-started");
                CacheConf.ADDED_TO_THE_BLACKLIST = getText(locale, "Added-to-the-blacklist");
                CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM = getText(locale, "Added-to-the-blacklist-because-of-them");
                CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL = getText(locale, "The-retrieval-of-the-uuid-was-unsuccessful");
                CacheConf.REMOVED_TO_THE_BLACKLIST = getText(locale, "Removed-to-the-blacklist");
                CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM = getText(locale, "Removed-to-the-blacklist-because-of-them");
                CacheConf.USER_IS_NOT_ON_THE_BLACKLIST = getText(locale, "User-is-not-on-the-blacklist");
                CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY = getText(locale, "You-entered-the-command-incorrectly");
                CacheConf.USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS = getText(locale, "Username-cannot-contain-special-characters");
                CacheConf.USERNAME_CANNOT_BE_NULL_OR_EMPTY = getText(locale, "Username-cannot-be-null-or-empty");
                CacheConf.YOUR_USERNAME_SIZE_IS_INVALID = getText(locale, "Your-username-size-is-invalid");
                CacheConf.NO_ONE_IS_ON_THE_BLACKLIST = getText(locale, "No-one-is-on-the-blacklist");
                CacheConf.ON_THE_BLACKLIST = getText(locale, "On-the-blacklist");
                CacheConf.NO_REASON = getText(locale, "No-reason");
                CacheConf.COMMAND_DISABLED_TEXT = getText(locale, "Command-disabled-text");
                CacheConf.ADDRESS_DATA_CLEARED = getText(locale, "Address-data-cleared");
                CacheConf.ADDRESS_NOT_FOUND = getText(locale, "Address-not-found");
                CacheConf.ADDRESS_LIMITER_DISABLED = getText(locale, "Address-limiter-disabled");
                CacheConf.RELOAD_SUCCESSFULLY = getText(locale, "Reload-successfully");
                CacheConf.RELOAD_HELP = getText(locale, "Reload-help");
                CacheConf.ADDRESS_LIMITER_HELP = getText(locale, "Address-limiter-help");
                CacheConf.BLACKLIST_DATA_RETRIEVAL = getText(locale, "Blacklist-data-retrieval");
                CacheConf.BLACKLIST_HELP = getText(locale, "Blacklist-help");
                CacheConf.USER_CHECK_SUCCESSFUL = getText(locale, "User-check-successful");
                CacheConf.USER_CHECK_UNSUCCESSFUL = getText(locale, "User-check-unsuccessful");
                CacheConf.CUSTOM_KICK = getText(locale, "Custom-kick");
                
            }
            
            // Creating customkick.yml if it is missing
            createConf("/customkick.yml", true);
            
        } catch (final Exception ex) {
            // Missing keys and wrong types are reported by the getters and never reach this block;
            // only exceptions thrown out of the calls above do, and any such exception shuts the
            // whole server down before the error is reported and its stack trace printed.
            main.SERVER.shutdown();
            main.errorConsole();
            ex.printStackTrace();
        }
    }
    
}
