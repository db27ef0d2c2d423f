package dev.syvaren.fancypanel.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the addresses the panel can be reached at, read from the network interfaces (no DNS look-up).
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /** The IPv4 addresses of every interface that is up, loopback last; "localhost" if none can be read. */
    public static List<String> getReachableAddresses() {
        List<String> addresses = new ArrayList<>();
        List<String> loopback = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!(address instanceof Inet4Address)) continue;
                    (address.isLoopbackAddress() ? loopback : addresses).add(address.getHostAddress());
                }
            }
        } catch (SocketException ignored) {
        }
        addresses.addAll(loopback);
        if (addresses.isEmpty()) addresses.add("localhost");
        return addresses;
    }
}
