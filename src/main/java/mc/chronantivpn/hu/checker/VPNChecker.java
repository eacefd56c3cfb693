/*
 * Reads an address lookup result held in a Gson JsonObject. It flags proxies and connection types
 * outside an allowed set, checks the country code against a configured list, and tracks whether a
 * player's country has changed since first seen. It also reports whether an address is on the
 * configured exception list. Each field lookup goes through the shared JSON fetcher.
 */
package mc.chronantivpn.hu.checker;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;

public class VPNChecker {
    private final JsonFetcher jsonFetcher;
    private final ConcurrentHashMap<String, String> firstIsocodes;

    public VPNChecker(JsonFetcher jsonFetcher) {
        this.jsonFetcher = jsonFetcher;
        if(jsonFetcher == null) {
            throw new NullPointerException("VPNChecker class failed to load!");
        }

        firstIsocodes = new ConcurrentHashMap<>();
    }

    private List<String> getException() {
        return CacheConf.EXCEPTION;
    }

    public boolean checkException(String address) {
        return getException().contains(address);
    }

    public boolean checkVPN(JsonObject json, String address) {
        // The proxy field is checked first, so a flagged proxy skips the type lookup.
        return checkUsePROXY(json, address) || checkUseVPN(json, address);
    }

    public boolean checkCOUNTRY(String iso) {
        if(!CacheConf.ISOCODE_CHECK) {
            return false;
        } else {
            // Returns true, meaning flagged, when the code is absent from the configured list.
            // With checking turned off, nothing is flagged.
            return !CacheConf.ISOCODE.contains(iso);
        }
    }

    // Any connection type other than wireless, residential or business counts as a VPN
    public boolean checkUseVPN(JsonObject json, String address) {
        String result = jsonFetcher.getResult(json, address,"type");
        return !jsonFetcher.checkResult(result, "wireless", true) &&
                !jsonFetcher.checkResult(result, "residential", true) &&
                !jsonFetcher.checkResult(result, "business", true);
    }

    public boolean checkUsePROXY(JsonObject json, String address) {
        String result = jsonFetcher.getResult(json, address, "proxy");
        // Any value other than "no" counts as a proxy.
        return !jsonFetcher.checkResult(result, "no", true);
    }

    public String getIsoCode(JsonObject json, String address) {
        return jsonFetcher.getResult(json, address, "isocode");
    }

    // Remembers the first country code seen for the key and reports whether it has changed since
    private boolean checkCHANGE(String iso, String value) {
        if(!CacheConf.SWITCH_ISOCODE) {
            return false;
        } else {
            if(!firstIsocodes.containsKey(value)) {
                firstIsocodes.put(value, iso);
            }

            // If "HU" is stored first for a key, a later "DE" returns true, while a return to "HU"
            // gives false because the first code is never replaced.
            return !firstIsocodes.get(value).equals(iso);
        }
    }

    public boolean checkCHANGE(String iso, String name, String uuid) {
        // As with addresses, the UUID is only recorded when the name shows no change.
        return checkCHANGE(iso, name) || checkCHANGE(iso, uuid);
    }
}
