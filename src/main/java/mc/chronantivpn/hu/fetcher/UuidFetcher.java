/*
 * Turns a player name into a UUID string and caches each result per name for an hour.
 * getOfflineUuid(name) checks the name and returns a live cached value if there is one. Otherwise
 * it builds a candidate: the name-based UUID of "OfflinePlayer:"+name, or the platform fetcher's
 * result when online checking is on. The candidate goes through getValidUuid and is cached only if
 * resolved. Failures are reported through PlatformUtils and come back as CacheConf.UNKNOWN, not
 * null.
 */
package mc.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.fetcher.BukkitUuidFetcher;

import com.google.common.base.Charsets;

import cord.chronantivpn.hu.fetcher.CordUuidFetcher;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class UuidFetcher {
    private final PlatformUtils platformUtils;
    private final boolean checkOnlineMode;
    /**
     * Keyed by the name exactly as passed, so "Steve" and "steve" are separate entries, and shared
     * by concurrent async lookups. An expired entry stays until the next lookup for that name
     * replaces it.
     */
    private final ConcurrentHashMap<String, CacheUtils<String>> cacheUuid;

    public UuidFetcher(PlatformUtils platformUtils, boolean checkOnlineMode) {
        this.platformUtils = platformUtils;
        // The null check comes after the assignment, but a null still throws at construction, so
        // later methods use platformUtils without checks.
        if (platformUtils == null) {
            throw new NullPointerException("UuidFetcher class failed to load!");
        }
        this.checkOnlineMode = checkOnlineMode;
        this.cacheUuid = new ConcurrentHashMap<>();
    }

    public String getWebsiteUrl(final String username) {
        return  new StringBuilder("https://api.mojang.com/users/profiles/minecraft/")
                .append(username)
                .toString()
        ;
    }

    /**
     * Returns true only when the lookup was scheduled, and a null name never reaches the consumer.
     * A non-null but invalid name still returns true, and the consumer then receives
     * CacheConf.UNKNOWN.
     */
    public boolean getOfflineUuid(final String username, final Consumer<String> consumer, final boolean checkSynchronously) {
        if (username != null) {
            platformUtils.runTaskAsynchronously(() -> platformUtils.callback(consumer, getOfflineUuid(username), checkSynchronously));
            return true;
        }
        return false;
    }

    public String getOfflineUuid(final String username) {
        // Validation comes first so bad names never reach the cache or a generator.
        if (!isValidName(null, username, true)) return CacheConf.UNKNOWN;
        if (isUuidCached(username)) return getCachedUuid(username);
        if (checkOnlineMode) {
            return handleOnlineMode(username);
        } else {
            return handleOfflineMode(username);
        }
    }

    /**
     * Runs three checks in order and reports only the first failure: blank, length outside 3..16,
     * then any character other than ASCII letters, digits or underscore. Length is taken on the
     * untrimmed string, so " ab " passes the length check and fails on characters.
     */
    public boolean isValidName(final Object user, final String username, final boolean checkConsole) {
        if (username == null || username.trim().isEmpty()) {
            platformUtils.sendError(user, CacheConf.USERNAME_CANNOT_BE_NULL_OR_EMPTY, checkConsole);
            return false;
        }
        final int usernameSize = username.length();
        if ((usernameSize < 3) || (usernameSize > 16)) {
            platformUtils.sendError(user, CacheConf.YOUR_USERNAME_SIZE_IS_INVALID, checkConsole);
            return false;
        }
        if (!username.matches("[a-zA-Z0-9_]+")) {
            platformUtils.sendError(user, CacheConf.USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS, checkConsole);
            return false;
        }
        return true;
    }

    private boolean isUuidCached(final String username) {
        CacheUtils<String> saveUuid = cacheUuid.get(username);
        if (saveUuid == null || saveUuid.isExpiration()) return false;
        return true;
    }

    /**
     * Precondition: isUuidCached(username) was true; otherwise get returns null and this throws
     * NullPointerException.
     */
    private String getCachedUuid(final String username) {
        return cacheUuid.get(username).getValue();
    }

    /**
     * Length is checked on the raw input before dashes are added. The possibly formatted string
     * must then match 8-4-4-4-12 and carry the given version, or CacheConf.UNKNOWN is returned.
     */
    public String getValidUuid(final String uuid, final int size, final int version, final boolean format) {
        if (checkSize(uuid, size)) {
            final String uuidFormat = (format) ? formatUuid(uuid) : uuid;
            if (isValidUuid(uuidFormat, version)) {
                return uuidFormat;
            }
        }
        return CacheConf.UNKNOWN;
    }

    private String getAndSaveUuid(final String username, final String uuid, final int size, final int version, final boolean format) {
        final String validUuid = getValidUuid(uuid, size, version, format);
        // Only resolved values are cached, so a failed lookup is retried on the next call instead
        // of being kept for an hour.
        if (!(isUnresolved(validUuid))) saveOfflineUuid(username, validUuid);
        return validUuid;
    }

    private String handleOfflineMode(final String username) {
        return getAndSaveUuid(username, handleGenerateOfflineUuid(username), 36, 3, false);
    }

    private String handleOnlineMode(final String username) {
        // Expects 32 characters without dashes, which formatUuid turns into the 36-character form
        // before the version-4 check.
        return getAndSaveUuid(username, handleGenerateOnlineUuid(username), 32, 4, true);
    }

    private boolean checkSize(final String uuid, final int size) {
        if (uuid == null || uuid.trim().isEmpty()) {
            platformUtils.sendError("&cError! &cUUID cannot be null!");
            return false;
        }
        // Catches the UNKNOWN marker from a failed generator, so it is reported as a failed
        // creation rather than a size error.
        if (isUnresolved(uuid)) {
            platformUtils.sendError("&cError! &cUnknown UUID creation!");
            return false;
        }
        if (uuid.length() != size) {
            platformUtils.sendError("&cError! &cThe size of UUID must be " + size + " characters!");
            return false;
        }
        return true;
    }

    private boolean isValidUuid(final String uuid, final int version) {
        if (!(isValidUuidFormat(uuid))) {
            platformUtils.sendError("&cError! &cInvalid UUID format!");
            return false;
        }
        try {
            final UUID id = UUID.fromString(uuid);
            if (id.version() == version) return true;
            platformUtils.sendError("&cError! &cIncorrect UUID version!");
        } catch (IllegalArgumentException ex) {
            platformUtils.sendError("&cError! &cUUID format is incorrect!", ex);
        }
        return false;
    }

    private boolean isValidUuidFormat(final String uuid) {
        // \w also admits g-z and underscore, so this checks only the shape and leaves hex content
        // to UUID.fromString.
        return uuid.matches("\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}");
    }

    private String formatUuid(final String uuid) {
        // Splits exactly 32 word characters into 8-4-4-4-12 groups; input that does not match,
        // such as an already dashed string, is returned unchanged.
        return uuid.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
    }

    private String handleGenerateOnlineUuid(final String username) {
        if (platformUtils.getPlatform()) {
            return BukkitUuidFetcher.handleGenerateOnlineUuid(username);
        } else {
            return CordUuidFetcher.handleGenerateOnlineUuid(username);
        }
    }

    private String handleGenerateOfflineUuid(final String username) {
        UUID offlineRealUuid;

        try {
            // MD5 name-based (version 3) UUID of the UTF-8 bytes, so the same name always gives
            // the same value, already 36 characters with dashes.
            offlineRealUuid = UUID.nameUUIDFromBytes(new StringBuilder("OfflinePlayer:").append(username).toString().getBytes(Charsets.UTF_8));
        } catch (IllegalArgumentException ex) {
            platformUtils.sendError("&cError! &cThe UUID creation failed!", ex);
            return CacheConf.UNKNOWN;
        }

        return offlineRealUuid.toString();
    }

    /**
     * A live entry for the name is kept, and both values plus its remaining time are logged.
     * Otherwise the success line is logged and a new entry with a fresh one-hour expiry replaces
     * any expired one.
     */
    private void saveOfflineUuid(final String username, final String uuid) {
        if ((username == null) || (uuid == null)) {
            platformUtils.sendError("&cError! &cUUID or username cannot be null!");
        } else if (isUuidCached(username)) {
            platformUtils.sendError(new StringBuilder("&cError! &5")
                    .append(username)
                    .append(" &cUUID has been saved already!")
                    .append("\n&f &8» &fCached UUID: &b")
                    .append(getCachedUuid(username))
                    .append("\n&f &8» &fUncached UUID: &b")
                    .append(uuid)
                    .append("\n&f &8» &fExpiration: &b")
                    .append(cacheUuid.get(username).getExpirationFormatted())
            .toString());
        } else {
            platformUtils.sendError(new StringBuilder("&8[&3»&8] &fUUID &b'")
                    .append(uuid)
                    .append("' &ffor value &b'")
                    .append(username)
                    .append("' &fretrieved and cached successfully!")
            .toString());
            cacheUuid.put(username, new CacheUtils<>(uuid));
        }
    }

    public boolean isUnresolved(final String uuid) {
        // Default true makes null count as unresolved, and the comparison with CacheConf.UNKNOWN
        // ignores case.
        return platformUtils.checkUnknown(uuid, true);
    }
}
