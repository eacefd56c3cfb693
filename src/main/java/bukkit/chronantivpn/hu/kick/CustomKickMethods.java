/*
 * Runs extra kick checks defined in customkick.yml after the built-in checks. Each entry's URL has
 * the player's name, UUID and address filled in, its JSON is fetched asynchronously, and the
 * player is kicked when the JSON matches a check's path and whitelist. The constructor reads the
 * configuration once. If the file is missing, Enabled is absent or not a boolean, or CustomKick is
 * absent, handleCheckCustomKick returns at once. Outcomes are stored per address in kickCache, so
 * a later join from that address can be decided without a fetch.
 */
package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.KickUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class CustomKickMethods {

    private final CreateConf createConf;
    private final JsonFetcher jsonFetcher;
    private final TaskUtils taskUtils;
    private final RandomUtils randomUtils;
    private final FileConfiguration conf;
    private final ConfigurationSection customKickSection;
    private final boolean checkEnabled;
    private final Set<String> customKickSectionKey;
    /**
     * Maps an address to its last outcome. It is concurrent because fetch callbacks write it while
     * handleCheckCustomKick reads it, possibly on different threads.
     */
    private final ConcurrentHashMap<String, KickUtils> kickCache;

    public CustomKickMethods(Main main) {
        // These assignments both validate and initialise the final fields, so a null dependency
        // throws here and later methods never need to null-check them.
        if (main == null || (createConf = main.getCreateConf()) == null || (jsonFetcher = main.getJsonFetcher()) == null || (taskUtils = main.getTaskUtils()) == null || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("CustomKickMethods class failed to load!");
        }

        conf = createConf.getConf("/customkick.yml");
        kickCache = new ConcurrentHashMap<>();

        if (conf == null) {
            randomUtils.sendError("&cError! &cCustomKick file is empty! &8(&5Custom kick error!&8)", true);
            checkEnabled = false;
            customKickSection = null;
            customKickSectionKey = null;
        } else {
            // Both tests must pass, so a quoted "true" fails isBoolean and disables the whole
            // feature rather than just logging an error.
            if (conf.isSet("Enabled") && conf.isBoolean("Enabled")) {
                checkEnabled = conf.getBoolean("Enabled", false);
                customKickSection = conf.getConfigurationSection("CustomKick");

                if (customKickSection == null) {
                    randomUtils.sendError("&cError! &cSection &5'CustomKick' &cnot found! &8(&5Custom kick error!&8)", true);
                    customKickSectionKey = null;
                } else {
                    // Only the top-level entry names are kept here; each entry's nested "checks"
                    // section is read again on every join.
                    customKickSectionKey = customKickSection.getKeys(false);
                }
            } else {
                randomUtils.sendError("&cError! &cSection &5'Enabled' &cnot found or not boolean! &8(&5Custom kick error!&8)", true);
                checkEnabled = false;
                customKickSection = null;
                customKickSectionKey = null;
            }
        }
    }

    /**
     * Called last in the join pipeline, once the built-in checks have let the player through.
     */
    public void handleCheckCustomKick(Player user, String username, String uuid, String address) {
        // First check if the customKick is disabled or has no entries
        if (!checkEnabled || customKickSectionKey == null) {
            return;
        }

        // Second check, if the address is inside the cache; a player who skips a check gets a
        // different outcome, so the cache is not read for them
        boolean skipsACheck = isAnyPermissionGranted(user);
        // A cached outcome was computed with every check applied. A player holding any check's
        // permission therefore bypasses the cache and is evaluated again with that check skipped.
        KickUtils cachedKick = skipsACheck ? null : kickCache.get(address);

        if (cachedKick != null) {
            // A cached entry whose checkKick is false records an earlier fetch with no match, so
            // the player passes without a new fetch.
            if (cachedKick.checkKick()) {
                handleKick(user, username, uuid, address, cachedKick.getReason());
            }
            return;
        }

        // Start async task for further checks
        taskUtils.runTaskAsynchronously(() -> handleCustomKickChecks(user, username, uuid, address, skipsACheck));
    }

    /**
     * Runs on the asynchronous task and visits entries in configuration order. An entry without a
     * section, Url or checks is skipped silently.
     */
    private void handleCustomKickChecks(Player user, String username, String uuid, String address, boolean skipsACheck) {
        // Iterate through each customKick entry
        for (String check : customKickSectionKey) {
            // Get the check section
            ConfigurationSection checkSection = customKickSection.getConfigurationSection(check);

            if (checkSection == null) {
                continue;
            }

            // Get the url address
            String url = checkSection.getString("Url");

            if (url == null) {
                continue;
            }

            // Handle all placeholders inside the url
            String fullUrl = getPlaceholders(url, username, uuid, address);

            // Get the checks section
            ConfigurationSection checksSection = checkSection.getConfigurationSection("checks");

            if (checksSection == null) {
                continue;
            }

            handleCheckSection(user, username, uuid, address, fullUrl, checksSection, skipsACheck);
        }
    }

    /**
     * Every numbered check starts its own fetch of the same URL. These fetches complete
     * independently, so several checks can each kick the player or write the cache.
     */
    private void handleCheckSection(Player user, String username, String uuid, String address, String fullUrl, ConfigurationSection checksSection, boolean skipsACheck) {
        for (String checkNumber : checksSection.getKeys(false)) {
            // Get the check section
            ConfigurationSection checkSection = checksSection.getConfigurationSection(checkNumber);

            if (checkSection == null) {
                continue;
            }

            // Check user permission
            if (isPermissionGranted(user, checkSection)) {
                // Holding this check's Permission exempts the player from this check only.
                continue;
            }

            // Get Json lists
            List<String> jsonPathList = checkSection.getStringList("Json-Path");
            List<String> jsonCheckList = checkSection.getStringList("Json-Whitelist");

            // Check if there are any issues with Json path and whitelist
            if (isJsonStructureInvalid(jsonPathList, jsonCheckList)) {
                // Return rather than continue: a malformed check abandons the remaining checks of
                // this entry, and the outer loop moves on to the next entry.
                return;
            }

            // Get kick reason
            String kickReason = checkSection.getString("Kick");

            if (kickReason == null || kickReason.isEmpty()) {
                randomUtils.sendError("&cError! &cKick reason not found! &8(&5Custom kick error!&8)", true);
                return;
            }

            // Handle all placeholders inside the kick reason
            String reason = getPlaceholders(kickReason, username, uuid, address);

            // Get the modified json path and whitelist
            String[] jsonPath = getStructure(jsonPathList.toArray(new String[0]), username, uuid, address);
            // toArray builds fresh arrays, which getStructure then rewrites in place with
            // placeholders filled.
            String[] jsonCheck = getStructure(jsonCheckList.toArray(new String[0]), username, uuid, address);

            // If the fetch cannot be started, the kick goes through runTaskSynchronously instead
            // of running on this asynchronous task's thread.
            if (!jsonFetcher.fetchJson(fullUrl, json -> handleJsonTasks(user, username, uuid, address, reason, json, jsonPath, jsonCheck, skipsACheck), true)) {
                handleKickSynchronously(user, username, uuid, address, "Failed to initiate Json fetch!");
                return;
            }
        }
    }

    /**
     * Scans every check of every entry and returns true as soon as the player holds any one
     * check's permission.
     */
    private boolean isAnyPermissionGranted(Player user) {
        for (String check : customKickSectionKey) {
            ConfigurationSection checkSection = customKickSection.getConfigurationSection(check);
            ConfigurationSection checksSection = checkSection == null ? null : checkSection.getConfigurationSection("checks");

            if (checksSection == null) {
                continue;
            }

            for (String checkNumber : checksSection.getKeys(false)) {
                ConfigurationSection numberSection = checksSection.getConfigurationSection(checkNumber);

                if (numberSection != null && isPermissionGranted(user, numberSection)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isPermissionGranted(Player user, ConfigurationSection checkSection) {
        // Get check permission
        String checkPermission = checkSection.getString("Permission");

        // A check without a Permission key exempts nobody.
        return checkPermission != null && user.hasPermission(checkPermission);
    }

    /**
     * The path is tested first, so at most one error is logged per call.
     */
    private boolean isJsonStructureInvalid(List<String> jsonPathList, List<String> jsonCheckList) {
        // Check Json path
        if (jsonPathList == null || jsonPathList.isEmpty()) {
            randomUtils.sendError("&cError! &cJSON structure not found! &8(&5Custom kick error!&8)", true);
            return true;
        }

        // Check Json whitelist
        if (jsonCheckList == null || jsonCheckList.isEmpty()) {
            randomUtils.sendError("&cError! &cJSON whitelist not found! &8(&5Custom kick error!&8)", true);
            return true;
        }

        return false;
    }

    private String[] getStructure(String[] structure, String username, String uuid, String address) {
        for (int i = 0; i < structure.length; i++) {
            structure[i] = getPlaceholders(structure[i], username, uuid, address);
        }

        return structure;
    }

    private void handleJsonTasks(Player user, String username, String uuid, String address, String kickReason, JsonObject json, String[] jsonPath, String[] jsonCheck, boolean skipsACheck) {
        KickUtils cachedKick = kickCache.get(address);

        // Third check, if specific data exists inside the Json
        if (jsonFetcher.checkJson(json, jsonPath, jsonCheck, false)) {
            handleKick(user, username, uuid, address, kickReason);

            // A hit replaces a cached miss but leaves an existing hit alone, so the first stored
            // kick reason stays in effect.
            if (cachedKick == null || !cachedKick.checkKick()) {
                kickCache.put(address, new KickUtils(true, kickReason));
            }

            return;
        }

        // A miss is stored only when nothing is cached yet and the player skipped no check, so this
        // address skips the fetch on its next join.
        if (cachedKick == null && !skipsACheck) {
            kickCache.put(address, new KickUtils(false, kickReason));
        }
    }

    private void handleKickSynchronously(Player user, String username, String uuid, String address, String reason) {
        taskUtils.runTaskSynchronously(() -> handleKick(user, username, uuid, address, reason));
    }

    /**
     * The online test covers fetches that finish after the player has already left; the kick is
     * logged before the disconnect.
     */
    private void handleKick(Player user, String username, String uuid, String address, String reason) {
        if (user != null && user.isOnline()) {
            ConsoleUtils.sendInfo("&8[&5Notification&8] &e" + username + " &8(&c" + address + "&8) &fkick successful: &b" + reason);
            randomUtils.disconnect(user, reason);
        }
    }

    /**
     * Replacement happens only when a '%' is present, and String.replace swaps every occurrence of
     * each placeholder.
     */
    private String getPlaceholders(String text, String username, String uuid, String address) {
        if (text.contains("%")) {
            text = text.replace("%name%", username)
                    .replace("%uuid%", uuid)
                    .replace("%address%", address);
        }

        return text;
    }
}
