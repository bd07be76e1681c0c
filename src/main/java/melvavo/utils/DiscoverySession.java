package melvavo.utils;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Repeats discovery attempts until the duration runs out or the scan is cancelled, also after
 * devices were found, so a device that answers late is still shown. Each attempt asks by SSDP; an
 * extended scan also sends NetworkScanner's UDP/JSON broadcast. Results are merged by IP.
 */
public final class DiscoverySession {
    /** Long enough for one SSDP attempt, whose receive window per interface is 3 seconds. */
    private static final Duration ATTEMPT = Duration.ofSeconds(4);
    private static final long MINIMUM_ATTEMPT_MS = 1000;

    private final SSDPClient ssdpClient = new SSDPClient();
    private final NetworkScanner networkScanner = new NetworkScanner();

    /**
     * Cancelling through the interrupt ends the running attempt at once with an
     * InterruptedIOException or InterruptedException.
     */
    public SSDPClient.ScanResult find(Duration duration, boolean extended, BooleanSupplier cancelled,
                                      IntConsumer attempt, Consumer<SSDPClient.ScanResult> partial)
            throws Exception {
        long deadline = System.nanoTime() + duration.toNanos();
        Map<String, DeviceInfo> devicesByIp = new LinkedHashMap<>();
        SSDPClient.ScanResult result = new SSDPClient.ScanResult(List.of(), 0, List.of());
        for (int number = 1; !cancelled.getAsBoolean(); number++) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) break;
            attempt.accept(number);
            long started = System.nanoTime();
            SSDPClient.ScanResult ssdp = ssdpClient.scanDetailed(
                    Duration.ofNanos(Math.min(remaining, ATTEMPT.toNanos())));
            for (DeviceInfo device : ssdp.devices()) devicesByIp.put(device.getIp(), device);
            if (extended) {
                for (DeviceInfo device : networkScanner.scan()) devicesByIp.putIfAbsent(device.getIp(), device);
            }
            result = new SSDPClient.ScanResult(List.copyOf(devicesByIp.values()), ssdp.targets(), ssdp.interfaceErrors());
            partial.accept(result);
            // An attempt without any interface returns at once; the pause keeps it from spinning.
            long pause = MINIMUM_ATTEMPT_MS - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
            if (pause > 0) Thread.sleep(Math.min(pause, Math.max(0, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()))));
        }
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Discovery cancelled");
        return result;
    }
}
