/*
 * Decides whether an address accepts a TCP connection on any port listed in CacheConf.SOCKETS, and
 * caches that yes-or-no result per address. The async overload runs the same check on a platform
 * task and passes the result to a consumer. Both true and false results are cached, so each
 * address is probed again only after its entry expires.
 */
package mc.chronantivpn.hu.fetcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class SocketFetcher {

    private final PlatformUtils platformUtils;
    private final ConcurrentHashMap<String, CacheUtils<Boolean>> cacheSocket;

    public SocketFetcher(PlatformUtils platformUtils) {
        this.platformUtils = platformUtils;

        if(this.platformUtils == null) {
            throw new NullPointerException("SocketFetcher class failed to load!");
        }

        this.cacheSocket = new ConcurrentHashMap<>();
    }

    public boolean checkSocket(String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
        if(address == null) {
            return false;
        }

        // True here only means the probe was scheduled; the answer arrives through the consumer.
        platformUtils.runTaskAsynchronously(() -> platformUtils.callback(consumer, checkSocket(address), checkSynchronously));
        return true;
    }

    public boolean checkSocket(String address) {
        CacheUtils<Boolean> checkSocket = this.cacheSocket.get(address);
        if(checkSocket != null && !checkSocket.isExpiration()) {
            return checkSocket.getValue();
        }

        boolean checkBlacklist = checkBlacklist(address);
        // Unlike the JSON cache, a negative result is stored too, so repeated lookups of an
        // address skip the probes until the entry expires.
        this.cacheSocket.put(address, new CacheUtils<Boolean>(checkBlacklist));
        return checkBlacklist;
    }

    private boolean checkBlacklist(String address) {
        // Ports are tried in order and probing stops at the first one that accepts a connection,
        // so the worst case is every port timing out one after another.
        for (int number : CacheConf.SOCKETS) {
            if(checkSocket(address, number)) {
                return true;
            }
        }

        return false;
    }

    public boolean checkSocket(String address, int number) {
        // Try-with-resources closes the socket after a successful connect. Refusals, timeouts and
        // unresolvable hosts all arrive as IOException and count as closed.
        try(Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, number), getMilliseconds(CacheConf.SET_SOCKET_TIMEOUT));
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private int getMilliseconds(int seconds) {
        return seconds * 1000;
    }
}
