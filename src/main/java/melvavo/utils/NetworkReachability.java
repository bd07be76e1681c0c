/*
 * Decides whether a device's web address lies on one of this machine's IPv4 subnets and whether an
 * HTTP server answers there. checkVelobox and checkDemo build a URL through DeviceUrls, and
 * checkUrl pairs the subnet test on the URL's host with an HTTP probe in one ReachabilityResult
 * carrying a localized message. The subnet test enumerates interfaces on every call, turns each
 * IPv4 address and prefix into a network and mask held as unsigned 32-bit longs, and matches the
 * target by masking. No state is kept between calls.
 */
package melvavo.utils;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class NetworkReachability {
    private NetworkReachability() {}

    //Checks if the device is on a Velobox-plausible network,
    //i.e. whether the IP is on one of the local IPv4 subnets
    public static boolean isPlausibleLocalAddress(String ip) {
        try {
            InetAddress target = InetAddress.getByName(ip);
            if (!(target instanceof Inet4Address)) {
                return false;
            }

            // These are rejected before matching, because a /0 subnet would otherwise match them
            // too.
            if (target.isLoopbackAddress() || target.isMulticastAddress() || target.isAnyLocalAddress()) {
                return false;
            }

            // Read fresh on each call, so interfaces that came up or went down since the last
            // check are reflected.
            List<LocalSubnet> localSubnets = getLocalIPv4Subnets();
            long targetIp = ipv4ToLong((Inet4Address) target);

            for (LocalSubnet subnet : localSubnets) {
                if (subnet.contains(targetIp)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static ReachabilityResult checkVelobox(DeviceInfo device) {
        // 1200 ms applies separately to connecting and to reading, and a HEAD fallback can double
        // the total wait.
        return checkVelobox(device, 1200);
    }

    static ReachabilityResult checkVelobox(DeviceInfo device, int timeoutMs) {
        try {
            return checkUrl(DeviceUrls.normalize(device.getWebUrl(), device.getIp()), timeoutMs);
        } catch (IllegalArgumentException exception) {
            return new ReachabilityResult(false, false, I18n.text("Reachability.noResponse"));
        }
    }

    public static ReachabilityResult checkDemo(DeviceInfo device) {
        try {
            return checkUrl(DeviceUrls.demo(device));
        } catch (IllegalArgumentException exception) {
            return new ReachabilityResult(false, false, I18n.text("Reachability.noResponse"));
        }
    }

    static ReachabilityResult checkUrl(String url) {
        return checkUrl(url, 1200);
    }

    private static ReachabilityResult checkUrl(String url, int timeoutMs) {
        URI uri=URI.create(url);
        // Plausibility and reachability are computed independently, so a host that answers but
        // sits off every local subnet gives plausible false with reachable true.
        boolean plausible=isPlausibleLocalAddress(uri.getHost());
        boolean reachable=isUrlReachable(url, timeoutMs);

        if (reachable) {
            return new ReachabilityResult(plausible, true, I18n.text("Reachability.reachable"));
        } else {
            return new ReachabilityResult(plausible, false, I18n.text("Reachability.noResponse"));
        }
    }

    private static boolean isUrlReachable(String url, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("HEAD");
            // Redirects are not followed, so a 3xx counts as an answer by itself and the probe
            // never leaves the original host.
            conn.setInstanceFollowRedirects(false);

            int code = conn.getResponseCode();

            // HEAD not supported: retry with a one-byte GET
            if (code == 405 || code == 501) {
                // The first connection is released before a second one is opened for the GET.
                conn.disconnect();
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setInstanceFollowRedirects(false);
                // Asks for just the first byte; a server that ignores Range and answers 200 still
                // counts, and the body is never read.
                conn.setRequestProperty("Range", "bytes=0-0");
                conn.setRequestMethod("GET");
                code = conn.getResponseCode();
            }

            // 401 and 403 count because a server that refuses access has still answered. Examples:
            // 204 and 302 give true, 404 and 500 give false.
            return (code >= 200 && code < 400) || code == 401 || code == 403;
        } catch (Exception e) {
            return false;
        } finally {
            // Whichever connection is current at this point, the first or the retry, is
            // disconnected.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Yields one entry per IPv4 address, so an interface with two addresses gives two entries. On
     * an enumeration failure the trace is printed and the entries collected so far are returned.
     */
    public static List<LocalSubnet> getLocalIPv4Subnets() {
        List<LocalSubnet> result = new ArrayList<>();

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();

                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }

                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress address = ia.getAddress();

                    if (!(address instanceof Inet4Address ipv4)) {
                        continue;
                    }

                    short prefixLength = ia.getNetworkPrefixLength();

                    // A prefix outside 0..32 cannot form an IPv4 mask, so that address is skipped.
                    if (prefixLength < 0 || prefixLength > 32) {
                        continue;
                    }

                    long ip = ipv4ToLong(ipv4);
                    long mask = prefixToMask(prefixLength);
                    long network = ip & mask;

                    result.add(new LocalSubnet(
                            ni.getName(),
                            ni.getDisplayName(),
                            ipv4.getHostAddress(),
                            prefixLength,
                            network,
                            mask
                    ));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static long ipv4ToLong(Inet4Address address) {
        byte[] bytes = address.getAddress();

        return ((long) (bytes[0] & 0xff) << 24)
                | ((long) (bytes[1] & 0xff) << 16)
                | ((long) (bytes[2] & 0xff) << 8)
                | ((long) (bytes[3] & 0xff));
    }

    private static long prefixToMask(short prefixLength) {
        // Prefix 0 yields mask 0, so every address falls inside that subnet.
        if (prefixLength == 0) {
            return 0L;
        }

        // Example: /24 shifts left by 8 to 0xFFFFFFFF00, and the final AND trims it to 0xFFFFFF00.
        // /32 shifts by 0 and keeps 0xFFFFFFFF.
        return (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
    }

    public static final class LocalSubnet {
        private final String interfaceName;
        private final String displayName;
        private final String localIp;
        private final short prefixLength;
        private final long network;
        private final long mask;

        public LocalSubnet(
                String interfaceName,
                String displayName,
                String localIp,
                short prefixLength,
                long network,
                long mask
        ) {
            this.interfaceName = interfaceName;
            this.displayName = displayName;
            this.localIp = localIp;
            this.prefixLength = prefixLength;
            this.network = network;
            this.mask = mask;
        }

        public boolean contains(long targetIp) {
            // Network was stored already masked, so only the target needs masking before the
            // comparison.
            return (targetIp & mask) == network;
        }

        public String getInterfaceName() {
            return interfaceName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getLocalIp() {
            return localIp;
        }

        public short getPrefixLength() {
            return prefixLength;
        }

        @Override
        public String toString() {
            return displayName + " / " + interfaceName + " / " + localIp + "/" + prefixLength;
        }
    }

    /**
     * The message is chosen only from the reachable flag; the network-plausibility flag does not
     * affect it.
     */
    public static final class ReachabilityResult {
        private final boolean networkPlausible;
        private final boolean reachable;
        private final String message;

        public ReachabilityResult(boolean networkPlausible, boolean reachable, String message) {
            this.networkPlausible=networkPlausible;
            this.reachable=reachable;
            this.message=message;
        }

        public boolean isNetworkPlausible() {
            return networkPlausible;
        }

        public boolean isReachable() {
            return reachable;
        }

        public String getMessage() {
            return message;
        }
    }
}
