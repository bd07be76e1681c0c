package melvavo.utils;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class DiscoverySession {
    public SSDPClient.ScanResult find(Duration duration, boolean extended, BooleanSupplier cancelled,
                                      IntConsumer attempt, Consumer<SSDPClient.ScanResult> partial) {
        throw new UnsupportedOperationException("Device discovery: issue 3");
    }
}
