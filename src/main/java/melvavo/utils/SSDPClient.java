/*
 * Finds devices on the local network by SSDP multicast discovery and turns their replies into
 * DeviceInfo records. scanDetailed lists usable IPv4 addresses on suitable interfaces and runs one
 * worker task per address on a four-thread pool. Each task sends an M-SEARCH from a socket bound
 * to that address, repeats it about once per second, and parses every reply until its receive
 * window or the overall deadline ends. All tasks write into one shared concurrent map keyed by
 * device IP and one shared error list, and scanDetailed turns both into a ScanResult.
 */
package melvavo.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SSDPClient {
    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    /**
     * Upper bound on how long one address listens for replies; a shorter overall timeout still
     * wins, so a 10 s scan listens 3 s per address and a 1 s scan listens about 1 s.
     */
    private static final int RECEIVE_WINDOW_MS = 3000;

    /**
     * Search request sent to the standard SSDP multicast group and port; the ST line limits
     * answers to one device type, and MX 1 asks devices to reply within one second.
     */
    private static final String DISCOVER_MESSAGE =
            "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: 1\r\n" +
                    "ST: urn:velometrik:device:velobox:1\r\n" +
                    "\r\n";

    /**
     * Result of one scan: the found devices, how many local addresses were probed, and one error
     * text per failed address.
     */
    public record ScanResult(List<DeviceInfo> devices, int targets, List<String> interfaceErrors) {
        /**
         * Copies both lists into unmodifiable lists, so a caller cannot change a stored result;
         * List.copyOf also rejects null lists and null elements.
         */
        public ScanResult {
            devices = List.copyOf(devices);
            interfaceErrors = List.copyOf(interfaceErrors);
        }
    }

    /**
     * Convenience scan over all usable interfaces with a 10 second timeout that returns only the
     * devices.
     */
    public List<DeviceInfo> scan() throws IOException {
        return scanDetailed(Duration.ofSeconds(10)).devices();
    }

    /**
     * An interfaceIndex of -1 means no interface filter.
     */
    public ScanResult scanDetailed(Duration timeout) throws IOException {
        return scanDetailed(timeout, -1);
    }

    /**
     * Fails fast when the thread is already interrupted, before any thread pool or socket is
     * created.
     */
    public ScanResult scanDetailed(Duration timeout, int interfaceIndex) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("SSDP scan interrupted");
        }
        // Keyed by device IP, so a device that answers on several addresses, or to several
        // repeated requests, appears once and the last parsed reply wins.
        Map<String, DeviceInfo> devicesByIp = new ConcurrentHashMap<>();
        List<String> errors = new CopyOnWriteArrayList<>();
        List<NetworkInterface> interfaces = getUsableInterfaces();
        // At most four addresses are probed at once; later tasks start only when a thread frees up
        // and skip their work if the deadline has passed by then.
        ExecutorService executor = Executors.newFixedThreadPool(4);
        int targets = 0;
        // One absolute deadline shared by every task, so queued tasks do not each get a fresh full
        // timeout.
        long deadline = System.nanoTime() + timeout.toNanos();
        try {
            for (NetworkInterface nif : interfaces) {
                // With a non-negative index, only the interface whose NetworkInterface index
                // matches is probed; an unknown index gives zero targets and an empty result.
                if (interfaceIndex >= 0 && nif.getIndex() != interfaceIndex) {
                    continue;
                }
                for (Inet4Address localAddress : getUsableIpv4Addresses(nif)) {
                    // Counts submitted addresses, including tasks that later return early because
                    // of the deadline or an interrupt.
                    targets++;
                    executor.submit(() -> scanInterface(nif, localAddress, devicesByIp, errors, deadline));
                }
            }
            executor.shutdown();
            // Waits at most the timeout, and at least 1 ms, so a zero or sub-millisecond timeout
            // does not become a non-positive wait.
            executor.awaitTermination(Math.max(1L, timeout.toMillis()), TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("SSDP scan interrupted");
        } finally {
            // Interrupts any task still running after the wait, so sockets close; devices already
            // put into the map stay in the result.
            executor.shutdownNow();
        }
        // Takes a snapshot of the map values so the result does not change if a late task is still
        // writing.
        return new ScanResult(List.copyOf(devicesByIp.values()), targets, errors);
    }

    private void scanInterface(NetworkInterface nif,
                               Inet4Address localAddress,
                               Map<String, DeviceInfo> devicesByIp,
                               List<String> errors,
                               long scanDeadline) {
        // Tasks that start after the shared deadline, or on an interrupted thread, do nothing and
        // report no error.
        if (Thread.currentThread().isInterrupted() || System.nanoTime() >= scanDeadline) return;
        // The socket is created unbound so the options below can be set before bind; closing it at
        // the end of the block also ends any pending receive.
        try (MulticastSocket socket = new MulticastSocket(null)) {
            socket.setReuseAddress(true);
            // Binding to the given local address with an ephemeral port makes unicast replies come
            // back through this address and interface.
            socket.bind(new InetSocketAddress(localAddress, 0));
            // A short receive timeout lets the loop wake regularly to check the deadline, the
            // interrupt flag and when to resend.
            socket.setSoTimeout(200);
            // TTL 2 limits how far the multicast request can travel beyond the local link.
            socket.setTimeToLive(2);
            // Selects the outgoing interface for the multicast send, so hosts with several
            // interfaces reach each network separately.
            socket.setNetworkInterface(nif);

            sendDiscover(socket);
            System.out.println("SSDP Scanner: M-SEARCH über Interface "
                    + nif.getDisplayName()
                    + " | " + nif.getName()
                    + " | lokale IP: " + localAddress.getHostAddress()
                    + " | Typ: " + detectInterfaceType(nif)
                    + " | Port: " + socket.getLocalPort());
            // Listens until the earlier of the scan deadline and now plus the receive window, and
            // resends the request while doing so.
            receiveResponses(socket, devicesByIp, nif,
                    Math.min(scanDeadline, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(RECEIVE_WINDOW_MS)),
                    true);
        } catch (IOException e) {
            // Interruption also arrives here as an InterruptedIOException, so it is logged but
            // kept out of the error list of the result.
            if (!Thread.currentThread().isInterrupted()) {
                errors.add(nif.getName() + ": " + e.getMessage());
            }
            System.err.println("SSDP Scanner: Fehler bei Interface "
                    + nif.getDisplayName()
                    + " / " + localAddress.getHostAddress()
                    + ": " + e.getMessage());
        }
    }

    private void sendDiscover(MulticastSocket socket) throws IOException {
        // The group address is a numeric literal, so resolving it needs no DNS lookup.
        InetAddress ssdpAddr = InetAddress.getByName(SSDP_ADDRESS);

        byte[] data = DISCOVER_MESSAGE.getBytes(StandardCharsets.UTF_8);
        DatagramPacket packet = new DatagramPacket(data, data.length, ssdpAddr, SSDP_PORT);

        socket.send(packet);
    }

    /**
     * Listens for one full receive window without resending requests.
     */
    void receiveResponses(MulticastSocket socket, Map<String, DeviceInfo> devicesByIp, NetworkInterface nif) throws IOException {
        receiveResponses(socket, devicesByIp, nif,
                System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(RECEIVE_WINDOW_MS),
                false);
    }

    private void receiveResponses(MulticastSocket socket,
                                  Map<String, DeviceInfo> devicesByIp,
                                  NetworkInterface nif,
                                  long deadline,
                                  boolean retryRequest) throws IOException {
        // First resend is due one second after entry; with a 3 s window the request goes out about
        // three times, counting the send before this call.
        long nextRequest = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);

        while (System.nanoTime() < deadline && !Thread.currentThread().isInterrupted()) {
            // Resends only when retryRequest is set and the next due time has been reached, then
            // sets the next due time one second later.
            if (retryRequest && System.nanoTime() >= nextRequest) {
                sendDiscover(socket);
                nextRequest = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
            }

            // A new 8 KB buffer for every packet; longer datagrams are cut off by receive.
            byte[] buf = new byte[8192];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            try {
                socket.receive(packet);
            } catch (SocketTimeoutException timeout) {
                // A timeout only means no packet arrived within 200 ms, so the loop goes back to
                // checking the deadline and resend time.
                continue;
            }

            // Decodes only the bytes received, using the packet length, not the whole buffer.
            String response = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            Map<String, String> headers = parseHeaders(response);

            try {
                DeviceInfo device = parseDevice(headers, nif);

                if (device != null) {
                    devicesByIp.put(device.getIp(), device);
                }

            } catch (Exception e) {
                // A malformed reply, such as one without LOCATION or with a bad URI, is logged and
                // skipped, so other devices are still collected.
                System.err.println(
                        "SSDP Scanner: ungültige Antwort von "
                                + packet.getAddress().getHostAddress()
                                + " auf Interface "
                                + nif.getDisplayName()
                                + ": "
                                + e.getMessage()
                );
            }
        }
        // Turns an interrupt that ended the loop into an exception, so callers can tell it apart
        // from a normal timeout.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("SSDP scan interrupted");
        }
    }

    /**
     * Collects every interface that isUsableInterface accepts; an empty list leads to zero
     * targets.
     */
    private List<NetworkInterface> getUsableInterfaces() throws IOException {
        List<NetworkInterface> result = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface nif = interfaces.nextElement();
            if (isUsableInterface(nif)) {
                result.add(nif);
            }
        }
        return result;
    }

    /**
     * Accepts an interface only if it is up, not loopback, not point-to-point, supports multicast,
     * is not a VPN or tunnel by name, and has at least one usable IPv4 address; any IOException
     * while checking, SocketException included, rejects it.
     */
    private boolean isUsableInterface(NetworkInterface nif) {
        try {
            if (!nif.isUp()) return false;
            if (nif.isLoopback()) return false;
            if (nif.isPointToPoint()) return false;
            if (!nif.supportsMulticast()) return false;
            if (isVpnInterface(nif)) {
                System.out.println("SSDP Scanner: VPN-/Tunnel-Interface wird ignoriert: "
                        + nif.getDisplayName()
                        + " | "
                        + nif.getName());
                return false;
            }
            Enumeration<InetAddress> addresses = nif.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress addr = addresses.nextElement();
                if (isUsableIpv4Address(addr)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns every usable IPv4 address of the interface; each one becomes its own scan target.
     */
    private List<Inet4Address> getUsableIpv4Addresses(NetworkInterface nif) {
        List<Inet4Address> result = new ArrayList<>();
        Enumeration<InetAddress> addresses = nif.getInetAddresses();
        while (addresses.hasMoreElements()) {
            InetAddress address = addresses.nextElement();
            if (isUsableIpv4Address(address)) {
                result.add((Inet4Address) address);
            }
        }
        return result;
    }

    /**
     * Keeps only IPv4 addresses that are not the wildcard, loopback or multicast address.
     */
    private boolean isUsableIpv4Address(InetAddress address) {
        return address instanceof Inet4Address
                && !address.isAnyLocalAddress()
                && !address.isLoopbackAddress()
                && !address.isMulticastAddress();
    }

    /**
     * Matches known VPN and tunnel words as substrings of the lowercased name and display name
     * together, so a display name alone is enough to exclude an interface.
     */
    private boolean isVpnInterface(NetworkInterface nif) {
        String text = safeLower(nif.getName()) + " " + safeLower(nif.getDisplayName());

        return text.contains("vpn")
                || text.contains("nordlynx")
                || text.contains("wireguard")
                || text.contains("wintun")
                || text.contains("openvpn")
                || text.contains("tap-windows")
                || text.contains("tailscale")
                || text.contains("zerotier")
                || text.contains("hamachi")
                || text.contains("mullvad");
    }

    /**
     * Builds a header map from one reply; keys are trimmed and uppercased, values are trimmed, and
     * a repeated header keeps its last value.
     */
    private Map<String, String> parseHeaders(String response) {
        Map<String, String> headers = new HashMap<>();
        // Accepts both CRLF and bare LF line endings.
        String[] lines = response.split("\\r?\\n");

        for (String line : lines) {
            int idx = line.indexOf(':');
            // Skips lines without a colon, such as the status line, and lines that start with a
            // colon.
            if (idx <= 0) continue;
            String key = line.substring(0, idx).trim().toUpperCase();
            String value = line.substring(idx + 1).trim();
            headers.put(key, value);
        }

        return headers;
    }

    /**
     * Builds a DeviceInfo from the reply headers; missing optional headers get defaults, and a
     * missing or unusable LOCATION throws IllegalArgumentException.
     */
    DeviceInfo parseDevice(Map<String, String> headers, NetworkInterface nif) {
        String location = headers.get("LOCATION");
        String stationId = headers.get("X-STATION-ID");
        String appVersion = headers.get("X-APP-VERSION");
        String hostName = headers.get("X-HOSTNAME");
        String deviceKind = headers.get("X-DEVICE-KIND");

        if (location == null || location.isBlank()) throw new IllegalArgumentException("LOCATION fehlt");

        // The device IP comes from the LOCATION host, not from the packet sender address;
        // URI.create throws IllegalArgumentException for malformed values.
        URI uri = URI.create(location);
        String ip = uri.getHost();

        if (ip == null || ip.isBlank()) {
            throw new IllegalArgumentException("IP konnte aus LOCATION nicht gelesen werden: " + location);
        }

        if (deviceKind == null || deviceKind.isBlank()) {
            // Fallback ohne X-DEVICE-KIND.
            deviceKind = "Velobox";
        }

        if (stationId == null || stationId.isBlank()) {
            // Without X-STATION-ID, the digits of the host name are used, so "velobox-12" gives
            // "12".
            stationId = extractStationIdFromHostName(hostName);
        }

        if (stationId == null || stationId.isBlank()) {
            // "?" marks an unknown station ID; buildDeviceTitle checks for this marker.
            stationId = "?";
        }

        if (appVersion == null) {
            appVersion = "";
        }

        if (hostName == null) {
            hostName = "";
        }

        String title = buildDeviceTitle(deviceKind, stationId, hostName);

        String interfaceName = nif.getName();
        String interfaceDisplayName = nif.getDisplayName();
        String interfaceType = detectInterfaceType(nif);

        System.out.println(
                "SSDP Scanner: Treffer \"" + title
                        + "\" auf " + ip
                        + " | Hostname: " + hostName
                        + " | Interface: " + interfaceDisplayName
        );

        // The base URL uses only the IP from LOCATION, so any port or path given there is not
        // carried over.
        return new DeviceInfo(
                ip,
                title,
                hostName,
                stationId,
                DeviceUrls.normalize("http://" + ip + "/", null),
                appVersion,
                deviceKind,
                interfaceName,
                interfaceDisplayName,
                interfaceType
        );
    }

    /**
     * Builds the display title. With kind "velobox" and station "12" it gives "Velobox12". With
     * station "?" and host name "my box" it gives "Mybox". With neither it gives the kind alone.
     */
    private String buildDeviceTitle(String deviceKind, String stationId, String hostName) {
        // Titel aus Geräteart und Station-ID, sonst aus dem Hostnamen.
        String kind = normalizeDeviceKind(deviceKind);
        String id = normalizeStationId(stationId);

        if (!id.isBlank() && !id.equals("?")) {
            return kind + id;
        }

        if (hostName != null && !hostName.isBlank()) {
            return capitalizeFirst(hostName.replace(" ", "").trim());
        }

        return kind;
    }

    private String normalizeDeviceKind(String deviceKind) {
        if (deviceKind == null || deviceKind.isBlank()) {
            return "Velobox";
        }

        // Spaces are removed before matching, so "smart cube" and "velo box" also map to the fixed
        // spellings.
        String value = deviceKind.trim().replace(" ", "");

        if (value.equalsIgnoreCase("velobox")) {
            return "Velobox";
        }

        if (value.equalsIgnoreCase("smartcube")) {
            return "Smartcube";
        }

        return capitalizeFirst(value);
    }

    /**
     * Null becomes empty, and spaces are removed so the ID can be appended straight to the kind.
     */
    private String normalizeStationId(String stationId) {
        if (stationId == null) return "";
        return stationId.trim().replace(" ", "");
    }

    /**
     * Joins every digit in the host name in order, so "vb1-node3" gives "13", and a name with no
     * digits gives "".
     */
    private String extractStationIdFromHostName(String hostName) {
        if (hostName == null || hostName.isBlank()) return "";
        String value = hostName.trim();

        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }

        return digits.toString();
    }

    /**
     * Sorts an interface into WLAN, USB, LAN or OTHER by substring matches on its lowercased name
     * and display name; this label is only logged and stored, not used for filtering.
     */
    private String detectInterfaceType(NetworkInterface nif) {
        String name = safeLower(nif.getName());
        String displayName = safeLower(nif.getDisplayName());
        String text = name + " " + displayName;

        // Checked first because a name like "wlan0" also contains "lan" and would otherwise be
        // labelled LAN.
        if (text.contains("wlan")
                || text.contains("wi-fi")
                || text.contains("wifi")
                || text.contains("wireless")
                || text.contains("airport")) {
            return "WLAN";
        }

        // Checked before LAN, so a name like "usb ethernet" is labelled USB.
        if (text.contains("usb")
                || text.contains("rndis")
                || text.contains("gadget")
                || text.contains("cdc")
                || text.contains("ecm")) {
            return "USB";
        }

        if (text.contains("eth")
                || text.contains("ethernet")
                || text.contains("lan")
                || text.contains("en")) {
            return "LAN";
        }

        return "OTHER";
    }

    /**
     * Trims the value and uppercases only its first character; null or blank input gives "".
     */
    private String capitalizeFirst(String value) {
        if (value == null || value.isBlank()) return "";
        value = value.trim();

        if (value.length() == 1) {
            return value.toUpperCase();
        }

        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * Null becomes "", so name checks can join and search strings without null checks.
     */
    private String safeLower(String value) {
        if (value == null) return "";
        return value.toLowerCase();
    }
}
