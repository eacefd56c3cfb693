package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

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

import net.md_5.bungee.config.Configuration;

/**
 * Creates, loads, saves and reads the plugin's YAML files, and copies their values into the static
 * fields of CacheConf.
 */
public class CreateConf {

    private final Main main;
    private final RandomUtils randomUtils;

    /**
     * Fails fast when main or its RandomUtils is null. The assignment sits inside the condition so
     * the final field is set before the null check, and the method returns early only on success.
     */
    public CreateConf(Main main) {
        this.main = main;
        if (main != null) {
            if ((this.randomUtils = main.getRandomUtils()) != null) {
                return;
            }
        }
        throw new NullPointerException("CreateConf class failed to load!");
    }

    /**
     * Method for creating a file.
     * <p>
     * Creates the files inside the plugin folder.
     * </p>
     *
     * @param filePath   The path to the file.
     * @param checkClone Creates a file with default settings.
     */
    public void createConf(String filePath, boolean checkClone) {
        // The path is resolved under the plugin data folder. A leading slash, as in
        // "/antivpn.yml", is still treated as relative to that folder by the File(File, String)
        // constructor.
        File file = new File(this.main.DATA_FOLDER, filePath);
        String fileAllPath = file.getPath();
        File fileParent = file.getParentFile();

        // The parent folder is created first because createNewFile throws IOException when the
        // directory is missing. If that fails, the method returns before trying to create the
        // file.
        if (!fileParent.exists()) {
            if (!fileParent.mkdirs()) {
                this.randomUtils.sendError("&cError! &eFailed to create folder: &5" + fileAllPath, true);
                return;
            } else {
                ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + fileAllPath);
            }
        }
        // An existing file is never overwritten, so user edits survive restarts and reloads.
        if (!file.exists()) {
            try {
                // Cloning happens only when this call created the file. If the bundled default is
                // missing, the empty file stays on disk and later calls skip it because it already
                // exists, so the defaults are never copied in afterwards.
                if (file.createNewFile()) {
                    if (checkClone) {
                        // The copy must use REPLACE_EXISTING because createNewFile has already
                        // made an empty file at this path, so a plain copy would fail with
                        // FileAlreadyExistsException.
                        try (InputStream cloned = this.main.CLASS.getResourceAsStream(filePath)) {
                            if (cloned != null) {
                                Files.copy(cloned, file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                                ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                            } else {
                                this.randomUtils.sendError("&cError! &eDefault file not found or empty: &5" + fileAllPath, true);
                            }
                        } catch (IOException ex) {
                            this.randomUtils.sendError("&cError! &eFailed to clone default file: &5" + fileAllPath, ex, true);
                        }
                    } else {
                        ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                    }
                } else {
                    this.randomUtils.sendError("&cError! &eFailed to create file: &5" + fileAllPath, true);
                }
            } catch (IOException ex) {
                this.randomUtils.sendError("&cError! &eFailed to create file: &5" + fileAllPath, ex, true);
            }
        }
    }

    /**
     * Save the configuration.
     *
     * @param conf     The configuration.
     * @param filePath The path to the file.
     */
    public void saveConf(String filePath, Configuration conf) {
        File file = new File(this.main.DATA_FOLDER, filePath);
        try {
            // An IOException is reported through sendError instead of being thrown, so the caller
            // cannot tell whether the save succeeded.
            this.main.CONF_PROVIDER.save(conf, file);
        } catch (IOException ex) {
            this.randomUtils.sendError("&cError! &eThe file cannot be saved: &5" + file.getPath(), ex, true);
        }
    }

    /**
     * The method to get the configuration.
     *
     * @param filePath The path to the file.
     * @return Configuration
     */
    public Configuration getConf(String filePath) {
        File file = new File(this.main.DATA_FOLDER, filePath);
        String fileAllPath = file.getPath();
        // A missing file is reported and null is returned rather than created here, so createConf
        // must be called first, as checkValidConf does.
        if (!file.exists()) {
            this.randomUtils.sendError("&cError! &cFile does not exist: &5" + fileAllPath, true);
            return null;
        }

        try {
            // The load result is checked for null as well, in case the provider returns no
            // configuration without throwing.
            final Configuration conf = this.main.CONF_PROVIDER.load(file);
            if (conf == null) {
                this.randomUtils.sendError("&cError! &cFailed to load the file: &5" + fileAllPath, true);
            }
            return conf;
        } catch (IOException ex) {
            this.randomUtils.sendError("&cError! &cFailed to load the file: &5" + fileAllPath, ex, true);
        }
        return null;
    }

    /**
     * The method to get the value in the text file.
     *
     * @param section      Configuration section.
     * @param text         Get value by node.
     * @param initialError Error message.
     * @param secondError  Error message.
     * @param clazz        What type of information is behind the text.
     * @return <Value> Value
     */
    private <Value> Value getValue(Configuration section, String text, String initialError, String secondError, Class<Value> clazz) {
        // Two different messages separate a missing key or section from a key of the wrong type.
        // Both cases return null instead of throwing, so callers must handle null.
        if (section != null && section.contains(text)) {
            Object value = section.get(text);
            // The type check is exact. For example, asking for Integer when the stored value is
            // 5.0 (a Double) counts as the wrong type and returns null.
            if (clazz.isInstance(value)) {
                return clazz.cast(value);
            }
            this.randomUtils.sendError(secondError, true);
            return null;
        }
        this.randomUtils.sendError(initialError, true);
        return null;
    }

    /**
     * The method to filter the list.
     *
     * @param list         List.
     * @param element      Type to filter.
     * @return <Element> List<Element>
     */
    private <Element> List<Element> filterList(List<?> list, Class<Element> element) {
        // Elements of the wrong type are dropped silently rather than reported. For example, [1,
        // "a", 2] filtered by Integer gives [1, 2], and an empty or missing (already reported)
        // list gives an empty list.
        return list == null ? new ArrayList<>() : list.stream().filter(element::isInstance).map(element::cast).collect(Collectors.toList());
    }

    /**
     * The method to get the section in the file.
     *
     * @param section      Configuration section.
     * @param sectionName  Section name.
     * @return Configuration
     */
    public Configuration getSection(Configuration section, String sectionName) {
        String initialError = "&cError! &eSection &5'" + sectionName + "' &enot found!";
        String secondError = "&cError! &eSection &5'" + sectionName + "' &eis not a section!";

        return getValue(section, sectionName, initialError, secondError, Configuration.class);
    }

    /**
     * The method to get the text in the file.
     *
     * @param section      Configuration section.
     * @param text         Get value by node.
     * @return String
     */
    public String getText(Configuration section, String text) {
        String initialError = "&cError! &eText &5'" + text + "' &enot found!";
        String secondError = "&cError! &eText &5'" + text + "' &eis not a text!";

        // A missing or wrongly typed value reaches the color translation as null.
        String value = getValue(section, text, initialError, secondError, String.class);
        return ColorUtils.getTranslateAlternateColorCodes(value);
    }

    /**
     * The method to get the text list in the file.
     *
     * @param section      Configuration section.
     * @param text         Get value by node.
     * @return List<String>
     */
    public List<String> getTextList(Configuration section, String text) {
        String initialError = "&cError! &eTextlist &5'" + text + "' &enot found!";
        String secondError = "&cError! &eTextlist &5'" + text + "' &eis not a textlist!";

        // When the key is missing or is not a list, value is null and filterList gives an empty
        // list.
        List<?> value = getValue(section, text, initialError, secondError, List.class);
        return filterList(value, String.class);
    }

    /**
     * The method to get the int (number) in the file.
     *
     * @param section      Configuration section.
     * @param text         Get value by node.
     * @return Integer
     */
    public Integer getInt(Configuration section, String text) {
        // These messages call the value "Text" even though an Integer is expected.
        String initialError = "&cError! &eText &5'" + text + "' &enot found!";
        String secondError = "&cError! &eText &5'" + text + "' &eis not a text!";

        return getValue(section, text, initialError, secondError, Integer.class);
    }

    /**
     * The method to get the int (number) list in the file.
     *
     * @param section      Configuration section.
     * @param text         Get value by node.
     * @return List<Integer>
     */
    public List<Integer> getIntList(Configuration section, String text) {
        String initialError = "&cError! &eIntlist &5'" + text + "' &enot found!";
        String secondError = "&cError! &eIntlist &5'" + text + "' &eis not a intlist!";

        List<?> value = getValue(section, text, initialError, secondError, List.class);
        return filterList(value, Integer.class);
    }

    /**
     * The method to get the boolean (true or false) in the file.
     *
     * @param section      Configuration section.
     * @param text         Get value by node.
     * @return Boolean
     */
    public Boolean getBoolean(Configuration section, String text) {
        String initialError = "&cError! &eBoolean &5'" + text + "' &enot found!";
        String secondError = "&cError! &eBoolean &5'" + text + "' &eis not a boolean!";

        return getValue(section, text, initialError, secondError, Boolean.class);
    }

    /**
     * Retrieve data from the antivpn.yml file and then retrieve data from the correspondingly called locale file.
     * Missing data is reported as an error; if loading throws, the plugin is shut down.
     */
    public void checkValidConf() {
        // Any exception thrown during loading shuts the plugin down. Fields that were already
        // assigned in CacheConf keep the values they were given before the failure.
        try {
            String confPath = "/antivpn.yml";
            createConf(confPath, true);
            Configuration file = getConf(confPath);

            // Missing keys are reported one by one and stored as null, so later reads of these
            // fields can see null.
            if (file != null) {
                CacheConf.LOCALE = getText(file, "Locale");
                CacheConf.CODE = getText(getSection(file, "AntiVPN"), "Code");
                // This adds to the existing contents, so entries from earlier calls are not
                // removed here.
                CacheConf.EXCEPTION.addAll(getTextList(getSection(file, "Exception"), "Addresses"));

                Configuration BlacklistMode = getSection(file, "Blacklist-mode");
                CacheConf.AUTOMATIC = getBoolean(BlacklistMode, "Automatic");
                CacheConf.SOCKETS = getIntList(BlacklistMode, "Sockets");
                Configuration WhitelistMode = getSection(file, "Whitelist-mode");
                CacheConf.ISOCODE_CHECK = getBoolean(WhitelistMode, "Check");
                CacheConf.ISOCODE = getTextList(WhitelistMode, "Isocode");
                Configuration SwitchCheck = getSection(file, "Switch-check");
                CacheConf.SWITCH_ADDRESS = getBoolean(SwitchCheck, "Address");
                CacheConf.SWITCH_ISOCODE = getBoolean(SwitchCheck, "Isocode");

                Configuration AddressLimiter = getSection(file, "Address-limiter");
                CacheConf.ADDRESS_LIMITER_CHECK = getBoolean(AddressLimiter, "Check");
                CacheConf.MAX_COUNT = getInt(AddressLimiter, "Max-count");
                CacheConf.PLUGIN_DISABLED = getBoolean(getSection(file, "Server-shutdown"), "Enabled");

                Configuration JsonFetcher = getSection(file, "Json-fetcher");
                CacheConf.SET_USE_CACHES = getBoolean(JsonFetcher, "Set-use-caches");
                CacheConf.SET_CONNECT_TIMEOUT = getInt(JsonFetcher, "Set-connect-timeout");
                CacheConf.SET_READ_TIMEOUT = getInt(JsonFetcher, "Set-read-timeout");
                CacheConf.SEND_CONSOLE_ERROR = getBoolean(JsonFetcher, "Send-console-error");

                CacheConf.SET_SOCKET_TIMEOUT = getInt(getSection(file, "Socket-fetcher"), "Set-socket-timeout");
                Configuration DiscordWebhook = getSection(file, "Discord-webhook");
                CacheConf.URL = getText(DiscordWebhook, "Url");
                CacheConf.HEADER = getText(DiscordWebhook, "Header");
                CacheConf.FOOTER = getText(DiscordWebhook, "Footer");

                Configuration Notifications = getSection(DiscordWebhook, "Notifications");
                // These entries are read by position, so the order of Reason, User, Address, Iso
                // and Server is part of the contract with the code that uses this array.
                CacheConf.NOTIFICATIONS = new String[]{
                        getText(Notifications, "Reason"),
                        getText(Notifications, "User"),
                        getText(Notifications, "Address"),
                        getText(Notifications, "Iso"),
                        getText(Notifications, "Server")
                };

                Configuration Placeholder = getSection(file, "Placeholder");
                CacheConf.UNKNOWN = getText(Placeholder, "Unknown");
                CacheConf.SERVER = getText(Placeholder, "Server");
                CacheConf.CONSOLE = getText(Placeholder, "Console");
            }

            // The locale file name comes from the Locale value read above, so antivpn.yml must be
            // loaded first. If antivpn.yml could not be loaded, whatever LOCALE already held is
            // used, for example a value left from an earlier load.
            String localePath = "/locale/" + CacheConf.LOCALE + ".yml";
            createConf(localePath, true);
            Configuration locale = getConf(localePath);

            if (locale != null) {
                CacheConf.FAILED_TO_RETRIEVE_UUID = getText(locale, "Failed-to-retrieve-uuid");
                CacheConf.NULL_ADDRESS_DETECTED = getText(locale, "Null-address-detected");
                CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS = getText(locale, "Failed-to-deceive-the-address");
                CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE = getText(locale, "Blocked-on-the-server-isocode");
                CacheConf.BLOCKED_ON_THE_SERVER_VPN = getText(locale, "Blocked-on-the-server-vpn");
                CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS = getText(locale, "Excessive-connections-detected-from-this-address");
                CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE = getText(locale, "Failed-to-deceive-the-isocode");
                CacheConf.INCORRECT_USERNAME = getText(locale, "Incorrect-username");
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

            // customkick.yml is only ensured to exist here and is not loaded by this method.
            createConf("/customkick.yml", true);
        } catch (Exception ex) {
            // The shutdown runs before the console error and the stack trace are printed.
            ShutdownUtils.shutdown();
            this.main.errorConsole();
            ex.printStackTrace();
        }
    }
}
