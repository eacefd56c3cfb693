/*
 * Pairs a value with an absolute expiry one hour after construction; isExpiration turns true only
 * once the current time is strictly past it.
 */
package mc.chronantivpn.hu.utils;

import java.util.concurrent.TimeUnit;

public class CacheUtils<Data> {
    private static final long CACHE_EXPIRATION_TIME = 3600000L; // 1 hour
    private Data value;
    private long expiration;

    public CacheUtils(Data value) {
        this.value = value;
        this.expiration = System.currentTimeMillis() + CACHE_EXPIRATION_TIME;
    }

    public Data getValue() {
        return value;
    }

    public boolean isExpiration() {
        if (System.currentTimeMillis() > expiration) return true;
        return false;
    }

    public long getExpiration() {
        return expiration;
    }

    /**
     * Splits the remaining time into clock fields, e.g. 3,725,000 ms left gives 1 hour, 2 minutes,
     * 5 seconds, and hours wrap at 24.
     */
    public String getExpirationFormatted() {
        final long time = expiration - System.currentTimeMillis();
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(time) % 60L;
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(time) % 60L;
        final long hours = TimeUnit.MILLISECONDS.toHours(time) % 24L;
        return new StringBuilder("§3").append(hours).append(" §bhours§f, §3").append(minutes).append(" §bminutes§f, §3").append(seconds).append(" §bseconds")
        .toString();
    }
}
