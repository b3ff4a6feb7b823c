package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the platform's network helpers. The system property localIp, where set, names
 * this machine's address.
 */
public class NetAddressUtils {

    public static String getLocalIpAddress() {
        try {
            return System.getProperty("localIp", InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
