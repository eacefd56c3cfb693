/*
 * Turns player addresses into text through an expiring cache, validates IPv4 address strings, and
 * tracks whether a player's address has changed since it was first seen. A lookup can run as a
 * background task and deliver its result through a platform callback. Validation runs a fixed
 * chain of checks that stops at the first failure and can report that failure's message to a user
 * or the console.
 */
package mc.chronantivpn.hu.checker;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class IPChecker {
    private final PlatformUtils platformUtils;
    /**
     * Maps an address to its text form. An entry is replaced once CacheUtils reports it expired.
     */
    private final ConcurrentHashMap<InetAddress, CacheUtils<String>> cacheAddress;
    /**
     * Keyed by username or UUID and holding the first address string seen for that key, for the
     * life of this object.
     */
    private final ConcurrentHashMap<String, String> firstAddresses;

    public IPChecker(PlatformUtils platformUtils) {
        this.platformUtils = platformUtils;
        if(platformUtils == null) {
            throw new NullPointerException("IPChecker class failed to load!");
        }
        
        cacheAddress = new ConcurrentHashMap<>();
        firstAddresses = new ConcurrentHashMap<>();
    }

    public boolean getHostAddress(InetSocketAddress address, Consumer<String> consumer, boolean checkSynchronously) {
        return getHostAddress(address.getAddress(), consumer, checkSynchronously);
    }

    public String getHostAddress(InetSocketAddress address) {
        return getHostAddress(address.getAddress());
    }

    public boolean getHostAddress(InetAddress address, Consumer<String> consumer, boolean checkSynchronously) {
        if(address != null) {
            // The lookup runs off the calling thread. The boolean only says whether the task was
            // scheduled, and checkSynchronously is passed to the callback unchanged.
            platformUtils.runTaskAsynchronously(() -> platformUtils.callback(consumer, getHostAddress(address), checkSynchronously));
            return true;
        } else {
            return false;
        }
    }

    public String getHostAddress(InetAddress address) {
        if(address != null) {
            CacheUtils<String> saveAddress = cacheAddress.get(address);
            if(saveAddress != null && !saveAddress.isExpiration()) {
                return saveAddress.getValue();
            } else {
                // InetAddress.getHostAddress formats the literal address without a reverse DNS
                // lookup, so a cache miss is cheap.
                String hostname = address.getHostAddress();
                cacheAddress.put(address, new CacheUtils<>(hostname));
                return hostname;
            }
        } else {
            // A null address maps to the UNKNOWN marker, which isUnresolved later rejects.
            return CacheConf.UNKNOWN;
        }
    }

    public boolean isUnresolved(Object user, String address, boolean checkConsole, boolean enabled) {
        if(checkInvalidHostAddress(user, address, checkConsole, enabled)) return true;
        // split drops trailing empty strings, which is why a trailing dot is rejected earlier:
        // "1.2.3.4." would otherwise split into four valid-looking sections.
        String[] sections = address.split("\\.");
        if(checkInvalidSectionAddress(user, sections, checkConsole, enabled)) return true;
        if(checkInvalidFormatAddress(user, address, checkConsole, enabled)) return true;
        String section = sections[0];
        if(checkBlockedAddress(user, address, section, checkConsole, enabled)) return true;

        return false;
    }

    private boolean checkInvalidHostAddress(Object user, String address, boolean checkConsole, boolean enabled) {
        if(address == null || address.trim().isEmpty()) {
            sendError(user, CacheConf.YOU_DIDN_T_ENTER_AN_IP_ADDRESS, checkConsole, enabled);
            return true;
        }

        if(address.equals(CacheConf.UNKNOWN)) {
            sendError(user, CacheConf.A_NULL_IP_ADDRESS_WAS_DETECTED, checkConsole, enabled);
            return true;
        }

        if(address.endsWith(".")) {
            sendError(user, CacheConf.CANNOT_END_WITH_A_DOT, checkConsole, enabled);
            return true;
        }

        return false;
    }

    private boolean checkInvalidSectionAddress(Object user, String[] sections, boolean checkConsole, boolean enabled) {
        // "1.2.3" gives three sections and "1.2.3.4.5" gives five, so both fail here.
        if(sections.length != 4) {
            sendError(user, CacheConf.IP_ADDRESS_MUST_INCLUDE_FOUR_SECTIONS, checkConsole, enabled);
            return true;
        }

        for(String section : sections) {
            try {
                // Each section must parse as an int from 0 to 255: "256" reports the range message
                // and "a" reports the numeric one.
                int number = Integer.parseInt(section);
                if (number < 0 || number > 255) {
                    sendError(user, CacheConf.IP_ADDRESSES_CAN_HAVE_VALUES_BETWEEN, checkConsole, enabled);
                    return true;
                }
            } catch (NumberFormatException ex) {
                sendError(user, CacheConf.IP_ADDRESSES_MUST_CONSIST_OF_NUMERICAL_VALUES, checkConsole, enabled);
                return true;
            }
        }

        return false;
    }

    private boolean checkInvalidFormatAddress(Object user, String address, boolean checkConsole, boolean enabled) {
        try {
            InetAddress inetAddress = InetAddress.getByName(address);
            if(inetAddress != null) {
                return false;
            } else {
                sendError(user, CacheConf.A_NULL_IP_ADDRESS_WAS_DETECTED, checkConsole, enabled);
                return true;
            }
        } catch (SecurityException ex) {
            sendError(user, CacheConf.IP_ADDRESS_FORMAT_IS_INCORRECT, checkConsole, enabled);
            return true;
        } catch (UnknownHostException ex) {
            sendError(user, CacheConf.INETADDRESS_NOT_FOUND, checkConsole, enabled);
            return true;
        }
    }

    private boolean checkBlockedAddress(Object user, String address, String section, boolean checkConsole, boolean enabled) {
        // Addresses made of four identical sections (e.g. 0.0.0.0)
        if(address.equals(section + "." + section + "." + section + "." + section)) {
            sendError(user, CacheConf.THE_IP_ADDRESS_IS_BANNED, checkConsole, enabled);
            return true;
        }

        if(address.startsWith("192.0.2.")) {
            sendError(user, CacheConf.THE_TEST_IP_ADDRESS_IS_BANNED, checkConsole, enabled);
            return true;
        }

        // Prefix matching is textual. "172.16." covers only that /16, and "10." matches "10.x" but
        // not "100.x".
        if(address.startsWith("192.168.") || address.startsWith("172.16.") ||
                address.startsWith("127.") || address.startsWith("10.")) {
            sendError(user, CacheConf.THE_LOCAL_IP_ADDRESS_IS_BANNED, checkConsole, enabled);
            return true;
        }

        return false;
    }

    /**
     * Messages go out only when enabled is true, so callers can run the checks silently and use
     * just the result.
     */
    private void sendError(Object user, String error, boolean checkConsole, boolean enabled) {
        if(enabled) {
            platformUtils.sendError(user, error, checkConsole);
        }
    }

    // Remembers the first address seen for the key and reports whether it has changed since
    private boolean checkCHANGE(String address, String value) {
        if(!CacheConf.SWITCH_ADDRESS) {
            return false;
        } else {
            if(!firstAddresses.containsKey(value)) {
                firstAddresses.put(value, address);
            }

            return !firstAddresses.get(value).equals(address);
        }
    }

    public boolean checkCHANGE(String address, String username, String uuid) {
        // The username is checked first. Because of short-circuiting, the UUID is only recorded
        // when the username shows no change.
        return checkCHANGE(address, username) || checkCHANGE(address, uuid);
    }
}
