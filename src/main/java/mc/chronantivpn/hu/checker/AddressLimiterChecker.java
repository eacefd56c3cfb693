package mc.chronantivpn.hu.checker;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.createconf.CacheConf;

/**
 * Remembers, per address, the names that have joined from it, and limits how many there may be.
 */
public class AddressLimiterChecker {
    /**
     * The map is concurrent, but the name sets are not, so every access to a set holds that set's
     * lock. LinkedHashSet keeps the names in the order they joined.
     */
    private final ConcurrentHashMap<String, Set<String>> addressCount;

    public AddressLimiterChecker() {
        addressCount = new ConcurrentHashMap<>();
    }

    /**
     * Returns true when the limit is exceeded. A name already remembered for the address always passes; a new
     * one is remembered while fewer than MAX_COUNT are, and is refused without being added beyond that.
     */
    public boolean checkAddressCount(String address, String name) {
        // While the limiter is off, nothing is recorded and every name passes.
        if(!CacheConf.ADDRESS_LIMITER_CHECK) {
            return false;
        }

        // The entry is created even when the name is then refused, so checkContainsAddress is true
        // after the first check of an address.
        Set<String> names = addressCount.computeIfAbsent(address, key -> new LinkedHashSet<>());
        synchronized(names) {
            if(names.contains(name)) {
                return false;
            }

            // With MAX_COUNT 1, Alex passes and is kept, Bob is then refused and not kept, and
            // Alex passes again. With MAX_COUNT 0, every new name is refused.
            if(names.size() >= CacheConf.MAX_COUNT) {
                return true;
            }

            names.add(name);
            return false;
        }
    }

    /**
     * The names remembered for the address, e.g. "§3a§f, §3b§f.".
     */
    public String getName(String address) {
        Set<String> names = addressCount.getOrDefault(address, Collections.emptySet());
        synchronized(names) {
            // With no names remembered, this gives "§3§f.".
            return "\u00a73" + String.join("\u00a7f, \u00a73", names) + "\u00a7f.";
        }
    }

    public boolean checkContainsAddress(String address) {
        return addressCount.containsKey(address);
    }

    public void clearAddressCount(String address) {
        addressCount.remove(address);
    }
}
