/*
 * Tests DiscoverySession.find against a fake device that runs inside the test process. FakeDevice
 * listens on the SSDP multicast group and on UDP port 45892, and a daemon thread per socket
 * answers each request until the sockets close. The first test checks that replies from repeated
 * attempts are merged by IP over the whole duration and reported through the attempt and partial
 * callbacks. The second checks that a cancel supplier returning true yields nothing, and that
 * interrupting a running scan ends it within two seconds. The fake reads the test's own attempt
 * list, so its JSON replies depend on when find reports each attempt.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Runs inside the isolated network namespace (mvn -Djvm=...isolated-jdk/bin/java); the test
 * answers as a device itself on the namespace's own link.
 */
class DiscoverySessionTest {

    /**
     * Takes the first IPv4 address of an interface that is up and not loopback, skipping
     * interfaces whose state query throws; orElseThrow fails the test if there is none.
     */
    static InetAddress lanAddress() throws Exception {
        return NetworkInterface.networkInterfaces()
                .filter(nif -> { try { return nif.isUp() && !nif.isLoopback(); } catch (Exception e) { return false; } })
                .flatMap(NetworkInterface::inetAddresses)
                .filter(Inet4Address.class::isInstance).findFirst().orElseThrow();
    }

    /** Answers SSDP, and the UDP/JSON request once the attempt count is past one, until closed. */
    static final class FakeDevice implements AutoCloseable {
        private final MulticastSocket ssdp = new MulticastSocket(1900);
        /**
         * Created unbound so that address reuse can be set before bind, since the option may not
         * take effect on a socket that is already bound.
         */
        private final DatagramSocket udp = new DatagramSocket(null);

        FakeDevice(String ssdpReply, List<String> jsonReplies, IntSupplier attempt) throws Exception {
            InetAddress lan = lanAddress();
            // Joining on the LAN interface lets M-SEARCH packets sent on that link reach this
            // socket.
            ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(lan));
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(45892));
            serve(ssdp, request -> request.startsWith("M-SEARCH") ? List.of(ssdpReply) : List.of());
            // With attempts::size as the supplier, the first attempt reads 1 and gets no JSON
            // reply, and the second reads 2 and gets both entries.
            serve(udp, request -> request.contains("velobox-discovery-request") && attempt.getAsInt() > 1 ? jsonReplies : List.of());
        }

        /**
         * Each reply in the list goes back as its own datagram to the sender's address. Any
         * exception ends the loop, including the one receive throws once close() runs.
         */
        private static void serve(DatagramSocket socket, Function<String, List<String>> replies) {
            Thread thread = new Thread(() -> {
                // One buffer serves every packet, because each request is copied into a String
                // before the next receive.
                byte[] buffer = new byte[8192];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                        for (String reply : replies.apply(request)) {
                            byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                            socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                        }
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            // As a daemon, a thread still blocked in receive cannot keep the JVM alive after the
            // tests.
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void close() {
            ssdp.close();
            udp.close();
        }
    }

    static String ssdpReply(String ip) {
        return "HTTP/1.1 200 OK\r\nST: urn:velometrik:device:velobox:1\r\nLOCATION: http://" + ip + "/\r\n"
                + "X-STATION-ID: 7\r\nX-APP-VERSION: 3.4.0\r\nX-HOSTNAME: velobox-7\r\nX-DEVICE-KIND: Velobox\r\n\r\n";
    }

    @Test
    void scanMergesEveryAttemptByIpUntilTheDurationEnds() throws Exception {
        String ip = lanAddress().getHostAddress();
        List<Integer> attempts = new CopyOnWriteArrayList<>();
        List<SSDPClient.ScanResult> partials = new CopyOnWriteArrayList<>();
        SSDPClient.ScanResult result;
        long started = System.nanoTime();
        // The UDP/JSON path answers only from the second attempt on, like a device still booting.
        try (FakeDevice ignored = new FakeDevice(ssdpReply(ip), List.of(
                "{\"type\":\"velobox-discovery-response\",\"ip\":\"" + ip + "\",\"title\":\"Duplicate\"}",
                "{\"deviceType\":\"Smartcube\",\"name\":\"Cube 8\",\"ip\":\"10.99.0.8\",\"firmware\":\"3.3.1\"}"),
                attempts::size)) {
            // Never cancelled, so the scan runs the full eight seconds.
            result = new DiscoverySession().find(Duration.ofSeconds(8), true, () -> false, attempts::add, partials::add);
        }
        long seconds = Duration.ofNanos(System.nanoTime() - started).toSeconds();
        Map<String, DeviceInfo> byIp = result.devices().stream().collect(Collectors.toMap(DeviceInfo::getIp, d -> d));
        assertEquals(2, byIp.size());
        // The JSON entry for the same IP, titled Duplicate, must not replace the SSDP device's
        // details.
        assertEquals("Velobox7", byIp.get(ip).getTitle());
        assertEquals("3.4.0", byIp.get(ip).getFirmwareVersion());
        assertEquals("Cube 8", byIp.get("10.99.0.8").getTitle());
        assertEquals("http://10.99.0.8/", byIp.get("10.99.0.8").getWebUrl());
        assertEquals(1, result.targets());
        // Exactly two attempts fit in the eight seconds, reported in order.
        assertEquals(List.of(1, 2), attempts);
        // The first partial holds only the SSDP device, since the JSON path stays silent on
        // attempt one.
        assertEquals(1, partials.getFirst().devices().size());
        assertEquals(result.devices(), partials.getLast().devices());
        // The lower bound shows the scan does not stop early once both devices are found; the
        // upper bound leaves slack for slow sockets.
        assertTrue(seconds >= 8 && seconds < 12, "took " + seconds + " s");
    }

    @Test
    void cancellingStopsTheScanPromptly() throws Exception {
        List<Integer> attempts = new CopyOnWriteArrayList<>();
        // A cancel supplier that is true from the start must yield no attempts and no devices.
        SSDPClient.ScanResult none = new DiscoverySession().find(Duration.ofSeconds(15), true, () -> true,
                attempts::add, partial -> { });
        assertTrue(none.devices().isEmpty() && attempts.isEmpty());

        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread scan = new Thread(() -> {
            try {
                new DiscoverySession().find(Duration.ofSeconds(60), true, () -> false, attempt -> { }, partial -> { });
            } catch (Throwable exception) {
                failure.set(exception);
            }
        });
        scan.start();
        // The pause gives the scan time to block in network I/O, so the interrupt tests waking
        // from a blocked call.
        Thread.sleep(500);
        long interrupted = System.nanoTime();
        scan.interrupt();
        scan.join(5000);
        assertFalse(scan.isAlive());
        assertTrue(Duration.ofNanos(System.nanoTime() - interrupted).toMillis() < 2000);
        // Either form of interruption is accepted, depending on whether the scan was in socket I/O
        // or sleeping when interrupted.
        assertTrue(failure.get() instanceof InterruptedIOException || failure.get() instanceof InterruptedException,
                String.valueOf(failure.get()));
    }
}
