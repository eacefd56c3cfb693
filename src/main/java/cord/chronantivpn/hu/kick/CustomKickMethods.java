/*
 * Runs admin-defined checks from customkick.yml against a JSON endpoint for each joining player
 * and disconnects the player on a match. The constructor reads the config once.
 * handleCheckCustomKick first consults a per-address cache, then hands off to an async task. That
 * task walks each named check, fills in the URL placeholders, and starts one JSON fetch per
 * numbered sub-check. Each fetch callback, handleJsonTasks, decides whether to kick and records
 * the outcome in kickCache. That map is read on the calling thread and written from fetch
 * callbacks.
 */
package cord.chronantivpn.hu.kick;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.KickUtils;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class CustomKickMethods {

    private final CreateConf createConf;
    private final JsonFetcher jsonFetcher;
    private final TaskUtils taskUtils;
    private final RandomUtils randomUtils;
    private final Configuration conf;
    private final Configuration customKickSection;
    private final boolean checkEnabled;
    private final Collection<String> customKickSectionKey;
    /**
     * Keyed by address; each value holds whether that address matched and the kick reason. No
     * entry is removed anywhere in this class.
     */
    private final ConcurrentHashMap<String, KickUtils> kickCache;

    public CustomKickMethods(Main main) {
        // The assignments sit inside the condition so the final fields are set while being
        // null-checked. Short-circuit evaluation stops at the first null getter and throws.
        if ((main == null) || (createConf = main.getCreateConf()) == null || (jsonFetcher = main.getJsonFetcher()) == null || (taskUtils = main.getTaskUtils()) == null ||
                (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("CustomKickMethods class failed to load!");
        }

        conf = createConf.getConf("/customkick.yml");
        kickCache = new ConcurrentHashMap<>();

        // Each early return must still assign every remaining final field. Leaving checkEnabled
        // false makes handleCheckCustomKick return at once.
        if (conf == null) {
            randomUtils.sendError("&cError! &cCustomKick file is empty! &8(&5Custom kick error!&8)", true);
            checkEnabled = false;
            customKickSection = null;
            customKickSectionKey = null;
            return;
        }

        // Check if 'Enabled' section exists
        if (!conf.contains("Enabled")) {
            randomUtils.sendError("&cError! &cSection &5'Enabled' &cnot found or not boolean! &8(&5Custom kick error!&8)", true);
            checkEnabled = false;
            customKickSection = null;
            customKickSectionKey = null;
            return;
        }

        // If 'Enabled' is true but 'CustomKick' is missing, checkEnabled stays true while
        // customKickSectionKey is null. The null test in handleCheckCustomKick covers that case.
        checkEnabled = conf.getBoolean("Enabled", false);
        // Check if 'CustomKick' section exists
        if (!conf.contains("CustomKick")) {
            randomUtils.sendError("&cError! &cSection &5'CustomKick' &cnot found! &8(&5Custom kick error!&8)", true);
            customKickSection = null;
            customKickSectionKey = null;
            return;
        }
        customKickSection = conf.getSection("CustomKick");
        // These top-level check names drive both handleCustomKickChecks and
        // isAnyPermissionGranted.
        customKickSectionKey = customKickSection.getKeys();
    }

    /**
     * Results are cached per address. A cached hit kicks straight away, and a cached miss is never
     * fetched again, so config changes only reach addresses not yet seen. A player who skips a check
     * gets a different outcome, so the cache is not read for them.
     */
    public void handleCheckCustomKick(ProxiedPlayer user, String username, String uuid, String address) {
        if (!checkEnabled || customKickSectionKey == null) return;
        // This is computed once, before the cache lookup, and passed down. It lets a bypassing
        // player avoid both reading and storing non-match entries.
        boolean skipsACheck = isAnyPermissionGranted(user);
        KickUtils cachedKick = skipsACheck ? null : kickCache.get(address);
        if (cachedKick != null) {
            if (cachedKick.checkKick()) {
                handleKick(user, username, uuid, address, cachedKick.getReason());
            }
            return;
        }
        // Fetching runs off the calling thread, so a kick from this path arrives after the join
        // handler has returned.
        taskUtils.runTaskAsynchronously(() -> handleCustomKickChecks(user, username, uuid, address, skipsACheck));
    }

    private void handleCustomKickChecks(ProxiedPlayer user, String username, String uuid, String address, boolean skipsACheck) {
        for (String check : customKickSectionKey) {
            // getKeys can list names whose values are not sections, so entries without a usable
            // section are skipped.
            if (!customKickSection.contains(check)) continue;
            Configuration checkSection = customKickSection.getSection(check);
            String url = checkSection.getString("Url");
            if (url == null) continue;

            String fullUrl = getPlaceholders(url, username, uuid, address);

            if (!checkSection.contains("checks")) continue;
            Configuration checksSection = checkSection.getSection("checks");
            handleCheckSection(user, username, uuid, address, fullUrl, checksSection, skipsACheck);
        }
    }

    private void handleCheckSection(ProxiedPlayer user, String username, String uuid, String address, String fullUrl, Configuration checksSection, boolean skipsACheck) {
        for (String checkNumber : checksSection.getKeys()) {
            if (!checksSection.contains(checkNumber)) continue;
            Configuration checkSection = checksSection.getSection(checkNumber);

            // Holding a sub-check's Permission bypasses only that sub-check; the other sub-checks
            // still run.
            if (isPermissionGranted(user, checkSection)) continue;
            List<String> jsonPathList = checkSection.getStringList("Json-Path");
            List<String> jsonCheckList = checkSection.getStringList("Json-Whitelist");

            // This is return, not continue, so an invalid sub-check stops the remaining sub-checks
            // of this check. The outer loop still moves on to the next named check.
            if (isJsonStructureInvalid(jsonPathList, jsonCheckList)) return;

            String kickReason = checkSection.getString("Kick");
            if (kickReason == null || kickReason.isEmpty()) {
                randomUtils.sendError("&cError! &cKick reason not found! &8(&5Custom kick error!&8)", true);
                return;
            }
            String reason = getPlaceholders(kickReason, username, uuid, address);
            // toArray with a zero-length array allocates a new array here, because the list was
            // validated as non-empty. Because of that, getStructure's in-place replacement leaves
            // the config lists untouched.
            String[] jsonPath = getStructure(jsonPathList.toArray(new String[0]), username, uuid, address);
            String[] jsonCheck = getStructure(jsonCheckList.toArray(new String[0]), username, uuid, address);

            // Every sub-check starts its own fetch of the same fullUrl, so several callbacks may
            // race for one player. If a fetch cannot start, the player is kicked and the remaining
            // sub-checks are skipped.
            if (!jsonFetcher.fetchJson(fullUrl, json -> handleJsonTasks(user, username, uuid, address, reason, json, jsonPath, jsonCheck, skipsACheck), true)) {
                handleKick(user, username, uuid, address, "Failed to initiate Json fetch!");
                return;
            }
        }
    }

    /**
     * Returns true if the player holds the Permission of any sub-check in any named check. The
     * "check.checks" path reaches the sub-checks directly.
     */
    private boolean isAnyPermissionGranted(ProxiedPlayer user) {
        for (String check : customKickSectionKey) {
            if (!customKickSection.contains(check + ".checks")) continue;
            Configuration checksSection = customKickSection.getSection(check + ".checks");

            for (String checkNumber : checksSection.getKeys()) {
                if (checksSection.contains(checkNumber) && isPermissionGranted(user, checksSection.getSection(checkNumber))) return true;
            }
        }
        return false;
    }

    private boolean isPermissionGranted(ProxiedPlayer user, Configuration checkSection) {
        String checkPermission = checkSection.getString("Permission");
        // A sub-check without a Permission key can never be bypassed.
        return checkPermission != null && user.hasPermission(checkPermission);
    }

    private boolean isJsonStructureInvalid(List<String> jsonPathList, List<String> jsonCheckList) {
        if (jsonPathList == null || jsonPathList.isEmpty()) {
            randomUtils.sendError("&cError! &cJSON structure not found! &8(&5Custom kick error!&8)", true);
            return true;
        }

        if (jsonCheckList == null || jsonCheckList.isEmpty()) {
            randomUtils.sendError("&cError! &cJSON whitelist not found! &8(&5Custom kick error!&8)", true);
            return true;
        }

        return false;
    }

    /**
     * Overwrites the given array's elements in place and returns that same array.
     */
    private String[] getStructure(String[] structure, String username, String uuid, String address) {
        for (int i = 0; i < structure.length; i++) {
            structure[i] = getPlaceholders(structure[i], username, uuid, address);
        }
        return structure;
    }


    private void handleJsonTasks(ProxiedPlayer user, String username, String uuid, String address, String kickReason, JsonObject json, String[] jsonPath, String[] jsonCheck, boolean skipsACheck) {
        // When several checks answer for one address, the first answer stored wins. A later match
        // still replaces a stored non-match, so a kick entry is never downgraded. A non-match is
        // not stored for a player who skipped a check.
        KickUtils cachedKick = kickCache.get(address);
        if (jsonFetcher.checkJson(json, jsonPath, jsonCheck, false)) {

            handleKick(user, username, uuid, address, kickReason);
            // For example, if the first callback stores a non-match and a second sub-check later
            // matches, the entry is replaced with a kick entry. A stored kick entry is never
            // overwritten by another kick reason.
            if (cachedKick == null || !cachedKick.checkKick()) {
                kickCache.put(address, new KickUtils(true, kickReason));
            }
        } else {
            // The reason is stored with a non-match too, but handleCheckCustomKick only reads it
            // when checkKick is true.
            if (cachedKick == null && !skipsACheck) {
                kickCache.put(address, new KickUtils(false, kickReason));
            }
        }
    }

    //Kick utility
    private void handleKick(ProxiedPlayer user, String username, String uuid, String address, String reason) {
        // The player may have left while the async fetch ran; in that case nothing is logged.
        if ((user == null) || !user.isConnected()) {
            return;
        }

        ConsoleUtils.sendInfo("&8[&5Notification&8] &e" + username + " &8(&c" + address + "&8) &fkick successful: &b" + reason);
        randomUtils.disconnect(user, reason);
    }

    private String getPlaceholders(String text, String username, String uuid, String address) {
        // The '%' test skips the three replace calls when no placeholder can be present. For
        // example, "%name% blocked" with username Steve becomes "Steve blocked".
        if (text.contains("%")) {
            text = text.replace("%name%", username)
                    .replace("%uuid%", uuid)
                    .replace("%address%", address);
        }
        return text;
    }
}
